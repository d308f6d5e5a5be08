/*
 * Writes the title and then each item as one CRLF-terminated line, optionally prefixed by one tab
 * per level. finish adds nothing, and every I/O error is rethrown as IllegalArgumentException.
 */
package jp.beltelor.android.apsalus.io.format;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public final class TextExporter
implements Exporter {

	private BufferedWriter writer = null;

	private boolean indent = false;


	public TextExporter(boolean indent) {

		this.indent = indent;
	}

	@Override
	public final String getExtension() { return "txt"; }

	@Override
	public final void addItem(int level, String text) {

		try {

			if(indent) {

				// With indent on, level 2 and text a become two tabs, a, CRLF; a level of zero or
				// below adds no tabs.
				for(int i = 0; i < level; i++) {

					writer.write("\t");
				}
			}

			writer.write(text);
			writer.write("\r\n");

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void open(String path) {

		try {

			FileOutputStream stream = new FileOutputStream(path);

			// No charset is given, so the platform default encoding is used, unlike the UTF-8 used
			// by XmlExporter.
			writer = new BufferedWriter(new OutputStreamWriter(stream), 1024);

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void finish() {

	}

	@Override
	public final void writeHead(String title) {

		try {

			writer.write(title);
			writer.write("\r\n");

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void close() {

		try {

			writer.close();

		} catch (Exception e) {

			throw new IllegalArgumentException(e);
		}
	}
}
