/*
 * Creates a new top-level file from the title typed into the dialog, passing null for both the
 * parent and the contents, then reloads and redraws the main list.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppState;

final class NewFileListener implements DialogInterface.OnClickListener {

	private MainMenuActivity activity;
	private final View view;

	NewFileListener(MainMenuActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		EditText editText = (EditText) view.findViewById(R.id.edit_title);
		String s = editText.getText().toString();

		// Empty text skips both the create and the refresh.
		if (s.length() > 0) {
			AppState
					.getInstance().database
					.createFileWithContents(s, null, null);
			activity.adapter.updateItems(AppState
					.getInstance().database.listFiles());
			activity.listView.invalidateViews();
		}
	}
}
