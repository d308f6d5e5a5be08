/*
 * Supplies one fixed "Add new item" row for a list, built from the shared menu_item layout with
 * its button hidden. The text size and padding follow the app-wide font size and screen density,
 * which are read from AppSettings on every getView call.
 */
package jp.beltelor.android.apsalus.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppSettings;

public final class AddItemAdapter extends BaseAdapter {
  // Fields
  private LayoutInflater inflater = null;

  // Constructor
  public AddItemAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    // There is always exactly one row, so getView ignores its position argument.
    return 1;
  }

  @Override
  public final Object getItem(int position) {
    return null;
  }

  @Override
  public final long getItemId(int position) {
    return 0;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // A fresh view is inflated on every call, and any convertView passed in is not reused.
    convertView = inflater.inflate(R.layout.menu_item, null);
    final float density = AppSettings.getInstance().displayMetrics.density;
    final TextView title = (TextView)convertView.findViewById(R.id.menu_title);
    title.setText("Add new item");
    final Button button = (Button)convertView.findViewById(R.id.button);
    button.setVisibility(View.GONE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.getInstance().fontSize * density);
    // Left padding is 6 dp, and top and bottom padding are each half the font size in pixels. For
    // example, fontSize 16 at density 2.0 gives 16 px above and 16 px below.
    title.setPadding((int)(6.0f * density), (int)((float)AppSettings.getInstance().fontSize * density / 2.0f), 0, (int)(density * (float)AppSettings.getInstance().fontSize / 2.0f));
    return convertView;
  }
};
