/*
 * Data access for an outline editor. Each note table orders its rows by i, which starts at 1 and
 * which the edits keep gap-free, and uses l as nesting depth. A subtree, or range, is an item plus
 * the rows after it that have a deeper l, and loadRange finds its bounds. Structural edits open a
 * writable database, begin a transaction, usually save an UndoHistory snapshot first, and shift i
 * values to open or close gaps before they commit. contents_temp is a staging area split into
 * boxes by k, and file_index lists the files, each naming its contents_ table by a three-digit
 * suffix.
 */
package jp.beltelor.android.apsalus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.adapter.MenuEntry;
import jp.beltelor.android.apsalus.adapter.ScrapbookItem;
import jp.beltelor.android.apsalus.database.UndoHistory;

/**
 * アクセス用
 */
public final class FileStore extends FileDatabaseHelper {

	/**
	 * コンストラクタ
	 */
	public FileStore(Context context) {
		super(context);
	}
	/*
	 * 共通関数群
	 */
	/**
	 * ファイル名衝突防止用 接尾辞
	 */
	public static String nextContentsSuffix(SQLiteDatabase db){
		// The suffixes are read in ascending order, and the first number that does not match its
		// position is returned. For 000, 001 and 003, index reaches 2, meets 3 and stops, giving
		// "002". An empty index gives "000". Text order equals number order only because every
		// suffix is padded to three digits.
		final String[] cols = { "s" };
		final Cursor c = db.query("file_index", cols, null, null, null, null, "s");
		final DecimalFormat format = new DecimalFormat("000");
		int index = 0;
		// 昇順で検索しているので0から探す
		final int col = c.getColumnIndex("s");
		while (c.moveToNext()) {
			if (index != Integer.valueOf(c.getString(col))) {
				break;
			}
			index++;
		}
		c.close();
		return format.format(index);
	}
	/**
	 * インデクス範囲取得
	 */
	private static IndexRange loadRange(SQLiteDatabase db, String note, int id) {
		// Reads the item's i and l, then ends the range just before the first later row whose l is
		// no deeper. For rows i1 l0, i2 l1, i3 l2, i4 l1, the range for i2 is 2 to 3. If no such
		// row follows, the range runs to the largest i. An unknown id throws
		// IllegalArgumentException.
		final IndexRange range = new IndexRange();
		Cursor c = null;
		// idから現レベルと開始インデクス取得
		c = db.query(note, null, "_id=?", new String[]{ String.valueOf(id) }, null, null, null);
		if (c.moveToNext()) {
			range.startIndex = c.getInt(c.getColumnIndex("i"));
			range.level = c.getInt(c.getColumnIndex("l"));
		} else {
			c.close();
			throw new IllegalArgumentException();
		}
		// 終了インデクス検索
		final int startLevel = c.getInt(c.getColumnIndex("l"));
		c.close();
		c = db.query(note, null,
				"i>? AND l<=?",
				new String[]{ String.valueOf(range.startIndex), String.valueOf(startLevel) }, null, null, "i");
		int bottom = -1;
		if (c.moveToNext())
			bottom = c.getInt(c.getColumnIndex("i")) - 1;
		else {
			// 後続の項目がないときは末尾まで
			c.close();
			c = db.query(note, null, null, null, null, null, "i DESC");
			if (c.moveToNext())
				bottom = c.getInt(c.getColumnIndex("i"));
		}
		c.close();
		if (bottom < 0)
			throw new IllegalArgumentException();
		else
			range.endIndex = bottom;
		return range;
	}
	/**
	 * 指定したアイテムの範囲の後ろにコンテンツ挿入
	 */
	private static void insertAfterRange(SQLiteDatabase cx, String note, int id, long[] keys) {
		// Inserts the contents_temp rows with _id in keys after the whole subtree of id. The new
		// rows take id's level and wrap, with e set to 0. For a target spanning i 2 to 3, a next
		// sibling at 4 and two keys, rows from 4 upward shift by 2 and the new rows land at 4 and
		// 5. An unknown id changes nothing.
		final Cursor c = cx.query(note, null, "_id=?", new String[]{ String.valueOf(id) }, null, null, null);
		if (c.moveToNext()) {
			final int startIndex = c.getInt(c.getColumnIndex("i"));
			final int level = c.getInt(c.getColumnIndex("l"));
			final int wrap = c.getInt(c.getColumnIndex("d"));
			// 範囲の次の項目を検索
			final Cursor next = cx.query(note, null, "i>? AND l<=?",
					new String[]{ String.valueOf(startIndex), String.valueOf(level) }, null, null, "i");
			int insertIndex;
			if (next.moveToNext()) {
				insertIndex = next.getInt(next.getColumnIndex("i"));
				// インデクスシフト
				cx.execSQL("UPDATE " + note + " SET i=i+? WHERE i>=?", new Object[]{ keys.length, insertIndex });
			} else {
				// 末尾に追加
				final Cursor last = cx.query(note, null, null, null, null, null, "i DESC");
				if (last.moveToNext())
					insertIndex = last.getInt(last.getColumnIndex("i")) + 1;
				else
					insertIndex = -1;
				last.close();
			}
			next.close();
			// insertIndex stays -1 only when the table has no rows, and then nothing is inserted.
			if (insertIndex >= 0) {
				final int size = keys.length;
				for (int i = 0; i < size; ++i, ++insertIndex) {
					// keys are _id values in contents_temp, not box numbers; a key with no
					// matching row inserts nothing and consumes a position.
					final String insert = "INSERT INTO " + note + "(i,l,e,d,t) SELECT ?,?,0,?,t FROM contents_temp WHERE _id=?";
					cx.execSQL(insert, new Object[]{ insertIndex, level, wrap, keys[i] });
				}
			}
		}
		c.close();
	}
	/*
	 * API
	 */
	/**
	 * ファイル作成
	 */
	public final long createFile(String note, String title) {
		// Saves an undo snapshot, then inserts one root row at i 1, level 0 into note. file_index
		// is not touched. Returns the new rowid, or -1 when the insert fails.
		long row = -1;
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// とりいそぎリビジョン保存
				UndoHistory.getInstance().saveSnapshot(cx);
				// insert
				final ContentValues values = new ContentValues();
				values.put("i", 1);
				values.put("l", 0);
				values.put("e", 0);
				values.put("d", 0);
				values.put("t", title);
				row = cx.insert(note, null, values);
				// commit
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
		return row;
	}
	/**
	 * テキスト取得
	 */
	public final String readText(String note, int id) {
		SQLiteDatabase cx = null;
		Cursor c = null;
		try {
			cx = getReadableDatabase();
			c = cx.query(note, new String[]{ "t" },
							"_id=?", new String[]{ String.valueOf(id) }, null, null, null);
			// Returns null when no row has that _id.
			if (c.moveToNext())
				return c.getString(c.getColumnIndex("t"));
			else
				return null;
		} finally {
			if (c != null)
				c.close();
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * ファイルリスト取得
	 */
	public final ArrayList listFiles() {
		SQLiteDatabase cx = null;
		final ArrayList menu = new ArrayList();
		try {
			cx = getReadableDatabase();
			// Newest created first. tableName is built from s, so it names that file's contents_ table.
			// l==1 and a==1 map to hidden and selected.
			final Cursor c = cx.query("file_index", null, null, null, null, null, "c DESC");
			while (c.moveToNext()) {
				final MenuEntry entry = new MenuEntry();
				entry.id = c.getInt(c.getColumnIndex("_id"));
				entry.title = c.getString(c.getColumnIndex("t"));
				entry.created = c.getLong(c.getColumnIndex("c"));
				entry.updated = c.getLong(c.getColumnIndex("m"));
				entry.path = c.getString(c.getColumnIndex("n"));
				entry.summary = c.getString(c.getColumnIndex("e"));
				entry.tableName = "contents_" + c.getString(c.getColumnIndex("s"));
				entry.hidden = (c.getInt(c.getColumnIndex("l")) == 1);
				entry.selected = (c.getInt(c.getColumnIndex("a")) == 1);
				menu.add(entry);
			}
			c.close();
			return menu;
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * コンテンツ取得
	 */
	public final ArrayList listContents(String note) {
		SQLiteDatabase cx = null;
		try {
			cx = getReadableDatabase();
			// Rows are read in i order, so the list follows the outline from top to bottom.
			final Cursor c = cx.query(note, null, null, null, null, null, "i");
			final ArrayList<LevelItem> list = new ArrayList<LevelItem>();
			while (c.moveToNext()) {
				final LevelItem item = new LevelItem();
				item.id = c.getInt(c.getColumnIndex("_id"));
				item.indent = c.getInt(c.getColumnIndex("l"));
				item.setText(c.getString(c.getColumnIndex("t")));
				item.open = (c.getInt(c.getColumnIndex("e")) == 1);
				item.wrap = (c.getInt(c.getColumnIndex("d")) == 1);
				list.add(item);
			}
			c.close();
			return list;
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * スクラップ移動
	 */
	public final void moveRange(String note, int moveId, int targetId, int type) {
		// Moves a subtree. It is first copied into contents_temp box 1, keeping its original i and
		// l. It is then deleted and the gap is closed. The target is located only after that, so
		// its i values are current. A gap is opened at the insert position, and the saved rows are
		// copied back shifted by rowDiff and levelDiff. Finally box 1 is cleared. If the target
		// lies inside the moved subtree, its row is already deleted, loadRange throws, and the
		// transaction rolls back.
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				UndoHistory.getInstance().saveSnapshot(cx);
				final IndexRange moveRange;
				int insertIndex;
				int insertLevel;
				// 移動元取得
				moveRange = loadRange(cx, note, moveId);
				// The number of rows moved. For a range from 2 to 3 this is 2.
				final int targetSize = moveRange.endIndex - moveRange.startIndex + 1;
				// 移動元を一時DBに待避
				cx.execSQL("INSERT INTO contents_temp (k,i,l,e,d,t)SELECT 1,i,l,e,d,t FROM " + note
						+ " WHERE i>=? AND i<=? ",
					new String[]{ String.valueOf(moveRange.startIndex), String.valueOf(moveRange.endIndex)});
				// スクラップ削除
				cx.delete(note, "i>=? AND i<=?",
						new String[]{ String.valueOf(moveRange.startIndex), String.valueOf(moveRange.endIndex) });
				// 後ろアイテムをインデクス詰め
				cx.execSQL("UPDATE " + note + " SET i=i-? WHERE i>?",
					new Object[]{ String.valueOf(targetSize), String.valueOf(moveRange.endIndex) });
				// 移動先取得
				IndexRange targetRange = loadRange(cx, note, targetId);
				// 挿入位置とレベルを種別から決定
				switch (type) {
				// Type 0 places the moved rows before the target at the target's level. Type 1
				// places them after the target's whole subtree at the same level. Type 2 makes
				// them the target's first child, one level deeper.
				case 0:
					insertIndex = targetRange.startIndex;
					insertLevel = targetRange.level;
					break;
				case 1:
					insertIndex = targetRange.endIndex + 1;
					insertLevel = targetRange.level;
					break;
				case 2:
					insertIndex = targetRange.startIndex + 1;
					insertLevel = targetRange.level + 1;
					break;
				default:
					insertLevel = -1;
					insertIndex = -1;
					break;
				}
				// インデクス詰め
				cx.execSQL("UPDATE " + note + " SET i=i+? WHERE i>=?",
					new String[]{ String.valueOf(targetSize), String.valueOf(insertIndex) });
				// レベル調整後、一時DBから復帰
				final int rowDiff = insertIndex - moveRange.startIndex;
				final int levelDiff = insertLevel - moveRange.level;
				cx.execSQL("INSERT INTO " + note + " (i,l,e,d,t)SELECT i+?,l+?,e,d,t FROM contents_temp WHERE k=?",
					new String[]{ String.valueOf(rowDiff), String.valueOf(levelDiff), String.valueOf(1) });
				// 待避DB廃棄
				cx.delete("contents_temp", "k=?", new String[]{ String.valueOf(1) });
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * コンテンツのData更新
	 */
	public final void setText(String note, int id, String data) {
		// update
		final ContentValues values = new ContentValues();
		values.put("t", data);
		// Writes through updateRow on a separate connection, with no transaction and no undo
		// snapshot.
		updateRow(note, id, values);
	}
	/**
	 * コンテンツ範囲のレベル更新
	 */
	public final void changeLevel(String note, int id, boolean up) {
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// とりいそぎリビジョン保存
				UndoHistory.getInstance().saveSnapshot(cx);
				final IndexRange range;
				// idから範囲取得
				range = loadRange(cx, note, id);
				if (up) {
					// レベル変更
					cx.execSQL("UPDATE " + note + " SET l=l+1 WHERE i>=? AND i<=?",
						new String[]{ String.valueOf(range.startIndex), String.valueOf(range.endIndex) });
				} else {
					// レベル変更
					cx.execSQL("UPDATE " + note + " SET l=l-1 WHERE i>=? AND i<=?",
						new String[]{ String.valueOf(range.startIndex), String.valueOf(range.endIndex) });
				}
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * 指定したキーに対しコンテンツ挿入
	 */
	public final void insertPages(String note, int id, long[] keys, int type) {
		// Type 1 inserts the keyed temp rows as first children right after id, one level deeper.
		// Type 0 places them after id's subtree through insertAfterRange. Any other type commits
		// with nothing changed. No undo snapshot is saved here.
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				if (type == 1) {
					// 子として挿入
					final Cursor c = cx.query(note, null, "_id=?",
								new String[]{ String.valueOf(id) }, null, null, null);
					if (c.moveToNext()) {
						int index = c.getInt(c.getColumnIndex("i"));
						final int level = c.getInt(c.getColumnIndex("l")) + 1;
						final int wrap = c.getInt(c.getColumnIndex("d"));
						// インデクスシフト
						final int size = keys.length;
						// Example: with id at i 4 and two keys, rows above 4 move up by 2, and the
						// new rows take 5 and 6.
						cx.execSQL("UPDATE " + note + " SET i=i+? WHERE i>?",
								new Object[]{ size, index });
						for (int i = 0; i < size; ++i) {
							final String insert = "INSERT INTO " + note + "(i,l,e,d,t) SELECT ?,?,0,?,t FROM contents_temp WHERE _id=?";
							// index is incremented before each insert, so the first new row lands
							// directly after id.
							index++;
							cx.execSQL(insert, new Object[]{ index, level, wrap, keys[i] });
						}
					}
					c.close();
				} else if (type == 0) {
					insertAfterRange(cx, note, id, keys);
				}
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * ファイル作成
	 */
	public final void createFileWithContents(String title, MenuEntry template, long[] scraps) {
		// Takes a free suffix, records the file in file_index with created and modified both set
		// to now, and creates its contents_ table. It then optionally copies every column, _id
		// included, of the template's table. Last, it adds scraps from box 3 as flat level-0 rows.
		// A failure anywhere rolls the whole creation back.
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// 接尾辞
				final String suffix = nextContentsSuffix(cx);
				// ファイルインデクス
				final ContentValues values = new ContentValues();
				final long now = System.currentTimeMillis();
				values.put("t", title);
				values.put("c", now);
				values.put("m", now);
				values.put("n", "");
				values.put("e", "");
				values.put("s", suffix);
				values.put("l", 0);
				values.put("a", 0);
				// insertOrThrow makes a failed index insert raise an exception, so the transaction
				// ends without being marked successful.
				cx.insertOrThrow("file_index", null, values);
				// コンテンツテーブル
				createContentsTable(cx, "contents_" + suffix);
				// テンプレートから
				if (template != null)
					cx.execSQL("INSERT INTO contents_" + suffix + " SELECT * FROM " + template.tableName);
				// 内部プールから
				if (scraps != null) {
					final StringBuilder insert = new StringBuilder();
					final int size = scraps.length;
					// ここで「ペースト」的にindex,levelを変更
					insert.append("INSERT INTO ");
					insert.append("contents_" + suffix); insert.append("(");
					insert.append("i"); insert.append(",");
					insert.append("l"); insert.append(",");
					insert.append("e"); insert.append(",");
					insert.append("d"); insert.append(",");
					insert.append("t"); insert.append(")");
					insert.append(" SELECT ?,");
					insert.append(0); insert.append(",");
					insert.append(0); insert.append(",");
					insert.append(0); insert.append(",");
					insert.append("t"); insert.append(" FROM ");
					insert.append("contents_temp"); insert.append(" WHERE ");
					insert.append("_id"); insert.append("=?");
					insert.append(" AND ");
					insert.append("k"); insert.append("=?");
					for (int i = 0; i < size; ++i) {
						// Each scrap becomes row i+1 at level 0, and only if its temp _id has k 3.
						// For scraps {7, 9}, _id 7 becomes i 1 and _id 9 becomes i 2.
						cx.execSQL(insert.toString(), new Object[]{ (i + 1), scraps[i], 3 });
					}
				}
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * フラグ設定
	 */
	public final void setFlagged(String note, LevelItem entry) {
		final ContentValues values = new ContentValues();
		values.put("e", entry.open ? 1 : 0);
		// Only e is written, with no undo snapshot.
		updateRow(note, entry.id, values);
	}
	/**
	 * コンテンツ追加
	 */
	public final void insertContentAfter(String note, LevelItem entry, String text) {
		// The new row goes directly after entry at entry.indent+1, which makes it entry's first
		// child. The level comes from the caller's LevelItem, not from the stored l. entry is then
		// marked open so the new child is shown.
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// とりいそぎリビジョン保存
				UndoHistory.getInstance().saveSnapshot(cx);
				// parseId
				final Cursor c = cx.query(note, null, "_id=?",
							new String[]{ String.valueOf(entry.id) }, null, null, null);
				if (c.moveToNext()) {
					final int index = c.getInt(c.getColumnIndex("i")) + 1;
					// インデックス移動
					cx.execSQL("UPDATE " + note + " SET i=i+1 WHERE i>=?", new Object[]{ index });
					// 挿入
					final ContentValues values = new ContentValues();
					values.put("i", index);
					values.put("l", entry.indent + 1);
					values.put("e", 0);
					values.put("d", 0);
					values.put("t", text);
					cx.insert(note, null, values);
					// 親がフラグ未設定ならフラグ設定
					if (!entry.open) {
						// The caller's entry is marked open before commit, so it stays changed
						// even if the transaction rolls back.
						entry.open = true;
						values.clear();
						values.put("e", 1);
						writeRow(note, entry.id, values, cx);
					}
				}
				c.close();
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * スクラップ選択項目を保存
	 */
	public final void stageRangeToTemp(String note, LevelItem entry, boolean withChildren) {
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// stageRange only copies into box 2; the note table is left unchanged.
				stageRange(note, entry, withChildren, cx);
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * 渡された文字列配列をTempに待避
	 */
	public final void saveTempList(String[] contents) {
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// 保存
				// 内部ポインタはミリ秒
				final long createTime = System.currentTimeMillis();
				// i counts every input string, while index counts only the ones kept, so
				// ["a","","b"] is stored with l 0 and 1.
				for (int i = 0, index = 0; i < contents.length; i++) {
					if (contents[i] == null || contents[i].length() == 0)
						continue;
					final ContentValues values = new ContentValues();
					values.put("k", 3);
					// All rows from one call share the same creation time in i. The values are
					// passed as text, and SQLite's INTEGER affinity stores numeric text as
					// integers.
					values.put("i", String.valueOf(createTime));
					values.put("l", String.valueOf(index));
					values.put("e", "0");
					values.put("d", "0");
					values.put("t", contents[i]);
					cx.insert("contents_temp", null, values);
					index++;
				}
				// コミット
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * 内部スクラップ共通DB有無取得 (処理対象を渡す box)
	 */
	public final boolean hasTempEntries(int box) {
		SQLiteDatabase cx = null;
		Cursor c = null;
		try {
			cx = getReadableDatabase();
			final StringBuilder select = new StringBuilder();
			select.append("SELECT COUNT(*) AS COUNT FROM ");
			select.append("contents_temp"); select.append(" WHERE ");
			select.append("k"); select.append("=?");
			// True when box k holds at least one row.
			c = cx.rawQuery(select.toString(), new String[]{ String.valueOf(box) });
			if (c.moveToNext())
				return c.getInt(c.getColumnIndex("COUNT")) > 0;
			else
				return false;
		} finally {
			if (c != null)
				c.close();
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * 内部スクラップ取得
	 */
	public final ArrayList listTempEntries() {
		SQLiteDatabase cx = null;
		final ArrayList list = new ArrayList();
		try {
			cx = getReadableDatabase();
			final String[] cols = new String[]{ "_id", "t", "i", "l" };
			final Cursor c = cx.query("contents_temp", cols,
				"k=?", new String[]{ String.valueOf(3) }, null, null, null);
			while (c.moveToNext()) {
				// id＋data
				final ScrapbookItem entry = new ScrapbookItem();
				// Columns are read by position in the cols order, so i is read as the batch
				// timestamp and l as the order that saveTempList wrote. No ORDER BY is given, so
				// row order is whatever SQLite returns.
				entry.id = c.getInt(0);
				entry.text = c.getString(1);
				entry.timestamp = c.getLong(2);
				entry.order = c.getLong(3);
				list.add(entry);
			}
			c.close();
			return list;
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * コンテンツ閉じる
	 */
	public final void removeRange(String note, int id) {
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// Deletes id's whole subtree in one transaction; deleteRange saves the snapshot.
				deleteRange(cx, note, id);
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * コンテンツ消す
	 */
	public final void removeContents(String note, LevelItem entry, boolean withChildren) {
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				// Staging first leaves box 2 holding exactly what is about to be removed. With
				// children the whole subtree goes; without them only the row is deleted, and its
				// descendants move up a level.
				stageRange(note, entry, withChildren, cx);
				if (withChildren)
					deleteRange(cx, note, entry.id);
				else
					deleteRowAt(cx, note, entry.id);
				
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * １アイテム削除
	 */
	public final void deleteEntry(String note, int id) {
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			cx.beginTransaction();
			try {
				deleteRowAt(cx, note, id);
				cx.setTransactionSuccessful();
			} finally {
				cx.endTransaction();
			}
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * コンテンツ１件取得
	 */
	public final LevelItem getFileEntry(String note, int id) {
		SQLiteDatabase cx = null;
		Cursor c = null;
		try {
			cx = getReadableDatabase();
			c = cx.query(note, null, "_id=?",
				new String[]{ String.valueOf(id) }, null, null, null);
			if (c.moveToNext()) {
				final LevelItem item = new LevelItem();
				item.id = c.getInt(c.getColumnIndex("_id"));
				item.indent = c.getInt(c.getColumnIndex("l"));
				// label is assigned directly, while listContents goes through setText. An unknown
				// id throws IllegalArgumentException.
				item.label = c.getString(c.getColumnIndex("t"));
				item.open = (c.getInt(c.getColumnIndex("e")) == 1);
				item.wrap = (c.getInt(c.getColumnIndex("d")) == 1);
				return item;
			} else {
				throw new IllegalArgumentException();
			}
		} finally {
			if (c != null)
				c.close();
			if (cx != null)
				cx.close();
		}
	}
	/*
	 * DB操作(private)
	 */
	/**
	 * 行更新
	 */
	private void updateRow(String note, int id, ContentValues values) {
		// Opens its own connection for one update, with no explicit transaction.
		SQLiteDatabase cx = null;
		try {
			cx = getWritableDatabase();
			writeRow(note, id, values, cx);
		} finally {
			if (cx != null)
				cx.close();
		}
	}
	/**
	 * Uses the caller's database, so inside insertContentAfter the write joins that transaction.
	 */
	private static void writeRow(String note, int id, ContentValues values, SQLiteDatabase cx) {
		cx.update(note,
			values,
			"_id=?", new String[]{ String.valueOf(id) });
	}
	/**
	 * 指定されたアイテムが属する範囲を削除
	 */
	private static void deleteRange(SQLiteDatabase cx, String note, int id) {
		// とりいそぎリビジョン保存
		UndoHistory.getInstance().saveSnapshot(cx);
		// parseId
		final IndexRange range = loadRange(cx, note, id);
		// The rows after the deleted range shift down by cnt, which keeps i gap-free. Deleting 3
		// to 5 makes the former row 6 into row 3.
		final int cnt = range.endIndex - range.startIndex + 1;
		// 削除
		cx.delete(note, "i>=? AND i<=?",
				new String[]{ String.valueOf(range.startIndex), String.valueOf(range.endIndex) });
		// 後方シフト
		cx.execSQL("UPDATE " + note + " SET i=i-? WHERE i>?",
				new Object[]{ String.valueOf(cnt), String.valueOf(range.endIndex) });
	}
	/**
	 * スクラップ選択項目を保存
	 */
	private static void stageRange(String note, LevelItem entry, boolean withChildren, SQLiteDatabase cx) {
		// Temp初期化
		cx.delete("contents_temp", "k=?", new String[]{ String.valueOf(2) });
		// Box 2 was cleared above, so it holds only the latest selection. With children, i becomes
		// relative to the range start (root 1, as pasteItem adds the target index to it) and l
		// relative to entry.indent. Without children, the single row is stored at i 1, level 0.
		if (withChildren) {
			// parseId
			final IndexRange range = loadRange(cx, note, entry.id);
			// 保存
			cx.execSQL("INSERT INTO contents_temp (k,i,l,e,d,t)SELECT 2,i-?+1,l-?,e,d,t FROM " + note
					+ " WHERE i>=? AND i<=? ",
				new String[]{ String.valueOf(range.startIndex), String.valueOf(entry.indent),
					String.valueOf(range.startIndex), String.valueOf(range.endIndex)});
		} else {
			// 保存
			cx.execSQL("INSERT INTO contents_temp (k,i,l,e,d,t)SELECT 2,1,0,e,d,t FROM " + note + " WHERE _id=?",
				new String[]{ String.valueOf(entry.id) });
		}
	}

	/**
	 * １アイテム削除
	 */
	private static void deleteRowAt(SQLiteDatabase cx, String note, int id) {
		// とりいそぎリビジョン保存
		UndoHistory.getInstance().saveSnapshot(cx);
		// parseId
		final IndexRange range = loadRange(cx, note, id);
		// remove
		cx.delete(note, "_id=?", new String[]{ String.valueOf(id) });
		// 後方項目レベル変更
		cx.execSQL("UPDATE " + note + " SET l=l-1 WHERE i>=? AND i<=?",
			new Object[]{ String.valueOf(range.startIndex), String.valueOf(range.endIndex) });
		// 後方項目インデックス
		cx.execSQL("UPDATE " + note + " SET i=i-1 WHERE i>=?",
			new Object[]{ String.valueOf(range.startIndex) });
	}

}
