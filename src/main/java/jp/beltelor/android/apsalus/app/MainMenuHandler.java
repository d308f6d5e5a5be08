/*
 * Runs main menu shortcut commands. In each message, what is a shortcut string resource id and obj
 * is a boxed list position. The handler maps the id to an activity action. Rename, copy and delete
 * run only when the position isn't INVALID_POSITION. The three export commands pass format number
 * 0, 1 or 2, chosen by which shortcut was used.
 */
package jp.beltelor.android.apsalus.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AdapterView;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.MenuEntry;

final class MainMenuHandler extends Handler {

	private MainMenuActivity activity;

	public MainMenuHandler(MainMenuActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public final void dispatchMessage(Message msg) {
		MenuEntry item = null;
		// obj must be a non-null Integer even for commands that ignore the position, or unboxing
		// throws before any command runs.
		int position = (Integer) msg.obj;
		if (position != AdapterView.INVALID_POSITION) {
			// The entry is looked up only for a valid position, so item stays null when no row is
			// selected, and the export cases test for that.
			item = activity.items.get(position);
		}

		switch (msg.what) {
		case R.string.shortcut_open_drop_down_menu_key:
			activity.toggleDropDownMenu(activity);
			break;
		case R.string.shortcut_menu_search_key:
			activity.onSearchRequested();
			break;
		case R.string.shortcut_menu_newfile_key:
			activity.showNewFileDialog();
			break;
		case R.string.shortcut_menu_import_key:
			activity.importFile();
			break;
		case R.string.shortcut_menu_preferences_key:
			activity.openSettings();
			break;
		case R.string.shortcut_menu_rename_key:
			if (position != AdapterView.INVALID_POSITION) {
				activity.showRenameDialog(position);
			}
			break;
		case R.string.shortcut_menu_copy_key:
			if (position != AdapterView.INVALID_POSITION) {
				activity.showCopyDialog(position);
			}
			break;
		case R.string.shortcut_menu_delete_key:
			if (position != AdapterView.INVALID_POSITION) {
				activity.showDeleteDialog(position);
			}
			break;
		case R.string.shortcut_menu_export_opml_key:
			if (item != null) {
				activity.exportItem(item, 0);
			}
			break;
		case R.string.shortcut_menu_export_text_key:
			if (item != null) {
				activity.exportItem(item, 1);
			}
			break;
		case R.string.shortcut_menu_export_tabbed_key:
			if (item != null) {
				activity.exportItem(item, 2);
			}
			break;
		}

		// The base dispatch still runs after the command, so a message callback or handleMessage
		// also gets the message.
		super.dispatchMessage(msg);
	}
}
