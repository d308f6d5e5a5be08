/*
 * Drives the preference screen from the file list. It checks that each changed preference lands in
 * the shared AppSettings instance straight away, that list summaries follow the chosen values, and
 * that the file list applies font size, menu-button and full-screen changes once the screen
 * returns. openSettings must run first in each test, because it records the for-result request
 * that the tests later answer. The theme test also checks that a theme change finishes and
 * restarts both the settings screen and the file list.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppSettings;

/**
 * The android.preference classes used below are deprecated, so their warnings are silenced for the
 * whole class.
 */
@SuppressWarnings("deprecation")
public class SettingsTest extends AppTestBase {

	/** The started activities are queued for the whole app, so the request is taken here. */
	private ShadowActivity.IntentForResult request;

	/**
	 * Opens the toolbar drop-down and taps the preferences entry, then checks that the menu
	 * started SettingActivity for a result; each call replaces the stored request.
	 */
	private SettingActivity openSettings(MainMenuActivity menu) {
		menu.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(menu, R.id.list_drop_down_menu, R.string.menu_mo_preferences);
		request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), request.intent.getComponent().getClassName());
		return launch(SettingActivity.class, request.intent);
	}

	@Test
	public void eachChangeReachesAppSettingsAtOnce() {
		AppSettings settings = AppSettings.getInstance();
		makeFile("One", "a", 0);
		settings.firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		SettingActivity screen = openSettings(menu);

		ListPreference fontSize = (ListPreference) screen.findPreference(settings.fontSizeKey);
		// The summary shows the current value; after the change below it also carries a label, as
		// "24 (largest)".
		assertEquals("16", fontSize.getSummary());
		fontSize.setValue("24");
		assertEquals(24, settings.fontSize);
		assertEquals("24 (largest)", fontSize.getSummary());

		ListPreference undo = (ListPreference) screen.findPreference(settings.undoCountKey);
		// A count of zero turns undo off and is summarized as "Off" rather than as a number.
		undo.setValue("0");
		assertEquals(0, settings.undoCount);
		assertEquals("Off", undo.getSummary());

		((CheckBoxPreference) screen.findPreference(settings.fullScreenKey)).setChecked(true);
		assertTrue(settings.fullScreen);
		// Full screen is applied to the settings window itself at once, not only on the next
		// launch.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		((CheckBoxPreference) screen.findPreference(settings.menuButtonKey)).setChecked(false);
		assertFalse(settings.menuButton);
		((CheckBoxPreference) screen.findPreference(settings.deleteAfterShareKey)).setChecked(true);
		assertTrue(settings.deleteAfterShare);
		((CheckBoxPreference) screen.findPreference(settings.notifyOperationKey)).setChecked(true);
		assertTrue(settings.notifyOperation);

		// Back on the file list, rows use the new font size and hide their menu buttons.
		shadowOf(menu).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		ListView list = (ListView) menu.findViewById(R.id.list_main_menu);
		// A fresh row is built from the adapter, so the check sees the current settings and not a
		// child view made before them.
		View row = list.getAdapter().getView(0, null, list);
		float density = menu.getResources().getDisplayMetrics().density;
		// getTextSize is in pixels, so the 24 size is compared as 24 × density; at density 2.0
		// that is 48 px.
		assertEquals(24 * density, ((TextView) row.findViewById(R.id.menu_title)).getTextSize(), 0.01);
		// With menuButton off, each row hides its button entirely (GONE, not INVISIBLE).
		assertEquals(View.GONE, row.findViewById(R.id.button).getVisibility());
		assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void aThemeChangeRestartsTheScreensWithTheNewTheme() {
		AppSettings settings = AppSettings.getInstance();
		settings.firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		SettingActivity screen = openSettings(menu);
		ListPreference theme = (ListPreference) screen.findPreference(settings.themeKey);
		assertEquals("Black", theme.getSummary());
		// Value "2" becomes theme 2, and the settings screen finishes and starts itself again so
		// the new style applies.
		theme.setValue("2");
		assertEquals(2, settings.theme);
		assertTrue(screen.isFinishing());
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(R.style.MyTheme_Light, launch(SettingActivity.class, again).getThemeResId());

		// Delivered directly: the restart's intent looks the same as the request's to Robolectric.
		menu.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		// After the theme change, any result from settings makes the file list finish and start a
		// new MainMenuActivity, so it too picks up the theme.
		assertTrue(menu.isFinishing());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
