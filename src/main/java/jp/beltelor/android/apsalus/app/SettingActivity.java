/*
 * Shows the preference screen from R.xml.settings and keeps the in-memory AppSettings in step with
 * it while the screen is in front. List preferences show, as summary, the title that matches their
 * stored value, and the custom-theme entry is enabled only when the theme value is -1. The change
 * listener is registered in onResume and removed in onPause, so changes made while paused are not
 * copied into AppSettings here. A theme change also calls UiUtils.restartActivity.
 */
package jp.beltelor.android.apsalus.app;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.WindowManager;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.UiUtils;

public class SettingActivity extends PreferenceActivityBase implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Finds the stored value in the values array and shows the entry at the same index of the
     * title array, so both arrays must be in the same order. Example: if the value equals the
     * third entry of valuesId, the third entry of titleId becomes the summary. A null value clears
     * the summary.
     */
    private void updateSummary(String key, int valuesId, int titleId) {
        Resources res = getResources();
        ListPreference preference = (ListPreference) findPreference(key);
        String value = preference.getValue();
        if (value != null) {
            int index = -1;
            String[] keyArray = res.getStringArray(valuesId);
            for (int i = 0; i < keyArray.length; i++) {
                if (keyArray[i].equals(value)) {
                    index = i;
                    break;
                }
            }
            String[] titleArray = res.getStringArray(titleId);
            preference.setSummary(titleArray[index]);
        } else {
            preference.setSummary("");
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        UiUtils.setToolbarTitle(this, "Settings");
        addPreferencesFromResource(R.xml.settings);

        AppSettings appSettings = AppSettings.getInstance();

        // Summaries are filled once here because the change listener only updates them on later
        // changes.
        updateSummary(appSettings.fontSizeKey, R.array.font_size_values, R.array.font_size_title);
        updateSummary(appSettings.undoCountKey, R.array.undo_count_values, R.array.undo_count_title);

        updateSummary(appSettings.themeKey, R.array.theme_values, R.array.theme_title);
        Preference custom = findPreference(appSettings.themeCustomKey);
        // Same enable rule as the theme branch of onSharedPreferenceChanged.
        if (AppSettings.getInstance().theme == -1) {
            custom.setEnabled(true);
        } else {
            custom.setEnabled(false);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources resources = getResources();
        AppSettings appSettings = AppSettings.getInstance();

        // Full-screen is applied to this window at once by adding or clearing FLAG_FULLSCREEN.
        if (key.equals(appSettings.fullScreenKey)) {
            appSettings.fullScreen = sharedPreferences.getBoolean(key, false);
            if (appSettings.fullScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else if (key.equals(appSettings.fontSizeKey)) {
            // List values are stored as strings and parsed with Integer.valueOf; the string
            // resource is the fallback when the key has no value.
            appSettings.fontSize = Integer.valueOf(sharedPreferences.getString(key, resources
                    .getString(R.string.pref_font_size_default)));
            updateSummary(key, R.array.font_size_values, R.array.font_size_title);
        } else if (key.equals(appSettings.undoCountKey)) {
            appSettings.undoCount = Integer.valueOf(sharedPreferences.getString(key, resources
                    .getString(R.string.pref_undo_count_default)));
            updateSummary(key, R.array.undo_count_values, R.array.undo_count_title);
        } else if (key.equals(appSettings.themeKey)) {
            appSettings.theme = Integer.valueOf(sharedPreferences.getString(key, resources
                    .getString(R.string.pref_theme_default_value)));
            updateSummary(key, R.array.theme_values, R.array.theme_title);
            Preference custom = findPreference(appSettings.themeCustomKey);
            if (appSettings.theme == -1) {
                custom.setEnabled(true);
            } else {
                custom.setEnabled(false);
            }
            // Called after AppSettings.theme, the summary and the custom entry are updated.
            UiUtils.restartActivity(this);
        } else if (key.equals(appSettings.menuButtonKey)) {
            // These boolean keys fall back to true when missing, unlike fullScreen, which falls
            // back to false.
            appSettings.menuButton = sharedPreferences.getBoolean(key, true);
        } else if (key.equals(appSettings.deleteAfterShareKey)) {
            appSettings.deleteAfterShare = sharedPreferences.getBoolean(key, true);
        } else if (key.equals(appSettings.notifyOperationKey)) {
            appSettings.notifyOperation = sharedPreferences.getBoolean(key, true);
        }
    }
}
