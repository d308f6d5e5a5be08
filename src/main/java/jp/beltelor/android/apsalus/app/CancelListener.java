/*
 * Dialog click listener for the main menu screen whose onClick returns at once and takes no action
 * for any button.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {

	private MainMenuActivity activity;

	CancelListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		return;
	}
}
