/*
 * Plain holder for one scrap row or inserted label row; the screen builds these from the temp
 * table and toggles selected, while tests read them through rows().
 */
package jp.beltelor.android.apsalus.adapter;

/**
 * One row of the scrap list (contents_temp, k=3), or a date label row that ScrapbookActivity
 * inserts. Fields are read and written directly.
 */
public final class ScrapbookItem {
  // Fields
  /** The row's _id. */
  public long id = 0;
  /** Column t. */
  public String text = null;
  /** Column i: the time the row's batch arrived, in milliseconds. */
  public long timestamp = 0;
  /** Column l: the order within the batch, or -1 for a label row. */
  public long order = 0;
  /**
   * Checked state of the row; the test dumps print a checked scrap with a leading plus.
   */
  public boolean selected = false;
}
