/*
 * Builds the main menu list, with one row per MenuEntry title plus a trailing "Scrapbook" row
 * whenever the database reports temporary entries under 3. updateItems swaps in new entries and
 * notifies the list. Rows use the menu_item layout, sized from the AppSettings font size and
 * density. Each entry row's button is tagged with its position and reports clicks to
 * MainMenuActivity. The button shows only when the menuButton setting is on, and never on the
 * Scrapbook row.
 */
package jp.beltelor.android.apsalus.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.app.MainMenuActivity;
import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;

public final class MainMenuAdapter extends BaseAdapter {
  // Fields
  private MainMenuActivity activity = null;
  private LayoutInflater inflater = null;
  private ArrayList items = null;

  // Constructor
  public MainMenuAdapter(MainMenuActivity activity, LayoutInflater inflater, ArrayList items) {
    this.activity = activity;
    this.inflater = inflater;
    this.items = items;
  }

  /**
   * With no list yet, the given list itself is kept. Otherwise the existing list's contents are
   * replaced in place, so the caller's list is copied rather than held.
   */
  public final void updateItems(ArrayList items) {
    if (this.items == null) {
      this.items = items;
    } else {
      this.items.clear();
      this.items.addAll(items);
    }
    // Observers are told to re-read the count and rows.
    super.notifyDataSetChanged();
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    int result = 0;
    if (items != null) {
      result = items.size();
    }
    // When the scrap list (box 3) has rows, one extra "Scrapbook" row follows the entries.
    if (AppState.getInstance().database.hasTempEntries(3)) {
      // This extra row has no MenuEntry behind it, so getItem returns null for it.
      result++;
    }
    return result;
  }

  @Override
  public final Object getItem(int position) {
    // The Scrapbook position and any position past the end yield null.
    return items == null ? null : items.size() > position ? items.get(position) : null;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.menu_item, null);
    }
    // Any position at or beyond the entry count is treated as the Scrapbook row, which getCount
    // places last.
    final boolean scrapbookRow = items == null || items.size() <= position;
    final float density = AppSettings.getInstance().displayMetrics.density;
    final int textSize = AppSettings.getInstance().fontSize;
    final int textPadding = (int)((float)textSize * density / 2.0f + 0.5f);
    final TextView title = (TextView)convertView.findViewById(R.id.menu_title);
    if (scrapbookRow == false) {
      title.setText(((MenuEntry)items.get(position)).title);
    } else {
      title.setText("Scrapbook");
    }
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)AppSettings.getInstance().fontSize * density);
    title.setPadding((int)(6.0f * density), (int)((float)AppSettings.getInstance().fontSize * density / 2.0f), 0, (int)((float)AppSettings.getInstance().fontSize * density / 2.0f));

    final Button button = (Button)convertView.findViewById(R.id.button);
    button.setOnClickListener(activity);
    final ViewGroup.LayoutParams params = button.getLayoutParams();
    params.width = convertView.getResources().getDimensionPixelSize(R.dimen.button_list_width); 
    // For example, with fontSize 16 and density 1.5, textPadding is 12, so the height is
    // (24+16-6)=34 × 1.5 = 51 px.
    params.height = (int)((float)((textPadding * 2 + textSize) - 6) * density);
    button.setLayoutParams(params);
    // The position tag lets MainMenuActivity's click handler tell which entry's button was
    // pressed.
    button.setTag(Integer.valueOf(position));
    if (scrapbookRow == false) {
      if (AppSettings.getInstance().menuButton) {
        button.setVisibility(View.VISIBLE);
      } else {
        button.setVisibility(View.GONE);
      }
    } else {
      // The Scrapbook row never shows a button, whatever the menuButton setting is.
      button.setVisibility(View.GONE);
    }
    return convertView;
  }
};
