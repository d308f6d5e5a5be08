/*
 * Writes an OPML 1.0 file in the layout OpmlImporter reads back. The calls must run open,
 * writeHead, addItem per item, finish, close, so each end tag matches the element still open.
 * writeHead leaves body open, and each addItem leaves its outline open so that a deeper next item
 * nests inside it.
 */
package jp.beltelor.android.apsalus.io.format;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlSerializer;

public final class XmlExporter
implements Exporter {

	private XmlSerializer writer = null;

	private BufferedWriter buffer = null;

	/**
	 * Level of the most recently opened outline; count is how many outlines have been opened so
	 * far.
	 */
	private int level = 0;

	private int count = 0;


	private void writeIndent() {

		try {

			// The two extra tabs account for the opml and body elements above top-level outlines.
			for(int i = 0; i < (level + 2); i++) { writer.text("\t"); }

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final String getExtension() { return "xml"; }

	@Override
	public final void addItem(int level, String text) {

		try {

			// Same level: the previous outline is a finished sibling and is closed. Shallower: the
			// outlines are closed back up to the new level, then the sibling at that level, so
			// going from 2 to 0 closes three. Deeper: nothing closes and the new outline becomes a
			// child.
			if(this.level == level) {

				if(count > 0) { writer.endTag(null, "outline"); }

			} else if(this.level > level) {

				boolean first = true;

				do {

					if(!first) {

						writer.text("\r\n");

						writeIndent();
					}

					writer.endTag(null, "outline");

					this.level--;

					first = false;

				} while(this.level > level);

				if(count > 0) {

					writer.text("\r\n");

					writeIndent();

					writer.endTag(null, "outline");
				}
			}

			this.level = level;

			writer.text("\r\n");

			writeIndent();

			writer.startTag(null, "outline");

			writer.attribute(null, "text", text);

			count++;

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void open(String path) {

		try {

			FileOutputStream stream = new FileOutputStream(path);

			buffer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"), 1024);

			writer = Xml.newSerializer();

			writer.setOutput(buffer);

			writer.startDocument("utf-8", null);

			writer.text("\r\n");

			writer.startTag(null, "opml");
			writer.attribute(null, "version", "1.0");

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void finish() {

		try {

			boolean first = true;

			// Closes down toward level 0 as addItem does; if the last level was 1, this closes the
			// level-1 outline and then the level-0 one before body.
			while(level > 0) {

				if(!first) {

					writer.text("\r\n");

					writeIndent();
				}

				writer.endTag(null, "outline");

				level--;

				first = false;
			}

			if(count > 0) {

				writer.text("\r\n");

				writeIndent();

				writer.endTag(null, "outline");
			}

			writer.text("\r\n");
			writer.text("\t");

			writer.endTag(null, "body");

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void writeHead(String title) {

		try {

			writer.text("\r\n");
			writer.text("\t");

			writer.startTag(null, "head");

			if(title != null) {

				writer.text("\r\n");
				writer.text("\t\t");

				writer.startTag(null, "title");
				writer.text(title);
				writer.endTag(null, "title");
			}

			writer.text("\r\n");
			writer.text("\t");

			writer.endTag(null, "head");
			writer.text("\r\n");
			writer.text("\t");

			writer.startTag(null, "body");

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void close() {

		try {

			writer.text("\r\n");

			writer.endTag(null, "opml");

			writer.endDocument();

			writer.flush();

			buffer.close();

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}
}
