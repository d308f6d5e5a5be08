/*
 * Shows the documents held in the store on AppState and runs the actions on them. A drop-down menu
 * offers new document, import and preferences, while each row's context menu offers rename, copy,
 * delete and an export submenu. onItemClick dispatches by the id of the list that was tapped, and
 * the list position or view tags pick the action. Sub-activities are started with string resource
 * ids as request codes, and onActivityResult reacts to each of them. The menu key sets a flag that
 * turns the next row selection into opening that row's context menu.
 */
package jp.beltelor.android.apsalus.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.MainMenuAdapter;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.ShortcutKeys;
import jp.beltelor.android.apsalus.database.UiUtils;
import jp.beltelor.android.apsalus.database.UndoHistory;
import jp.beltelor.android.apsalus.io.ExportTask;
import jp.beltelor.android.apsalus.io.ImportTask;

public class MainMenuActivity extends ActivityBase implements OnClickListener,
        OnItemClickListener {

    /**
     * Titles and icons are parallel arrays for the drop-down menu; index 0 is new file, 1 import
     * and 2 preferences, matching the positions handled in onItemClick.
     */
    private static final int[] mainMenuTitles = { R.string.menu_mo_new_file,
            R.string.menu_mo_import, R.string.menu_mo_preferences, };

    private static final int[] mainMenuIcons = { R.drawable.ic_menu_add,
            R.drawable.ic_menu_archive, R.drawable.ic_menu_preferences, };

    /**
     * Parallel with contextMenuIcons; the titles double as the view tags matched in onItemClick.
     */
    private static final int[] contextMenuTitles = { R.string.menu_mc_rename,
            R.string.menu_mc_copy, R.string.menu_mc_delete,
            R.string.menu_mc_export, };

    private static final int[] contextMenuIcons = { R.drawable.ic_menu_edit,
            R.drawable.ic_menu_compose, R.drawable.ic_menu_delete,
            R.drawable.ic_menu_share, };

    /**
     * Export formats in the order of the export type passed to exportItem: 0, 1 and 2.
     */
    private static final int[] submenuTitles = {
            R.string.menu_mcs_export_opml, R.string.menu_mcs_export_plain_text,
            R.string.menu_mcs_export_tab_text,

    };

    /**
     * One entry per submenu title, keeping both arrays the same length.
     */
    private static final int[] submenuIcons = { 0, 0, 0 };

    private LayoutInflater inflater = null;

    MainMenuAdapter adapter = null;

    ListView listView = null;

    /**
     * The same list the adapter was built with, so a list position indexes both.
     */
    ArrayList<MenuEntry> items = null;

    /**
     * The theme captured by openSettings, compared on return to decide whether to restart.
     */
    private int savedTheme = 0;

    @Override
    public final DropDownAdapter createDropDownAdapter() {
        return new DropDownAdapter(inflater, mainMenuTitles, mainMenuIcons);
    }

    @Override
    public final DropDownAdapter createSubmenuAdapter(int groupId, int itemId) {
        // itemId is the chosen entry's string resource id. Only export has a submenu; every other
        // id yields null.
        switch (itemId) {
        case R.string.menu_mc_export:
            return new DropDownAdapter(inflater, submenuTitles, submenuIcons);
        }
        return null;
    }

    @Override
    public final DropDownAdapter createContextMenuAdapter() {
        return new DropDownAdapter(inflater, contextMenuTitles, contextMenuIcons);
    }

    private Handler handler = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // On key release the shortcut bindings get the first chance, with the selected row's
        // position; a handled key is consumed.
        if (action == KeyEvent.ACTION_UP) {
            if (ShortcutKeys.getInstance().handleKeyEvent(event, handler, 1,
                    listView.getSelectedItemPosition())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case R.string.request_main_import:
            if (resultCode == RESULT_OK) {
                // Imports only when the picker succeeded; the text extra carries what to import,
                // and the refresher callback is passed along with it.
                new ImportTask(this, intent
                        .getStringExtra(Intent.EXTRA_TEXT),
                        new MainMenuRefresher(this)).execute();
            }
            break;
        case R.string.request_main_settign:
            // A changed theme needs a restart, so the rest of the settings handling is skipped.
            if (savedTheme != AppSettings.getInstance().theme) {
                UiUtils.restartActivity(this);
                break;
            } else {
                listView.invalidateViews();
            }
            // The full-screen setting is applied to this window directly, with no restart.
            if (AppSettings.getInstance().fullScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            break;
        case R.string.request_main_scrapbook:
            // The scrapbook activity may change the stored files, so the list is reloaded.
            adapter.updateItems(AppState.getInstance().database.listFiles());
            listView.invalidateViews();
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_toolbar_01:
            Toast.makeText(this, "n/a", Toast.LENGTH_LONG).show();
            break;
        case R.id.button_toolbar_02:
            onSearchRequested();
            break;
        case R.id.button_toolbar_05:
            toggleDropDownMenu(this);
            break;
        case R.id.button:
            showContextMenu(view, this);
            break;
        case R.id.text_toolbar_title:
            showAboutDialog();
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        TextView titleText = (TextView) findViewById(R.id.text_toolbar_title);
        titleText.setCompoundDrawablesWithIntrinsicBounds(getResources()
                .getDrawable(R.drawable.logo), null, null, null);
        // Toolbar buttons 1 and 2 start disabled; only button 5, which toggles the drop-down menu,
        // is enabled.
        buttonToolbar1.setImageResource(R.drawable.ic_toolbar_sort);
        buttonToolbar1.setEnabled(false);
        buttonToolbar1.setOnClickListener(this);
        buttonToolbar2.setImageResource(R.drawable.ic_toolbar_search);
        buttonToolbar2.setEnabled(false);
        buttonToolbar2.setOnClickListener(this);
        buttonToolbar5.setImageResource(R.drawable.ic_toolbar_more);
        buttonToolbar5.setEnabled(true);
        buttonToolbar5.setOnClickListener(this);
        inflater = LayoutInflater.from(this);
        items = AppState.getInstance().database.listFiles();
        adapter = new MainMenuAdapter(this, inflater, items);
        listView = (ListView) findViewById(R.id.list_main_menu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.text_toolbar_title).setOnClickListener(this);
        // Created once; dispatchKeyEvent hands it to the shortcut handler.
        if (handler == null) {
            handler = new MainMenuHandler(this, this.getMainLooper());
        }
    }

    /**
     * Set when the menu key goes down; consumed either by onKeyUp or by the next row click in
     * onItemClick.
     */
    private boolean menuKeyPressed = false;

    /**
     * Prefills the title field with the entry's title and keeps the keyboard shown; RenameListener
     * acts on the entry when Ok is pressed.
     */
    final void showRenameDialog(int position) {
        final MenuEntry entry = items.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = inflater.inflate(R.layout.dialog_new_file, null);
        EditText title = (EditText) dialogView.findViewById(R.id.edit_title);
        title.setText(entry.title);
        builder.setTitle(R.string.menu_mc_rename);
        builder.setView(dialogView);
        builder.setPositiveButton("Ok",
                new RenameListener(this, dialogView, entry));
        builder.setNegativeButton("Cancel", null);
        builder.show().getWindow()
                .setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Export runs only when isSdCardMounted returns true; otherwise nothing happens.
     */
    final void exportItem(MenuEntry entry, int exportType) {
        if (isSdCardMounted()) {
            new ExportTask(this, entry, exportType).execute();
        }
    }

    /**
     * Same dialog layout as rename, but Ok goes to NewChildListener for the chosen entry.
     */
    final void showCopyDialog(int position) {
        final MenuEntry entry = items.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = inflater.inflate(R.layout.dialog_new_file, null);
        EditText title = (EditText) dialogView.findViewById(R.id.edit_title);
        title.setText(entry.title);
        builder.setTitle(R.string.menu_mc_copy);
        builder.setView(dialogView);
        builder.setPositiveButton("Ok", new NewChildListener(this, dialogView,
                entry));
        builder.setNegativeButton("Cancel", null);
        builder.show().getWindow()
                .setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Deletion waits for confirmation; the entry's title is shown as the message.
     */
    final void showDeleteDialog(int position) {
        final MenuEntry entry = items.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_confirm_delete);
        builder.setMessage(entry.title);
        builder.setPositiveButton("Ok", new DeleteListener(this, entry));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Starts with an empty title field; NewFileListener reads the dialog view when Ok is pressed.
     */
    final void showNewFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = inflater.inflate(R.layout.dialog_new_file, null);
        builder.setTitle(R.string.menu_mo_new_file);
        builder.setView(dialogView);
        builder.setPositiveButton("Ok",
                new NewFileListener(this, dialogView));
        builder.setNegativeButton("Cancel", null);
        builder.show().getWindow()
                .setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        switch (parent.getId()) {
        case R.id.list_drop_down_menu:
            switch (position) {
            case 0:
                showNewFileDialog();
                break;
            case 1:
                importFile();
                break;
            case 2:
                openSettings();
                break;
            case 3:
                showAboutDialog();
                break;
            }
            // The drop-down menu closes after any tapped position, including one with no case.
            hideDropDownMenu();
            break;
        case R.id.list_main_menu:
            // A null item opens the scrapbook; any other item opens that document.
            Object item = adapter.getItem(position);
            if (item != null) {
                // After a menu key press the click opens the row's context menu instead of the
                // document, and the flag is cleared.
                if (menuKeyPressed) {
                    menuKeyPressed = false;
                    showContextMenu(view.findViewById(R.id.button), this);
                } else {
                    // The chosen entry becomes the current document and undo history is cleared
                    // before the tree view starts.
                    AppState.getInstance().documentInfo = (MenuEntry) item;
                    UndoHistory.getInstance().clear();
                    startActivity(new Intent(this, TreeViewActivity.class));
                }
            } else {
                startActivityForResult(new Intent(this, ScrapbookActivity.class),
                        R.string.request_main_scrapbook);
            }
            break;
        case R.id.list_context_submenu:
            // The submenu's tag holds the entry's list position; the tapped row's tag holds its
            // title resource id.
            MenuEntry entry = items.get((Integer) parent.getTag());
            int selectedItem = (Integer) view.getTag();
            switch (selectedItem) {
            case R.string.menu_mcs_export_opml:
                exportItem(entry, 0);
                break;
            case R.string.menu_mcs_export_plain_text:
                exportItem(entry, 1);
                break;
            case R.string.menu_mcs_export_tab_text:
                exportItem(entry, 2);
                break;
            }
            // Both the submenu and the context menu close after an export choice.
            hideContextSubmenu();
            closeContextMenu();
            break;
        case R.id.list_context_menu:
            int entryPosition = (Integer) parent.getTag();
            int menuItem = (Integer) view.getTag();
            switch (menuItem) {
            case R.string.menu_mc_rename:
                showRenameDialog(entryPosition);
                closeContextMenu();
                break;
            case R.string.menu_mc_copy:
                showCopyDialog(entryPosition);
                closeContextMenu();
                break;
            case R.string.menu_mc_delete:
                showDeleteDialog(entryPosition);
                closeContextMenu();
                break;
            // Export leaves the context menu open and shows the submenu for the same entry.
            case R.string.menu_mc_export:
                showContextSubmenu(entryPosition, menuItem, this);
                break;
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // Only the first press sets the flag, and the key is consumed so the default menu
            // behavior does not run.
            if (event.getRepeatCount() == 0) {
                menuKeyPressed = true;
            }
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // Opens the context menu of the selected row, if any, then clears the flag in every
            // case.
            if (listView.getSelectedItemPosition() >= 0 && menuKeyPressed) {
                showContextMenu(
                        listView.getSelectedView().findViewById(R.id.button),
                        this);
            }
            menuKeyPressed = false;
            return true;
        default:
            return super.onKeyUp(keyCode, event);
        }
    }

    final void openSettings() {
        // Remembered so onActivityResult can tell whether the theme changed.
        savedTheme = AppSettings.getInstance().theme;
        startActivityForResult(new Intent(this, SettingActivity.class),
                R.string.request_main_settign);
    }

    final void importFile() {
        startActivityForResult(new Intent(this, SimpleFilePickActivity.class),
                R.string.request_main_import);
    }

    final void loadItems() {
        // Imports the bundled sample outline through the same task and refresher as a user import.
        new ImportTask(this, "content://" + R.raw.sample_outline, new MainMenuRefresher(this))
                .execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sample is imported once: the flag is cleared in memory and committed to preferences,
        // so later resumes skip this block.
        if (AppSettings.getInstance().firstRun) {
            loadItems();
            AppSettings.getInstance().firstRun = false;
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_first", false);
            editor.commit();
        }
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        builder.setTitle(R.string.menu_mo_about);
        // Joins the app name and version with contact lines, which the auto-link mask makes
        // tappable.
        String message = new StringBuilder().append(getString(R.string.app_name)).append(" ").append(info.versionName).append("\n").toString() +
                "http://developer-site.example \n" +
                "developer@mail.example \n";
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.about_message, null);
        TextView text = (TextView) view.findViewById(R.id.about_text);
        text.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        text.setText(message);
        builder.setView(view);
        builder.setPositiveButton(R.string.botton_about_create_preference,
                new MainActionListener(this));
        builder.setNegativeButton(R.string.botton_about_close,
                new CancelListener(this));
        // The dialog can be dismissed with back or by tapping outside it.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public boolean onSearchRequested() {
        Toast.makeText(this, "n/a", Toast.LENGTH_LONG).show();
        // Returning true marks the search request handled; it only shows a toast.
        return true;
    }
}
