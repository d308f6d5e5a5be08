/*
 * Stores keyboard shortcuts in the default shared preferences and checks how they reach the
 * screens. The shortcut screen shows and rebinds them, file-list keys open menus, dialogs and
 * exports, tree keys fold, edit, undo and move rows, and unbound keys or modifiers are not
 * consumed. Each binding is a string "keyCode,metaState" kept under a key named by a string
 * resource, and an empty string leaves the action unbound. bindKeys must run before an activity is
 * launched, and press sends a full down/up pair so the screen sees a complete key stroke. Every
 * row action acts on the list's selected row, so tests set or check the selection first.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.ShortcutKeys;

@SuppressWarnings("deprecation")
public class ShortcutTest extends AppTestBase {

	/** Stores shortcuts as the shortcut screen does, then starts the app, which loads them. */
	private static void bindKeys(Object... keyAndValue) {
		// Arguments alternate: even positions are string resource ids turned into preference keys,
		// odd positions are the stored texts; an odd count throws ArrayIndexOutOfBoundsException
		// on the last pair.
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyAndValue.length; i += 2) {
			editor.putString(RuntimeEnvironment.getApplication().getString((Integer) keyAndValue[i]),
					(String) keyAndValue[i + 1]);
		}
		// commit writes synchronously, so the values are in place before onCreate reads them on
		// the next line.
		editor.commit();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Presses and releases a key with the given meta state; returns whether the release was taken. */
	private static boolean press(Activity activity, int keyCode, int meta) {
		// The return value comes only from the up event; idle then lets work queued by the handler
		// run before the caller checks its effects.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
		boolean taken = activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
		idle();
		return taken;
	}

	private static String startedClass(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Each call consumes one started intent; null means nothing was started, so callers can
		// compare class names without a null check.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void theShortcutScreenOpensFromSettingsShowsKeysAndRebindsAtOnce() {
		// New file is bound to Shift+A and undo to plain Z; the summaries below render these as
		// "Shift+A" and "Z".
		bindKeys(R.string.shortcut_menu_newfile_key, KeyEvent.KEYCODE_A + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_tree_undo_key, KeyEvent.KEYCODE_Z + ",0");
		SettingActivity settings = launch(SettingActivity.class, null);
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// The last row of the settings list is the entry that opens the shortcut screen.
		tapRow(list, list.getAdapter().getCount() - 1);
		Intent shortcuts = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingShortcutActivity.class.getName(), shortcuts.getComponent().getClassName());

		SettingShortcutActivity screen = launch(SettingShortcutActivity.class, shortcuts);
		EditTextPreference newFile = (EditTextPreference) screen.findPreference(
				screen.getString(R.string.shortcut_menu_newfile_key));
		assertEquals("Shift+A", newFile.getSummary());
		assertEquals("Z", screen.findPreference(screen.getString(R.string.shortcut_tree_undo_key)).getSummary());

		AppSettings.getInstance().firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		// Rebinding through the preference takes effect in the menu that is already running, with
		// no restart.
		newFile.setText(KeyEvent.KEYCODE_N + ",0");
		assertTrue(press(menu, KeyEvent.KEYCODE_N, 0));
		// Plain N now opens the new-file dialog, which holds the title field.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_title));
	}

	@Test
	public void fileListKeysOpenMenusDialogsAndExportTheSelectedRow() {
		// The exports below need external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// E has three separate bindings, told apart only by modifier: none, Shift and Alt.
		bindKeys(R.string.shortcut_open_drop_down_menu_key, KeyEvent.KEYCODE_M + ",0",
				R.string.shortcut_menu_import_key, KeyEvent.KEYCODE_I + ",0",
				R.string.shortcut_menu_preferences_key, KeyEvent.KEYCODE_P + ",0",
				R.string.shortcut_menu_rename_key, KeyEvent.KEYCODE_R + ",0",
				R.string.shortcut_menu_copy_key, KeyEvent.KEYCODE_C + ",0",
				R.string.shortcut_menu_delete_key, KeyEvent.KEYCODE_D + ",0",
				R.string.shortcut_menu_export_opml_key, KeyEvent.KEYCODE_E + ",0",
				R.string.shortcut_menu_export_text_key, KeyEvent.KEYCODE_E + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_menu_export_tabbed_key, KeyEvent.KEYCODE_E + "," + KeyEvent.META_ALT_ON);
		makeFile("Doc", "a", 0);
		AppSettings.getInstance().firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		// Focusing the list selects its first row, which the rename, copy, export and delete keys
		// act on.
		menu.listView.requestFocus();
		assertEquals(0, menu.listView.getSelectedItemPosition());

		// M toggles the drop-down: the first press shows it and the second hides it again.
		press(menu, KeyEvent.KEYCODE_M, 0);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_drop_down_menu).getVisibility());
		press(menu, KeyEvent.KEYCODE_M, 0);
		assertEquals(View.GONE, menu.findViewById(R.id.layout_drop_down_menu).getVisibility());
		press(menu, KeyEvent.KEYCODE_I, 0);
		assertEquals(SimpleFilePickActivity.class.getName(), startedClass(menu));
		press(menu, KeyEvent.KEYCODE_P, 0);
		assertEquals(SettingActivity.class.getName(), startedClass(menu));

		press(menu, KeyEvent.KEYCODE_R, 0);
		// Rename opens a dialog; answering it renames the selected row.
		answerDialog("Renamed");
		assertEquals("Renamed", menu.items.get(0).title);
		press(menu, KeyEvent.KEYCODE_C, 0);
		// Copy asks for a title and adds a second file entry.
		answerDialog("Second");
		assertEquals(2, menu.items.size());

		// Exports are written to a folder named after the app under external storage.
		File folder = new File(Environment.getExternalStorageDirectory(), menu.getString(R.string.app_name));
		press(menu, KeyEvent.KEYCODE_E, 0);
		// Each export is deleted after its check, so listFiles()[0] is always the newest one.
		assertTrue(folder.listFiles()[0].getName().endsWith(".xml"));
		folder.listFiles()[0].delete();
		press(menu, KeyEvent.KEYCODE_E, KeyEvent.META_SHIFT_ON);
		assertTrue(folder.listFiles()[0].getName().endsWith(".txt"));
		folder.listFiles()[0].delete();
		press(menu, KeyEvent.KEYCODE_E, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON);
		assertTrue("Alt wins over Shift", folder.listFiles()[0].getName().endsWith(".txt"));

		press(menu, KeyEvent.KEYCODE_D, 0);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		// The delete confirmation shows the selected file's title as its message.
		assertEquals(menu.items.get(0).title, shadowOf(delete).getMessage().toString());
		answerDialog(null);
		assertEquals(1, menu.items.size());
	}

	@Test
	public void treeKeysUndoFoldEditAndCutCopyPasteTheSelectedRow() {
		bindKeys(R.string.shortcut_tree_undo_key, KeyEvent.KEYCODE_Z + ",0",
				R.string.shortcut_tree_redo_key, KeyEvent.KEYCODE_Z + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_tree_collapse_key, KeyEvent.KEYCODE_C + "," + KeyEvent.META_ALT_ON,
				R.string.shortcut_tree_expand_key, KeyEvent.KEYCODE_X + "," + KeyEvent.META_ALT_ON,
				R.string.shortcut_tree_detail_key, KeyEvent.KEYCODE_W + ",0",
				R.string.shortcut_tree_edit_key, KeyEvent.KEYCODE_E + ",0",
				R.string.shortcut_tree_cut_item_key, KeyEvent.KEYCODE_X + ",0",
				R.string.shortcut_tree_cut_thread_key, KeyEvent.KEYCODE_X + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_tree_copy_item_key, KeyEvent.KEYCODE_C + ",0",
				R.string.shortcut_tree_copy_thread_key, KeyEvent.KEYCODE_C + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_tree_paste_previous_key, KeyEvent.KEYCODE_V + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_tree_paste_child_key, KeyEvent.KEYCODE_V + "," + KeyEvent.META_ALT_ON,
				R.string.shortcut_tree_paste_next_key, KeyEvent.KEYCODE_V + ",0");
		// Text/indent pairs give a tree where "a" has child "a1", followed by sibling "b"; the
		// first row starts selected.
		AppState.getInstance().documentInfo = makeFile("Doc", "a", 0, "a1", 1, "b", 0);
		TreeViewActivity tree = launch(TreeViewActivity.class, null);
		ListView list = (ListView) tree.findViewById(R.id.list);
		assertEquals(0, list.getSelectedItemPosition());

		// Alt+C folds a, hiding a1: 3 rows become 2. Alt+X opens it again.
		press(tree, KeyEvent.KEYCODE_C, KeyEvent.META_ALT_ON);
		assertEquals(2, list.getAdapter().getCount());
		press(tree, KeyEvent.KEYCODE_X, KeyEvent.META_ALT_ON);
		assertEquals(3, list.getAdapter().getCount());
		// W sets wrap on the selected row, which shows its text in full detail.
		press(tree, KeyEvent.KEYCODE_W, 0);
		assertTrue(((LevelItem) list.getAdapter().getItem(0)).wrap);
		press(tree, KeyEvent.KEYCODE_E, 0);
		assertEquals(EditActivity.class.getName(), startedClass(tree));

		press(tree, KeyEvent.KEYCODE_C, KeyEvent.META_SHIFT_ON); // copy thread a
		press(tree, KeyEvent.KEYCODE_V, 0); // paste after a
		// The count is read from the stored table: thread a (a and a1) pasted after itself gives 3
		// + 2 = 5 rows.
		assertEquals(5, store.listContents(AppState.getInstance().documentInfo.tableName).size());
		// Undo takes the paste back to 3 rows and Shift+Z redoes it to 5.
		press(tree, KeyEvent.KEYCODE_Z, 0);
		assertEquals(3, list.getAdapter().getCount());
		press(tree, KeyEvent.KEYCODE_Z, KeyEvent.META_SHIFT_ON);
		assertEquals(5, list.getAdapter().getCount());
		// Cutting thread a removes both a and a1: 5 − 2 = 3.
		press(tree, KeyEvent.KEYCODE_X, KeyEvent.META_SHIFT_ON); // cut thread a
		assertEquals(3, list.getAdapter().getCount());
		press(tree, KeyEvent.KEYCODE_V, KeyEvent.META_ALT_ON); // paste as child of the first row
		assertEquals(5, list.getAdapter().getCount());
		// Row 1 is the pasted a, one level under the selected row.
		assertEquals(1, ((LevelItem) list.getAdapter().getItem(1)).indent);
		press(tree, KeyEvent.KEYCODE_C, 0); // copy item
		press(tree, KeyEvent.KEYCODE_V, KeyEvent.META_SHIFT_ON); // paste before
		// Copy item takes one row only, so pasting it before adds 1 (6), and cutting an item
		// removes 1 (5).
		assertEquals(6, list.getAdapter().getCount());
		press(tree, KeyEvent.KEYCODE_X, 0); // cut item
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void unboundKeysAndModifiersFallThrough() {
		bindKeys(R.string.shortcut_menu_newfile_key, KeyEvent.KEYCODE_N + ",0",
				R.string.shortcut_menu_import_key, KeyEvent.KEYCODE_I + "," + KeyEvent.META_SHIFT_ON,
				R.string.shortcut_menu_preferences_key, "");
		AppSettings.getInstance().firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		assertFalse("no binding", press(menu, KeyEvent.KEYCODE_Q, 0));
		assertFalse("a plain press of a Shift-only binding", press(menu, KeyEvent.KEYCODE_I, 0));
		assertTrue(press(menu, KeyEvent.KEYCODE_N, KeyEvent.META_ALT_ON)); // Alt unbound: plain N
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// Shift has its own binding for I, so the exact Shift press is taken and starts the file
		// picker.
		assertTrue(press(menu, KeyEvent.KEYCODE_I, KeyEvent.META_SHIFT_ON));
		assertEquals(SimpleFilePickActivity.class.getName(), startedClass(menu));
		// Called directly with the menu window's handler and 2 and 0 as the last arguments, the
		// same N release is not handled.
		assertFalse("the tree's keys are its own", ShortcutKeys.getInstance().handleKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N), menu.getWindow().getDecorView().getHandler(), 2, 0));
	}
}
