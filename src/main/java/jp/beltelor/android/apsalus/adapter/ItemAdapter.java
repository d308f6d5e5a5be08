/*
 * Exposes the FilePicker singleton as a list, taking both the row count and the row views from it.
 * The list therefore shows whatever FilePicker holds when it asks. getItem carries no data, and
 * the ids are plain positions.
 */
package jp.beltelor.android.apsalus.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.beltelor.android.apsalus.database.FilePicker;

public final class ItemAdapter extends BaseAdapter {
  // Fields
  private LayoutInflater inflater = null;

  // Constructor
  public ItemAdapter(Activity activity) {
    inflater = LayoutInflater.from(activity);
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    return FilePicker.getInstance().getCount();
  }

  @Override
  public final Object getItem(int position) {
    return null;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // convertView is ignored, and FilePicker builds each row from the position and this adapter's
    // inflater.
    return FilePicker.getInstance().getView(position, inflater);
  }

  // Override of android.widget.BaseAdapter
  @Override
  public final void notifyDataSetChanged() {
    // Only forwards to the base class, which makes the attached list re-query the count and views
    // after FilePicker changes.
    super.notifyDataSetChanged();
  }
};
