/*
 * Plain data holder for one menu entry's fields, which are filled and read elsewhere; the list
 * adapters here display only its title.
 */
package jp.beltelor.android.apsalus.adapter;

public final class MenuEntry {
  // Fields
  public int id = 0;
  public String title = null;
  public long created = 0;
  public long updated = 0;
  public String path = null;
  public String summary = null;
  public String tableName = null;
  public boolean hidden = false;
  public boolean selected = false;
}
