/*
 * ImportTask calls onComplete on the UI thread once an import attempt ends.
 */
package jp.beltelor.android.apsalus.io;

public interface CompletionListener {

	public void onComplete();
}
