/*
 * Orders selected scrapbook items ahead of unselected ones. Items whose selected flags match fall
 * back to the ItemOrderComparator rules of timestamp, then order, then id.
 */
package jp.beltelor.android.apsalus.app;

import jp.beltelor.android.apsalus.adapter.ScrapbookItem;

final class SelectedFirstComparator extends ItemOrderComparator {
  // Override of jp.beltelor.android.apsalus.app.ItemOrderComparator
  @Override
  public final int compareItems(ScrapbookItem a, ScrapbookItem b) {
    if (a.selected && !b.selected) {
      return -1;
    } else if (!a.selected && b.selected) {
      return 1;
    }
    return super.compareItems(a, b);
  }
};
