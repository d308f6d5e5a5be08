/*
 * Holds a helper that makes the given activity's next transition a platform fade-in/fade-out.
 */
package jp.beltelor.android.apsalus.database;

import android.app.Activity;

public final class TransitionUtils {
	private static final TransitionUtils instance = new TransitionUtils();

	private TransitionUtils() {

	}

	public static void fadeTransition(Activity src) {
		src.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
