/*
 * Base for preference screens that applies the app theme before the screen is created and finishes
 * on the back key. On versions newer than DONUT the finish waits for key release after a first
 * press; on older ones it happens on key down.
 */
package jp.beltelor.android.apsalus.app;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import jp.beltelor.android.apsalus.database.UiUtils;

public class PreferenceActivityBase extends PreferenceActivity {

    private boolean backPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                if (event.getRepeatCount() == 0) {
                    // Only the first press is recorded, so repeats do not matter and onKeyUp
                    // finishes once.
                    backPending = true;
                }
            } else {
                finish();
            }
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
                && (keyCode == KeyEvent.KEYCODE_BACK) && backPending) {
            finish();
            return true;
        }
        // Key releases other than a pending back return false without calling the superclass.
        return false;
    }

}
