/*
 * Imports an OPML file or raw resource in the background through OpmlImporter. Setup and teardown
 * mirror ExportTask: the orientation is pinned and the progress screen shown before, and both are
 * undone after. Any exception is caught and turned into a toast via publishProgress.
 */
package jp.beltelor.android.apsalus.io;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import jp.beltelor.android.apsalus.io.format.Importer;
import jp.beltelor.android.apsalus.io.format.OpmlImporter;
import jp.beltelor.android.apsalus.app.ProgressActivity;

public final class ImportTask
extends AsyncTask {

	private Activity activity = null;

	private String filePath = null;

	private CompletionListener listener = null;


	public ImportTask(Activity activity, String filePath, CompletionListener listener) {

		this.activity = activity;

		this.filePath = filePath;

		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object... params) {

		try {

			Importer importer = new OpmlImporter(activity);

			// open must come before run, because run reads from the parser that open sets up.
			importer.open(filePath);

			importer.run();

		} catch (Exception e) {

			publishProgress();
		}

		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);

		ProgressActivity.close(activity);

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// This runs whether or not the import worked, since failures are caught in doInBackground;
		// listener must not be null here.
		listener.onComplete();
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

		Toast.makeText(activity, "import failed", Toast.LENGTH_LONG).show();
	}
}
