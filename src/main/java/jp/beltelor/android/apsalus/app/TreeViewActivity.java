/*
 * Shows one document's rows as a foldable outline and lets the user expand, collapse, edit, add,
 * delete, move, indent, cut, copy, paste, undo and redo them. Rows live in a FileStore table. Most
 * changes write to that table and then call reloadItems, which refills the shared items list shown
 * by the FoldableListAdapter; notifyDataSetChanged, invalidateViews and updateToolbarButtons
 * follow. Menus come from the create*Adapter overrides, and every click reaches onItemClick, which
 * tells the menus apart by the parent view's id and each entry by the label id in its tag. Editing
 * happens in EditActivity, started with string resource ids as request codes and handled in
 * onActivityResult. dispatchKeyEvent maps Enter and the D-pad onto opening, expanding, collapsing
 * and moving to a parent, and swallows the key-up of any key-down it consumed.
 */
package jp.beltelor.android.apsalus.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.db.FileStore;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.ShortcutKeys;
import jp.beltelor.android.apsalus.database.UiUtils;
import jp.beltelor.android.apsalus.database.UndoHistory;
import jp.beltelor.android.apsalus.adapter.AddItemAdapter;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.FoldableListAdapter;
import jp.beltelor.android.apsalus.adapter.LevelItem;

@SuppressWarnings("rawtypes")
public class TreeViewActivity extends ActivityBase implements AdapterView.OnItemClickListener, View.OnClickListener {

  /**
   * Entries of the toolbar "more" drop-down; each label id also serves as the entry view's tag
   * that onItemClick switches on.
   */
  private static final int[] dropDownLabels = {
    R.string.menu_ld_expand_all,
    R.string.menu_ld_collapse_all,
    R.string.menu_ld_toggle_detail,
    R.string.menu_ld_edit_level,
  };
  /**
   * Sized to match the labels, but no slot is ever filled, so every icon id stays 0.
   */
  private static final int[] dropDownIcons = new int[dropDownLabels.length];
  /**
   * Per-row context menu; four of these entries open a submenu, while edit and other act at once.
   */
  private static final int[] contextMenuLabels = {
    R.string.menu_lc_edit,
    R.string.menu_lc_add,
    R.string.menu_lc_delete,
    R.string.menu_lc_move,
    R.string.menu_lc_cut_copy_paste,
    R.string.menu_lc_other,
  };
  private static final int[] contextMenuIcons = new int[contextMenuLabels.length];
  /**
   * Submenu for the add entry; the delete, move and cut/copy/paste submenus are built per row in
   * createSubmenuAdapter.
   */
  private static final int[] submenuLabels = {
    R.string.menu_lcs_add_next,
    R.string.menu_lcs_add_child,
  };
  private static final int[] submenuIcons = new int[submenuLabels.length];

  private ListView listView = null;
  /**
   * Holds the same list object as items, so items must be refilled in place and never replaced.
   */
  FoldableListAdapter adapter = null;
  /**
   * Flat list of LevelItem in table order; a row's children are the rows right after it with a
   * greater indent, up to the next row at its own or a shallower indent.
   */
  private ArrayList items = null;
  private LayoutInflater inflater = null;
  /**
   * Created once in onCreate and passed to ShortcutKeys on every key-up that reaches it.
   */
  private Handler handler = null;
  private ClipboardManager clipboard = null;
  AppSettings settings = AppSettings.getInstance();

  /**
   * Set by the first MENU key-down. It is cleared by onKeyUp or by a list click, which then opens
   * the context menu instead of folding the row.
   */
  private boolean menuKeyDown = false;

  /**
   * Records that a key-down was consumed, so dispatchKeyEvent can swallow the matching key-up;
   * every key-down resets it.
   */
  private boolean keyHandled = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_list);
    UiUtils.setToolbarTitle(this, AppState.getInstance().documentInfo.title);
    inflater = LayoutInflater.from(this);

    buttonToolbar1.setImageResource(R.drawable.ic_toolbar_back);
    buttonToolbar1.setOnClickListener(this);
    buttonToolbar2.setImageResource(R.drawable.ic_toolbar_forward);
    buttonToolbar2.setOnClickListener(this);
    // Only buttons 1 (undo), 2 (redo) and 5 (more) are used; updateToolbarButtons later enables or
    // disables the first two.
    buttonToolbar3.setEnabled(false);
    buttonToolbar4.setEnabled(false);
    buttonToolbar5.setImageResource(R.drawable.ic_toolbar_more);
    buttonToolbar5.setEnabled(true);
    buttonToolbar5.setOnClickListener(this);

    listView = (ListView) findViewById(R.id.list);
    // The list must exist before reloadItems fills it and before the adapter takes a reference to
    // it.
    items = new ArrayList();
    // Runs after listView is found, because reloadItems also switches visibility between the list
    // and the empty-state view.
    reloadItems();
    adapter = new FoldableListAdapter(this, items, true);
    adapter.setButtonClickListener(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    // Shown instead of the main list when the table has no rows; its single add row is handled by
    // the list_first case in onItemClick.
    ListView emptyView = (ListView) findViewById(R.id.list_first);
    emptyView.setAdapter(new AddItemAdapter(LayoutInflater.from(this)));
    emptyView.setOnItemClickListener(this);
    if (handler == null) handler = new TreeViewHandler(this, getMainLooper());
    clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    listView.requestFocus();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Undo history is dropped only when the activity is finishing, not on a temporary pause.
    if (isFinishing()) {
      UndoHistory.getInstance().clear();
      updateToolbarButtons();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateToolbarButtons();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        // Only the first press sets the flag; auto-repeats are still consumed but change nothing.
        if (event.getRepeatCount() == 0) menuKeyDown = true;
        result = true;
        break;
    }
    return result ? true : super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      // The context menu opens only if a row is selected and the key-down was seen. The flag is
      // cleared either way.
      int listViewIndex = listView.getSelectedItemPosition();
      if (listViewIndex >= 0) {
        if (menuKeyDown) showContextMenu(listView.getSelectedView().findViewById(R.id.button), this);
      }
      menuKeyDown = false;
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results are ignored. The request codes are string resource ids, as set by
    // openEditor and the other startActivityForResult calls.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        // A plain edit updates only the in-memory row's text instead of reloading the table. An
        // index of -1 or a missing text leaves the list unchanged.
        case R.string.request_edit:
          int index = data.getIntExtra("index", -1);
          if (index >= 0) {
            String text = data.getStringExtra("edit");
            if (text != null) {
              ((LevelItem) items.get(index)).setText(text);
              adapter.notifyDataSetChanged();
              listView.invalidateViews();
              updateToolbarButtons();
            }
          }
          break;
        // Adding the first row reloads with no check on the returned extras.
        case R.string.request_add_new:
          reloadItems();
          adapter.notifyDataSetChanged();
          listView.invalidateViews();
          updateToolbarButtons();
          break;
        // Adding a row after or under another reloads only when the editor returned a valid index
        // and a text.
        case R.string.request_add_next:
          if (data.getIntExtra("index", -1) >= 0 && data.getStringExtra("edit") != null) {
            reloadItems();
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
          }
          break;
        case R.string.request_add_child:
          if (data.getIntExtra("index", -1) >= 0 && data.getStringExtra("edit") != null) {
            reloadItems();
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            updateToolbarButtons();
          }
          break;
        case R.string.request_treeview_edit_level:
          ArrayList<Integer> levels = data.getIntegerArrayListExtra("level");
          // The returned levels are only shown as a toast.
          Toast.makeText(this, levels.toString(), Toast.LENGTH_LONG).show();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Every list and menu in this screen routes its clicks here, told apart by the parent's view
    // id.
    switch (parent.getId()) {
      case R.id.list:
        // Turns the visible row position into an index in items, which can differ when rows are
        // folded.
        int index = FoldableListAdapter.indexForPosition(items, position);
        if (menuKeyDown) {
          menuKeyDown = false;
          showContextMenu(view.findViewById(R.id.button), this);
          return;
        }
        // CLICK ON THE VIEW
        LevelItem item = (LevelItem) items.get(index);
        // Toggles whether the row is expanded and writes the flag to the table through setFlagged.
        item.open = !item.open;
        AppState.getInstance().database.setFlagged(AppState.getInstance().documentInfo.tableName, item);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        updateToolbarButtons();
        return;
      case R.id.list_context_menu:
        // The context menu's list carries the items index of the row it was opened for, and each
        // entry view carries its label id.
        int listIndex = (Integer)parent.getTag();
        int clicked = (Integer)view.getTag();
        switch (clicked) {
          case R.string.menu_lc_edit:
            openEditor(listIndex, R.string.request_edit);
            closeContextMenu();
            break;
          case R.string.menu_lc_add:
            // Add, delete, move and cut/copy/paste each open a submenu built by
            // createSubmenuAdapter with the same row index and label.
            showContextSubmenu(listIndex, clicked, this);
            break;
          case R.string.menu_lc_delete:
            showContextSubmenu(listIndex, clicked, this);
            break;
          case R.string.menu_lc_move:
            showContextSubmenu(listIndex, clicked, this);
            break;
          case R.string.menu_lc_cut_copy_paste:
            showContextSubmenu(listIndex, clicked, this);
            break;
          case R.string.menu_lc_other:
            // "Other" offers a dialog whose first choice is share, followed by each web address
            // found in the row's text.
            LevelItem menuItem = (LevelItem) items.get(listIndex);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence[] data = buildShareOptions(menuItem);
            builder.setItems(data, new TreeViewItemListener(this, menuItem, data));
            builder.show();
            closeContextMenu();
            break;
        }
        break;
      // This break, like the one ending the context-menu case, falls through to the second switch
      // below. Context-menu labels match none of its cases, so only submenu entries act there.
      case R.id.list_context_submenu:
        break;
      case R.id.list_drop_down_menu:
        switch ((Integer) view.getTag()) {
          case R.string.menu_ld_expand_all:
            setAllExpanded(true);
            break;
          case R.string.menu_ld_collapse_all:
            setAllExpanded(false);
            break;
          case R.string.menu_ld_toggle_detail:
            toggleDetail();
            break;
          case R.string.menu_ld_edit_level:
            // The drop-down closes after any of its entries, including this one, which starts the
            // level editor.
            startActivityForResult(new Intent(this, LevelEditor.class), R.string.request_treeview_edit_level);
            break;
        }
        hideDropDownMenu();
        return;
      case R.id.list_first:
        Intent addFirstIntent = new Intent(this, EditActivity.class);
        // Index -1 tells the editor there is no existing row to anchor the new one to.
        addFirstIntent.putExtra("index", -1);
        addFirstIntent.putExtra("request_code", R.string.request_add_new);
        startActivityForResult(addFirstIntent, R.string.request_add_new);
        return;
      default:
        return;
    }
    // Submenu lists carry the same row index in their tag as the context menu they came from.
    int index = (Integer)parent.getTag();
    switch ((Integer)view.getTag()) {
      case R.string.menu_lcs_add_next:
        openEditor(index, R.string.request_add_next);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_add_child:
        openEditor(index, R.string.request_add_child);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_delete_item:
        LevelItem item = (LevelItem) items.get(index);
        AppState.getInstance().database.deleteEntry(AppState.getInstance().documentInfo.tableName, item.id);
        reloadItems();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        updateToolbarButtons();
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_delete_thread:
        item = (LevelItem) items.get(index);
        // Unlike the single-row delete above, this passes the row's id to removeRange.
        AppState.getInstance().database.removeRange(AppState.getInstance().documentInfo.tableName, item.id);
        reloadItems();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        updateToolbarButtons();
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_move_up:
        LevelItem source = (LevelItem) items.get(index);
        // Finds the nearest earlier row at the same indent under the same parent; with -1 nothing
        // moves, but the menus still close.
        int targetIndex = findPreviousSibling(index);
        if (targetIndex >= 0) {
          LevelItem target = (LevelItem)items.get(targetIndex);
          moveItem(source.id, target.id, 0);
        }
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_move_down:
        source = (LevelItem)items.get(index);
        // Direction 1 pairs the row with its next sibling, as direction 0 pairs it with its
        // previous one.
        targetIndex = findNextSibling(index);
        if (targetIndex >= 0) {
          LevelItem target = (LevelItem)items.get(targetIndex);
          moveItem(source.id, target.id, 1);
        }
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_move_left:
        // false is move left and true is move right; both go through FileStore.changeLevel.
        shiftLevel(index, false);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_move_right:
        shiftLevel(index, true);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_cut_item:
        cutItem(index);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_cut_thread:
        cutThread(index);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_copy_item:
        copyItem(index);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_copy_thread:
        copyThread(index);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_paste_previous:
        // Paste modes are 1 before the row, 3 after its subtree and 2 as its first child, so the
        // mode numbers do not follow the menu order.
        pasteItem(index, 1);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_paste_next:
        pasteItem(index, 3);
        hideContextSubmenu();
        closeContextMenu();
        break;
      case R.string.menu_lcs_paste_child:
        pasteItem(index, 2);
        hideContextSubmenu();
        closeContextMenu();
        break;
    }
  }

  @Override
  public void onClick(View v) {
    // Button 1 undoes, button 2 redoes and button 5 toggles the drop-down. R.id.button is the
    // per-row button wired through adapter.setButtonClickListener, and the context menu is
    // anchored on it.
    switch (v.getId()) {
      case R.id.button_toolbar_01:
        undo();
        break;
      case R.id.button_toolbar_02:
        redo();
        break;
      case R.id.button_toolbar_05:
        toggleDropDownMenu(this);
        break;
      case R.id.button:
        showContextMenu(v, this);
        break;
    }
  }

  @Override
  public final DropDownAdapter createContextMenuAdapter() {
    return new DropDownAdapter(inflater, contextMenuLabels, contextMenuIcons);
  }

  @Override
  public final DropDownAdapter createDropDownAdapter() {
    return new DropDownAdapter(inflater, dropDownLabels, dropDownIcons);
  }

  /**
   * Builds a submenu whose entries depend on the row's place in the outline, so only moves and
   * edits that fit that place are offered.
   */
  @Override
  public final DropDownAdapter createSubmenuAdapter(int position, int labelId) {
    DropDownAdapter adapter = null;
    switch (labelId) {
      case R.string.menu_lc_add:
        return new DropDownAdapter(inflater, submenuLabels, submenuIcons);
      case R.string.menu_lc_delete:
        LevelItem item = (LevelItem) items.get(position);
        // A row has children exactly when the next row is deeper. For indents [0,1,1,0], row 0
        // offers delete thread and row 3 does not.
        boolean hasChildren = position + 1 < items.size()
            && ((LevelItem) items.get(position + 1)).indent > item.indent;
        if (hasChildren) adapter = new DropDownAdapter(inflater, new int[] {
            R.string.menu_lcs_delete_item,
            R.string.menu_lcs_delete_thread
        }, new int[2]);
        else adapter = new DropDownAdapter(inflater, new int[] { 
          R.string.menu_lcs_delete_item 
        }, new int[1]);
        break;
      case R.string.menu_lc_move:
        int indent = ((LevelItem) items.get(position)).indent;
        boolean canMoveUp = false;
        // Walks upward looking for a row at the same indent and stops at the first shallower row,
        // the parent. For indents [0,1,2,1], row 3 skips row 2 and finds row 1, but row 1 reaches
        // row 0 first and cannot move up.
        for (int i = position - 1; i >= 0 && !canMoveUp; --i) {
          LevelItem above = (LevelItem) items.get(i);
          if (above.indent == indent) {
            canMoveUp = true;
          } else if (above.indent < indent) {
            break;
          }
        }
        boolean canMoveDown = false;
        // The same search downward; deeper rows are the row's own descendants and are skipped.
        for (int i = position + 1; i < items.size() && !canMoveDown; ++i) {
          LevelItem below = (LevelItem) items.get(i);
          if (below.indent == indent) {
            canMoveDown = true;
          } else if (below.indent < indent) {
            break;
          }
        }
        ArrayList labels = new ArrayList();
        if (canMoveUp) labels.add(R.string.menu_lcs_move_up);
        if (canMoveDown) labels.add(R.string.menu_lcs_move_down);
        // Move left is offered only below the top level.
        if (indent != 0) labels.add(R.string.menu_lcs_move_left);
        // Move right is offered under the same condition as move up: only a row with an earlier
        // sibling at its indent. A lone top-level row therefore gets an empty submenu.
        if (canMoveUp) labels.add(R.string.menu_lcs_move_right);
        int[] labelIds = new int[labels.size()];
        int[] iconIds = new int[labels.size()];
        for (int j = 0; j < labelIds.length; ++j) {
          labelIds[j] = ((Integer)labels.get(j)).intValue();
          iconIds[j] = 0;
        }

        adapter = new DropDownAdapter(inflater, labelIds, iconIds);
        break;
      case R.string.menu_lc_cut_copy_paste:
        adapter = buildCutCopyPasteMenu(position);
        break;
    }
    return adapter;
  }

  /**
   * Writes column e for every row of the table, since the update has no where clause, then mirrors
   * the value in memory instead of reloading.
   */
  final void setAllExpanded(boolean expanded) {
    final FileStore store = AppState.getInstance().database;
    final String table = AppState.getInstance().documentInfo.tableName;
    SQLiteDatabase db = null;
    try {
      db = store.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("e", expanded ? 1 : 0);
      db.update(table, values, null, null);
    } finally {
      if (db != null) {
        db.close();
      }
    }
    // The loop has an empty body; its update clause sets open on each row.
    for (Iterator i = items.iterator(); i.hasNext(); ((LevelItem) i.next()).open = expanded);
    adapter.notifyDataSetChanged();
    listView.invalidateViews();
    updateToolbarButtons();
  }

  /**
   * The first row's wrap flag stands for the whole document. If it is set, column d becomes 0 for
   * every row; otherwise it becomes 1. An empty list does nothing.
   */
  final void toggleDetail() {
    if (items.size() > 0) {
      LevelItem first = (LevelItem) items.get(0);
      final FileStore store = AppState.getInstance().database;
      final String table = AppState.getInstance().documentInfo.tableName;
      int wrap = first.wrap ? 0 : 1;
      SQLiteDatabase db = null;
      try {
        db = store.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (wrap != 0) {
          values.put("d", 1);
        } else {
          values.put("d", 0);
        }
        db.update(table, values, null, null);
      } finally {
        if (db != null) {
          db.close();
        }
      }
      // Reloads so each row picks up the value just written.
      reloadItems();
      adapter.notifyDataSetChanged();
      listView.invalidateViews();
      updateToolbarButtons();
    }
  }

  /**
   * Returns the index of the closest earlier row at the same indent, or -1 when a shallower row
   * (the parent) or the list start comes first. For indents [0,1,2,1] and index 3, it returns 1.
   */
  private int findPreviousSibling(int index) {
    final LevelItem item        = (LevelItem)items.get(index);
    final int indent            = item.indent;

    int foundIndex = -1;
    for (int i = index - 1; i >= 0; --i) {
      final LevelItem nextItem = (LevelItem)items.get(i);
      if (nextItem.indent == indent) {
        foundIndex = i;
        break;
      } else if (nextItem.indent < indent) {
        break;
      }
    }
    return foundIndex;
  }

  /**
   * Mirror of findPreviousSibling going down: deeper rows are skipped as descendants, and a
   * shallower row ends the search with -1.
   */
  private int findNextSibling(int index) {
    final LevelItem item        = (LevelItem)items.get(index);
    final int indent            = item.indent;

    int foundIndex = -1;
    for (int i = index + 1; (i < items.size()); ++i) {
      final LevelItem nextItem  = (LevelItem)items.get(i);
      if (nextItem.indent == indent) {
          foundIndex = i;
          break;
      } else if (nextItem.indent < indent) {
          break;
      }
    }
    return foundIndex;
  }

  private void shiftLevel(int index, boolean levelUp) {
    final LevelItem item = (LevelItem) items.get(index);
    final String table    = AppState.getInstance().documentInfo.tableName;
    final FileStore store = AppState.getInstance().database;
    store.changeLevel(table, item.id, levelUp);
    reloadItems();
    adapter.notifyDataSetChanged();
    listView.invalidateViews();
    updateToolbarButtons();
  }

  /**
   * The row with sourceId moves relative to targetId; moveRange is passed the direction unchanged,
   * and the caller then reloads the list.
   */
  private void moveItem(int sourceId, int targetId, int direction) {
    FileStore store    = AppState.getInstance().database;
    String table = AppState.getInstance().documentInfo.tableName;
    store.moveRange(table, sourceId, targetId, direction);
    reloadItems();
    adapter.notifyDataSetChanged();
    listView.invalidateViews();
    updateToolbarButtons();
  }

  private CharSequence[] buildShareOptions(LevelItem item) {
    Pattern pattern = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:&?,=#]+", Pattern.CASE_INSENSITIVE);
    ArrayList<String> data = new ArrayList<String>();
    // The share entry is always the first choice, and the matches follow in text order. The same
    // array is handed to the dialog listener with the item.
    data.add(getString(R.string.menu_mc_share));
    String text = item.getText();
    Matcher matcher = pattern.matcher(text);
    while (matcher.find()) data.add(matcher.group());
    return data.toArray(new CharSequence[0]);
  }

  /**
   * Puts the text on the system clipboard and stages only this row in the temp table; nothing in
   * the visible table changes, so no reload follows.
   */
  final void copyItem(int index) {
    LevelItem item = (LevelItem) items.get(index);
    clipboard.setText(item.getText());
    AppState.getInstance().database.stageRangeToTemp(AppState.getInstance().documentInfo.tableName, item, false);
  }

  /**
   * Removes the row through removeContents with false, the single-row variant, and then reloads.
   */
  final void cutItem(int index) {
    LevelItem item = (LevelItem) items.get(index);
    clipboard.setText(item.getText());
    AppState.getInstance().database.removeContents(AppState.getInstance().documentInfo.tableName, item, false);

    reloadItems();
    adapter.notifyDataSetChanged();
    listView.invalidateViews();
    updateToolbarButtons();
  }

  /**
   * Same as copyItem except the true flag passed to stageRangeToTemp, the thread variant. The
   * clipboard still receives only this row's text.
   */
  final void copyThread(int index) {
    LevelItem item = (LevelItem) items.get(index);
    clipboard.setText(item.getText());
    AppState.getInstance().database.stageRangeToTemp(AppState.getInstance().documentInfo.tableName, item, true);
  }

  /**
   * Same as cutItem except the true flag passed to removeContents.
   */
  final void cutThread(int index) {
    LevelItem item = (LevelItem) items.get(index);
    clipboard.setText(item.getText());
    AppState.getInstance().database.removeContents(AppState.getInstance().documentInfo.tableName, item, true);

    reloadItems();
    adapter.notifyDataSetChanged();
    listView.invalidateViews();
    updateToolbarButtons();
  }

  /**
   * Returns false when nothing is selected, so Enter falls through to the default key handling.
   */
  final boolean openSelectedItem() {
    boolean handled = false;
    int selectedViewIndex = listView.getSelectedItemPosition();
    if (selectedViewIndex != AdapterView.INVALID_POSITION) {
      int index = adapter.indexForPosition(selectedViewIndex);
      openEditor(index, R.string.request_edit);
      handled  = true;
    }
    return handled;
  }

  /**
   * Does nothing when there is nothing to undo; otherwise reloads the list and refreshes the
   * buttons.
   */
  final void undo() {
    if (UndoHistory.getInstance().canUndo()) {
      UndoHistory.getInstance().undo();
      reloadItems();
      adapter.notifyDataSetChanged();
      listView.invalidateViews();
      updateToolbarButtons();
    }
  }

  final void redo() {
    if (UndoHistory.getInstance().canRedo()) {
      UndoHistory.getInstance().redo();
      reloadItems();
      adapter.notifyDataSetChanged();
      listView.invalidateViews();
      updateToolbarButtons();
    }
  }

  /**
   * Keeps the back and forward buttons in step with UndoHistory; it has to be called after every
   * change.
   */
  private void updateToolbarButtons() {
    buttonToolbar1.setEnabled(UndoHistory.getInstance().canUndo());
    buttonToolbar2.setEnabled(UndoHistory.getInstance().canRedo());
  }

  @Override
  public final int getDropDownMenuWidth() {
    return getResources().getDimensionPixelSize(R.dimen.drop_down_menu_width_list);
  }

  /**
   * The request code is both the result code and an extra, so EditActivity knows its mode and
   * onActivityResult gets it back. For add requests, index and id name the anchor row.
   */
  private void openEditor(int index, int type) {
    Intent intent = new Intent();
    intent.putExtra("index", index);
    // The editor gets both the list index and the row's id. Existing text is sent only
    // for a plain edit.
    intent.putExtra("id", ((LevelItem) items.get(index)).id);
    if (type == R.string.request_edit) {
      intent.putExtra("text", ((LevelItem) items.get(index)).getText());
    }
    intent.setClass(TreeViewActivity.this, EditActivity.class);
    intent.putExtra("request_code", type);
    startActivityForResult(intent, type);
  }

  /**
   * Clears and refills the same list object, so the adapter set up in onCreate sees the new rows
   * without being rebuilt.
   */
  private void reloadItems() {
    items.clear();
    items.addAll(AppState.getInstance().database.listContents(AppState.getInstance().documentInfo.tableName));
    // An empty table hides the main list and shows the add-first view instead.
    if (items.size() == 0) {
      findViewById(R.id.list_first).setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      findViewById(R.id.list_first).setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }

  private DropDownAdapter buildCutCopyPasteMenu(int position) {
    boolean hasChildren = hasChildren(position);
    // Paste entries appear only when staged rows with key 2 exist, the same key that pasteItem
    // reads.
    boolean hasTempEntry = AppState.getInstance().database
        .hasTempEntries(2);
    ArrayList<Integer> data = new ArrayList<Integer>();
    data.add(R.string.menu_lcs_cut_item);
    // Thread variants appear only for a row with children; cut comes before copy, and paste is
    // offered before, as child, then next.
    if (hasChildren) {
      data.add(R.string.menu_lcs_cut_thread);
    }
    data.add(R.string.menu_lcs_copy_item);
    if (hasChildren) {
      data.add(R.string.menu_lcs_copy_thread);
    }
    if (hasTempEntry) {
      data.add(R.string.menu_lcs_paste_previous);
      data.add(R.string.menu_lcs_paste_child);
      data.add(R.string.menu_lcs_paste_next);
    }
    int[] labelIds = new int[data.size()];
    int[] iconIds = new int[data.size()];
    for (int i = 0; i < labelIds.length; ++i) {
      labelIds[i] = ((Integer)data.get(i)).intValue();
      iconIds[i] = 0;
    }
    return new DropDownAdapter(inflater, labelIds, iconIds);
  }

  /**
   * Same test as in the delete submenu: the next row is deeper.
   */
  private boolean hasChildren(int position) {
    final LevelItem item = (LevelItem)items.get(position);
    final int indent     = item.indent;
    boolean hasChildren = false;
    if (position + 1 < items.size()) {
      final LevelItem nextItem = (LevelItem)items.get(position + 1);
      hasChildren = nextItem.indent > indent;
    }
    return hasChildren;
  }

  @SuppressWarnings("resource")
  final void pasteItem(int index, int mode) {
    LevelItem item = (LevelItem) items.get(index);

    SQLiteDatabase db     = null;
    int parentDifference  = 0;
    
    // Mode 1 pastes before the item at its indent. Mode 2 pastes as its first child, one level
    // deeper and one row later. Mode 3 pastes after the item's whole subtree, before the first
    // later row at the same or a shallower indent, or at the end of the list. Any other mode
    // inserts at 0 with no level offset.
    switch (mode) {
      case 1:
        parentDifference = item.indent;
        break;
      case 2:
        parentDifference = item.indent + 1;
        index++;
        break;
      case 3:
        index++;
        // Skips the item's descendants. For indents [0,1,0] and index 0, it stops at 2, so rows
        // land after the subtree and before the next top-level row.
        while (index < items.size() && ((LevelItem) items.get(index)).indent > item.indent) {
          index++;
        }
        parentDifference = item.indent;
        break;
      default:
        index = 0;
        break;
    }

    final FileStore store   = AppState.getInstance().database;
    final String table = AppState.getInstance().documentInfo.tableName;
    try {
      db = store.getWritableDatabase();
      // The inner try ends the transaction and the outer one closes the database, even if a
      // statement throws.
      db.beginTransaction();
      try {
        // The snapshot is taken inside the transaction, before any row changes.
        UndoHistory.getInstance().saveSnapshot(db);

        int childCount = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS COUNT FROM contents_temp WHERE k=?",
            new String[]{String.valueOf(2)});
        if (cursor.moveToNext()) {
          childCount = cursor.getInt(cursor.getColumnIndex("COUNT"));
        }
        cursor.close();
        // With no staged rows, the exception skips setTransactionSuccessful, so endTransaction
        // rolls back and the exception leaves pasteItem after the database is closed.
        if (childCount == 0) throw new IllegalArgumentException();

        // Rows whose i is above the insertion point are shifted by the number of staged rows,
        // opening a gap of that size.
        db.execSQL("UPDATE " + table + " SET i=i+? WHERE i>?",
            new Object[] { childCount, index });

        // Staged rows are copied with i offset by the insertion point and l offset by
        // parentDifference; their e, d and t values are kept.
        db.execSQL("INSERT INTO " + table
            + " (i,l,e,d,t)"
            + "SELECT i+?,l+?,e,d,t FROM contents_temp WHERE k=?",
            new String[] {
              String.valueOf(index),
              String.valueOf(parentDifference),
              String.valueOf(2)
            });

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      if (db != null) {
        db.close();
      }
    }
    reloadItems();
    adapter.notifyDataSetChanged();
    listView.invalidateViews();
    updateToolbarButtons();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean handled = false;
    int action = event.getAction();
    final int keyCode = event.getKeyCode();
    final int keyRepeatCount = event.getRepeatCount();
    final int metaState = event.getMetaState();

    // A new key-down starts with nothing consumed, so the flag only ever covers the key-up of the
    // key-down that set it.
    if (action == KeyEvent.ACTION_DOWN) {
      keyHandled = false;
    }
    // Swallows the key-up whose key-down was consumed, so the ListView does not also act on it.
    if (action == KeyEvent.ACTION_UP && keyHandled) {
      keyHandled = false;
      return true;
    }

    switch (keyCode) {
      // Enter opens the editor only on the first key-down with a selected row.
      case KeyEvent.KEYCODE_ENTER:
        if (action == KeyEvent.ACTION_DOWN
            && keyRepeatCount == 0
            && openSelectedItem()) {
          keyHandled = true;
          return true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // Runs on key-down, and also on key-up when no modifier is held.
        if (action == KeyEvent.ACTION_DOWN || metaState == 0) {
          int selectedViewIndex = listView.getSelectedItemPosition();
          if (selectedViewIndex != AdapterView.INVALID_POSITION) {
            int index = adapter.indexForPosition(selectedViewIndex);
            LevelItem item = (LevelItem) items.get(index);
            LevelItem nextItem = (items.size() > index + 1) ? (LevelItem) items.get(index + 1) : null;
            // Right acts only on rows with children. An expanded row moves the selection to its
            // first child, and a folded row is expanded; other rows fall through to the default
            // handling.
            if (nextItem != null && item.indent < nextItem.indent) {
              if (item.open) {
                  //We have to send a key event so that the ListView handles the focus selection
                  listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                  listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
              } else {
                item.open = !item.open;
                AppState.getInstance().database.setFlagged(AppState.getInstance().documentInfo.tableName, item);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                updateToolbarButtons();
              }
              handled = true;
            }
          }
          if (handled) {
            keyHandled = true;
            return true;
          }
        }
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (action == KeyEvent.ACTION_DOWN || metaState == 0) {
          int selectedViewIndex = listView.getSelectedItemPosition();
          if (selectedViewIndex != AdapterView.INVALID_POSITION) {
            int index = adapter.indexForPosition(selectedViewIndex);
            LevelItem item = (LevelItem) items.get(index);
            LevelItem nextItem = null;
            // nextItem is the row after this one. It is used to test whether the item has
            // children.
            if (items.size() > index + 1) {
              nextItem = (LevelItem) items.get(index + 1);
            }
            // Left on a folded or childless row moves the selection to the parent; left on an
            // expanded row with children folds it.
            if (!item.open || nextItem == null || item.indent >= nextItem.indent) {
              // Move the selection up to the parent row
              int positionToSelect = -1;
              int targetIndent = item.indent;
              // Scans visible positions upward for the first shallower row. For position 5 at
              // indent 2 with position 3 at indent 1, it sends two up key-downs and one key-up.
              for (int i = selectedViewIndex - 1; i >= 0; --i) {
                LevelItem viewItem = (LevelItem)adapter.getItem(i);
                if (viewItem.indent < targetIndent) {
                    positionToSelect = i;
                    break;
                }
              }
              if (positionToSelect != -1) {
                int numFakeEvents = selectedViewIndex - positionToSelect;
                KeyEvent upKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
                for (int i = 0; i < numFakeEvents; ++i) listView.dispatchKeyEvent(upKeyEvent);
                listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
                handled = true;
              }
            } else {
              item.open = !item.open;
              AppState.getInstance().database.setFlagged(AppState.getInstance().documentInfo.tableName, item);
              adapter.notifyDataSetChanged();
              listView.invalidateViews();
              updateToolbarButtons();
              handled = true;
            }
          }
          if (handled) {
            keyHandled = true;
            return true;
          }
        }
        break;
    }

    // A key-up nothing else used is offered to ShortcutKeys with the handler, mode 2 and the
    // selected view position, not the items index.
    if (action == KeyEvent.ACTION_UP) {
      int index = listView.getSelectedItemPosition();
      if (ShortcutKeys.getInstance().handleKeyEvent(event, handler, 2, index)) {
        keyHandled = true;
        return true;
      }
    }

    handled = super.dispatchKeyEvent(event);

    return handled;
  }
}
