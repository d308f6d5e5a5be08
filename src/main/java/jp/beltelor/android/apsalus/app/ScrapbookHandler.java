/*
 * Handler on the creating thread's looper that refreshes the scrapbook list when a message with
 * what 1 arrives. Other messages go only to the base dispatch.
 */
package jp.beltelor.android.apsalus.app;

import android.os.Handler;
import android.os.Message;

final class ScrapbookHandler extends Handler {

	private ScrapbookActivity activity;

	ScrapbookHandler(ScrapbookActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.activity.refreshList();
			break;
		}
		super.dispatchMessage(msg);
	}
}
