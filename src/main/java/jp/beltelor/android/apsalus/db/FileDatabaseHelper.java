/*
 * SQLiteOpenHelper for the database file file_data.db at schema version 2. On first creation,
 * onCreate builds the fixed tables file_index, contents_history and contents_temp in one
 * transaction. Each file's own outline table is made separately through createContentsTable, which
 * FileStore calls with a contents_ name. On any version change, onUpgrade drops the three fixed
 * tables and rebuilds them empty, so their rows are lost. The class is abstract and FileStore
 * extends it.
 */
package jp.beltelor.android.apsalus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.MessageFormat;

public abstract class FileDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * コンストラクタ
	 */
	public FileDatabaseHelper(Context context) {
		// Raising the version number makes existing databases run onUpgrade, which empties the
		// three fixed tables.
		super(context, "file_data.db", null, 2);
	}
	/**
	 * テーブル作成
	 */
	public static void createContentsTable(SQLiteDatabase db, String name) {
		// The name is inserted into the SQL unquoted, so it must be a plain identifier such as
		// contents_ plus a three-digit suffix. FileStore reads i as display order, l as outline
		// level, e as open (children shown) and d as wrap.
		final StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE ");
		create.append(name); create.append(" (");
		create.append("_id"); create.append(" INTEGER PRIMARY KEY,");
		create.append("i"); create.append(" INTEGER, ");
		create.append("l"); create.append(" INTEGER, ");
		create.append("e"); create.append(" INTEGER, ");
		create.append("d"); create.append(" INTEGER, ");
		create.append("t"); create.append(" TEXT);");
		db.execSQL(create.toString());
	}
	/*
	 * 基底メソッド群
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Running the three CREATE statements in one transaction makes them all-or-nothing: a
		// failure in any of them leaves none of the tables behind.
		db.beginTransaction();
		try {
			final StringBuilder create = new StringBuilder();
			// index
			create.append("CREATE TABLE ");
			create.append("file_index"); create.append(" (");
			create.append("_id"); create.append(" INTEGER PRIMARY KEY,");
			create.append("t"); create.append(" TEXT,");
			create.append("c"); create.append(" LONG,");
			create.append("m"); create.append(" LONG,");
			create.append("n"); create.append(" TEXT,");
			create.append("e"); create.append(" TEXT,");
			create.append("s"); create.append(" TEXT,");
			create.append("l"); create.append(" INTEGER,");
			create.append("a"); create.append(" INTEGER,");
			create.append("r"); create.append(" INTEGER);");
			db.execSQL(create.toString());
			// The builder is reused for each statement, so it must be emptied here or the next
			// CREATE would follow the previous SQL.
			create.delete(0, create.length());
            // history
			create.append("CREATE TABLE ");
			create.append("contents_history"); create.append(" (");
			create.append("_id"); create.append(" INTEGER PRIMARY KEY,");
			// contents_history has an h column that the outline tables lack; contents_temp instead
			// has k, which FileStore uses as a box number: 1 for rows held during moveRange, 2 for
			// the latest scrap selection, 3 for the internal scrap pool.
			create.append("h"); create.append(" INTEGER, ");
			create.append("i"); create.append(" INTEGER, ");
			create.append("l"); create.append(" INTEGER, ");
			create.append("e"); create.append(" INTEGER, ");
			create.append("d"); create.append(" INTEGER, ");
			create.append("t"); create.append(" TEXT);");
			db.execSQL(create.toString());
			create.delete(0, create.length());
			// temp
			create.append("CREATE TABLE ");
			create.append("contents_temp"); create.append(" (");
			create.append("_id"); create.append(" INTEGER PRIMARY KEY,");
			create.append("k"); create.append(" INTEGER, ");
			create.append("i"); create.append(" INTEGER, ");
			create.append("l"); create.append(" INTEGER, ");
			create.append("e"); create.append(" INTEGER, ");
			create.append("d"); create.append(" INTEGER, ");
			create.append("t"); create.append(" TEXT);");
			db.execSQL(create.toString());
			create.delete(0, create.length());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the fixed tables are dropped here; contents_ tables made by createContentsTable are
		// left in place.
		db.execSQL(MessageFormat.format("DROP TABLE IF EXISTS {0}", "file_index"));
		db.execSQL(MessageFormat.format("DROP TABLE IF EXISTS {0}", "contents_history"));
		db.execSQL(MessageFormat.format("DROP TABLE IF EXISTS {0}", "contents_temp"));
		onCreate(db);
	}
}
