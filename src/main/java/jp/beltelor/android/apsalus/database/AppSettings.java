/*
 * Holds the app's preferences as public fields of one shared instance, filled from the default
 * SharedPreferences by load(Context). Each setting's preference key is read from string resources
 * into a matching *Key field, and its value is then read under that key with a fallback default.
 * Until load runs, the fields keep their initializer values.
 */
package jp.beltelor.android.apsalus.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import jp.beltelor.android.apsalus.R;

public final class AppSettings {
	private static AppSettings instance = new AppSettings();
	public boolean firstRun = true;
	public boolean fullScreen = false;
	public int fontSize = 0;
	public int undoCount = 0;
	public int theme = 0;
	public boolean menuButton = true;
	public boolean deleteAfterShare = false;
	public boolean notifyOperation = false;
	public DisplayMetrics displayMetrics = null;
	public String fullScreenKey = null;
	public String fontSizeKey = null;
	public String undoCountKey = null;
	public String themeKey = null;
	public String themeCustomKey = null;
	public String menuButtonKey = null;
	public String deleteAfterShareKey = null;
	public String notifyOperationKey = null;
	
	private AppSettings() {
		// private constructor
	}

	public static AppSettings getInstance() {
		return instance;
	}
	
	public final void load(final Context context) {
		// Calling load again overwrites every field with the values stored at that moment.
		this.displayMetrics = context.getResources().getDisplayMetrics();
		Resources r = context.getResources();
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		// NOTE 最初の実行を感知したら true
		this.firstRun = s.getBoolean("is_first", true);
		this.fullScreenKey = r.getString(R.string.pref_full_screen_key);
		this.fullScreen =
			s.getBoolean(this.fullScreenKey, false);
		this.fontSizeKey = r.getString(R.string.pref_font_size_key);
		// Font size, undo count and theme are stored as strings. If a stored or default string is
		// not a decimal integer, Integer.valueOf throws NumberFormatException and load stops,
		// leaving later fields unchanged.
		this.fontSize =
			Integer.valueOf(
				s.getString(this.fontSizeKey,
					r.getString(R.string.pref_font_size_default)));
		this.undoCountKey = r.getString(R.string.pref_undo_count_key);
		this.undoCount =
			Integer.valueOf(
				s.getString(this.undoCountKey,
					r.getString(R.string.pref_undo_count_default)));
		this.themeKey = r.getString(R.string.pref_theme_key);
		this.theme = Integer.valueOf(
			s.getString(this.themeKey,
				r.getString(R.string.pref_theme_default_value)));
		// Only the key is read for the custom theme; no value is loaded with it.
		this.themeCustomKey = r.getString(R.string.pref_theme_custom_key);
		this.menuButtonKey = r.getString(R.string.pref_menu_button_key);
		this.menuButton = s.getBoolean(this.menuButtonKey, true);
		this.deleteAfterShareKey = r.getString(R.string.pref_delete_after_share_key);
		this.deleteAfterShare = s.getBoolean(this.deleteAfterShareKey, false);
		this.notifyOperationKey = r.getString(R.string.pref_notify_operation_key);
		this.notifyOperation = s.getBoolean(this.notifyOperationKey, false);
	}
}
