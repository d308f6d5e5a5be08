/*
 * Tests the scrapbook. Text shared in through TextReceiveActivity is stored as temp scraps and
 * shown in ScrapbookActivity in batches under label rows. Checked scraps can be made into a new
 * file, added at a chosen row of an existing file, shared out or deleted. The file list shows a
 * Scrapbook row, last, only while scraps exist. Tests share text, open the scrapbook through that
 * row, drive its toolbar and drop-down, and check both the rows() dump and FileStore.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.adapter.ScrapbookItem;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;

public class ScrapbookTest extends AppTestBase {

	/** Shares text into the app as another app does. */
	private static void share(Intent send) throws InterruptedException {
		Thread.sleep(3); // each share arrives at its own millisecond
		// ACTION_SEND with text/plain, the same intent another app's share sends.
		launch(TextReceiveActivity.class, send.setAction(Intent.ACTION_SEND).setType("text/plain"));
	}

	private static void share(String text) throws InterruptedException {
		share(new Intent().putExtra(Intent.EXTRA_TEXT, text));
	}

	/** Serves one file's bytes as a content Uri, as a sharing app does. */
	public static class FileProvider extends ContentProvider {
		/**
		 * Static, so the test can set it before the provider instance is created.
		 */
		static File file;
		@Override public boolean onCreate() { return true; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Opens the same file for reading whatever the Uri asks for.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				// Any failure surfaces as an unchecked exception.
				throw new IllegalStateException(e);
			}
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "text/plain"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static String rows(ScrapbookActivity book) {
		StringBuilder sb = new StringBuilder();
		for (Object o : book.items) {
			ScrapbookItem item = (ScrapbookItem) o;
			// Labels print as #, and checked scraps get a leading +, so two batches of two read,
			// for example, # +c1 b1 # b2 a2.
			sb.append(item.order < 0 ? "#" : item.selected ? "+" : "").append(item.order < 0 ? "" : item.text).append(' ');
		}
		return sb.toString().trim();
	}

	private static ListView scraps(Activity book) {
		return (ListView) book.findViewById(R.id.list_scrapbook);
	}

	private ScrapbookActivity openScrapbook() {
		AppSettings.getInstance().firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		ListView files = (ListView) menu.findViewById(R.id.list_main_menu);
		// The Scrapbook row is the last entry in the file list.
		int last = files.getAdapter().getCount() - 1;
		assertEquals("Scrapbook", ((TextView) files.getAdapter().getView(last, null, files)
				.findViewById(R.id.menu_title)).getText().toString());
		tapRow(files, last);
		// Launches the scrapbook with the intent the menu started for a result.
		return launch(ScrapbookActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent);
	}

	@Test
	public void sharedTextBecomesScrapsAndTheFileListShowsTheScrapbookRow() throws Exception {
		AppSettings.getInstance().firstRun = false;
		MainMenuActivity menu = launch(MainMenuActivity.class, null);
		// With no scraps there is no Scrapbook row.
		assertEquals(0, ((ListView) menu.findViewById(R.id.list_main_menu)).getAdapter().getCount());
		// Blank lines are dropped, so milk and eggs become two scraps.
		share("milk\n\neggs\n");
		// A plain string in EXTRA_STREAM is taken as the text.
		share(new Intent().putExtra(Intent.EXTRA_STREAM, "stream text"));
		File file = File.createTempFile("shared", ".txt");
		Files.write(file.toPath(), "  caf\u00e9 \nbread\n".getBytes(StandardCharsets.UTF_8));
		FileProvider.file = file;
		Robolectric.setupContentProvider(FileProvider.class, "test.files");
		// A content Uri in EXTRA_STREAM is read through FileProvider, and its lines are trimmed,
		// so "  café " becomes café.
		share(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.parse("content://test.files/shared.txt")));

		ArrayList list = store.listTempEntries();
		// Five scraps from three shares. The first two entries share a timestamp, and the third is
		// later.
		assertEquals(5, list.size());
		assertEquals(((ScrapbookItem) list.get(0)).timestamp, ((ScrapbookItem) list.get(1)).timestamp);
		assertTrue(((ScrapbookItem) list.get(2)).timestamp > ((ScrapbookItem) list.get(1)).timestamp);
		ListView files = (ListView) menu.findViewById(R.id.list_main_menu);
		// The list now shows only the Scrapbook row.
		assertEquals(1, files.getAdapter().getCount());

		tapRow(files, 0);
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		ScrapbookActivity book = launch(ScrapbookActivity.class, request.intent);
		// Newest batch first, with lines in their shared order inside each batch.
		assertEquals("# caf\u00e9 bread # stream text # milk eggs", rows(book));
		// Toolbar 01 checks every scrap.
		book.findViewById(R.id.button_toolbar_01).performClick();
		book.deleteSelected();
		book.finish();
		deliverResult(menu, request.requestCode, book);
		// The scrapbook's result makes the menu reload, and with no scraps left the row is gone.
		assertEquals(0, files.getAdapter().getCount());
	}

	@Test
	public void selectionByRowLabelAndToolbarAndTheThreeSortOrders() throws Exception {
		share("b2\na2");
		share("c1\nb1");
		ScrapbookActivity book = openScrapbook();
		assertEquals("# c1 b1 # b2 a2", rows(book));
		View label = scraps(book).getAdapter().getView(0, null, scraps(book));
		// Label rows hide their checkbox.
		assertEquals(View.GONE, label.findViewById(R.id.check_scrapbook).getVisibility());

		// Tapping a scrap toggles only that scrap.
		tapRow(scraps(book), 1);
		assertEquals("# +c1 b1 # b2 a2", rows(book));
		// Tapping a label checks its whole batch.
		tapRow(scraps(book), 3); // label of the older share
		assertEquals("# +c1 b1 # +b2 +a2", rows(book));
		// Tapping it again with all checked unchecks them all.
		tapRow(scraps(book), 3);
		assertEquals("# +c1 b1 # b2 a2", rows(book));
		// c1 stays checked while b1 joins, so a label tap with the batch partly checked checks
		// everything rather than flipping each row.
		tapRow(scraps(book), 0);
		assertEquals("# +c1 +b1 # b2 a2", rows(book));

		// Toolbar 03 cycles the sort: by name, then selected first, then by date, with a toast
		// each time.
		book.findViewById(R.id.button_toolbar_03).performClick();
		assertEquals("By name", ShadowToast.getTextOfLatestToast());
		idle();
		// By name, labels disappear and scraps sort by text.
		assertEquals("a2 +b1 b2 +c1", rows(book));
		View row = scraps(book).getAdapter().getView(0, null, scraps(book));
		assertEquals(View.VISIBLE, row.findViewById(R.id.check_scrapbook).getVisibility());
		tapRow(scraps(book), 0);
		book.findViewById(R.id.button_toolbar_03).performClick();
		assertEquals("Selected first", ShadowToast.getTextOfLatestToast());
		idle();
		// Checked scraps come first, each group in date order.
		assertEquals("+c1 +b1 +a2 b2", rows(book));
		// Toolbar 02 clears every check.
		book.findViewById(R.id.button_toolbar_02).performClick();
		assertEquals("c1 b1 a2 b2", rows(book));
		book.findViewById(R.id.button_toolbar_01).performClick();
		assertEquals("+c1 +b1 +a2 +b2", rows(book));
		book.findViewById(R.id.button_toolbar_03).performClick();
		assertEquals("By date", ShadowToast.getTextOfLatestToast());
		idle();
		// Date order brings the labels back, and checks survive every re-sort.
		assertEquals("# +c1 +b1 # +b2 +a2", rows(book));
		// Position 4 is a2's row.
		assertTrue(((CheckBox) scraps(book).getAdapter().getView(4, null, scraps(book))
				.findViewById(R.id.check_scrapbook)).isChecked());
	}

	@Test
	public void actionsWithNothingSelectedSaySoAndChangeNothing() throws Exception {
		share("one");
		ScrapbookActivity book = openScrapbook();
		// New file, add, share and delete each refuse with a toast when nothing is checked.
		for (int action : new int[] { R.string.menu_sd_new_file, R.string.menu_sd_add, R.string.menu_sd_share, R.string.menu_sd_delete }) {
			book.findViewById(R.id.button_toolbar_05).performClick();
			tapMenu(book, R.id.list_drop_down_menu, action);
			assertEquals("No Item Selected", ShadowToast.getTextOfLatestToast());
		}
		// No screen was started.
		assertEquals(null, shadowOf(book).getNextStartedActivityForResult());
		assertEquals(1, store.listTempEntries().size());
		assertEquals(0, store.listFiles().size());
	}

	/**
	 * Opens the drop-down with toolbar 05 and picks the action by its label id.
	 */
	private static void act(ScrapbookActivity book, int action) {
		book.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(book, R.id.list_drop_down_menu, action);
	}

	@Test
	public void newFileTakesTheCheckedScrapsInListOrder() throws Exception {
		share("x\ny\nz");
		ScrapbookActivity book = openScrapbook();
		// Checks z (position 3) before x (position 1).
		tapRow(scraps(book), 3);
		tapRow(scraps(book), 1);
		act(book, R.string.menu_sd_new_file);
		answerDialog("From scraps");
		MenuEntry entry = (MenuEntry) store.listFiles().get(0);
		assertEquals("From scraps", entry.title);
		AppState.getInstance().documentInfo = entry;
		// Rows follow list order, not check order, and enter at level 0.
		assertEquals("0:x 0:z", levels(store.listContents(entry.tableName)));
		// Without deleteAfterShare, the scraps that were used stay in the scrapbook.
		assertEquals("the list is read afresh", "# x y z", rows(book));

		AppSettings.getInstance().deleteAfterShare = true;
		tapRow(scraps(book), 3);
		tapRow(scraps(book), 1);
		act(book, R.string.menu_sd_new_file);
		answerDialog("Again");
		// With deleteAfterShare set, the scraps used for the file are removed.
		assertEquals("# y", rows(book));
	}

	@Test
	public void addPutsTheCheckedScrapsIntoAChosenFileAndRow() throws Exception {
		MenuEntry target = makeFile("Target", "a", 0, "a1", 1, "b", 0);
		share("s1\ns2\ns3");
		ScrapbookActivity book = openScrapbook();
		// Checks s1 and s2.
		tapRow(scraps(book), 1);
		tapRow(scraps(book), 2);
		act(book, R.string.menu_sd_add);
		ShadowActivity.IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
		// Row 0 is Target, the only file.
		SelectFileActivity files = launch(SelectFileActivity.class, pick.intent);
		tapRow((ListView) files.findViewById(R.id.list_main_menu), 0);
		ShadowActivity.IntentForResult pickRow = shadowOf(files).getNextStartedActivityForResult();
		// The row screen is rebuilt from saved state before use, so the pending pick must survive
		// a rotation.
		SelectIndexActivity rowsScreen = recreate(SelectIndexActivity.class,
				launch(SelectIndexActivity.class, pickRow.intent));
		ListView targetRows = (ListView) rowsScreen.findViewById(R.id.list);
		assertEquals(3, targetRows.getAdapter().getCount());
		tapRow(targetRows, 0);
		// Add-next after a places the scraps past a's subtree (a1), at a's level.
		tapMenu(rowsScreen, R.id.list_context_menu, R.string.menu_lcs_add_next);
		// Results go back from the row screen to the file screen, which finishes, and then to the
		// scrapbook.
		deliverResult(files, pickRow.requestCode, rowsScreen);
		assertTrue(files.isFinishing());
		deliverResult(book, pick.requestCode, files);

		AppState.getInstance().documentInfo = target;
		assertEquals("0:a 1:a1 0:s1 0:s2 0:b", levels(store.listContents(target.tableName)));
		// Added scraps leave the scrapbook.
		assertEquals("# s3", rows(book));

		// Checks s3, the only scrap left.
		book.findViewById(R.id.button_toolbar_01).performClick();
		act(book, R.string.menu_sd_add);
		pick = shadowOf(book).getNextStartedActivityForResult();
		files = launch(SelectFileActivity.class, pick.intent);
		tapRow((ListView) files.findViewById(R.id.list_main_menu), 0);
		pickRow = shadowOf(files).getNextStartedActivityForResult();
		rowsScreen = launch(SelectIndexActivity.class, pickRow.intent);
		tapRow((ListView) rowsScreen.findViewById(R.id.list), 1);
		// Add-child under a1 puts s3 right after it at level 2, ahead of s1.
		tapMenu(rowsScreen, R.id.list_context_menu, R.string.menu_lcs_add_child);
		deliverResult(files, pickRow.requestCode, rowsScreen);
		deliverResult(book, pick.requestCode, files);
		assertEquals("0:a 1:a1 2:s3 0:s1 0:s2 0:b", levels(store.listContents(target.tableName)));
		// Nothing is left, not even a label.
		assertEquals("", rows(book));
	}

	@Test
	public void shareSendsTheCheckedTextAndDeletesAfterwardsWhenSet() throws Exception {
		share("p\nq");
		ScrapbookActivity book = openScrapbook();
		book.findViewById(R.id.button_toolbar_01).performClick();
		act(book, R.string.menu_sd_share);
		ShadowActivity.IntentForResult send = shadowOf(book).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, send.intent.getAction());
		// One line per checked scrap, each ending in a newline.
		assertEquals("p\nq\n", send.intent.getStringExtra(Intent.EXTRA_TEXT));
		// With the setting off, a completed share keeps both the scraps and their checks.
		shadowOf(book).callOnActivityResult(send.requestCode, Activity.RESULT_OK, null);
		assertEquals("# +p +q", rows(book));

		AppSettings.getInstance().deleteAfterShare = true;
		act(book, R.string.menu_sd_share);
		send = shadowOf(book).getNextStartedActivityForResult();
		// A cancelled share deletes nothing, even with the setting on.
		shadowOf(book).callOnActivityResult(send.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("# +p +q", rows(book));
		act(book, R.string.menu_sd_share);
		send = shadowOf(book).getNextStartedActivityForResult();
		// A completed share with the setting on removes the shared scraps.
		shadowOf(book).callOnActivityResult(send.requestCode, Activity.RESULT_OK, null);
		assertEquals("", rows(book));
	}

	@Test
	public void deleteAsksWithTheCountAndRemovesTheCheckedScraps() throws Exception {
		share("k1\nk2\nk3");
		ScrapbookActivity book = openScrapbook();
		// Checks k1 (position 1) and k3 (position 3).
		tapRow(scraps(book), 1);
		tapRow(scraps(book), 3);
		act(book, R.string.menu_sd_delete);
		// The confirmation states how many scraps are checked.
		assertEquals("Sure to delete 2 items?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answerDialog(null);
		assertEquals("# k2", rows(book));
		// Only k2 remains in storage.
		assertEquals(Arrays.asList("k2"), Arrays.asList(((ScrapbookItem) store.listTempEntries().get(0)).text));
	}
}
