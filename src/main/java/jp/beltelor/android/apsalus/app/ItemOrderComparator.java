package jp.beltelor.android.apsalus.app;

import java.util.Comparator;

import jp.beltelor.android.apsalus.adapter.ScrapbookItem;

class ItemOrderComparator implements Comparator {
  // Implementation of java.util.Comparator
  @Override
  public int compare(Object a, Object b) {
    return compareItems((ScrapbookItem)a, (ScrapbookItem)b);
  }

  /**
   * Newest timestamp comes first, then the lower order, then the higher id.
   */
  public int compareItems(ScrapbookItem a, ScrapbookItem b) {
    if (a.timestamp != b.timestamp) {
      return a.timestamp > b.timestamp ? -1 : 1;
    } else if (a.order != b.order) { 
      return a.order > b.order ? 1 : -1;
    } else {
      // Only the same id yields 0.
      return a.id == b.id ? 0 : a.id > b.id ? -1 : 1;
    }
  }
}
