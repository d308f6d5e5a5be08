package jp.beltelor.android.apsalus.database;

import android.content.res.ColorStateList;

import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.db.FileStore;

/**
 * Process-wide holder for the open store and document; every field is null until assigned.
 */
public final class AppState {
	private static AppState instance = new AppState();
	public FileStore database = null;
	/**
	 * UndoHistory uses its tableName as the document table name in SQL.
	 */
	public MenuEntry documentInfo = null;
	public ColorStateList primaryTextColors = null;
	public ColorStateList secondaryTextColors = null;

	// prevent instantiation
	private AppState() {
		// private constructor
	}

	public static AppState getInstance() {
		return instance;
	}
}
