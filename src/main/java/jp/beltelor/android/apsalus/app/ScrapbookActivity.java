/*
 * Shows the scrapbook's temporary entries as a checkable list and lets the user move the checked
 * ones into a new or existing file, share them as text, or delete them. Entries come from the
 * shared FileStore through listTempEntries into items. refreshList sorts items by the current
 * sortOrder and, in date order, mixes in unselectable label rows whose order is -1; every
 * selection helper skips those rows. Adding to an existing file starts SelectFileActivity, whose
 * result brings a table name, row id and direction back to onActivityResult. There the pages are
 * inserted and the moved entries are removed from contents_temp by deleteSelected.
 */
package jp.beltelor.android.apsalus.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.ScrapbookAdapter;
import jp.beltelor.android.apsalus.adapter.ScrapbookItem;
import jp.beltelor.android.apsalus.db.FileStore;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UiUtils;

/**
 * ScrapbookActivity<br>
 * スクラップブックの項目をファイルに追加、共有、削除するためのActivity。<br>
 * 複数の項目を選択し、新規または既存のファイルに追加するか、共有するか、削除する。
 */
public class ScrapbookActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Backing list shared with the adapter; holds ScrapbookItem entries and, in date order, label
     * rows with order -1. It is cleared and refilled in place rather than replaced, so the adapter
     * built in onCreate keeps seeing the current rows.
     */
    ArrayList items = null;
    ScrapbookAdapter adapter = null;
    ListView listView = null;
    private LayoutInflater inflater = null;
    /**
     * The app-wide FileStore taken from AppState in onCreate; both the temp-entry listing and the
     * writable database used for deletes come from it.
     */
    FileStore database = null;

    /**
     * 表示順モード
     */
    private int sortOrder = 0;
    /**
     * One label per sort mode, from R.array.sort_order_scrapbook; its length is the number of
     * modes onClick cycles through.
     */
    private String[] sortLabels = null;

    /**
     * Picked by refreshList: mode 0 uses dateComparator, 1 nameComparator, 2
     * selectedFirstComparator, and any other value falls back to dateComparator.
     */
    private ItemOrderComparator dateComparator = new ItemOrderComparator();
    private SelectedFirstComparator selectedFirstComparator = new SelectedFirstComparator();
    private NameComparator nameComparator = new NameComparator();

    /**
     * Toast
     */
    private Toast toast = null;

    /**
     * Receives message 1, posted by onClick after the sort mode changes.
     */
    private Handler handler = new ScrapbookHandler(this);

    /**
     * 全ての項目の選択状態を設定
     */
    private void setAllChecked(boolean checked) {
        // Label rows are set too, so after a select-all a tap on a label clears its group instead
        // of selecting it again.
        int cnt = items.size();
        for (int i = 0; i < cnt; i++) {
            ((ScrapbookItem) items.get(i)).selected = checked;
        }
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * 選択されたものを削除
     */
    final void deleteSelected() {
        // IDs are collected before anything changes, because items is replaced by a fresh load
        // further down.
        long[] ids = getSelectedIds();
        SQLiteDatabase db = null;
        try {
            db = database.getWritableDatabase();
            // All deletes share one transaction: if any delete throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back, so no row is removed. An empty ids array
            // commits an empty transaction.
            db.beginTransaction();
            try {
                for (long id : ids) {
                    db.delete("contents_temp", "_id=?", new String[]{String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // db is still null only when getWritableDatabase threw; otherwise the connection is
            // closed whether or not the deletes succeeded.
            if (db != null) {
                db.close();
            }
        }
        // Reloading from the database, instead of removing rows from items, also drops old label
        // rows; refreshList then re-sorts and rebuilds labels for the current mode.
        items.clear();
        items.addAll(database.listTempEntries());
        refreshList();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * 選択された項目のリフレッシュし表示順を再構築
     */
    final void refreshList() {
        // Modes other than 0 show no labels, so label rows (order < 0) left over from date order
        // are stripped before sorting.
        if (sortOrder != 0) {
            ArrayList tmp = new ArrayList();
            int cnt = items.size();
            for (int i = 0; i < cnt; i++) {
                ScrapbookItem item = (ScrapbookItem) items.get(i);
                // unselectable items has smaller order (order < 0)
                if (item.order >= 0) {
                    tmp.add(item);
                }
            }
            items.clear();
            items.addAll(tmp);
        }

        Comparator comparator = null;
        switch (sortOrder) {
            case 0:
                comparator = dateComparator;
                break;
            case 1:
                comparator = nameComparator;
                break;
            case 2:
                comparator = selectedFirstComparator;
                break;
            default:
                comparator = dateComparator;
                break;
        }
        Collections.sort(items, comparator);

        // In date order a label row is inserted before each run of equal timestamps. Example:
        // sorted timestamps 100, 100, 200 become label(100), item, item, label(200), item. No
        // labels are stripped first in this mode, so items is expected to hold none on entry.
        if (sortOrder == 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            ArrayList tmp = new ArrayList();
            int cnt = items.size();
            // Long.MIN_VALUE as the starting value makes the first item open a group unless its
            // own timestamp is Long.MIN_VALUE.
            long timestamp = Long.MIN_VALUE;
            for (int i = 0; i < cnt; i++) {
                ScrapbookItem item = (ScrapbookItem) items.get(i);
                if (timestamp != item.timestamp) {
                    timestamp = item.timestamp;
                    ScrapbookItem label = new ScrapbookItem();
                    // unselectable item has smaller order number.
                    label.order = -1;
                    label.timestamp = item.timestamp;
                    label.text = format.format(new Date(timestamp)) + " " + "added";
                    tmp.add(label);
                }
                tmp.add(item);
            }
            items.clear();
            items.addAll(tmp);
        }

        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        // Re-enables the sort button that onClick disables when the mode changes.
        buttonToolbar1.setEnabled(true);
    }

    /**
     * 選択されたアイテムの数を数える。
     *
     * @return 選択数
     */
    private int countSelected() {
        // Label rows can carry selected=true after setAllChecked or a group toggle, so order >= 0
        // is checked as well.
        int result = 0;
        int cnt = items.size();
        for (int i = 0; i < cnt; i++) {
            ScrapbookItem item = (ScrapbookItem) items.get(i);
            if (item.selected && item.order >= 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * 選択されたものを全て連結して返す。
     *
     * @return 選択されたテキスト
     */
    private CharSequence buildSelectedText() {
        // Each selected entry's text is followed by a newline, so a non-empty result ends with
        // one; with nothing selected it is empty.
        int cnt = items.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cnt; i++) {
            ScrapbookItem item = (ScrapbookItem) items.get(i);
            if (item.selected && item.order >= 0) {
                sb.append(item.text).append("\n");
            }
        }
        return sb;
    }

    /**
     * 選択されたIDを取得。
     *
     * @return 選択されたID
     */
    final long[] getSelectedIds() {
        // The array is sized by countSelected, whose filter is the same as the one below, so index
        // stays within its length.
        long[] ids = new long[countSelected()];
        int index = 0;
        int cnt = items.size();
        for (int i = 0; i < cnt; i++) {
            ScrapbookItem item = (ScrapbookItem) items.get(i);
            if (item.selected && item.order >= 0) {
                ids[index] = item.id;
                index++;
            }
        }
        return ids;
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.beltelor.android.apsalus.app.ActivityBase#createDropDownAdapter()
     */
    @Override
    public final DropDownAdapter createDropDownAdapter() {
        // Four menu rows; onItemClick matches a tapped row's Integer tag against these string IDs.
        // The second array holds one zero per row.
        return new DropDownAdapter(inflater, new int[]{
                R.string.menu_sd_new_file,
                R.string.menu_sd_add,
                R.string.menu_sd_share,
                R.string.menu_sd_delete
        }, new int[4]);
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.beltelor.android.apsalus.app.ActivityBase#createSubmenuAdapter(int, int)
     */
    @Override
    public final DropDownAdapter createSubmenuAdapter(int submenuId, int menuId) {
        return null;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are string resource IDs, the same values passed to startActivityForResult.
        switch (requestCode) {
            case R.string.request_target_picker:
                if (RESULT_OK == resultCode) {
                    String name = data.getStringExtra("result_table_name");
                    int id = data.getIntExtra("result_index", -1);
                    int type = data.getIntExtra("result_direction", -1);
                    // All three extras are required. -1 is the default for a missing int, and with
                    // it nothing is inserted or deleted. result_index carries the row id chosen in
                    // SelectIndexActivity.
                    if (name != null && id != -1 && type != -1) {
                        // insertPages reads the selection through getSelectedIds before
                        // deleteSelected reloads items, so these two calls must stay in this
                        // order.
                        AppState.getInstance().database.insertPages(name, id, getSelectedIds(), type);
                        deleteSelected();
                    }
                }
                break;
            // After a successful share, entries are removed only when the deleteAfterShare setting
            // is on.
            case R.string.request_scrapbook_share:
                if (RESULT_OK == resultCode) {
                    if (AppSettings.getInstance().deleteAfterShare) {
                        deleteSelected();
                    }
                }
                break;
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_toolbar_01:
                // 項目の全選択
                setAllChecked(true);
                break;
            case R.id.button_toolbar_02:
                // 項目の全選択解除
                setAllChecked(false);
                break;
            case R.id.button_toolbar_03:
                // 表示順を変更。
                buttonToolbar1.setEnabled(false);
                sortOrder++;
                // Wraps around: with three labels the mode goes 0, 1, 2, 0.
                sortOrder %= sortLabels.length;
                // The adapter gets the new mode at once; the list order changes only when
                // refreshList runs, and that is also what re-enables buttonToolbar1.
                adapter.setSelectionMode(sortOrder);
                toast.setText(sortLabels[sortOrder]);
                toast.show();
                // ソート実行するのでHandlerを使ってあとから行う
                handler.sendMessage(handler.obtainMessage(1));
                break;
            case R.id.button_toolbar_05:
                showDropDownMenu(this);
                break;
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrapbook);
        UiUtils.setToolbarTitle(this, "Scrapbook");

        // Restored before setSelectionMode and refreshList below, so a recreated activity keeps
        // its sort mode.
        if (savedInstanceState != null) {
            sortOrder = savedInstanceState.getInt("key_sort_order", 0);
        }

        inflater = LayoutInflater.from(this);
        sortLabels = getResources().getStringArray(R.array.sort_order_scrapbook);

        buttonToolbar1.setImageResource(R.drawable.ic_toolbar_mark);
        buttonToolbar1.setEnabled(true);
        buttonToolbar1.setOnClickListener(this);

        buttonToolbar2.setImageResource(R.drawable.ic_toolbar_close_clear_cancel);
        buttonToolbar2.setEnabled(true);
        buttonToolbar2.setOnClickListener(this);

        buttonToolbar3.setImageResource(R.drawable.ic_toolbar_sort);
        buttonToolbar3.setEnabled(true);
        buttonToolbar3.setOnClickListener(this);

        buttonToolbar5.setImageResource(R.drawable.ic_toolbar_more);
        buttonToolbar5.setEnabled(true);
        buttonToolbar5.setOnClickListener(this);

        database = AppState.getInstance().database;
        // This list becomes items and is handed to the adapter; later reloads copy into it rather
        // than replace it.
        items = database.listTempEntries();
        adapter = new ScrapbookAdapter(this, items);
        adapter.setSelectionMode(sortOrder);
        // listView must be set before refreshList, which calls invalidateViews on it.
        listView = (ListView) findViewById(R.id.list_scrapbook);
        refreshList();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // One Toast is reused for every sort-mode message, so repeated taps update the same
        // message through setText.
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Serves both the scrapbook list and the drop-down menu list, told apart by the parent's
        // view ID.
        switch (parent.getId()) {
            case R.id.list_scrapbook:
                // アイテムをチェック状態をチェンジ
                ScrapbookItem item = (ScrapbookItem) items.get(position);
                if (item.order < 0) {
                    // selectable item has order number of 0 or larger.
                    // item whose order number is -1 means it is label item.

                    // チェック状態を検索
                    int cnt = items.size();
                    // Scans the label and the rows after it while the timestamp matches; newState
                    // stays true only if every one is selected, and is then inverted. Example: a
                    // group with one unselected entry becomes fully selected, and a fully selected
                    // group is cleared.
                    boolean newState = true;
                    for (int i = position; i < cnt; i++) {
                        ScrapbookItem tmp = (ScrapbookItem) items.get(i);
                        if (item.timestamp != tmp.timestamp) {
                            break;
                        }
                        if (!tmp.selected) {
                            newState = false;
                            break;
                        }
                    }
                    newState = !newState;

                    for (int i = position; i < cnt; i++) {
                        ScrapbookItem tmp = (ScrapbookItem) items.get(i);
                        if (item.timestamp != tmp.timestamp) {
                            break;
                        }
                        tmp.selected = newState;
                    }
                    adapter.notifyDataSetChanged();
                    listView.invalidateViews();
                } else {
                    // The new state comes from the checkbox in the tapped row view and is written
                    // to both the item and the checkbox, so only that row changes on screen.
                    CheckBox cb = (CheckBox) view.findViewById(R.id.check_scrapbook);
                    item.selected = !cb.isChecked();
                    cb.setChecked(item.selected);
                }
                break;
            case R.id.list_drop_down_menu:
                // Every action needs at least one selected entry; label rows are not counted.
                if (countSelected() == 0) {
                    Toast.makeText(this, "No Item Selected", Toast.LENGTH_LONG).show();
                } else {
                    switch (((Integer) view.getTag()).intValue()) {
                        case R.string.menu_sd_new_file:
                            // 新しいファイルに追加
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            View addView = inflater.inflate(R.layout.dialog_new_file, null);
                            builder.setTitle("New File");
                            builder.setView(addView);
                            builder.setPositiveButton("Ok", new ScrapbookCreateListener(this, addView));
                            builder.setNegativeButton("Cancel", null);
                            // Asks for the soft keyboard to be shown while the dialog is open.
                            builder.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            break;
                        case R.string.menu_sd_add:
                            // 既存のファイルに追加
                            Intent intent = new Intent(this, SelectFileActivity.class);
                            // The result, with table name, row id and direction, comes back to
                            // onActivityResult under this request code.
                            startActivityForResult(intent, R.string.request_target_picker);
                            break;
                        case R.string.menu_sd_share:
                            // 共有
                            UiUtils.shareText(this, buildSelectedText().toString());
                            break;
                        case R.string.menu_sd_delete:
                            // 削除
                            int count = countSelected();
                            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
                            deleteBuilder.setTitle("Confirm Delete");
                            deleteBuilder.setMessage("Sure to delete " + count + " items?");
                            deleteBuilder.setPositiveButton("Yes", new ScrapbookActionListener(this));
                            deleteBuilder.setNegativeButton("No", null);
                            deleteBuilder.create().show();
                            break;
                    }
                }
                // The menu is hidden whether or not an action ran.
                hideDropDownMenu();
                break;
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the sort mode is saved; entries and their selection are loaded again from the
        // database in onCreate.
        outState.putInt("key_sort_order", sortOrder);
    }
}
