/*
 * Lists ScrapbookItem rows, each showing its text with a checkbox that reflects its selected flag.
 * Row sizes follow the AppSettings font size and density. The selection mode decides whether rows
 * with a negative order get a checkbox. Each row's button is sized and tagged with its position,
 * but it stays hidden.
 */
package jp.beltelor.android.apsalus.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.app.ScrapbookActivity;
import jp.beltelor.android.apsalus.database.AppSettings;

public final class ScrapbookAdapter extends BaseAdapter {
  // Fields
  private ScrapbookActivity activity = null;
  private LayoutInflater inflater = null;
  private ArrayList items = null;
  /**
   * Mode 0 hides the checkbox of label rows, whose order is negative. Any other mode shows every
   * checkbox.
   */
  private int selectionMode = 0;

  // Constructor
  public ScrapbookAdapter(ScrapbookActivity activity, ArrayList items) {
    this.activity = activity;
    this.items = items;
    inflater = LayoutInflater.from(activity);
  }

  // Accessors
  public final void setSelectionMode(final int mode) {
    // The new mode takes effect only when rows are next drawn, because nothing here notifies the
    // list.
    selectionMode = mode;
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public final Object getItem(int position) {
    // There is no bounds check, so an out-of-range position throws from the list.
    return items == null ? null : items.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.scrapbook_item, null);
    }
    // Items must be ScrapbookItem instances, or this cast fails.
    final ScrapbookItem item = (ScrapbookItem)items.get(position);

    final float density = AppSettings.getInstance().displayMetrics.density;
    final int textSize = AppSettings.getInstance().fontSize;
    final int textPadding = (int)((float)textSize * density / 2.0f + 0.5f);

    final TextView text = (TextView)convertView.findViewById(R.id.text);
    text.setText(item.text);
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize * density);
    text.setPadding((int)(6.0f * density), textPadding, 0, textPadding);

    final Button button = (Button)convertView.findViewById(R.id.button);
    final ViewGroup.LayoutParams params = button.getLayoutParams();
    params.width = activity.getResources().getDimensionPixelSize(R.dimen.button_list_width); 
    params.height = (int)((float)((textPadding * 2 + textSize) - 6) * density);
    button.setLayoutParams(params);
    button.setTag(Integer.valueOf(position));

    final CheckBox scrapbookCheck = (CheckBox)convertView.findViewById(R.id.check_scrapbook);  
    // The checked state is set from the item on every call, because a recycled view may carry
    // another row's state.
    scrapbookCheck.setChecked(item.selected);
    final ViewGroup.LayoutParams checkParams = scrapbookCheck.getLayoutParams();
    checkParams.width = activity.getResources().getDimensionPixelSize(R.dimen.button_list_width); 
    // The checkbox is 4 units taller than the button before scaling. With textPadding 12, fontSize
    // 16 and density 1.5, it is (24+16-2)=38 × 1.5 = 57 px against the button's 51 px.
    checkParams.height = (int)((float)((textPadding * 2 + textSize) - 2) * density);
    scrapbookCheck.setLayoutParams(checkParams);
    // Visibility is set in both branches, so a recycled view never keeps a stale state.
    if (selectionMode == 0 && item.order < 0L) {
      scrapbookCheck.setVisibility(View.GONE); 
    } else {
      scrapbookCheck.setVisibility(View.VISIBLE); 
    }

    // The button is hidden on every row, after it has been sized and tagged.
    button.setVisibility(View.GONE);
    return convertView;
  }
};
