/*
 * Renames a file entry by writing the dialog's text into the t column of its file_index row inside
 * a transaction, then reloads the main menu list. Empty text changes nothing.
 */
package jp.beltelor.android.apsalus.app;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.db.FileStore;

final class RenameListener implements DialogInterface.OnClickListener {

	private MainMenuActivity activity;
	private final View view;
	private final MenuEntry item;

	RenameListener(MainMenuActivity activity, View view, MenuEntry item) {
		this.activity = activity;
		this.view = view;
		this.item = item;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		EditText editText = (EditText) view.findViewById(R.id.edit_title);
		String s = editText.getText().toString();

		if (s.length() > 0) {
			// update the title column of the file's index row
			FileStore store = AppState.getInstance().database;
			SQLiteDatabase db = null;
			try {
				db = store.getWritableDatabase();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					// Only column t changes. The row is matched by the entry's id, so an id with
					// no row updates zero rows and raises no error.
					values.put("t", s);
					db.update("file_index", values, "_id=?",
							new String[] { String.valueOf(item.id) });
					db.setTransactionSuccessful();
				} finally {
					// If update throws, setTransactionSuccessful is skipped and this rolls the
					// change back.
					db.endTransaction();
				}
			} finally {
				if (db != null) {
					// Closing in the outer finally also covers a failure inside beginTransaction.
					db.close();
				}
			}
			activity.adapter.updateItems(AppState
					.getInstance().database.listFiles());
			activity.listView.invalidateViews();
		}
	}
}
