/*
 * Input format: open must be given a path before run imports it.
 */
package jp.beltelor.android.apsalus.io.format;

public interface Importer {

	public void run();

	public void open(String path);
}
