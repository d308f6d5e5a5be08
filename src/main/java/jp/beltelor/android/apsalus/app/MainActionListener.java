/*
 * Dialog click listener that makes the main menu activity reload its items through loadItems,
 * whichever button was pressed.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;

final class MainActionListener implements DialogInterface.OnClickListener {

	private MainMenuActivity activity;

	MainActionListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.loadItems();
	}
}
