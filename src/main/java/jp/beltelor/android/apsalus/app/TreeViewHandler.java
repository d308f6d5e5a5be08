/*
 * Runs tree view shortcut commands on the given looper. In each message, what is a shortcut string
 * resource id and obj is a boxed list position. Undo, redo, expand, collapse, detail and edit act
 * on the activity directly. Cut, copy and paste act on the tree index that
 * adapter.indexForPosition returns for the position. When settings.notifyOperation is on, each
 * cut, copy, paste, undo or redo first shows a long toast naming it.
 */
package jp.beltelor.android.apsalus.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.Toast;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UndoHistory;

final class TreeViewHandler extends Handler {

	private TreeViewActivity activity;

	public TreeViewHandler(TreeViewActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public final void dispatchMessage(Message msg) {
		// obj must be a non-null Integer even for commands that ignore the position, or unboxing
		// throws before the switch.
		int position = (Integer) msg.obj;

		switch (msg.what) {
		case R.string.shortcut_open_drop_down_menu_key:
			activity.toggleDropDownMenu(activity);
			break;
		case R.string.shortcut_tree_undo_key:
			// Undo runs only when the history allows it, so no toast appears for a step that can't
			// be taken; redo below works the same way.
			if (UndoHistory.getInstance().canUndo()) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "undo", Toast.LENGTH_LONG).show();
				}
				activity.undo();
			}
			break;
		case R.string.shortcut_tree_redo_key:
			if (UndoHistory.getInstance().canRedo()) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "redo", Toast.LENGTH_LONG).show();
				}
				activity.redo();
			}
			break;
		case R.string.shortcut_tree_expand_key:
			activity.setAllExpanded(true);
			break;
		case R.string.shortcut_tree_collapse_key:
			activity.setAllExpanded(false);
			break;
		case R.string.shortcut_tree_detail_key:
			activity.toggleDetail();
			break;
		case R.string.shortcut_tree_edit_key:
			activity.openSelectedItem();
			break;
		case R.string.shortcut_tree_cut_item_key:
			// Positions are list rows. indexForPosition maps the row to the index that the cut,
			// copy and paste methods take.
			if (position != AdapterView.INVALID_POSITION) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "cut item", Toast.LENGTH_LONG)
							.show();
				}
				activity.cutItem(activity.adapter.indexForPosition(position));
			}
			break;
		case R.string.shortcut_tree_cut_thread_key:
			if (position != AdapterView.INVALID_POSITION) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "cut thread", Toast.LENGTH_LONG)
							.show();
				}
				activity.cutThread(activity.adapter.indexForPosition(position));
			}
			break;
		case R.string.shortcut_tree_copy_item_key:
			if (position != AdapterView.INVALID_POSITION) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "copy item", Toast.LENGTH_LONG)
							.show();
				}
				activity.copyItem(activity.adapter.indexForPosition(position));
			}
			break;
		case R.string.shortcut_tree_copy_thread_key:
			if (position != AdapterView.INVALID_POSITION) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "copy thread", Toast.LENGTH_LONG)
							.show();
				}
				activity.copyThread(activity.adapter.indexForPosition(position));
			}
			break;
		case R.string.shortcut_tree_paste_child_key:
			// Every paste shortcut also needs hasTempEntries(2) to be true, using the same
			// argument for all three targets.
			if (position != AdapterView.INVALID_POSITION
					&& AppState.getInstance()
					.database.hasTempEntries(2)) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "paste to child",
							Toast.LENGTH_LONG).show();
				}
				// The second argument picks the target: 2 for the child case here, 3 for next and
				// 1 for previous.
				activity.pasteItem(activity.adapter.indexForPosition(position), 2);
			}
			break;
		case R.string.shortcut_tree_paste_next_key:
			if (position != AdapterView.INVALID_POSITION
					&& AppState.getInstance()
					.database.hasTempEntries(2)) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "paste to next", Toast.LENGTH_LONG)
							.show();
				}
				activity.pasteItem(activity.adapter.indexForPosition(position), 3);
			}
			break;
		case R.string.shortcut_tree_paste_previous_key:
			if (position != AdapterView.INVALID_POSITION
					&& AppState.getInstance()
					.database.hasTempEntries(2)) {
				if (activity.settings.notifyOperation) {
					Toast.makeText(activity, "paste to previous",
							Toast.LENGTH_LONG).show();
				}
				activity.pasteItem(activity.adapter.indexForPosition(position), 1);
			}
			break;
		}

		// The base dispatch still runs after the command, so a message callback or handleMessage
		// also sees the message.
		super.dispatchMessage(msg);
	}
}
