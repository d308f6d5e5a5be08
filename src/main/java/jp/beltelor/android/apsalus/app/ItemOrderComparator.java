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
   * Newest created comes first, then the older updated, then the higher position.
   */
  public int compareItems(ScrapbookItem a, ScrapbookItem b) {
    if (a.created != b.created) {
      return a.created > b.created ? -1 : 1;
    } else if (a.updated != b.updated) { 
      return a.updated > b.updated ? 1 : -1;
    } else {
      // Never returns 0: equal positions yield 1.
      return a.position > b.position ? -1 : 1;
    }
  }
}
