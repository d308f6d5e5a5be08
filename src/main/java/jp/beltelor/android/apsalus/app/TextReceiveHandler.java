package jp.beltelor.android.apsalus.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.beltelor.android.apsalus.database.AppState;

/**
 * Handles message 1 by saving the launching intent's text as temporary entries, one per line.
 */
final class TextReceiveHandler extends Handler {

	private TextReceiveActivity activity;

	TextReceiveHandler(TextReceiveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			String text = null;
			Intent intent = this.activity.getIntent();
			// Stays empty if no extra is present. split then yields one empty string, which is
			// still saved. A trailing "\n" adds no entry, because split drops trailing empty
			// strings. A stream that can't be read saves nothing.
			StringBuilder sb = new StringBuilder();
			// EXTRA_TEXT takes precedence. EXTRA_STREAM may hold a string or a Uri; a Uri is
			// opened read-only and read as UTF-8.
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				text = intent.getStringExtra(Intent.EXTRA_TEXT);
				sb.append(text);
			} else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				text = intent.getStringExtra(Intent.EXTRA_STREAM);
				if (text != null) {
					sb.append(text);
				} else {
					Uri uri = (Uri) intent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null) {
						try {
							ParcelFileDescriptor parcelFileDescriptor = this.activity
									.getContentResolver().openFileDescriptor(uri, "r");
							FileDescriptor descriptor = parcelFileDescriptor
									.getFileDescriptor();
							sb.append(TextReceiveActivity.readDescriptor(descriptor));
						} catch (UnsupportedEncodingException e) {
							break;
						} catch (FileNotFoundException e) {
							break;
						} catch (IOException e) {
							break;
						}
					}
				}
			}
			// save as temporary entry
			AppState
			.getInstance().database
					.saveTempList(sb.toString().split("\n"));
			break;
		}
		// Runs for every message, including ones not matched above.
		super.dispatchMessage(msg);
	}

}
