/*
 * Backs a drop-down menu from two parallel arrays, one of string resource ids and one of drawable
 * ids, with one row per text id. Each row shows the icon and text at the same index. The row is
 * tagged with its text id, so a click handler can tell entries apart without knowing their
 * positions. Every row starts out enabled.
 */
package jp.beltelor.android.apsalus.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.beltelor.android.apsalus.R;

public final class DropDownAdapter extends BaseAdapter {
  // Fields
  private LayoutInflater inflater = null;
  private int[] textIds = null;
  private int[] iconIds = null;
  private boolean[] enabled = null;

  // Constructor
  public DropDownAdapter(LayoutInflater inflater, int[] textIds, int[] iconIds) {
    this.inflater = inflater;
    this.textIds = textIds;
    this.iconIds = iconIds;
    // Holds one flag per text id. textIds must be non-null here, and iconIds must be at least as
    // long, because getView indexes both with the same position.
    enabled = new boolean[this.textIds.length];
    for (int i = 0; i < enabled.length; i++) {
      enabled[i] = true;
    }
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    return textIds == null ? 0 : textIds.length;
  }

  @Override
  public final Object getItem(int position) {
    // Returns the boxed string resource id rather than a position.
    return textIds[position];
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.drop_down_menu_item, null);
    }
    ((ImageView)convertView.findViewById(R.id.image_drop_down_menu_item)).setImageResource(iconIds[position]);
    ((TextView)convertView.findViewById(R.id.text_drop_down_menu_item)).setText(textIds[position]);
    // The tag is the string resource id, not the row position.
    convertView.setTag(Integer.valueOf(textIds[position]));
    return convertView;
  }

  // Overrides of android.widget.BaseAdapter
  @Override
  public final boolean isEnabled(int position) {
    return enabled[position];
  }
};
