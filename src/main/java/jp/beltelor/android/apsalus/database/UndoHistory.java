/*
 * Keeps undo/redo history for the open document's table as numbered snapshots in contents_history,
 * keyed by column h. position is the number the next snapshot gets; undo and redo move it and copy
 * snapshot h=position back over the document's rows. AppState's database and documentInfo must be
 * set before any method here runs.
 */
package jp.beltelor.android.apsalus.database;

import android.database.sqlite.SQLiteDatabase;

public final class UndoHistory {
	private static UndoHistory instance = new UndoHistory();
	private int oldestPosition = 0;
	private int newestPosition = 0;
	private int position = 0;

	// prevent instantiation
	private UndoHistory() {
		
	}

	public static UndoHistory getInstance() {
		return instance;
	}
	
	/**
	 * Deleting and reinserting inside one transaction means a failure leaves the document rows
	 * unchanged.
	 */
	private void restoreCurrent() {
		final String documentName = AppState.getInstance().documentInfo.tableName;
		SQLiteDatabase db = null;
		try {
			db = AppState.getInstance().database.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(documentName, null, null);
				db.execSQL("INSERT INTO " + documentName
					+ " (i,l,e,d,t)" +
						"SELECT i,l,e,d,t FROM " + "contents_history WHERE h=?",
					new String[]{ String.valueOf(this.position) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Snapshots at or above position are dropped first, so saving after an undo discards the redo
	 * branch. Example with undoCount 3: saving at position 5 sets newest to 6 and oldest to 6-3-1
	 * = 2, keeping h 2..5. Zero disables history; a negative count keeps every snapshot.
	 */
	public final void saveSnapshot(SQLiteDatabase db) {
		// NOTE undo が無効のとき
		if (AppSettings.getInstance().undoCount == 0) {
			return;
		}
		final String documentName = AppState.getInstance().documentInfo.tableName;
		db.delete("contents_history",
				"h>=?", new String[]{ String.valueOf(this.position) });
		db.execSQL("INSERT INTO contents_history" +
					" (h,i,l,e,d,t)" +
					"SELECT ?,i,l,e,d,t FROM " + documentName,
					new String[]{ String.valueOf(this.position) });
		this.position++;
		this.newestPosition = this.position;
		// NOTE undo 回数を制限
		if (AppSettings.getInstance().undoCount > 0) {
			this.oldestPosition = Math.max(this.oldestPosition,
									this.newestPosition - AppSettings.getInstance().undoCount - 1);
			db.delete("contents_history",
						"h<?", new String[]{ String.valueOf(this.oldestPosition) });
		}
	}

	public final boolean canUndo() {
		return this.oldestPosition < this.position;
	}

	public final boolean canRedo() {
		return this.position < this.newestPosition;
	}

	public final void undo() {
		// Example: position and newest 4. commit stores the current state as h=4, the counters
		// return to 4, and position 3 is restored. A later redo then restores h=4.
		if (this.position == this.newestPosition) {
			// NOTE UNDO ではなく普通の UPDATE の場合、現在の状態を保存
			commit();
			// NOTE 現在の状態と同じ状態のバージョンが生まれること防ぐ
			this.position--;
			this.newestPosition--;
		}
		this.position--;
		restoreCurrent();
	}

	/**
	 * Does no bounds check of its own, so callers check canRedo first.
	 */
	public final void redo() {
		this.position++;
		restoreCurrent();
	}

	public final void commit() {
		SQLiteDatabase db = null;
		try {
			db = AppState.getInstance().database.getWritableDatabase();
			db.beginTransaction();
			try {
				saveSnapshot(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public final void clear() {
		SQLiteDatabase db = null;
		try {
			db = AppState.getInstance().database.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("contents_history", null, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
		this.position = 0;
		this.oldestPosition = 0;
		this.newestPosition = 0;
	}
}
