/*
 * Shows a tree of LevelItem rows flattened into one list. Each item's indent gives its depth, and
 * its open flag decides whether its deeper children appear. getCount and the static
 * indexForPosition walk the list with identical visibility rules, so a visible row position maps
 * to an index in items. getItem, getItemId, getView and the long-click handler all go through that
 * mapping. Rows get an open/close icon when the next item is deeper, are indented 15 dp per level,
 * and can carry a button and touch listener supplied by the caller.
 */
package jp.beltelor.android.apsalus.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.database.AppSettings;

public final class FoldableListAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {
  // Fields
  private LayoutInflater inflater = null;
  private Activity activity = null;
  private ArrayList items = null;
  /**
   * This listener is set by setButtonClickListener and handed to every row's button in getView;
   * null leaves buttons without a listener.
   */
  private View.OnClickListener buttonClickListener = null;  
  private View.OnTouchListener rowTouchListener = null;  
  /**
   * Row buttons are visible only when this flag and the menuButton setting are both true.
   */
  private boolean showButtons = true;

  // Constructor
  public FoldableListAdapter(Activity activity, ArrayList items, final boolean showButtons) {
    this.activity = activity;
    this.inflater = LayoutInflater.from(activity);
    this.items = items;
    this.showButtons = showButtons;
  }

  // Maps a visible row position to the index of its item in the list
  public static int indexForPosition(ArrayList items, final int position) {
    // Position 0 is taken to be index 0 without walking the list.
    if (position == 0) {
      return position;
    }
    // Stays -1 when no visible row matches, which leads to the exception below.
    int result = -1;
    boolean openState = false;
    int indent = 0;
    // j counts the visible rows seen so far. Example: indents [0 open, 1 closed, 2, 1 open, 2]
    // count items 0, 1, 3 and 4 and skip item 2, so position 2 maps to index 3.
    for (int i = 0, j = 0; i < items.size(); i++) {
      final LevelItem item = (LevelItem)items.get(i);
      if (indent == item.indent) {
        // for sibling item
        openState = item.open;
        j++;
      } else if (indent < item.indent) {
        // for child item
        if (openState) {
          // An open child leaves indent and openState unchanged, so the items nested under it stay
          // visible too.
          if (item.open) {
            j++;
          } else {
            // A closed child becomes the new threshold, so the deeper items after it are skipped
            // until an item at or above its indent appears.
            indent = item.indent;
            openState = false;
            j++;
          }
        }
      } else  {
        // for parent item
        indent = item.indent;
        openState = item.open;
        j++;
      }
      // j is already incremented, so position p matches the (p+1)th visible row.
      if (position + 1 == j) {
        result = i;
        break;
      }
    }
    if (result == -1) {
      // Thrown for a negative position or one past the last visible row.
      throw new IllegalArgumentException();
    }
    return result;
  }

  public final int indexForPosition(final int position) {
    return indexForPosition(items, position);
  }

  public final void setButtonClickListener(final View.OnClickListener listener) {
    buttonClickListener = listener;
  }

  public final void setRowTouchListener(final View.OnTouchListener listener) {
    rowTouchListener = listener;
  }

  // Implementation of android.widget.ListAdapter
  @Override
  public final int getCount() {
    // This count must use the same rules as indexForPosition, or row positions and item indices
    // drift apart.
    int result = 0;
    if (items != null) {
      boolean openState = false;
      for (int i = 0, indent = 0; i < items.size(); i++) {
        final LevelItem item = (LevelItem)items.get(i);
        if (indent == item.indent) {
          // for sibling item
          openState = item.open;
          result++;
        } else if (indent < item.indent) {
          // for child item
          if (openState) {
            if (item.open) {
              result++;
            } else {
              indent = item.indent;
              openState = false;
              result++;
            }
          }
        } else  {
          // for parent item
          indent = item.indent;
          openState = item.open;
          result++;
        }
      }
    }
    return result;
  }

  @Override
  public final Object getItem(int position) {
    // The position is mapped through the folding rules before indexing items.
    return items == null ? null : items.get(indexForPosition(position));
  }

  @Override
  public final long getItemId(int position) {
    // The id is the item's index in items, not its visible position.
    return indexForPosition(position);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {    
    final int index = indexForPosition(position);

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item, null);
    }
    final float density = AppSettings.getInstance().displayMetrics.density;
    final int textSize = AppSettings.getInstance().fontSize;
    final int textPadding = (int)((float)textSize * density / 2.0f + 0.5f);
    final LevelItem item = (LevelItem)items.get(index);
    final ImageView icon = (ImageView)convertView.findViewById(R.id.icon);

    // The icon is reset first because a recycled convertView may still show the previous row's
    // icon.
    icon.setBackgroundResource(R.drawable.icon_none);
    // An item counts as having children only when the very next item is deeper, so the last item
    // never gets an open/close icon.
    if (items.size() > index + 1) {
      final LevelItem itemNext = (LevelItem)items.get(index + 1);
      if (item.indent < itemNext.indent) {
        if (item.open) {
          icon.setBackgroundResource(R.drawable.icon_open);
        } else {
          icon.setBackgroundResource(R.drawable.icon_close);
        }
      }
    }

    final ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams)icon.getLayoutParams();
    iconParams.topMargin = textPadding * 2 - 8;
    icon.setLayoutParams(iconParams);

    final TextView text = (TextView)convertView.findViewById(R.id.text);
    text.setText(item.getText());
    // Wrapping items show every line, while others are cut to a single line ending in an ellipsis.
    if (item.wrap) {
      text.setSingleLine(false);
      text.setEllipsize(null);
    } else {
      text.setSingleLine(true);
      text.setEllipsize(TextUtils.TruncateAt.END);
    }
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize * density);
    text.setPadding((int)(6.0f * density), textPadding, 0, textPadding);
    // Indentation is 15 dp per level plus 6.5, truncated to pixels. For example, indent 2 at
    // density 2.0 gives 60 + 6.5 = 66 px.
    convertView.setPadding((int)((float)(item.indent * 15) * density + 6.5f), 0, 0, 0);

    final Button button = (Button)convertView.findViewById(R.id.button);
    button.setOnClickListener(buttonClickListener);
    final ViewGroup.LayoutParams params = button.getLayoutParams();
    params.width = activity.getResources().getDimensionPixelSize(R.dimen.button_list_width); 
    params.height = (int)((float)((textPadding * 2 + textSize) - 6) * density);
    button.setLayoutParams(params);
    // The button tag holds the item index, so the click listener finds the item whatever the
    // folding state.
    button.setTag(Integer.valueOf(index));
    if (showButtons && AppSettings.getInstance().menuButton) {
      button.setVisibility(View.VISIBLE);
    } else {
      button.setVisibility(View.GONE);
    }

    convertView.setOnTouchListener(rowTouchListener);
    // The row tag holds the visible position, unlike the button's tag, which holds the item index.
    convertView.setTag(Integer.valueOf(position));
    return convertView;
  }

  // Implementation of android.widget.AdapterView.OnItemLongClickListener
  @Override
  public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    // Leaves the item index on the AdapterView's tag for other code to read, and returning true
    // marks the long press as handled.
    parent.setTag(Integer.valueOf(indexForPosition(position)));
    return true;
  }
};
