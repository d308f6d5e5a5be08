package jp.beltelor.android.apsalus.io.format;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import jp.beltelor.android.apsalus.db.FileDatabaseHelper;
import jp.beltelor.android.apsalus.db.FileStore;
import jp.beltelor.android.apsalus.database.AppState;

public final class OpmlImporter
implements Importer {

	private XmlPullParser parser = null;

	private BufferedReader reader = null;

	private Activity activity = null;


	public OpmlImporter(Activity activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		SQLiteDatabase database = null;

		try {

			int eventType = parser.getEventType();

			Stack<String> stack = new Stack<String>();

			String table_name = null;

			HashMap<String, String> head = new HashMap<String, String>();

			boolean is_in_head = false;

			int item_count = 0;

			String value = null;

			String name = null;

			ContentValues values = null;

			database = AppState.getInstance().database.getWritableDatabase();
			database.beginTransaction();

			try {

				while(eventType != XmlPullParser.END_DOCUMENT) {

					switch(eventType) {

						case XmlPullParser.START_TAG: {

							name = parser.getName();
							stack.add(name);

							// The root must declare version 1.0, which is what XmlExporter writes;
							// anything else aborts the import.
							if(name.equals("opml")) {

								value = parser.getAttributeValue(null, "version");

								if(value != null && value.equals("1.0")) {



								} else {

									throw new IllegalArgumentException();
								}

							} else if(name.equals("head")) {

								is_in_head = true;

							} else if(name.equals("outline")) {

								// An outline that appears before head has closed has no table to
								// go into, so the file is rejected.
								if(table_name == null) { throw new IllegalArgumentException(); }

								value = parser.getAttributeValue(null, "text");

								// Depth counts opml as 1 and body as 2, so a top-level outline
								// gets level 0 and each nested one more. item_count numbers the
								// rows 1, 2, 3 in document order.
								int level = parser.getDepth() - 3;
								item_count++;

								values = new ContentValues();
								values.put("i", Integer.valueOf(item_count));
								values.put("l", Integer.valueOf(level));
								values.put("e", Integer.valueOf(0));
								values.put("d", Integer.valueOf(0));
								values.put("t", value);

								database.insertOrThrow(table_name, null, values);
							}

						} break;

						case XmlPullParser.TEXT: {

							if(is_in_head) {

								// Text is keyed by its innermost open element, so
								// <title>Notes</title> stores title to Notes; whitespace directly
								// inside head lands under the key head.
								head.put(stack.peek(), parser.getText());
							}

							if(parser.getText().trim().length() > 0) {



							}

						} break;

						case XmlPullParser.END_TAG: {

							if(stack.pop().equals("head")) {

								is_in_head = false;

								// The title is known once head closes, so the file_index row and
								// its table are created here, before any outline can be inserted.
								String suffix = FileStore.nextContentsSuffix(database);
								table_name = "contents_" + suffix;

								values = new ContentValues();
								values.put("t", head.get("title"));
								values.put("s", suffix);

								database.insertOrThrow("file_index", "", values);

								FileDatabaseHelper.createContentsTable(database, table_name);
							}

						} break;
					}

					eventType = parser.next();
				}

				database.setTransactionSuccessful();

			} finally {

				database.endTransaction();
			}

		} catch (SQLException e) {

			throw new IllegalArgumentException(e);

		} catch (IllegalArgumentException e) {

			throw new IllegalArgumentException(e);

		} catch (IOException e) {

			throw new IllegalArgumentException(e);

		} catch (XmlPullParserException e) {

			throw new IllegalArgumentException(e);

		} finally {

			if(database != null) { database.close(); }

			if(reader != null) { try { reader.close(); } catch (IOException e) { } }
		}
	}

	@Override
	public final void open(String filePath) {

		try {

			if(filePath.startsWith("content://")) {

				// Integer.valueOf throws for a non-numeric remainder, and the catch below rewraps
				// that.
				int resourceID = Integer.valueOf(filePath.replace("content://", ""));

				reader = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(resourceID), "UTF-8"), 1024);

			} else {

				reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"), 1024);
			}

			parser = Xml.newPullParser();

			parser.setInput(reader);

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}
}
