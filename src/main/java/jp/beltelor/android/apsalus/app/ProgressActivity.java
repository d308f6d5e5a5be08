/*
 * A full-screen progress view started and stopped through static helpers. close sends the same
 * activity an intent with the close action, which onNewIntent turns into finish when the running
 * instance receives it. The back key is swallowed on both press and release, so the user cannot
 * dismiss the view.
 */
package jp.beltelor.android.apsalus.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.beltelor.android.apsalus.R;

public class ProgressActivity extends Activity {

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, ProgressActivity.class);
        activity.startActivity(intent);
    }

    public static void close(Activity activity) {
        Intent intent = new Intent(activity, ProgressActivity.class);
        // This action is the only one onNewIntent reacts to.
        intent.setAction("action_progress_close");
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Consumed so back cannot close the progress view; only close ends it.
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return true;
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if ("action_progress_close".equals(action)) {
            finish();
        }
    }

}
