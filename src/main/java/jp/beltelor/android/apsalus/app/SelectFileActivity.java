/*
 * Lists the available files and lets the user pick the one that scrapbook entries are added to.
 * Tapping a file stores its MenuEntry in AppState and starts SelectIndexActivity for that table.
 * When that returns OK, its result intent is passed on with an added result_table_name extra and
 * this activity finishes; a cancelled pick leaves the file list open.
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
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.FileListAdapter;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UiUtils;

/**
 * SelectFileActivity<br>
 * 追加先のファイルを選択するためのActivity.
 */
public class SelectFileActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * LayoutInflater for ListView.
     */
    private LayoutInflater inflater = null;
    /**
     * Adapter for file list.
     */
    private FileListAdapter adapter = null;
    /**
     * ListView.
     */
    private ListView listView = null;
    /**
     * File list.
     */
    private ArrayList tables = null;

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
        // The intent SelectIndexActivity returns is the one that started it, so extra_table_name
        // set in onItemClick comes back in it and is copied to the key ScrapbookActivity reads;
        // result_index and result_direction pass through as they are.
        switch (requestCode) {
            case R.string.request_edit:
                if (RESULT_OK == resultCode) {
                    data.putExtra("result_table_name", data.getStringExtra("extra_table_name"));
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        UiUtils.setToolbarTitle(this, "Select Target");
        inflater = LayoutInflater.from(this);
        // Files come from the shared database; the adapter keeps this list and serves it through
        // getItem in onItemClick.
        tables = AppState.getInstance().database.listFiles();
        adapter = new FileListAdapter(this, inflater, tables);
        listView = (ListView) findViewById(R.id.list_main_menu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The title registers this activity as click listener, but onClick does nothing.
        findViewById(R.id.text_toolbar_title).setOnClickListener(this);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.list_main_menu:
                MenuEntry info = (MenuEntry) adapter.getItem(position);
                // A null entry from the adapter is ignored and nothing is started.
                if (info != null) {
                    AppState.getInstance().documentInfo = info;
                    Intent intent = new Intent(this, SelectIndexActivity.class);
                    // info.tableName is passed as the table name that SelectIndexActivity loads.
                    intent.putExtra("extra_table_name", info.tableName);
                    startActivityForResult(intent, R.string.request_edit);
                }
                break;
        }
    }
}
