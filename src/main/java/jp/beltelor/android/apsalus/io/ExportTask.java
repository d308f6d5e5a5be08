/*
 * Exports one outline entry to a timestamped file on external storage in the background.
 * onPreExecute pins the orientation and shows the progress screen. doInBackground picks an
 * Exporter by mode and feeds it the entry's rows through open, writeHead, addItem per row, finish
 * and close. onPostExecute hides the progress screen and frees the orientation. Background
 * failures surface only as a toast raised via publishProgress.
 */
package jp.beltelor.android.apsalus.io;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.io.format.Exporter;
import jp.beltelor.android.apsalus.io.format.TextExporter;
import jp.beltelor.android.apsalus.io.format.XmlExporter;
import jp.beltelor.android.apsalus.app.ProgressActivity;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppState;

public final class ExportTask
extends AsyncTask {

	private Activity activity = null;

	private int mode = 0;

	private MenuEntry entry = null;


	public ExportTask(Activity activity, MenuEntry entry, int mode) {

		this.activity = activity;

		this.entry = entry;

		this.mode = mode;
	}

	// Appends "_" to the path while a non-directory file of that name is in the way, and returns
	// the folder it settles on.
	private static String createUniqueDirectory(String path) {

		String fixed = path;

		while(true) {

			File file = new File(fixed);

			if(file.isDirectory()) { return fixed; }

			if(file.exists()) {

				fixed += "_";

			} else {

				file.mkdirs();

				return fixed;
			}
		}
	}

	@Override
	protected final Object doInBackground(Object... params) {

		try {

			Exporter writer = null;

			// Mode 0 writes XML, 1 plain lines, and 2 lines indented one tab per level; any other
			// value throws into the catch below and is reported as a failed export.
			switch(mode) {

				case 0: {

					writer = new XmlExporter();

				} break;

				case 1: {

					writer = new TextExporter(false);

				} break;

				case 2: {

					writer = new TextExporter(true);

				} break;

				default: { throw new IllegalArgumentException(); }
			}

			String folder = Environment.getExternalStorageDirectory().getAbsolutePath();

			folder += ("/" + activity.getString(R.string.app_name));

			folder = createUniqueDirectory(folder);

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

			// The file name is the current local time as yyyyMMdd_HHmmss plus the exporter's
			// extension, so exports started in different seconds get different names.
			String filepath = folder + "/" + format.format(new Date(System.currentTimeMillis())) + "." + writer.getExtension();

			writer.open(filepath);

			SQLiteDatabase database = null;

			final String title = entry.title;

			writer.writeHead(title);

			try {

				database = AppState.getInstance().database.getReadableDatabase();

				// Rows are sorted by column i, the running position OpmlImporter writes, so the
				// outline keeps its stored order; columns l and t give each row's nesting level
				// and text.
				Cursor cursor = database.query(entry.tableName, null, null, null, null, null, "i");

				final int cursor_index_t = cursor.getColumnIndex("t");
				final int cursor_index_l = cursor.getColumnIndex("l");

				String text = null;
				int level = 0;

				while(cursor.moveToNext()) {

					level = cursor.getInt(cursor_index_l);
					text = cursor.getString(cursor_index_t);

					writer.addItem(level, text);
				}

				cursor.close();

			} finally {

				// Closing in finally releases the database even when the query or an exporter call
				// throws.
				if(database != null) { database.close(); }
			}

			writer.finish();

			writer.close();

		} catch (Exception e) {

			// With no values this still triggers onProgressUpdate on the UI thread, which only
			// shows the failure toast; null is returned either way, so onPostExecute still cleans
			// up.
			publishProgress();
		}

		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);

		ProgressActivity.close(activity);

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ProgressActivity.show(activity);
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);

		Toast.makeText(activity, "export failed", Toast.LENGTH_LONG).show();
	}
}
