/*
 * Lets the user change the indent level of each item in the open document by dragging rows
 * sideways, then returns the levels to the caller. Items come from the store's table for the
 * current document, or from saved state after recreation. dispatchTouchEvent turns a horizontal
 * drag of more than 100 pixels into a moveItem call on the row last touched. onTouch records that
 * row, onItemLongClick sets the flag that widens the moved range, and onScrollStateChanged clears
 * both. Apply returns one indent per item in list order.
 */
package jp.beltelor.android.apsalus.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.AddItemAdapter;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.FoldableListAdapter;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UiUtils;

public class LevelEditor extends ActivityBase implements OnClickListener,
        OnTouchListener, OnScrollListener, OnItemClickListener,
        OnItemLongClickListener {

    /**
     * Shows items through the adapter; moveItem refreshes it after each shift.
     */
    private ListView listView = null;

    private FoldableListAdapter adapter = null;

    /**
     * Shared with the adapter, so indent changes made here appear on the next redraw; saved whole
     * in onSaveInstanceState.
     */
    ArrayList<LevelItem> items = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        UiUtils.setToolbarTitle(this, "");
        // On recreation the edited list and the changed flag are restored rather than reloaded, so
        // unapplied moves survive rotation.
        if (savedInstanceState != null) {
            items = (ArrayList<LevelItem>) savedInstanceState
                    .getSerializable("key_data_list");
            changed = savedInstanceState.getBoolean("key_changed");
        } else {
            items = new ArrayList<LevelItem>();
            loadItems();
        }
        listView = (ListView) findViewById(R.id.list);
        // The adapter routes row touches and button clicks back here; onTouch depends on the row
        // listener to learn which row a drag started on.
        adapter = new FoldableListAdapter(this, items, true);
        adapter.setButtonClickListener(this);
        adapter.setRowTouchListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);
        ListView listHead = (ListView) findViewById(R.id.list_first);
        listHead.setAdapter(new AddItemAdapter(LayoutInflater.from(this)));
        listHead.setOnItemClickListener(this);
        findViewById(R.id.footer_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.text_apply).setOnClickListener(this);
        findViewById(R.id.text_cancel).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("key_data_list", items);
        outState.putBoolean("key_changed", changed);
    }

    @Override
    public final DropDownAdapter createSubmenuAdapter(int groupId, int itemId) {
        return null;
    }

    private void loadItems() {
        // Cleared first because the same list object is already held by the adapter.
        items.clear();
        items.addAll(AppState.getInstance().database
                .listContents(AppState.getInstance().documentInfo.tableName));
        int size = items.size();
        // Sets open to true and wrap to false on every loaded item before display.
        for (int i = 0; i < size; i++) {
            items.get(i).open = true;
            items.get(i).wrap = false;
        }
    }

    /**
     * Set only by moveItem; hideTopMenu asks to apply changes only when it is true.
     */
    private boolean changed = false;

    // Shifts the indent of the item at the view's position. Without a long
    // press only the item and its deeper followers move; with one, the
    // following items at the same level move as well.
    private void moveItem(View view, boolean left, boolean children) {
        // The row view's tag holds its index in items. The first item can never move.
        int index = (Integer) view.getTag();
        boolean canMove = false;
        if (index == 0) {
            canMove = false;
        } else {
            LevelItem item = items.get(index);
            if (left) {
                if (item.indent > 0)
                    canMove = true;
            } else {
                // indenting needs an earlier item at the same level
                int start = items.get(index).indent;
                // Scans backward: the first earlier item at the same indent allows indenting, and
                // reaching a shallower one first forbids it. With indents [0,1,1], item 2 finds
                // item 1 at indent 1 and may go to 2; with [0,1], item 1 meets indent 0 first and
                // stays.
                for (int i = index - 1; i >= 0; i--) {
                    if (items.get(i).indent == start) {
                        canMove = true;
                        break;
                    } else if (items.get(i).indent < start) {
                        canMove = false;
                        break;
                    }
                }
            }
        }
        if (canMove) {
            int start = index;
            int end;
            // Finds the last item of the range to shift. With indents [0,1,2,1,0] and index 1, the
            // strict test stops at item 4, so items 1 to 3 move; the other branch stops at item 3,
            // so only items 1 and 2 move. If no item stops the scan, the range runs to the end of
            // the list.
            if (children) {
                int size = items.size();
                int baseIndent = items.get(index).indent;
                end = -1;
                for (int i = index + 1; i < size; i++) {
                    if (items.get(i).indent < baseIndent) {
                        end = i - 1;
                        break;
                    }
                }
                if (end == -1) {
                    end = size - 1;
                }
            } else {
                int size = items.size();
                int baseIndent = items.get(index).indent;
                end = -1;
                for (int i = index + 1; i < size; i++) {
                    if (items.get(i).indent <= baseIndent) {
                        end = i - 1;
                        break;
                    }
                }
                if (end == -1) {
                    end = size - 1;
                }
            }

            for (int i = start; i <= end; i++) {
                if (left)
                    items.get(i).indent--;
                else
                    items.get(i).indent++;
            }
            changed = true;
            adapter.notifyDataSetChanged();
            // Needed so rows already on screen redraw with their new indent.
            listView.invalidateViews();
        } else {
            Toast.makeText(this, "can't move", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The row that received the latest ACTION_DOWN; null after a scroll starts, which blocks any
     * shift.
     */
    private View touchedView = null;

    /**
     * Set by a long press on a row and cleared by a new touch or a scroll; chooses the wider range
     * in moveItem.
     */
    private boolean longPressed = false;

    /**
     * Float.MIN_VALUE marks that no drag is being tracked.
     */
    private float touchStartX = Float.MIN_VALUE;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (touchStartX != Float.MIN_VALUE && touchedView != null) {
                // A positive difference means the finger moved left, which outdents; a negative
                // one indents.
                float diffX = touchStartX - x;
                if (Math.abs(diffX) > 100) {
                    if (diffX > 0) {
                        moveItem(touchedView, true, longPressed);
                    } else {
                        moveItem(touchedView, false, longPressed);
                    }
                    // Resetting stops tracking, so one gesture shifts at most once until the next
                    // ACTION_DOWN.
                    touchStartX = Float.MIN_VALUE;
                }
            }

            break;
        case MotionEvent.ACTION_DOWN:
            touchStartX = x;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
            touchStartX = Float.MIN_VALUE;
            break;
        }
        // Always passed on, so the list still scrolls and receives clicks and long presses.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        Intent intent = getIntent();
        switch (view.getId()) {
        case R.id.text_apply:
            ArrayList<Integer> list = new ArrayList<Integer>();
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                list.add(items.get(i).indent);
            }
            // The caller receives the indents under "level", one per item in list order.
            intent.putIntegerArrayListExtra("level", list);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.text_cancel:
            setResult(RESULT_CANCELED, intent);
            finish();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        longPressed = true;
        // Returns false, leaving the long press unconsumed.
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Once the list is being scrolled by touch, the drag belongs to the scroll, so the row and
        // long-press state are dropped.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            longPressed = false;
            touchedView = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
            touchedView = view;
        }
        // Returns false so the list keeps handling the touch as usual.
        return false;
    }

    @Override
    public final void hideTopMenu() {
        // With unapplied moves the user chooses among applying, discarding and cancelling; the
        // Cancel button has no listener and only closes the dialog.
        if (!changed) {
            super.hideTopMenu();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Apply changes?");
            builder.setPositiveButton("Yes", new LevelSaveListener(this));
            builder.setNeutralButton("No", new LevelCancelListener(this));
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }
}
