/*
 * Starts the file list through a real launcher intent on a fresh store with firstRun still set. It
 * checks that exactly one bundled outline, "Getting started", is listed with seven rows. It also
 * prints the list to standard output. A second launch over the same store must list it only once.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.MenuEntry;

/**
 * Starts the app as the launcher does and prints the titles of the file list it shows; the
 * README's start command runs this class alone.
 */
public class LaunchTest extends AppTestBase {

	@Test
	public void launcherShowsTheFileListWithTheBundledOutlineOnce() {
		// Same action, category and component as a home-screen launch.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("jp.beltelor.android.apsalus", MainMenuActivity.class.getName());
		MainMenuActivity activity = launch(MainMenuActivity.class, launch);
		ListView list = (ListView) activity.findViewById(R.id.list_main_menu);
		System.out.println("File list:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + ((MenuEntry) list.getAdapter().getItem(i)).title);
		}
		// Only the bundled outline is listed, and its table holds seven rows.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Getting started", ((MenuEntry) list.getAdapter().getItem(0)).title);
		assertEquals(7, store.listContents(((MenuEntry) list.getAdapter().getItem(0)).tableName).size());

		// A second start imports nothing more.
		MainMenuActivity again = launch(MainMenuActivity.class, launch);
		// Counting one again shows the bundled import did not repeat.
		assertEquals(1, ((ListView) again.findViewById(R.id.list_main_menu)).getAdapter().getCount());
	}
}
