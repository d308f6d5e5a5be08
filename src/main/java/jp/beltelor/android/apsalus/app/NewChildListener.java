/*
 * Creates a new file titled with the dialog's text as a child of the given entry. The entry is
 * passed to createFileWithContents as the parent, with null contents. Then the main menu list is
 * reloaded from the store and redrawn.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppState;

final class NewChildListener implements DialogInterface.OnClickListener {

	private MainMenuActivity activity;
	private final View view;
	private final MenuEntry item;

	NewChildListener(MainMenuActivity activity, View view, MenuEntry item) {
		this.activity = activity;
		this.view = view;
		this.item = item;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		EditText editText = (EditText) view.findViewById(R.id.edit_title);
		String s = editText.getText().toString();

		// An empty title does nothing: no file is created and the list isn't refreshed.
		if (s.length() > 0) {
			AppState
					.getInstance().database
					.createFileWithContents(s, item, null);
			activity.adapter.updateItems(AppState
					.getInstance().database.listFiles());
			activity.listView.invalidateViews();
		}
	}
}
