/*
 * File picker screen that browses directories through the shared FilePicker singleton and returns
 * the full path of the chosen file. Entering a subdirectory pushes its name along with the
 * window's saved view state. Going up, through the parent row or hideTopMenu, pops and restores
 * that state, and the home button pops back to the root. Each row's kind is read from the drawable
 * id stored in its view's tag. Picking a file ends the activity with RESULT_OK and the path in
 * EXTRA_TEXT.
 */
package jp.beltelor.android.apsalus.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.ItemAdapter;
import jp.beltelor.android.apsalus.database.FilePicker;
import jp.beltelor.android.apsalus.database.UiUtils;

public class SimpleFilePickActivity extends ActivityBase implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ItemAdapter fileAdapter = null;
	private ListView listView = null;

	@Override
	public final DropDownAdapter createSubmenuAdapter(int group, int item) {
		return null;
	}

	@Override
	public final void hideTopMenu() {
		// With a parent directory present, this goes up one level instead of the base behaviour;
		// at the root it falls back to super.hideTopMenu.
		if (FilePicker.getInstance().hasParent()) {
			// If storage isn't mounted, nothing happens and the picker stays in the current
			// directory.
			if (isSdCardMounted()) {
				Bundle savedState = FilePicker.getInstance().pop();
				fileAdapter.notifyDataSetChanged();
				listView.invalidate();
				// Restores the view state that push saved when this directory was entered.
				getWindow().restoreHierarchyState(savedState);
				UiUtils.setToolbarTitleEllipsized(this, FilePicker
						.getInstance().getCurrentPath(),
						TruncateAt.START);
			}
		} else {
			super.hideTopMenu();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_toolbar_04:
			finish();
			break;
		case R.id.button_toolbar_05:
			Bundle savedState = FilePicker.getInstance().popToRoot();
			// A null result skips the refresh and the title update.
			if (savedState != null) {
				fileAdapter.notifyDataSetChanged();
				listView.invalidate();
				getWindow().restoreHierarchyState(savedState);
				UiUtils.setToolbarTitleEllipsized(this, FilePicker
						.getInstance().getCurrentPath(),
						TruncateAt.START);
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check external storage mounted
		isSdCardMounted();

		// prepare data
		FilePicker.getInstance().reload();
		// The adapter is made after FilePicker.reload, so its first listing reflects the reloaded
		// state.
		fileAdapter = new ItemAdapter(this);

		// init and show main layout
		setContentView(R.layout.activity_file_picker);

		// find views and set handler
		buttonToolbar4.setImageResource(R.drawable.ic_toolbar_back);
		buttonToolbar4.setEnabled(true);
		buttonToolbar4.setOnClickListener(this);
		buttonToolbar5.setImageResource(R.drawable.ic_toolbar_home);
		buttonToolbar5.setEnabled(true);
		buttonToolbar5.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list_file_picker);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(this);

		// The toolbar shows the current path with the start elided, so the deepest part of a long
		// path stays visible.
		UiUtils.setToolbarTitleEllipsized(this, FilePicker.getInstance()
				.getCurrentPath(), TruncateAt.START);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (isSdCardMounted()) {
			TextView textView = (TextView) view.findViewById(R.id.text_list);
			// The tag holds the row's icon drawable id as an Integer. That id decides the row
			// kind, and a row with any other icon does nothing.
			int rowIcon = (Integer) view.getTag();

			if (rowIcon == R.drawable.ic_menu_revert) {
				// parent directory
				Bundle savedState = FilePicker.getInstance().pop();
				fileAdapter.notifyDataSetChanged();
				listView.invalidate();
				getWindow().restoreHierarchyState(savedState);
				UiUtils.setToolbarTitleEllipsized(this, FilePicker
						.getInstance().getCurrentPath(),
						TruncateAt.START);
			} else if (rowIcon == R.drawable.ic_menu_archive) {
				// sub directory
				FilePicker.getInstance().push(
						textView.getText().toString(),
						getWindow().saveHierarchyState());
				fileAdapter.notifyDataSetChanged();
				listView.invalidate();
				UiUtils.setToolbarTitleEllipsized(this, FilePicker
						.getInstance().getCurrentPath(),
						TruncateAt.START);
			} else if (rowIcon == R.drawable.ic_menu_agenda) {
				// picked file
				Intent intent = new Intent();
				// The path is the current directory, a slash and the row text. For example,
				// /sdcard/docs with row a.opml gives /sdcard/docs/a.opml.
				intent.putExtra(Intent.EXTRA_TEXT, FilePicker.getInstance()
						.getCurrentPath()
						+ "/"
						+ textView.getText());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

}
