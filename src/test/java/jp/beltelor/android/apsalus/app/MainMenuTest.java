/*
 * End-to-end tests of the file list screen. They cover creating, renaming, copying and deleting
 * files through the drop-down and per-row context menus, and exporting a file to external storage
 * as plain text, tab-indented text or OPML. They also cover importing OPML through the picker
 * screen, the about dialog, opening a file and the properties screen. Each test seeds rows with
 * makeFile, starts the screen and drives it with AppTestBase's tap and dialog helpers. It then
 * checks both the screen's items and FileStore's tables, pointing AppState.documentInfo at a file
 * before reading its rows.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.FilePicker;

public class MainMenuTest extends AppTestBase {

	private MainMenuActivity start() {
		// With firstRun cleared the bundled outline is not added, so the list holds only seeded
		// files; the about test launches without this and sees "Getting started".
		AppSettings.getInstance().firstRun = false;
		return launch(MainMenuActivity.class, null);
	}

	private static ListView fileList(Activity activity) {
		return (ListView) activity.findViewById(R.id.list_main_menu);
	}

	@Test
	public void newFileFromTheDropDownAddsAnEmptyFileButNotWithoutATitle() {
		MainMenuActivity activity = start();
		// Toolbar button 05 opens the drop-down menu.
		activity.findViewById(R.id.button_toolbar_05).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_drop_down_menu).getVisibility());
		tapMenu(activity, R.id.list_drop_down_menu, R.string.menu_mo_new_file);
		// An empty title is refused, and no file appears.
		answerDialog("");
		assertEquals(0, fileList(activity).getAdapter().getCount());

		// The second attempt opens the same dialog directly, without going through the menu.
		activity.showNewFileDialog();
		answerDialog("Plans");
		assertEquals(Arrays.asList("Plans"), titles(store.listFiles()));
		assertEquals(1, fileList(activity).getAdapter().getCount());
		// The new file's table exists and has no rows.
		assertEquals(0, store.listContents(activity.items.get(0).tableName).size());
	}

	@Test
	public void renameFromTheContextMenuChangesTheTitleButNotToEmpty() {
		makeFile("Old", "a", 0);
		MainMenuActivity activity = start();
		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_rename);
		// An empty rename keeps the stored title.
		answerDialog("");
		assertEquals(Arrays.asList("Old"), titles(store.listFiles()));

		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_rename);
		answerDialog("New");
		assertEquals(Arrays.asList("New"), titles(store.listFiles()));
		// The screen's own entry is updated in place, without a relaunch.
		assertEquals("New", activity.items.get(0).title);
	}

	@Test
	public void copyMakesAFileWithTheSameOutline() {
		MenuEntry source = makeFile("Source", "a", 0, "b", 1, "c", 0);
		MainMenuActivity activity = start();
		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_copy);
		answerDialog("Copied");
		assertEquals(2, activity.items.size());
		// The order of the two entries is not relied on, so the copy is picked by title.
		MenuEntry copy = activity.items.get(0).title.equals("Copied") ? activity.items.get(0) : activity.items.get(1);
		assertEquals("Copied", copy.title);
		// documentInfo is switched to whichever file is being read.
		AppState.getInstance().documentInfo = copy;
		String copied = levels(store.listContents(copy.tableName));
		AppState.getInstance().documentInfo = source;
		assertEquals(levels(store.listContents(source.tableName)), copied);
		// The copy keeps each row's level, not just the texts.
		assertEquals("0:a 1:b 0:c", copied);
	}

	@Test
	public void deleteRemovesTheFileAndDropsItsTable() {
		MenuEntry entry = makeFile("Doomed", "a", 0);
		MainMenuActivity activity = start();
		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_delete);
		// The delete confirmation has no title field, so only OK is pressed.
		answerDialog(null);
		assertEquals(0, store.listFiles().size());
		assertEquals(0, fileList(activity).getAdapter().getCount());
		SQLiteDatabase db = store.getReadableDatabase();
		// sqlite_master lists every table, so no row with that name means the table was dropped.
		assertEquals(0, db.rawQuery("SELECT name FROM sqlite_master WHERE name=?",
				new String[] { entry.tableName }).getCount());
		db.close();
	}

	private File exportFolder(Activity activity) {
		// Exports go to a folder named after the app, directly under external storage.
		return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
	}

	private String export(MainMenuActivity activity, int format) throws Exception {
		File folder = exportFolder(activity);
		// The folder is emptied first so each export leaves exactly one file to read.
		if (folder.isDirectory()) {
			for (File f : folder.listFiles()) f.delete();
		}
		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_export);
		// The format submenu holds label ids, so format is a string resource id.
		tapMenu(activity, R.id.list_context_submenu, format);
		File[] written = folder.listFiles();
		assertEquals(1, written.length);
		// Only the name's shape is checked: eight digits, an underscore, six digits, then .xml or
		// .txt.
		assertTrue(written[0].getName().matches("\\d{8}_\\d{6}\\.(xml|txt)"));
		return new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportWritesOpmlPlainAndTabbedTextAndOpmlImportsBack() throws Exception {
		// Export needs storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MenuEntry entry = makeFile("Trip", "pack", 0, "socks", 1, "wool", 2, "go", 0);
		MainMenuActivity activity = start();
		// Plain text is the title line, then each row's text, with CRLF line ends and levels
		// dropped. Tab text indents one tab per level, so wool at level 2 gets two tabs.
		assertEquals("Trip\r\npack\r\nsocks\r\nwool\r\ngo\r\n", export(activity, R.string.menu_mcs_export_plain_text));
		assertEquals("Trip\r\npack\r\n\tsocks\r\n\t\twool\r\ngo\r\n", export(activity, R.string.menu_mcs_export_tab_text));
		String opml = export(activity, R.string.menu_mcs_export_opml);
		assertTrue(opml, opml.contains("<opml version=\"1.0\">") && opml.contains("<title>Trip</title>"));

		// Only the OPML export is left, because export() emptied the folder first.
		File xml = exportFolder(activity).listFiles()[0];
		activity.importFile();
		// The picker is not run; its result is faked with the path in EXTRA_TEXT, the extra the
		// real picker returns.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_TEXT, xml.getPath()));
		idle();
		assertEquals(2, activity.items.size());
		// The imported file is whichever entry does not own the source's table.
		MenuEntry imported = activity.items.get(0).tableName.equals(entry.tableName) ? activity.items.get(1) : activity.items.get(0);
		assertEquals("Trip", imported.title);
		AppState.getInstance().documentInfo = imported;
		// The OPML round trip keeps every row's level.
		assertEquals("0:pack 1:socks 2:wool 0:go", levels(store.listContents(imported.tableName)));
	}

	@Test
	public void exportPastAPlainFileNamedLikeTheFolderGoesToTheUnderscoreFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		makeFile("Trip", "pack", 0);
		MainMenuActivity activity = start();
		File blocker = exportFolder(activity);
		// A plain file takes the folder's name, so no directory can be made at that path.
		blocker.getParentFile().mkdirs();
		assertTrue(blocker.createNewFile());
		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_export);
		tapMenu(activity, R.id.list_context_submenu, R.string.menu_mcs_export_plain_text);
		// The export lands in a sibling folder with "_" appended to the name.
		File[] written = new File(blocker.getPath() + "_").listFiles();
		assertEquals(1, written.length);
		assertEquals("Trip\r\npack\r\n", new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void exportWithoutStorageSaysSoAndWritesNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		makeFile("Trip", "pack", 0);
		MainMenuActivity activity = start();
		openRowMenu(fileList(activity), 0);
		tapMenu(activity, R.id.list_context_menu, R.string.menu_mc_export);
		tapMenu(activity, R.id.list_context_submenu, R.string.menu_mcs_export_opml);
		assertEquals("sd is not mounted", ShadowToast.getTextOfLatestToast());
		// Not even the folder is created.
		assertFalse(exportFolder(activity).exists());
	}

	@Test
	public void importPicksAFileThroughThePickerAndAddsTheOutline() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainMenuActivity activity = start();
		activity.findViewById(R.id.button_toolbar_05).performClick();
		tapMenu(activity, R.id.list_drop_down_menu, R.string.menu_mo_import);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The import entry starts SimpleFilePickActivity for a result.
		assertEquals(SimpleFilePickActivity.class.getName(), request.intent.getComponent().getClassName());

		// Builds a tree under the picker's starting path: notes holds a folder deeper, skip.txt
		// and list.xml.
		String root = FilePicker.getInstance().getCurrentPath();
		File folder = new File(root, "notes");
		new File(folder, "deeper").mkdirs();
		new File(folder, "skip.txt").createNewFile();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "list.xml"))) {
			out.write(("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Shopping</title></head>"
					+ "<body><outline text=\"fruit\"><outline text=\"apples\"/></outline>"
					+ "<outline text=\"bread\"/></body></opml>").getBytes(StandardCharsets.UTF_8));
		}
		SimpleFilePickActivity picker = launch(SimpleFilePickActivity.class, request.intent);
		assertEquals(root, ((TextView) picker.findViewById(R.id.text_toolbar_title)).getText().toString());
		ListView files = (ListView) picker.findViewById(R.id.list_file_picker);
		// notes' position is found once at the root and reused each time the test returns there.
		int notes = rowWithText(files, "notes");
		tapRow(files, notes);
		assertEquals(root + "/notes", ((TextView) picker.findViewById(R.id.text_toolbar_title)).getText().toString());
		// skip.txt is not among the three rows.
		assertEquals(3, files.getAdapter().getCount()); // up, deeper, list.xml
		tapRow(files, rowWithText(files, "deeper"));
		picker.hideTopMenu(); // the back key goes up
		assertEquals(root + "/notes", ((TextView) picker.findViewById(R.id.text_toolbar_title)).getText().toString());
		tapRow(files, 0); // the up row
		assertEquals(root, ((TextView) picker.findViewById(R.id.text_toolbar_title)).getText().toString());
		tapRow(files, notes);
		tapRow(files, rowWithText(files, "deeper"));
		View home = picker.findViewById(R.id.button_toolbar_05);
		// Two levels down, both the home button (05) and button 04 are enabled.
		assertTrue(home.isEnabled() && picker.findViewById(R.id.button_toolbar_04).isEnabled());
		// Home jumps straight back to the starting path.
		home.performClick();
		assertEquals(root, ((TextView) picker.findViewById(R.id.text_toolbar_title)).getText().toString());
		tapRow(files, notes);
		tapRow(files, rowWithText(files, "list.xml"));
		// Picking a file finishes the picker.
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(root + "/notes/list.xml", result.getStringExtra(Intent.EXTRA_TEXT));

		// The picker's real result code and intent go back to the menu activity.
		shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);
		idle();
		assertEquals(Arrays.asList("Shopping"), titles(activity.items));
		AppState.getInstance().documentInfo = activity.items.get(0);
		// The head title becomes the file title, and a nested outline becomes a level-1 row under
		// its parent.
		assertEquals("0:fruit 1:apples 0:bread", levels(store.listContents(activity.items.get(0).tableName)));
	}

	/**
	 * Builds each row view afresh and returns the first position whose text_list text matches.
	 */
	private static int rowWithText(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.text_list)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void importOfAFileThatIsNotOpml10FailsAndAddsNothing() throws Exception {
		File bad = File.createTempFile("bad", ".xml");
		// The version attribute is 2.0, which import rejects.
		Files.write(bad.toPath(), "<opml version=\"2.0\"><head><title>x</title></head><body/></opml>"
				.getBytes(StandardCharsets.UTF_8));
		MainMenuActivity activity = start();
		activity.importFile();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_TEXT, bad.getPath()));
		idle();
		assertEquals("import failed", ShadowToast.getTextOfLatestToast());
		// A failed import leaves no file behind.
		assertEquals(0, store.listFiles().size());
	}

	@Test
	public void aboutDialogShowsNameAndVersionAndImportsTheSampleAgain() {
		// firstRun stays set here, so the bundled outline is imported at start.
		MainMenuActivity activity = launch(MainMenuActivity.class, null);
		assertEquals(Arrays.asList("Getting started"), titles(activity.items));
		// Tapping the toolbar title opens the about dialog.
		activity.findViewById(R.id.text_toolbar_title).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		// The text starts with the app name and version line.
		assertTrue(text, text.startsWith("Outliner 1.0\n"));
		// Confirming imports the bundled outline again, giving two files with the same title.
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Getting started", "Getting started"), titles(activity.items));
	}

	@Test
	public void tappingARowOpensItInTheTreeAndMenuKeyOpensItsContextMenu() {
		makeFile("One", "a", 0);
		MainMenuActivity activity = start();
		// After the menu key, the next row tap opens that row's context menu instead of the file.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tapRow(fileList(activity), 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_context_menu).getVisibility());
		// That tap started no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The following plain tap opens the file in TreeViewActivity.
		tapRow(fileList(activity), 0);
		Intent tree = shadowOf(activity).getNextStartedActivity();
		assertEquals(TreeViewActivity.class.getName(), tree.getComponent().getClassName());
		// Opening a file makes it the shared current document.
		assertEquals("One", AppState.getInstance().documentInfo.title);
	}

	@Test
	public void filePropertiesShowTitleAndDates() {
		// Noon, so the dates hold in any time zone.
		Intent intent = new Intent().putExtra("key_title", "Plans")
				.putExtra("key_date_created", 43200000L).putExtra("key_date_modified", 86400000L + 43200000L);
		FilePropertyActivity activity = launch(FilePropertyActivity.class, intent);
		assertEquals("Plans", ((TextView) activity.findViewById(R.id.edit_title)).getText().toString());
		// 43200000 ms is noon of day zero, and adding 86400000 gives noon of the next day. Only
		// the prefix is compared, so the time part is ignored.
		assertTrue(((TextView) activity.findViewById(R.id.text_date_created)).getText().toString().startsWith("Thu, 01 Jan 1970"));
		assertTrue(((TextView) activity.findViewById(R.id.text_date_modified)).getText().toString().startsWith("Fri, 02 Jan 1970"));
	}
}
