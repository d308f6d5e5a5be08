/*
 * Exercises the outline tree screen end to end: opening a file from the list, folding rows,
 * editing through EditActivity, adding, deleting, moving, cut/copy/paste, the Other menu, undo
 * history, the drop-down menu, the level editor and keyboard navigation. Files are built with
 * makeFile from text/indent pairs and are either opened from the file list or set as AppState's
 * current document before TreeViewActivity is launched. Each action is checked two ways: shown()
 * gives the visible rows as indent:text, and stored() gives the saved rows, written in the
 * expected strings as index/indent:text. Row actions go through rowAction, which opens a row's
 * context menu and then an optional submenu entry.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;

public class TreeTest extends AppTestBase {

	/**
	 * Set by open() so later stored(file) calls read the rows of the document under test.
	 */
	private MenuEntry file;

	/**
	 * The document is set in AppState before the launch; the launch passes no intent, so the tree
	 * finds its document there.
	 */
	private TreeViewActivity open(Object... rows) {
		file = makeFile("Doc", rows);
		AppState.getInstance().documentInfo = file;
		return launch(TreeViewActivity.class, null);
	}

	private static ListView list(Activity tree) {
		return (ListView) tree.findViewById(R.id.list);
	}

	/** The rows shown, as indent:text. */
	private static String shown(Activity tree) {
		ListView list = list(tree);
		StringBuilder sb = new StringBuilder();
		// Walks the adapter, not the child views, so rows scrolled out of sight count and rows
		// hidden under a folded parent do not; for example "0:a 1:b 0:d".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			LevelItem item = (LevelItem) list.getAdapter().getItem(i);
			sb.append(item.indent).append(':').append(item.getText()).append(' ');
		}
		// trim drops the trailing space; an empty list gives "".
		return sb.toString().trim();
	}

	/** Opens the context menu of the visible row and taps the entry, then the submenu entry. */
	private static void rowAction(Activity tree, int position, int menu, int submenu) {
		openRowMenu(list(tree), position);
		tapMenu(tree, R.id.list_context_menu, menu);
		// A submenu of 0 means the context-menu entry acts directly, as Edit and Other do.
		if (submenu != 0) {
			tapMenu(tree, R.id.list_context_submenu, submenu);
		}
	}

	private static ArrayList<Integer> submenuOf(ActivityBase tree, int position, int menu) {
		openRowMenu(list(tree), position);
		tapMenu(tree, R.id.list_context_menu, menu);
		ArrayList<Integer> labels = menuLabels(tree, R.id.list_context_submenu);
		// One call for each level opened above (submenu, then context menu), so the next rowAction
		// starts with no menu showing.
		tree.hideTopMenu();
		tree.hideTopMenu();
		return labels;
	}

	/** Runs the editor that the tree started, types text and presses Ok. */
	private EditActivity edit(TreeViewActivity tree, String text, int button) {
		// Takes the next request for result, so the tree must have just started EditActivity.
		ShadowActivity.IntentForResult request = shadowOf(tree).getNextStartedActivityForResult();
		assertEquals(EditActivity.class.getName(), request.intent.getComponent().getClassName());
		EditActivity editor = launch(EditActivity.class, request.intent);
		// Null keeps the editor's prefilled text, which is how an unchanged edit is made.
		if (text != null) {
			((EditText) editor.findViewById(R.id.edit_text)).setText(text);
		}
		editor.findViewById(button).performClick();
		// The editor's result is handed back under the request's code so the tree applies it.
		deliverResult(tree, request.requestCode, editor);
		return editor;
	}

	@Test
	public void browseFromTheFileListFoldsRowsAndKeepsTheState() {
		// Setting b's e column to 0 makes b start folded, so its child c is hidden in the first
		// check below.
		String table = makeFile("Doc", "a", 0, "b", 1, "c", 2, "d", 0).tableName;
		SQLiteDatabase db = store.getWritableDatabase();
		db.execSQL("UPDATE " + table + " SET e=0 WHERE t='b'");
		db.close();
		AppSettings.getInstance().firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		tapRow((ListView) menu.findViewById(R.id.list_main_menu), 0);
		TreeViewActivity tree = launch(TreeViewActivity.class, shadowOf(menu).getNextStartedActivity());
		assertEquals("0:a 1:b 0:d", shown(tree));
		// Tapping folded b opens it; tapping a then folds a together with everything under it.
		tapRow(list(tree), 1);
		assertEquals("0:a 1:b 2:c 0:d", shown(tree));
		tapRow(list(tree), 0);
		assertEquals("0:a 0:d", shown(tree));
		// A fresh launch shows the same folding, so the fold state outlives the screen.
		assertEquals("0:a 0:d", shown(launch(TreeViewActivity.class, null)));
	}

	@Test
	public void anEmptyFileOffersTheFirstItem() {
		TreeViewActivity tree = open();
		// An empty file shows the single "first item" list in place of the tree list.
		assertEquals(View.VISIBLE, tree.findViewById(R.id.list_first).getVisibility());
		assertEquals(View.GONE, list(tree).getVisibility());
		tapRow((ListView) tree.findViewById(R.id.list_first), 0);
		edit(tree, "first", R.id.button_ok);
		assertEquals("0:first", shown(tree));
		assertEquals(View.GONE, tree.findViewById(R.id.list_first).getVisibility());
	}

	@Test
	public void editSavesWithOkOrEnterAndCancelChangesNothing() {
		TreeViewActivity tree = open("a", 0, "b", 0);
		rowAction(tree, 1, R.string.menu_lc_edit, 0);
		EditActivity editor = edit(tree, null, R.id.button_ok);
		assertEquals("b", ((EditText) editor.findViewById(R.id.edit_text)).getText().toString());
		// button_toolbar_01 is the undo button; an edit that keeps the same text leaves it
		// disabled.
		assertFalse("unchanged text records no undo step", tree.findViewById(R.id.button_toolbar_01).isEnabled());

		rowAction(tree, 1, R.string.menu_lc_edit, 0);
		edit(tree, "bee", R.id.button_ok);
		assertEquals("0:a 0:bee", shown(tree));
		assertEquals("1/0:a 2/0:bee", stored(file));
		assertTrue(tree.findViewById(R.id.button_toolbar_01).isEnabled());

		rowAction(tree, 0, R.string.menu_lc_edit, 0);
		edit(tree, "never", R.id.button_cancel);
		assertEquals("1/0:a 2/0:bee", stored(file));

		rowAction(tree, 0, R.string.menu_lc_edit, 0);
		ShadowActivity.IntentForResult request = shadowOf(tree).getNextStartedActivityForResult();
		EditActivity enter = launch(EditActivity.class, request.intent);
		EditText text = (EditText) enter.findViewById(R.id.edit_text);
		text.setText("line\none");
		// The edit field drops newlines, so pasted lines are joined.
		assertEquals("lineone", text.getText().toString());
		// Enter in the field saves just as Ok does.
		enter.onEditorAction(text, 0, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		deliverResult(tree, request.requestCode, enter);
		assertEquals("1/0:lineone 2/0:bee", stored(file));
	}

	@Test
	public void addNextGoesAfterTheSubtreeAndAddChildOpensTheParent() {
		TreeViewActivity tree = open("a", 0, "a1", 1, "b", 0);
		// Add next on a goes after a's whole subtree, so "next" lands after a1, not between a and
		// a1.
		rowAction(tree, 0, R.string.menu_lc_add, R.string.menu_lcs_add_next);
		edit(tree, "next", R.id.button_ok);
		assertEquals("1/0:a 2/1:a1 3/0:next 4/0:b", stored(file));

		// Folding everything first shows that Add child becomes a's first child at index 2 and
		// opens a, so both children are visible.
		tree.setAllExpanded(false);
		rowAction(tree, 0, R.string.menu_lc_add, R.string.menu_lcs_add_child);
		edit(tree, "child", R.id.button_ok);
		assertEquals("1/0:a 2/1:child 3/1:a1 4/0:next 5/0:b", stored(file));
		assertEquals("0:a 1:child 1:a1 0:next 0:b", shown(tree));
	}

	@Test
	public void deleteItemLiftsChildrenAndDeleteThreadTakesThem() {
		TreeViewActivity tree = open("a", 0, "a1", 1, "a2", 2, "b", 0);
		// Delete thread is offered only for a row with children; b at row 3 has none.
		assertEquals(Arrays.asList(R.string.menu_lcs_delete_item, R.string.menu_lcs_delete_thread),
				submenuOf(tree, 0, R.string.menu_lc_delete));
		assertEquals(Arrays.asList(R.string.menu_lcs_delete_item), submenuOf(tree, 3, R.string.menu_lc_delete));
		rowAction(tree, 0, R.string.menu_lc_delete, R.string.menu_lcs_delete_item);
		// Delete item lifts each descendant one level: a1 goes from 1 to 0 and a2 from 2 to 1.
		assertEquals("1/0:a1 2/1:a2 3/0:b", stored(file));
		rowAction(tree, 0, R.string.menu_lc_delete, R.string.menu_lcs_delete_thread);
		assertEquals("1/0:b", stored(file));
		assertEquals("0:b", shown(tree));
	}

	@Test
	public void movesGoPastSiblingsWithTheirSubtreesAndOnlyPossibleOnesAreOffered() {
		TreeViewActivity tree = open("a", 0, "a1", 1, "b", 0, "b1", 1, "b2", 1);
		// Only moves that can happen are listed: a, the first top-level row, can only go down; b1,
		// b's first child, can go down or left but neither up nor right, having no sibling before
		// it.
		assertEquals(Arrays.asList(R.string.menu_lcs_move_down), submenuOf(tree, 0, R.string.menu_lc_move));
		assertEquals(Arrays.asList(R.string.menu_lcs_move_down, R.string.menu_lcs_move_left),
				submenuOf(tree, 3, R.string.menu_lc_move));
		assertEquals(Arrays.asList(R.string.menu_lcs_move_up, R.string.menu_lcs_move_left,
				R.string.menu_lcs_move_right), submenuOf(tree, 4, R.string.menu_lc_move));

		rowAction(tree, 0, R.string.menu_lc_move, R.string.menu_lcs_move_down);
		// Down swaps a with the next sibling b, each carrying its subtree.
		assertEquals("1/0:b 2/1:b1 3/1:b2 4/0:a 5/1:a1", stored(file));
		rowAction(tree, 3, R.string.menu_lc_move, R.string.menu_lcs_move_up);
		assertEquals("1/0:a 2/1:a1 3/0:b 4/1:b1 5/1:b2", stored(file));
		// b2 moves right under b1, whose subtree it joins at indent 2.
		rowAction(tree, 4, R.string.menu_lc_move, R.string.menu_lcs_move_right);
		assertEquals("1/0:a 2/1:a1 3/0:b 4/1:b1 5/2:b2", stored(file));
		rowAction(tree, 3, R.string.menu_lc_move, R.string.menu_lcs_move_left);
		// b1 moves left to level 0, and its child b2 moves with it from 2 to 1.
		assertEquals("1/0:a 2/1:a1 3/0:b 4/0:b1 5/1:b2", stored(file));
	}

	@Test
	public void cutCopyAndPasteKeepTheIndexUnique() {
		TreeViewActivity tree = open("a", 0, "a1", 1, "b", 0, "c", 0);
		assertEquals(Arrays.asList(R.string.menu_lcs_cut_item, R.string.menu_lcs_cut_thread,
				R.string.menu_lcs_copy_item, R.string.menu_lcs_copy_thread), submenuOf(tree, 0, R.string.menu_lc_cut_copy_paste));
		rowAction(tree, 0, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_copy_thread);
		assertTrue(submenuOf(tree, 2, R.string.menu_lc_cut_copy_paste).contains(R.string.menu_lcs_paste_next));

		// Paste previous on c (row 3) inserts the copied a/a1 before c, and the indexes after them
		// shift up by 2.
		rowAction(tree, 3, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_paste_previous);
		assertEquals("1/0:a 2/1:a1 3/0:b 4/0:a 5/1:a1 6/0:c", stored(file));
		// Paste child on b puts the thread as b's first children, every indent raised by 1: a at
		// 1, a1 at 2.
		rowAction(tree, 2, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_paste_child);
		assertEquals("1/0:a 2/1:a1 3/0:b 4/1:a 5/2:a1 6/0:a 7/1:a1 8/0:c", stored(file));
		// Paste next on a goes after a's subtree (after a1) at indexes 3–4.
		rowAction(tree, 0, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_paste_next);
		assertEquals("1/0:a 2/1:a1 3/0:a 4/1:a1 5/0:b 6/1:a 7/2:a1 8/0:a 9/1:a1 10/0:c", stored(file));

		// A later Delete thread on a pasted item takes only that thread.
		rowAction(tree, 2, R.string.menu_lc_delete, R.string.menu_lcs_delete_thread);
		// Row 2 is the top-level a at index 3; only it and its a1 (3–4) are removed.
		assertEquals("1/0:a 2/1:a1 3/0:b 4/1:a 5/2:a1 6/0:a 7/1:a1 8/0:c", stored(file));

		// Row 7 is c; Cut item removes it and leaves c on the clipboard in place of the copied
		// thread.
		rowAction(tree, 7, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_cut_item);
		assertEquals("1/0:a 2/1:a1 3/0:b 4/1:a 5/2:a1 6/0:a 7/1:a1", stored(file));
		rowAction(tree, 0, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_paste_previous);
		// Pasting before the first row makes c index 1 and renumbers everything after it.
		assertEquals("1/0:c 2/0:a 3/1:a1 4/0:b 5/1:a 6/2:a1 7/0:a 8/1:a1", stored(file));
		// Copy item on a (row 1) takes a alone, without a1.
		rowAction(tree, 1, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_copy_item);
		// Paste after on a last child lands right after it, under the same parent.
		rowAction(tree, 2, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_paste_next);
		assertEquals("1/0:c 2/0:a 3/1:a1 4/1:a 5/0:b 6/1:a 7/2:a1 8/0:a 9/1:a1", stored(file));
		// Row 4 is b; Cut thread removes b and its pasted subtree, three rows in all.
		rowAction(tree, 4, R.string.menu_lc_cut_copy_paste, R.string.menu_lcs_cut_thread);
		assertEquals("1/0:c 2/0:a 3/1:a1 4/1:a 5/0:a 6/1:a1", stored(file));
	}

	@Test
	public void otherSharesTheTextOrOpensItsLinks() {
		TreeViewActivity tree = open("see http://a.example/x and https://b.example", 0);
		rowAction(tree, 0, R.string.menu_lc_other, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists Share plus one entry per link found: 1 + 2 = 3, so item 2 is the second
		// link.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(2);
		Intent view = shadowOf(tree).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://b.example", view.getDataString());

		rowAction(tree, 0, R.string.menu_lc_other, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(tree).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Share sends the whole row text unchanged, links included.
		assertEquals("see http://a.example/x and https://b.example", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void undoAndRedoFollowTheHistoryAndLeavingClearsIt() {
		file = makeFile("Doc", "a", 0, "b", 0, "c", 0);
		AppState.getInstance().documentInfo = file;
		// Built through a controller so the test can drive pause itself later.
		ActivityController<TreeViewActivity> screen = Robolectric.buildActivity(TreeViewActivity.class).setup();
		TreeViewActivity tree = screen.get();
		View undo = tree.findViewById(R.id.button_toolbar_01);
		View redo = tree.findViewById(R.id.button_toolbar_02);
		assertFalse(undo.isEnabled());
		rowAction(tree, 0, R.string.menu_lc_delete, R.string.menu_lcs_delete_item);
		rowAction(tree, 1, R.string.menu_lc_move, R.string.menu_lcs_move_right);
		// Two recorded steps: deleting a, then moving c right under b.
		assertEquals("1/0:b 2/1:c", stored(file));
		// Each undo reverts one step, newest first.
		undo.performClick();
		assertEquals("1/0:b 2/0:c", stored(file));
		undo.performClick();
		assertEquals("1/0:a 2/0:b 3/0:c", stored(file));
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		// Redo replays both steps in order and is disabled once none are left.
		redo.performClick();
		redo.performClick();
		assertEquals("1/0:b 2/1:c", stored(file));
		assertFalse(redo.isEnabled());
		assertEquals("0:b 1:c", shown(tree));

		tree.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tree.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(tree.isFinishing());
		// The history is checked after pause, by which point leaving the screen has cleared it.
		screen.pause();
		assertFalse(jp.beltelor.android.apsalus.database.UndoHistory.getInstance().canUndo());
	}

	@Test
	public void undoCountZeroTurnsUndoOffAndAPositiveCountBoundsIt() {
		// With a count of 0 no step is recorded, so undo stays disabled after the delete.
		AppSettings.getInstance().undoCount = 0;
		TreeViewActivity tree = open("a", 0, "b", 0, "c", 0, "d", 0);
		rowAction(tree, 0, R.string.menu_lc_delete, R.string.menu_lcs_delete_item);
		assertFalse(tree.findViewById(R.id.button_toolbar_01).isEnabled());

		// The new count takes effect without a relaunch; with 1, only the move is kept and the
		// delete before it drops out of history.
		AppSettings.getInstance().undoCount = 1;
		rowAction(tree, 0, R.string.menu_lc_delete, R.string.menu_lcs_delete_item);
		rowAction(tree, 1, R.string.menu_lc_move, R.string.menu_lcs_move_right);
		assertEquals("1/0:c 2/1:d", stored(file));
		tree.undo();
		assertEquals("1/0:c 2/0:d", stored(file));
		assertFalse(tree.findViewById(R.id.button_toolbar_01).isEnabled());
	}

	@Test
	public void dropDownExpandsCollapsesTogglesDetailAndOpensTheLevelEditor() {
		TreeViewActivity tree = open("a", 0, "a1", 1, "b", 0);
		// button_toolbar_05 opens the drop-down menu, which closes after each tap, so it is opened
		// again before every entry.
		tree.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(tree, R.id.list_drop_down_menu, R.string.menu_ld_collapse_all);
		assertEquals("0:a 0:b", shown(tree));
		tree.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(tree, R.id.list_drop_down_menu, R.string.menu_ld_expand_all);
		assertEquals("0:a 1:a1 0:b", shown(tree));
		tree.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(tree, R.id.list_drop_down_menu, R.string.menu_ld_toggle_detail);
		// Toggle detail sets wrap on the rows; row 2 (b) is checked, and a second toggle clears
		// it.
		assertTrue(((LevelItem) list(tree).getAdapter().getItem(2)).wrap);
		tree.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(tree, R.id.list_drop_down_menu, R.string.menu_ld_toggle_detail);
		assertFalse(((LevelItem) list(tree).getAdapter().getItem(2)).wrap);
		tree.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(tree, R.id.list_drop_down_menu, R.string.menu_ld_edit_level);
		assertEquals(LevelEditor.class.getName(),
				shadowOf(tree).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Builds a sideways gesture on a visible row: down 200 px right of its left edge at
	 * mid-height, a move by dx, then a cancel. A long press is fired directly between down and
	 * move. The position is turned into a child index by subtracting the first visible position.
	 */
	private static void swipe(LevelEditor editor, int position, float dx, boolean longPress) {
		ListView list = list(editor);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int[] at = new int[2];
		row.getLocationInWindow(at);
		float x = at[0] + 200, y = at[1] + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress) {
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		}
		editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x + dx, y, 0));
		editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_CANCEL, x + dx, y, 0));
		idle();
	}

	@Test
	public void levelEditorSwipesLevelsAndAppliesThemToTheTree() {
		TreeViewActivity tree = open("a", 0, "b", 0, "b1", 1, "c", 0, "d", 0);
		tree.setAllExpanded(false);
		tree.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(tree, R.id.list_drop_down_menu, R.string.menu_ld_edit_level);
		ShadowActivity.IntentForResult request = shadowOf(tree).getNextStartedActivityForResult();
		LevelEditor editor = launch(LevelEditor.class, request.intent);
		// The editor lists every row with its level even though the tree has them folded.
		assertEquals("0:a 0:b 1:b1 0:c 0:d", shown(editor));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.footer_menu).getVisibility());

		swipe(editor, 1, 150, false); // right: b with b1
		assertEquals("0:a 1:b 2:b1 0:c 0:d", shown(editor));
		// A 150 px swipe moves the row and 90 px does not, so the threshold lies between the two.
		swipe(editor, 1, 90, false); // too short
		assertEquals("0:a 1:b 2:b1 0:c 0:d", shown(editor));
		swipe(editor, 0, 150, false);
		// The first row cannot be indented, and the editor reports this in a toast.
		assertEquals("can't move", ShadowToast.getTextOfLatestToast());
		swipe(editor, 3, 150, true); // long press: c and the following d
		assertEquals("0:a 1:b 2:b1 1:c 1:d", shown(editor));
		swipe(editor, 4, -150, false); // left: d alone
		assertEquals("0:a 1:b 2:b1 1:c 0:d", shown(editor));
		editor = recreate(LevelEditor.class, editor);
		// Levels changed but not yet applied survive the recreate.
		assertEquals("rotation keeps the unapplied levels", "0:a 1:b 2:b1 1:c 0:d", shown(editor));

		editor.findViewById(R.id.text_apply).performClick();
		assertTrue(editor.isFinishing());
		deliverResult(tree, request.requestCode, editor);
		// The tree reports the returned levels in a toast, one per row in order.
		assertEquals("[0, 1, 2, 1, 0]", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void levelEditorAsksBeforeLeavingWithChanges() {
		TreeViewActivity tree = open("a", 0, "b", 0);
		// An empty intent is enough: the rows come from the document set by open().
		LevelEditor editor = launch(LevelEditor.class, new Intent());
		editor.hideTopMenu();
		// With no changes, hideTopMenu leaves at once without asking.
		assertTrue("no changes: Back leaves", editor.isFinishing());

		editor = launch(LevelEditor.class, new Intent());
		swipe(editor, 1, 150, false);
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Negative (Cancel) keeps the editor open with its changes.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse("Cancel stays", editor.isFinishing());
		editor.hideTopMenu();
		// Neutral leaves without applying and returns RESULT_CANCELED.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());

		editor = launch(LevelEditor.class, new Intent());
		swipe(editor, 1, 150, false);
		editor.hideTopMenu();
		// Positive returns RESULT_OK with the levels under "level"; after b is swiped right in an
		// a/b file, that is [0, 1].
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(Arrays.asList(0, 1), shadowOf(editor).getResultIntent().getIntegerArrayListExtra("level"));
	}

	/**
	 * Sends a single event with no meta state and no idle; tests send the down and up events
	 * themselves.
	 */
	private static boolean key(Activity activity, int action, int code) {
		return activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void keysOpenTheEditorAndFoldOrStepThroughRows() {
		TreeViewActivity tree = open("a", 0, "a1", 1, "b", 0);
		tree.setAllExpanded(false);
		ListView list = list(tree);
		assertEquals("the focused list selects its first row", 0, list.getSelectedItemPosition());

		key(tree, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT); // opens a
		key(tree, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("0:a 1:a1 0:b", shown(tree));
		key(tree, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT); // steps into a1
		key(tree, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, list.getSelectedItemPosition());
		key(tree, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT); // to the parent
		key(tree, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, list.getSelectedItemPosition());
		key(tree, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT); // closes a
		key(tree, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("0:a 0:b", shown(tree));

		// Enter on the selected row starts EditActivity with the row text under the "text" extra.
		key(tree, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		key(tree, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		Intent edit = shadowOf(tree).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("a", edit.getStringExtra("text"));
	}
}
