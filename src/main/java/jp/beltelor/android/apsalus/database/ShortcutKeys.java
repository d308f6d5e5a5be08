/*
 * Maps hardware key presses to handler messages for two screens, the file list and the tree. load
 * reads each shortcut's stored value under the preference key named in dropDownKeys, menuKeys and
 * treeKeys, and files it by key code in menuBindings or treeBindings. handleKeyEvent picks the map
 * by screen number, looks up the event's key code and sends the bound message. load must run
 * before any key can match.
 */
package jp.beltelor.android.apsalus.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.HashMap;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.app.SettingShortcutActivity;

public final class ShortcutKeys {
	private static final ShortcutKeys instance = new ShortcutKeys(); 
	/**
	 * These are string resource ids of preference keys, and the drop-down key is bound on both
	 * screens.
	 */
	public int[] dropDownKeys = { R.string.shortcut_open_drop_down_menu_key };
	public int[] menuKeys = {
		R.string.shortcut_menu_newfile_key,
		R.string.shortcut_menu_import_key,
		R.string.shortcut_menu_preferences_key,
		R.string.shortcut_menu_rename_key,
		R.string.shortcut_menu_copy_key,
		R.string.shortcut_menu_delete_key,
		R.string.shortcut_menu_export_opml_key,
		R.string.shortcut_menu_export_text_key,
		R.string.shortcut_menu_export_tabbed_key
	};

	public int[] treeKeys = {
		R.string.shortcut_tree_undo_key,
		R.string.shortcut_tree_redo_key,
		R.string.shortcut_tree_expand_key,
		R.string.shortcut_tree_collapse_key,
		R.string.shortcut_tree_detail_key,
		R.string.shortcut_tree_edit_key,
		R.string.shortcut_tree_cut_item_key,
		R.string.shortcut_tree_cut_thread_key,
		R.string.shortcut_tree_copy_item_key,
		R.string.shortcut_tree_copy_thread_key,
		R.string.shortcut_tree_paste_child_key,
		R.string.shortcut_tree_paste_next_key,
		R.string.shortcut_tree_paste_previous_key
	};
	
	/**
	 * Raw maps from Integer key code to KeyBinding, rebuilt on each load.
	 */
	private HashMap menuBindings;
	private HashMap treeBindings;

	// prevent instantiation
	private ShortcutKeys() {
		this.menuBindings = new HashMap();
		this.treeBindings = new HashMap();
	}

	public static ShortcutKeys getInstance() {
		return instance;
	}

	/**
	 * Fills the bindings from the stored "keyCode,modifiers" values: the file list's from
	 * dropDownKeys and menuKeys, the tree's from dropDownKeys and treeKeys.
	 */
	public final void load(final Context context) {
		final SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		// Clearing first stops a shortcut that was removed from preferences from firing after a
		// reload.
		this.menuBindings.clear();
		this.treeBindings.clear();
		bind(this.menuBindings, this.dropDownKeys, s, context);
		bind(this.menuBindings, this.menuKeys, s, context);
		bind(this.treeBindings, this.dropDownKeys, s, context);
		bind(this.treeBindings, this.treeKeys, s, context);
	}

	private static void bind(final HashMap bindings, final int[] keys, final SharedPreferences s, final Context context) {
		for (int key : keys) {
			final String value = s.getString(context.getString(key), null);
			// A key is left unbound when no value is stored for it or when parseKeyCode returns a
			// negative number.
			final int keyCode = value == null ? -1 : SettingShortcutActivity.parseKeyCode(value);
			if (keyCode < 0) {
				continue;
			}
			// Shortcuts on the same key code share one KeyBinding and differ only by modifier
			// slot. A later shortcut with the same modifier overwrites the earlier one.
			KeyBinding kb = (KeyBinding)bindings.get(keyCode);
			if (kb == null) {
				kb = new KeyBinding();
				bindings.put(keyCode, kb);
			}
			// The message is the preference key's string id. One modifier is read, as the
			// shortcut screen shows it: Alt, then Shift, then Sym.
			final int modifiers = SettingShortcutActivity.parseModifiers(value);
			if ((modifiers & KeyEvent.META_ALT_ON) != 0) {
				kb.altMessage = key;
			} else if ((modifiers & KeyEvent.META_SHIFT_ON) != 0) {
				kb.shiftMessage = key;
			} else if ((modifiers & KeyEvent.META_SYM_ON) != 0) {
				kb.symMessage = key;
			} else {
				kb.message = key;
			}
		}
	}
	
	private static boolean dispatch(final HashMap bindings, final KeyEvent event, final Handler handler, final int position) {
		// Modifiers are tried Alt, Shift, Sym, then none, and a slot is skipped when it is zero.
		// Example: Alt+key bound only without a modifier sends the plain message. A key code with
		// no binding returns false without sending anything.
		KeyBinding kb = ((KeyBinding)bindings.get(event.getKeyCode()));
		int message;
		if (kb != null) {
			if (event.isAltPressed() && kb.altMessage != 0) {
				message = kb.altMessage;
			} else if (event.isShiftPressed() && kb.shiftMessage != 0) {
				message = kb.shiftMessage;
			} else if (event.isSymPressed() && kb.symMessage != 0) {
				message = kb.symMessage;
			} else if (kb.message != 0) {
				message = kb.message;
			} else {
				return false;
			}
		} else {
			return false;
		}
		// The position is boxed as the message's obj, so the handler knows which row the key acted
		// on.
		handler.sendMessage(handler.obtainMessage(message, Integer.valueOf(position)));
		return true;
	}

	// screen: 1 selects the menu bindings, 2 the tree bindings
	public final boolean handleKeyEvent(KeyEvent event, Handler handler,
										int screen, int position) {
		boolean result = false;
		switch (screen) {
			case 1:
				result = dispatch(this.menuBindings, event, handler, position);
				break;
			case 2:
				result = dispatch(this.treeBindings, event, handler, position);
				break;
			// Any other screen value sends nothing and returns false.
			default:
				break;
		}
		return result;
	}
}
