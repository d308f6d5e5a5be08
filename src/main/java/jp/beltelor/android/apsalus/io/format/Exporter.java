/*
 * Output format contract: ExportTask calls open, writeHead, addItem per row, finish, then close.
 */
package jp.beltelor.android.apsalus.io.format;

public interface Exporter {

	public String getExtension();

	public void addItem(int level, String text);

	public void open(String path);

	public void finish();

	public void writeHead(String title);

	public void close();
}
