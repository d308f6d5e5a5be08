package jp.beltelor.android.apsalus.adapter;

import java.io.Serializable;
import java.lang.ref.SoftReference;

import jp.beltelor.android.apsalus.database.AppState;

public final class LevelItem implements Serializable {
  // Fields
  public int id = 0;
  public int indent = 0;
  public boolean open = false;
  public boolean wrap = false;
  public String label = null;
  private transient SoftReference cachedText = null;

  // Accessors
  public final String getText() {
    String result = cachedText == null ? null : (String)cachedText.get();
    // Text is held softly. If it was never loaded or has been reclaimed by GC, it is re-read from
    // the database for this row.
    if (result == null) {
      result = AppState.getInstance().database.readText(AppState.getInstance().documentInfo.tableName, id);
      cachedText = new SoftReference(result);
    }
    return result;
  }

  /**
   * Text set here may later be reclaimed and replaced by the database text.
   */
  public final void setText(final String text) {
    cachedText = new SoftReference(text);
  }
}
