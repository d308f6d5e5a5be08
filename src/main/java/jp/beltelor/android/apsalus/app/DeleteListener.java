/*
 * Deletes a chosen file entry when the dialog button is clicked. It removes the entry's row from
 * file_index and drops the entry's table in one transaction, then reloads the main menu list from
 * the store.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.db.FileStore;

final class DeleteListener implements DialogInterface.OnClickListener {

	private MainMenuActivity activity;
	private final MenuEntry item;

	DeleteListener(MainMenuActivity activity, MenuEntry item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// remove the index row and drop the file's table in one transaction
		FileStore store = AppState.getInstance().database;
		SQLiteDatabase db = null;
		try {
			db = store.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("file_index", "_id=?",
						new String[] { String.valueOf(item.id) });
				// The table name is joined into the SQL text, because SQLite can't bind an
				// identifier as a parameter.
				db.execSQL("DROP TABLE " + item.tableName);
				db.setTransactionSuccessful();
			} finally {
				// If the delete or the drop throws, setTransactionSuccessful is never reached and
				// endTransaction rolls back both changes.
				db.endTransaction();
			}
		} finally {
			if (db != null) {
				// db is still null here only when getWritableDatabase itself threw, so there is
				// nothing to close in that case.
				db.close();
			}
		}
		// Reloads the full list after the change so the adapter stops showing the deleted entry.
		activity.adapter.updateItems(AppState
				.getInstance().database.listFiles());
		activity.listView.invalidateViews();
	}
}
