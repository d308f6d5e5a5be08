/*
 * Edits the text of one row in the current document table as a single-line field, or creates a new
 * row. The launching intent supplies the starting text, the row id and a request code. On OK or
 * Enter, submitEdit writes through the shared AppState database according to that code, returns
 * RESULT_OK with the text in the "edit" extra (the add-new branch does not set it) and finishes.
 * The selection and request code survive recreation through the saved state, and the selection is
 * applied in onResume.
 */
package jp.beltelor.android.apsalus.app;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.db.FileStore;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UndoHistory;
import jp.beltelor.android.apsalus.input.NewlineStrippingFilter;

public class EditActivity extends ActivityBase implements View.OnClickListener, TextView.OnEditorActionListener {
	private EditText editText = null;
	/**
	 * -1 in both selection fields means nothing was saved, so onResume puts the cursor at the end.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;
	private int requestCode = 0;
	/**
	 * Loaded only for the edit, add-next and add-child requests; it stays null for add-new.
	 */
	private LevelItem currentItem = null;
	private FileStore dbHelper = null;
	private String tableName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		
		Intent intent = getIntent();
		this.dbHelper = AppState.getInstance().database;
		this.tableName = AppState.getInstance().documentInfo.tableName;
		
		// Editor
		this.editText = (EditText) findViewById(R.id.edit_text);
		
		// Input filter
		InputFilter[] filters = new InputFilter[] {
			new NewlineStrippingFilter()
		};
		// Filters are set before setText, so the initial text also passes through them.
		editText.setFilters(filters);
		editText.setText(intent.getStringExtra("text"));
		editText.setOnEditorActionListener(this);
		
		// Button click listener
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		// The previous and next buttons start disabled and get no click listener here.
		findViewById(R.id.button_previous).setEnabled(false);
		findViewById(R.id.button_next).setEnabled(false);
		
		int id = intent.getIntExtra("id", -1);
		this.requestCode = intent.getIntExtra("request_code", -1);
		
		switch (requestCode) {
		case R.string.request_edit:
		case R.string.request_add_next:
		case R.string.request_add_child:
			// Uses the id extra, which defaults to -1 when absent.
			this.currentItem = dbHelper.getFileEntry(tableName, id);
		}
		
		// A saved request code overrides the one read from the intent.
		if (savedInstanceState != null) {
			selectionStart = savedInstanceState.getInt("start", -1);
			selectionEnd = savedInstanceState.getInt("end", -1);
			requestCode = savedInstanceState.getInt("request_code", -1);
		}
		
		editText.requestFocus();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_ok:
			submitEdit();
			break;
		case R.id.button_previous:
			submitEdit();
			break;
		case R.id.button_next:
			submitEdit();
			break;
		case R.id.button_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	/**
	 * Each branch ends with setResult and finish; an unmatched request code does nothing.
	 */
	private void submitEdit() {
		Intent intent = getIntent();
		int id = intent.getIntExtra("id", -1);
		switch (requestCode) {
		case R.string.request_edit:
			// Unchanged text skips the undo commit and the write, but still returns RESULT_OK with
			// the text.
			if (!this.currentItem.label.equals(editText.getText().toString())) {
				UndoHistory.getInstance().commit();
				AppState.getInstance().database.setText(
						AppState.getInstance().documentInfo.tableName, id,
						editText.getText().toString());
			}
			// The launching intent is reused as the result data.
			intent.putExtra("edit", editText.getText().toString());
			setResult(RESULT_OK, intent);
			
			finish();
			break;
		case R.string.request_add_new:
			AppState.getInstance().database.createFile(
					AppState.getInstance().documentInfo.tableName,
					editText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.string.request_add_child:
			AppState.getInstance().database.insertContentAfter(
					AppState.getInstance().documentInfo.tableName,
					currentItem,
					editText.getText().toString());
			intent.putExtra("edit", editText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Inserts a sibling after the current row's whole subtree, at the same indent. Example:
		// rows i/l = 0/0 A, 1/1 B, 2/1 C, 3/0 D with A current; the query finds D at i=3, D shifts
		// to 4, and the new row takes i=3, l=0.
		case R.string.request_add_next:
			SQLiteDatabase db = null;
			String table = AppState.getInstance().documentInfo.tableName;
			LevelItem item = currentItem;
			String text = editText.getText().toString();
			
			try {
				db = AppState.getInstance().database.getWritableDatabase();
				// Snapshot, index shift and insert share one transaction, so they apply together
				// or not at all.
				db.beginTransaction();
				try {
					// Back up
					UndoHistory.getInstance().saveSnapshot(db);
					
					// Get the current row
					Cursor current = db.query(table, null, "_id=?",
						new String[] { String.valueOf(item.id) }, null, null, null);
					
					int i = -1;
					
					// If the current row is gone, nothing is inserted, but the transaction still
					// commits.
					if (current.moveToNext()) {
						// Resolve the row index to insert
						int currentIndex = current.getInt(current.getColumnIndex("i"));
						Cursor next = db.query(
							table, null, "i>? AND l<=?",
								new String[] {
								String.valueOf(currentIndex),
								String.valueOf(item.indent) }, null, null, "i");
						
						// With no later row at the same or a shallower indent, the subtree runs to
						// the end, so the row is appended after the highest i.
						if (next.moveToNext()) {
							// Resolve the index of row to insert
							i = next.getInt(
									next.getColumnIndex("i"));
							
							// Shift indexes
							db.execSQL("UPDATE " + table + " SET i=i+1 WHERE i>=?",
									new Object[] { i });
						} else {
							// Append to the last index
							Cursor latest = db.query(
									table, null, null, null, null, null, "i DESC");
							if (latest.moveToNext()) {
								i = latest.getInt(latest.getColumnIndex("i")) + 1;
							}
							latest.close();
						}
						next.close();
						
						// i stays -1 only if no index was found, and then the insert is skipped.
						if (i >= 0) {
							// Insert
							ContentValues values = new ContentValues();
							values.put("i", i);
							values.put("l", item.indent);
							values.put("e", 0);
							values.put("d", 0);
							values.put("t", text);
							db.insert(table, null, values);
						}
					}
					current.close();
					
					db.setTransactionSuccessful();
				} finally {
					// Without setTransactionSuccessful, for example after an exception,
					// endTransaction rolls back.
					db.endTransaction();
				}
			} finally {
				// The outer finally closes the database even when the transaction code throws.
				if (db != null) db.close();
			}
			
			intent.putExtra("edit", editText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;
		
		// Hook enter key
		if (event != null) {
			// Both key-down and key-up are consumed, but only key-up submits, so one Enter press
			// saves once. Calls with a null event return false.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				submitEdit();
			}
			handled = true;
		}
		return handled;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The live selection is saved, not the restored fields.
		outState.putInt("start", editText.getSelectionStart());
		outState.putInt("end", editText.getSelectionEnd());
		outState.putInt("request_code", requestCode);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Example: no saved selection and text "abc" places the cursor at index 3.
		if (selectionStart == -1 && selectionEnd == -1) {
			editText.setSelection(editText.getText().length());
		} else {
			editText.setSelection(selectionStart, selectionEnd);
		}
	}
	
	@Override
	public final DropDownAdapter createSubmenuAdapter(int groupId, int itemId) {
		return null;
	}
}
