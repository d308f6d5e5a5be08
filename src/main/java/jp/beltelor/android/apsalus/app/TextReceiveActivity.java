/*
 * Headless activity that, on a first creation, posts message 1 to its handler and then finishes at
 * once with RESULT_OK. The handler does the receiving work after onCreate returns, and
 * readDescriptor reads a descriptor as UTF-8 text for it.
 */
package jp.beltelor.android.apsalus.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextReceiveActivity extends Activity {

	private Handler handler = new TextReceiveHandler(this);

	private static CharSequence readLines(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			// Each line is trimmed and ends with one newline, so "  a \r\nb" becomes "a\nb\n".
			sb.append(line.trim()).append("\n");
		}
		return sb;
	}

	static CharSequence readDescriptor(FileDescriptor descriptor)
			throws IOException {
		FileInputStream inputStream = new FileInputStream(
				descriptor);
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		try {
			return readLines(reader);
		} finally {
			// Closing the reader also closes the FileInputStream it wraps.
			reader.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skipped when the activity is recreated from saved state, so the text isn't saved a
		// second time.
		if (savedInstanceState == null) {
			handler.sendMessage(handler
					.obtainMessage(1));
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

}
