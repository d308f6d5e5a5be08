/*
 * Lists MenuEntry rows from a list supplied by the caller, showing each entry's title in the
 * menu_item layout. Text size and padding come from the AppSettings font size and density. Each
 * row's button is sized, tagged with its position and wired to the SelectFileActivity as click
 * listener, but it is then hidden.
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
import jp.beltelor.android.apsalus.app.SelectFileActivity;
import jp.beltelor.android.apsalus.database.AppSettings;

public final class FileListAdapter extends BaseAdapter {
  // Fields
  private SelectFileActivity activity = null;
  private LayoutInflater inflater = null;
  private ArrayList items = null;

  // Constructor
  public FileListAdapter(SelectFileActivity activity, LayoutInflater inflater, ArrayList items) {
    this.activity = activity;
    this.inflater = inflater;
    this.items = items;
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public final Object getItem(int position) {
    // A null list or an out-of-range position yields null instead of throwing.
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
    final float density = AppSettings.getInstance().displayMetrics.density;
    final int textSize = AppSettings.getInstance().fontSize;
    final TextView title = (TextView)convertView.findViewById(R.id.menu_title);
    // Items must be MenuEntry instances, or this cast fails.
    title.setText(((MenuEntry)items.get(position)).title);
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)AppSettings.getInstance().fontSize * density);
    title.setPadding((int)(6.0f * density), (int)((float)AppSettings.getInstance().fontSize * density / 2.0f), 0, (int)((float)AppSettings.getInstance().fontSize * density / 2.0f));

    final Button button = (Button)convertView.findViewById(R.id.button);
    button.setOnClickListener(activity);
    // This is half the font size in pixels, rounded to the nearest integer. For example, fontSize
    // 16 at density 1.5 gives 12.5, which becomes 12.
    final int textPadding = (int)((float)textSize * density / 2.0f + 0.5f);
    final ViewGroup.LayoutParams params = button.getLayoutParams();
    params.width = convertView.getResources().getDimensionPixelSize(R.dimen.button_list_width); 
    // The row height in units of textPadding plus fontSize, minus 6, is scaled by density again.
    // With textPadding 12, fontSize 16 and density 1.5, that is (24+16-6)=34 × 1.5 = 51 px.
    params.height = (int)((float)((textPadding * 2 + textSize) - 6) * density);
    button.setLayoutParams(params);
    // The position tag lets the shared click listener tell which row's button was pressed.
    button.setTag(Integer.valueOf(position));
    // The button stays hidden on every row, even though it was configured above.
    button.setVisibility(View.GONE);

    return convertView;
  }
};
