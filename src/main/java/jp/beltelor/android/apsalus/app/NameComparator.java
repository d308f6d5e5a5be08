package jp.beltelor.android.apsalus.app;

import java.text.Collator;
import java.util.Comparator;

import jp.beltelor.android.apsalus.adapter.ScrapbookItem;

final class NameComparator implements Comparator {
  // Field
  private final Collator collator = Collator.getInstance();

  // Implementation of java.util.Comparator
  @Override
  public final int compare(Object a, Object b) {
    final ScrapbookItem itemA = (ScrapbookItem)a;
    final ScrapbookItem itemB = (ScrapbookItem)b;
    // Texts are compared with the default-locale Collator, so the order follows that locale's
    // rules rather than char codes.
    return collator.compare(itemA.text, itemB.text);
  }
};
