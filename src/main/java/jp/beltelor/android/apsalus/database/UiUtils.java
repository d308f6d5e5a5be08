/*
 * Static helpers for activities. They apply the chosen theme and the full-screen flag, set the
 * toolbar title, restart an activity, and send text out with an ACTION_SEND intent.
 */
package jp.beltelor.android.apsalus.database;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.app.EditActivity;

public final class UiUtils {
	// prevent instantiation
	private UiUtils() {
		
	}

	/**
	 * Must run before the activity inflates its views for setTheme to take effect. Theme 0 is
	 * Default, 2 is Light, and 1, -1 or any other value is Black.
	 */
	public static void applyTheme(Activity a) {
		switch (AppSettings.getInstance().theme) {
			case 0:
				a.setTheme(R.style.MyTheme_Default);
				break;
			case 1:
				a.setTheme(R.style.MyTheme_Black);
				break;
			case 2:
				a.setTheme(R.style.MyTheme_Light);
				break;
			case -1:
			default:
				a.setTheme(R.style.MyTheme_Black);
				break;
		}
		if (AppSettings.getInstance().theme == -1) {
			AppState.getInstance().primaryTextColors = null;
		} else {
			AppState.getInstance().primaryTextColors = null;
			AppState.getInstance().secondaryTextColors = null;
		}
		// Edit screens never get the full-screen flag.
		if (AppSettings.getInstance().fullScreen && !(a instanceof EditActivity)) {
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void setToolbarTitle(Activity a, CharSequence title) {
		// Does nothing when the layout has no title view.
		TextView toolbar = (TextView)a.findViewById(R.id.text_toolbar_title);
		if (toolbar != null) {
			toolbar.setText(title);
		}
	}

	public static void setToolbarTitleEllipsized(Activity a, CharSequence title, TextUtils.TruncateAt at) {
		TextView toolbar = (TextView)a.findViewById(R.id.text_toolbar_title);
		if (toolbar != null) {
			toolbar.setEllipsize(at);
			toolbar.setText(title);
		}
	}

	public static void restartActivity(final Activity activity) {
		activity.finish();
		// overridePendingTransition needs API 5, so DONUT (4) and earlier skip the fade. Here it
		// sets the animation for finishing this activity.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			TransitionUtils.fadeTransition(activity);
		}
		activity.startActivity(new Intent(activity, activity.getClass()));
	}
	
	public static void shareText(final Activity activity, CharSequence text) {
		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The request code is a string resource id, and onActivityResult must match that same id.
		activity.startActivityForResult(shareIntent, R.string.request_scrapbook_share);
	}
}
