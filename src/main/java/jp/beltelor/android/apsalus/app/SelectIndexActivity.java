/*
 * Shows the contents of one table as a fully expanded tree so the user can pick where scrapbook
 * entries go. Tapping a row remembers its position and opens a two-item context menu. Choosing an
 * item puts the row's id as result_index and 0 for add-next or 1 for add-child as result_direction
 * on the intent that started this activity, returns it and finishes, so extra_table_name travels
 * back to SelectFileActivity too. The loaded list is kept in the saved instance state instead of
 * being read again after recreation.
 */
package jp.beltelor.android.apsalus.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.AddItemAdapter;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.FoldableListAdapter;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UiUtils;
import jp.beltelor.android.apsalus.db.FileStore;

/**
 * SelectIndexActivity<br>
 * 追加先の位置を選択するためのActivity.
 */
public class SelectIndexActivity extends ActivityBase implements AdapterView.OnItemClickListener {
    /**
     * Menu item for target list.
     */
    private static final int[] contextMenuItems = new int[]{
            R.string.menu_lcs_add_next,
            R.string.menu_lcs_add_child
    };
    private ListView listView = null;
    private FoldableListAdapter adapter = null;
    /**
     * LevelItem rows; saved with putSerializable and read back on recreation.
     */
    private ArrayList entries = null;
    /**
     * LayoutInflater for ListView.
     */
    private LayoutInflater inflater = null;
    /**
     * Position in entries of the last tapped row; read when a context-menu choice arrives.
     */
    private int selectedPosition = 0;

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
     * @see jp.beltelor.android.apsalus.app.ActivityBase#createContextMenuAdapter()
     */
    @Override
    public final DropDownAdapter createContextMenuAdapter() {
        // One menu row per entry of contextMenuItems; the second array is zeros of the same
        // length.
        return new DropDownAdapter(inflater, contextMenuItems, new int[contextMenuItems.length]);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        UiUtils.setToolbarTitle(this, "");
        listView = (ListView) findViewById(R.id.list);
        inflater = LayoutInflater.from(this);
        // On recreation the saved list is used as it is, keeping the open and wrap flags set by
        // loadEntries without querying the table again.
        if (savedInstanceState != null) {
            entries = (ArrayList) savedInstanceState.getSerializable("key_data_list");
        } else {
            entries = new ArrayList();
            loadEntries();
        }
        adapter = new FoldableListAdapter(this, entries, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ListView listFirst = (ListView) findViewById(R.id.list_first);
        listFirst.setAdapter(new AddItemAdapter(LayoutInflater.from(this)));
        listFirst.setOnItemClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("key_data_list", entries);
    }

    /**
     * フォルダに関係なくすべて開いた状態でリストを構築。
     */
    private void loadEntries() {
        // Clearing first keeps a repeated call from duplicating rows. The table name comes from
        // extra_table_name on the launching intent.
        entries.clear();
        Intent intent = getIntent();
        String tableName = intent.getStringExtra("extra_table_name");
        FileStore database = AppState.getInstance().database;
        entries.addAll(database.listContents(tableName));
        int cnt = entries.size();
        for (int i = 0; i < cnt; i++) {
            ((LevelItem) entries.get(i)).open = true;
            ((LevelItem) entries.get(i)).wrap = false;
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Rows of the content list and of the context menu both reach this listener; clicks from
        // any other parent are ignored.
        switch (parent.getId()) {
            case R.id.list:
                selectedPosition = position;
                showContextMenu(view, this);
                break;
            case R.id.list_context_menu: {
                Intent intent = getIntent();
                int menuId = ((Integer) view.getTag()).intValue();
                // The id of the tapped row goes back as result_index. ScrapbookActivity passes
                // it to insertPages as the id argument.
                intent.putExtra("result_index", ((LevelItem) entries.get(selectedPosition)).id);
                // A menu ID that matches neither case leaves result_direction unset, so
                // ScrapbookActivity reads -1 and inserts nothing.
                switch (menuId) {
                    case R.string.menu_lcs_add_next:
                        intent.putExtra("result_direction", 0);
                        break;
                    case R.string.menu_lcs_add_child:
                        intent.putExtra("result_direction", 1);
                        break;
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
    }
}
