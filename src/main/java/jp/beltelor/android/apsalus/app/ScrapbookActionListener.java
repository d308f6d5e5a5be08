/*
 * Dialog click listener that deletes the scrapbook activity's selected entries through
 * deleteSelected, whatever button is pressed.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;

final class ScrapbookActionListener implements DialogInterface.OnClickListener {

	private ScrapbookActivity activity;

	ScrapbookActionListener(ScrapbookActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.deleteSelected();
	}
}
