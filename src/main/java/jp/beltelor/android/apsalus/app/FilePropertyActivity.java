/*
 * Shows read-only file properties from intent extras: the title in an EditText and the created and
 * modified times in RFC 822 form.
 */
package jp.beltelor.android.apsalus.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;

public class FilePropertyActivity extends ActivityBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_property);
		
		Intent intent = getIntent();
		
		// Title
		EditText editTitle = (EditText) findViewById(R.id.edit_title);
		// String.valueOf shows the text "null" when the title extra is missing.
		editTitle.setText(String.valueOf(
				intent.getStringExtra("key_title")));
		
		// Date
		DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);	// RFC822
		
		// Date created
		TextView textDateCreated = (TextView) findViewById(R.id.text_date_created);
		// A missing timestamp extra defaults to 0 ms, the epoch.
		textDateCreated.setText(dateFormat.format(
				new Date(intent.getLongExtra("key_date_created", 0))));
		
		// Date modified
		TextView textDateModified = (TextView) findViewById(R.id.text_date_modified);
		textDateModified.setText(dateFormat.format(
				new Date(intent.getLongExtra("key_date_modified", 0))));
	}

	@Override
	public final DropDownAdapter createSubmenuAdapter(int groupId, int itemId) {
		return null;
	}
}
