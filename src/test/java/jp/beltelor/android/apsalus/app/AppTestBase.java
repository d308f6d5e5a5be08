/*
 * Robolectric base for the app's screen tests. Before each test it swaps in a fresh store, clears
 * the open document and undo history, and reloads settings. Its helpers drive screens as a user
 * would: launch, recreate, tap rows and menu entries, answer dialogs and pass results back. They
 * also seed and read FileStore tables directly. Every UI helper idles the main looper at the end,
 * so posted work has run before the test asserts. Tests usually seed with makeFile, launch a
 * screen, tap, then compare strings from stored, levels or titles.
 */
package jp.beltelor.android.apsalus.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UndoHistory;
import jp.beltelor.android.apsalus.db.FileStore;

/**
 * Shared set-up: the app's singletons outlive one test in Robolectric's class loader, so each
 * test starts them afresh on its own application, and AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected FileStore store;

	@Before
	public void resetApp() {
		// Every helper below reads and writes through this store, and AppState is pointed at it on
		// the next line.
		store = new FileStore(RuntimeEnvironment.getApplication());
		AppState.getInstance().database = store;
		// No document is open at the start; tests set documentInfo to a file before reading its
		// rows with listContents.
		AppState.getInstance().documentInfo = null;
		// Loaded afresh because tests assign fields such as firstRun, undoCount or
		// deleteAfterShare directly.
		AppSettings.getInstance().load(RuntimeEnvironment.getApplication());
		// Steps left by an earlier test would otherwise still be undoable.
		UndoHistory.getInstance().clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs everything queued on the paused main looper; until then, posted UI updates and results
	 * are not visible to assertions.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Rebuilds the screen from its saved state after a trip through a Parcel, as after a rotation. */
	static <T extends Activity> T recreate(Class<T> type, T activity) {
		Bundle saved = new Bundle();
		// Fills the bundle the way the system does before a configuration change.
		new Instrumentation().callActivityOnSaveInstanceState(activity, saved);
		Parcel parcel = Parcel.obtain();
		// Marshalling and unmarshalling forces every saved value through Parcel, so state that
		// only survives as a live object is lost here as it would be on a device.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// Lets custom Parcelable values in the restored bundle be found when they are read.
		restored.setClassLoader(type.getClassLoader());
		ActivityController<T> controller = Robolectric.buildActivity(type, activity.getIntent()).setup(restored);
		idle();
		return controller.get();
	}

	/** Taps the row at position as a user does: the adapter's view goes to the list's listener. */
	static void tapRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Builds the row view straight from the adapter, with no recycled view.
		View row = adapter.getView(position, null, list);
		// The list's OnItemClickListener receives the same view, position and id that a real tap
		// supplies.
		list.performItemClick(row, position, adapter.getItemId(position));
		idle();
	}

	/** Taps the menu row labelled with the given string id. */
	static void tapMenu(Activity activity, int listId, int labelId) {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Menu adapters hold string resource ids as their items; boxing the label lets equals
			// compare values.
			if (Integer.valueOf(labelId).equals(list.getAdapter().getItem(i))) {
				tapRow(list, i);
				return;
			}
		}
		// The message names the missing label's text.
		throw new AssertionError("no menu entry " + activity.getString(labelId));
	}

	/** Presses the menu button of the list row at position, which opens its context menu. */
	static void openRowMenu(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// R.id.button is the per-row menu button.
		row.findViewById(R.id.button).performClick();
		idle();
	}

	/**
	 * Labels in display order, as the string resource ids the menu adapter holds.
	 */
	static ArrayList<Integer> menuLabels(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		ArrayList<Integer> labels = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add((Integer) list.getAdapter().getItem(i));
		}
		return labels;
	}

	/** Hands the finished activity's result back to its caller, as Android does. */
	static void deliverResult(Activity caller, int requestCode, Activity callee) {
		// Forwards the result code and intent that the callee passed to setResult, under the
		// caller's original request code.
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}

	/** Types text into the latest dialog's title field and presses its positive button. */
	static void answerDialog(String text) {
		// Only the most recently shown AlertDialog is answered.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Pass null for confirmations that have no edit_title field, such as delete; the dialog is
		// then only confirmed.
		if (text != null) {
			((EditText) dialog.findViewById(R.id.edit_title)).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Makes a file whose rows are given as text, level pairs; returns its entry. */
	protected MenuEntry makeFile(String title, Object... rows) {
		store.createFileWithContents(title, null, null);
		// The entry is found again by title in listFiles. If titles repeat, the last match wins;
		// if none matches, entry stays null and the first insert fails.
		MenuEntry entry = null;
		for (Object o : store.listFiles()) {
			if (title.equals(((MenuEntry) o).title)) {
				entry = (MenuEntry) o;
			}
		}
		SQLiteDatabase db = store.getWritableDatabase();
		// Rows alternate text and level. makeFile("Doc", "a", 0, "b", 1) inserts i=1 l=0 t=a, then
		// i=2 l=1 t=b, so i counts from 1.
		for (int i = 0; i < rows.length; i += 2) {
			ContentValues values = new ContentValues();
			values.put("i", i / 2 + 1);
			values.put("l", (Integer) rows[i + 1]);
			values.put("e", 1);
			values.put("d", 0);
			values.put("t", (String) rows[i]);
			db.insert(entry.tableName, null, values);
		}
		db.close();
		return entry;
	}

	/** A file's stored rows in i order, as i/level:text. */
	protected String stored(MenuEntry file) {
		SQLiteDatabase db = store.getReadableDatabase();
		// All columns ordered by i, so the output follows stored position and not insertion order.
		Cursor c = db.query(file.tableName, null, null, null, null, null, "i");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getInt(c.getColumnIndex("i"))).append('/').append(c.getInt(c.getColumnIndex("l")))
					.append(':').append(c.getString(c.getColumnIndex("t"))).append(' ');
		}
		c.close();
		db.close();
		return sb.toString().trim();
	}

	/** Listed rows as indent:text. */
	static String levels(ArrayList items) {
		// Works on listContents results; a top row followed by its child prints as 0:a 1:b.
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			LevelItem item = (LevelItem) o;
			sb.append(item.indent).append(':').append(item.getText()).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Titles in list order, ready to compare with Arrays.asList.
	 */
	static ArrayList<String> titles(ArrayList files) {
		ArrayList<String> result = new ArrayList<String>();
		for (Object o : files) {
			result.add(((MenuEntry) o).title);
		}
		return result;
	}
}
