/*
 * Checks rules directly, without screens. It covers which rows FoldableListAdapter shows and how
 * visible positions map back to list indexes, and how FileStore's insert and move place rows by i
 * and l. It also covers which table suffix a new file takes and how many steps undo keeps with a
 * negative limit. State is built through LevelItem or FileStore directly.
 */
package jp.beltelor.android.apsalus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.adapter.FoldableListAdapter;
import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.UndoHistory;

/** The rules under the jobs: folding, FileStore's i/l arithmetic, file suffixes, undo limits. */
public class RulesTest extends AppTestBase {

	private static LevelItem item(int indent, boolean open) {
		LevelItem item = new LevelItem();
		item.indent = indent;
		item.open = open;
		return item;
	}

	@Test
	public void foldingHidesEveryRowUnderAClosedOneAtAnyDepth() {
		ArrayList items = new ArrayList();
		items.add(item(0, true));  // 0 A
		items.add(item(1, false)); // 1 B, closed
		items.add(item(2, true));  // 2   hidden
		items.add(item(3, true));  // 3   hidden
		items.add(item(1, true));  // 4 E
		items.add(item(2, false)); // 5 F, closed
		items.add(item(3, true));  // 6   hidden
		items.add(item(0, false)); // 7 H
		FoldableListAdapter adapter = new FoldableListAdapter(
				org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get(), items, false);
		// Rows under closed B and F are hidden, while closed H shows because it has no children.
		// That leaves five visible rows; position 2, for example, maps to E at index 4.
		assertEquals(5, adapter.getCount());
		int[] shown = { 0, 1, 4, 5, 7 };
		for (int position = 0; position < shown.length; position++) {
			assertEquals(shown[position], adapter.indexForPosition(position));
		}
		try {
			// Position 5 is one past the last visible row.
			adapter.indexForPosition(5);
			fail("a position past the visible rows");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Row ids are looked up by text, so texts in a test file must be unique.
	 */
	private int id(MenuEntry file, String text) {
		for (Object o : store.listContents(file.tableName)) {
			if (text.equals(((LevelItem) o).getText())) return ((LevelItem) o).id;
		}
		throw new AssertionError(text);
	}

	@Test
	public void insertingAfterTheLastSubtreeAppendsAndAnUnknownTypeChangesNothing() {
		MenuEntry file = makeFile("Doc", "a", 0, "b", 0, "b1", 1);
		AppState.getInstance().documentInfo = file;
		// One scrap, s, is saved to the temp list and then inserted by its id.
		store.saveTempList(new String[] { "s" });
		long scrap = ((jp.beltelor.android.apsalus.adapter.ScrapbookItem) store.listTempEntries().get(0)).id;
		// Type 0 after b places s past b's whole subtree (b1), at the end as i=4, level 0.
		store.insertPages(file.tableName, id(file, "b"), new long[] { scrap }, 0);
		assertEquals("1/0:a 2/0:b 3/1:b1 4/0:s", stored(file));
		// Type 7 is not acted on, so the stored rows stay the same.
		store.insertPages(file.tableName, id(file, "a"), new long[] { scrap }, 7);
		assertEquals("1/0:a 2/0:b 3/1:b1 4/0:s", stored(file));
	}

	@Test
	public void movingAThreadIntoItselfFailsAndLeavesTheFileAsItWas() {
		MenuEntry file = makeFile("Doc", "a", 0, "a1", 1, "b", 0);
		AppState.getInstance().documentInfo = file;
		try {
			// The target a1 lies inside the range being moved (a and its child), so the call
			// throws.
			store.moveRange(file.tableName, id(file, "a"), id(file, "a1"), 1);
			fail("the target went with the moved thread");
		} catch (IllegalArgumentException expected) {
		}
		// The failed move left nothing half-moved.
		assertEquals("1/0:a 2/1:a1 3/0:b", stored(file));
	}

	@Test
	public void aNewFileTakesTheLowestFreeSuffix() {
		makeFile("one");
		MenuEntry two = makeFile("two");
		makeFile("three");
		SQLiteDatabase db = store.getWritableDatabase();
		// Removing the middle file's index row and table frees suffix 001.
		db.delete("file_index", "_id=?", new String[] { String.valueOf(two.id) });
		db.execSQL("DROP TABLE " + two.tableName);
		db.close();
		assertEquals("contents_001", two.tableName);
		// The next file reuses 001 instead of taking a number after the highest.
		assertEquals("contents_001", makeFile("four").tableName);
	}

	@Test
	public void aNegativeUndoCountKeepsEveryStep() {
		// A negative limit should keep all four deletes undoable.
		AppSettings.getInstance().undoCount = -1;
		MenuEntry file = makeFile("Doc", "a", 0, "b", 0, "c", 0, "d", 0, "e", 0);
		AppState.getInstance().documentInfo = file;
		for (String text : new String[] { "a", "b", "c", "d" }) {
			store.deleteEntry(file.tableName, id(file, text));
		}
		int undone = 0;
		while (UndoHistory.getInstance().canUndo()) {
			UndoHistory.getInstance().undo();
			undone++;
		}
		assertEquals(4, undone);
		// Undoing everything puts a and b back at the front.
		assertTrue(stored(file).startsWith("1/0:a 2/0:b"));
	}
}
