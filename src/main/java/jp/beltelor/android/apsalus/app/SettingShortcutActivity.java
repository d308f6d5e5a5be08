/*
 * Settings screen for keyboard shortcuts. Each stored shortcut is a string "keyCode,modifiers",
 * and parseKeyCode and parseModifiers read its two fields. When the screen is created,
 * updateSummary turns those fields into a label such as "Alt+A" for each preference in the
 * drop-down, menu and tree key lists. The change listener is registered in onResume and removed in
 * onPause, so shortcut bindings reload only while the screen is showing.
 */
package jp.beltelor.android.apsalus.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.ShortcutKeys;
import jp.beltelor.android.apsalus.database.UiUtils;

public class SettingShortcutActivity extends PreferenceActivityBase implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static String keycodePrefix = "KEYCODE_";

	/**
	 * Returns -1 when the first field isn't an integer. For example, "29,2" gives 29 and "x" gives
	 * -1.
	 */
	public static int parseKeyCode(String value) {
		String[] parts = value.split(",");
		int keyCode = -1;
		try {
			keyCode = Integer.valueOf(parts[0]);
		} catch (Exception e) {
		}
		return keyCode;
	}

	/**
	 * Scans KeyEvent's public fields by reflection for the first static Integer constant equal to
	 * keyCode whose name starts with KEYCODE_, and returns that name without the prefix, so
	 * KEYCODE_A gives "A". Instance fields throw NullPointerException on get(null) and are
	 * skipped. Returns an empty string when nothing matches.
	 */
	private static String keyCodeName(int keyCode) {
		try {
			final Field[] fields = KeyEvent.class.getFields();
			for (final Field f : fields) {
				try {
					final Object value = f.get(null);
					if (value != null && value instanceof Integer
							&& ((Integer) value).intValue() == keyCode
							&& f.getName().startsWith(keycodePrefix)) {
						return f.getName().substring(keycodePrefix.length());
					}
				} catch (final NullPointerException e) {
					// do nothing
				}
			}
		} catch (final Exception e) {
			throw new IllegalArgumentException(e);
		}
		return "";
	}

	private void updateSummary(SharedPreferences sharedPreferences,
			String name) {
		String value = sharedPreferences.getString(name, null);
		Preference pref = findPreference(name);
		if (value != null && pref != null) {
			int keyCode = parseKeyCode(value);
			int modifiers = parseModifiers(value);
			StringBuilder sb = new StringBuilder();
			// Only one prefix is shown, checked in the order Alt, Shift, Sym, so a value with both
			// Alt and Shift set displays as "Alt+".
			if ((modifiers & KeyEvent.META_ALT_ON) != 0) {
				sb.append("Alt+");
			} else if ((modifiers & KeyEvent.META_SHIFT_ON) != 0) {
				sb.append("Shift+");
			} else if ((modifiers & KeyEvent.META_SYM_ON) != 0) {
				sb.append("Sym+");
			}
			sb.append(keyCodeName(keyCode));
			pref.setSummary(sb.toString());
		}
	}

	/**
	 * Returns 0 when there is no second field or it isn't an integer. For example, "29" gives 0
	 * and "29,2" gives 2.
	 */
	public static int parseModifiers(String value) {
		String[] parts = value.split(",");
		int modifiers = 0;
		try {
			modifiers = Integer.valueOf(parts[1]);
		} catch (Exception e) {
		}
		return modifiers;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		UiUtils.setToolbarTitle(this, "Shortcut");

		addPreferencesFromResource(R.xml.settings_shortcut);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// drop down
		for (int preferenceKey : ShortcutKeys.getInstance().dropDownKeys) {
			// getString turns the resource id into the preference key, which is used both to read
			// SharedPreferences and to find the preference.
			updateSummary(sharedPreferences, getString(preferenceKey));
		}

		// menu
		for (int preferenceKey : ShortcutKeys.getInstance().menuKeys) {
			updateSummary(sharedPreferences, getString(preferenceKey));
		}

		// tree
		for (int preferenceKey : ShortcutKeys.getInstance().treeKeys) {
			updateSummary(sharedPreferences, getString(preferenceKey));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refills the shortcut bindings, so a changed shortcut acts once the user is back; summaries
	 * stay as set in onCreate.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		ShortcutKeys.getInstance().load(this);
	}

}
