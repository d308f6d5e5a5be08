/*
 * Turns the selected scrapbook entries into a new top-level file named by the dialog text. If the
 * deleteAfterShare setting is on, it then deletes them. Finally it reloads the temporary entries
 * into the view. Empty text does nothing.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;

final class ScrapbookCreateListener implements DialogInterface.OnClickListener {

	private ScrapbookActivity activity;
	private final View view;

	ScrapbookCreateListener(ScrapbookActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		EditText editText = (EditText) view.findViewById(R.id.edit_title);
		String s = editText.getText().toString();

		if (s.length() > 0) {
			// The ids are gathered before the optional delete below and are passed to
			// createFileWithContents as the new file's contents.
			long[] idArray = activity.getSelectedIds();

			// create new main entry with children
			AppState
					.getInstance().database
					.createFileWithContents(s, null, idArray);

			// remove exported items from temporary entry
			if (AppSettings.getInstance().deleteAfterShare) {
				activity.deleteSelected();
			}

			// reload temporary entries & update current view
			activity.items.clear();
			// The items list is cleared and refilled in place, then the list is refreshed and the
			// adapter is told its data changed.
			activity.items.addAll(activity.database.listTempEntries());
			activity.refreshList();
			activity.adapter.notifyDataSetChanged();
			activity.listView.invalidateViews();
		}
	}
}
