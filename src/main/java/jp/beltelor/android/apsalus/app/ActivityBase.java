/*
 * Hosts the five toolbar buttons and three overlay menus (drop-down, context menu, context
 * submenu) shared by the app's screens, caching them from each layout passed to setContentView.
 * Subclasses supply menu contents through the create*Adapter methods, and the show methods do
 * nothing when an adapter is null. The overlays form layers: hideTopMenu and dispatchTouchEvent
 * close the topmost visible one first. The back key and touches outside a menu both close menus
 * rather than reaching the screen. The activity finishes only when back is pressed with no menu
 * open.
 */
package jp.beltelor.android.apsalus.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import jp.beltelor.android.apsalus.R;
import jp.beltelor.android.apsalus.adapter.DropDownAdapter;
import jp.beltelor.android.apsalus.database.UiUtils;
import jp.beltelor.android.apsalus.view.ToolbarButton;

public abstract class ActivityBase extends Activity {
	/**
	 * Each layout field is null when the current layout lacks that view, and most methods check it
	 * before use.
	 */
	private View dropDownMenuLayout = null;
	private View contextMenuLayout = null;
	private View contextSubmenuLayout = null;
	/**
	 * Set only by the first down event of a back press, and cleared by the matching up event, so a
	 * key-up without a recorded down is ignored.
	 */
	private boolean backKeyPressed = false;
	
	/** Main menu */
	protected ToolbarButton buttonToolbar1 = null;
	/**
	 * Null when the layout has no toolbar; set afresh and disabled on every setContentView.
	 */
	protected ToolbarButton buttonToolbar2 = null;
	protected ToolbarButton buttonToolbar3 = null;
	protected ToolbarButton buttonToolbar4 = null;
	protected ToolbarButton buttonToolbar5 = null;
	
	/** View that triggered the context menu */
	private View contextMenuAnchor = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, and so before any subclass inflates its layout.
		UiUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On platforms newer than DONUT the action waits for key-up; on older ones the menu is
			// hidden on key-down.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				// Auto-repeat events while back is held have a repeat count above zero and do not
				// re-arm the flag.
				if (event.getRepeatCount() == 0) {
					this.backKeyPressed = true;
				}
			} else {
				hideTopMenu();
			}
			// Back is always consumed, so the default back handling never runs; hideTopMenu
			// decides whether to finish.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			// Returns false for every other key without calling super.
			if (keyCode == KeyEvent.KEYCODE_BACK && backKeyPressed) {
				backKeyPressed = false;
				hideTopMenu();
				ret = true;
			}
		}
		
		return ret;
	}
	
	@Override
	public void setContentView(int layoutResourceId) {
		// super runs first so that findViewById below can see the new layout.
		super.setContentView(layoutResourceId);
		
		buttonToolbar1 = (ToolbarButton) findViewById(R.id.button_toolbar_01);
		buttonToolbar2 = (ToolbarButton) findViewById(R.id.button_toolbar_02);
		buttonToolbar3 = (ToolbarButton) findViewById(R.id.button_toolbar_03);
		buttonToolbar4 = (ToolbarButton) findViewById(R.id.button_toolbar_04);
		buttonToolbar5 = (ToolbarButton) findViewById(R.id.button_toolbar_05);
		
		// Only the first button is checked, so a layout with a toolbar is expected to contain all
		// five.
		if (buttonToolbar1 != null) {
			buttonToolbar1.setEnabled(false);
			buttonToolbar2.setEnabled(false);
			buttonToolbar3.setEnabled(false);
			buttonToolbar4.setEnabled(false);
			buttonToolbar5.setEnabled(false);
		}
		
		// Reads the theme's colorBackground; if it is missing, the fallback 0 is fully
		// transparent.
		TypedArray array = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.colorBackground });
		int bgColor = array.getColor(0, 0x00000000);
		// A TypedArray must be recycled after use.
		array.recycle();
		
		// Customize drop down menu color
		dropDownMenuLayout = findViewById(R.id.layout_drop_down_menu);
		if (dropDownMenuLayout != null) {
			// The menu background must be a GradientDrawable, or the cast fails; its fill is
			// replaced with the theme background.
			GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.drop_down_menu);
			d.setColor(bgColor);
			dropDownMenuLayout.setBackgroundDrawable(d);
		}
		
		// Customize context menu color
		contextMenuLayout = findViewById(R.id.layout_context_menu);
		if (contextMenuLayout != null) {
			GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.context_menu);
			d.setColor(bgColor);
			contextMenuLayout.setBackgroundDrawable(d);
		}
		
		// Customize context sub-menu color
		contextSubmenuLayout = findViewById(R.id.layout_context_submenu);
		if (contextSubmenuLayout != null) {
			GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.context_submenu);
			d.setColor(bgColor);
			contextSubmenuLayout.setBackgroundDrawable(d);
		}
	}
	
	/**
	 * @param anchor The view that triggered context menu.
	 * @param clickListener Click listener for the menu.
	 */
	public final void showContextMenu(View anchor, OnItemClickListener clickListener) {
		// Does nothing if the layout has no context menu or the subclass returns a null adapter.
		if (contextMenuLayout != null) {
			DropDownAdapter adapter = createContextMenuAdapter();
			if (adapter != null) {
				ListView listView = (ListView) contextMenuLayout.findViewById(R.id.list_context_menu);
				
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(clickListener);
				listView.setTag(anchor.getTag());
				
				// Kept so a later showContextSubmenu can give its list the same tag.
				contextMenuAnchor = anchor;
				
				// Display the context menu
				contextMenuLayout.setVisibility(View.VISIBLE);
				contextMenuLayout.requestFocus();
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_show);
				contextMenuLayout.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Must follow showContextMenu, because it reads the tag of the anchor stored there.
	 */
	public final void showContextSubmenu(int parentId, int id,
			OnItemClickListener clickListener) {
		
		if (contextSubmenuLayout != null) {
			DropDownAdapter adapter = createSubmenuAdapter(parentId, id);
			// Unlike the context menu, an empty adapter also keeps the submenu hidden.
			if (adapter != null && adapter.getCount() > 0) {
				ListView listView = (ListView) contextSubmenuLayout.findViewById(R.id.list_context_submenu);
				
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(clickListener);
				listView.setTag(contextMenuAnchor.getTag());
				
				// Display the context sub-menu
				contextSubmenuLayout.setVisibility(View.VISIBLE);
				contextSubmenuLayout.requestFocus();
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_show);
				contextSubmenuLayout.startAnimation(anim);
			}
		}
	}
	
	/**
	 * @param clickListener Click listener for the menu. 
	 */
	public final void showDropDownMenu(OnItemClickListener clickListener) {
		// Display drop-down menu
		if (dropDownMenuLayout != null) {
			DropDownAdapter adapter = createDropDownAdapter();
			if (adapter != null) {
				ListView listView = (ListView) dropDownMenuLayout.findViewById(R.id.list_drop_down_menu);
				
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(clickListener);
				
				// The list width is set on every show from getDropDownMenuWidth, which subclasses
				// may override.
				LayoutParams params = listView.getLayoutParams();
				params.width = getDropDownMenuWidth();
				listView.setLayoutParams(params);
				
				// Display the drop-down menu
				dropDownMenuLayout.setVisibility(View.VISIBLE);
				dropDownMenuLayout.requestFocus();
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.drop_dowm_menu_show);
				dropDownMenuLayout.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Visibility decides the action: a visible menu is hidden, and any other state shows it.
	 */
	public final void toggleDropDownMenu(OnItemClickListener clickListener) {
		if (dropDownMenuLayout != null) {
			if (dropDownMenuLayout.getVisibility() == View.VISIBLE) {
				hideDropDownMenu();
			} else {
				showDropDownMenu(clickListener);
			}
		}
	}
	
	public final void hideDropDownMenu() {
		if (dropDownMenuLayout != null) {
			if (dropDownMenuLayout.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.drop_dowm_menu_hide);
				dropDownMenuLayout.startAnimation(anim);
				// The hide animation is started and the view is set GONE at once.
				dropDownMenuLayout.setVisibility(View.GONE);
			}
		}
	}
	
	public final void hideContextSubmenu() {
		if (contextSubmenuLayout != null) {
			if (contextSubmenuLayout.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
				contextSubmenuLayout.startAnimation(anim);
				contextSubmenuLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Closes only the topmost visible layer per call, checking drop-down, then submenu, then
	 * context menu.
	 */
	public void hideTopMenu() {
		if (dropDownMenuLayout != null && dropDownMenuLayout.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.drop_dowm_menu_hide);
			dropDownMenuLayout.startAnimation(anim);
			dropDownMenuLayout.setVisibility(View.GONE);
		} else if (contextSubmenuLayout != null && contextSubmenuLayout.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
			contextSubmenuLayout.startAnimation(anim);
			contextSubmenuLayout.setVisibility(View.GONE);
			// The parent context menu stays open, so focus goes back to it.
			contextMenuLayout.requestFocus();
		} else if (contextMenuLayout != null && contextMenuLayout.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
			contextMenuLayout.startAnimation(anim);
			contextMenuLayout.setVisibility(View.GONE);
		} else {
			// Reached only when no menu is visible, so back then closes the activity.
			finish();
		}
	}
	
	/**
	 * Overrides the platform method so that callers close this custom overlay instead.
	 */
	@Override
	public void closeContextMenu() {
		if (contextMenuLayout != null) {
			if (contextMenuLayout.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
				contextMenuLayout.startAnimation(anim);
				contextMenuLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Also tells the user with a toast when external storage is not in the MEDIA_MOUNTED state.
	 */
	final boolean isSdCardMounted() {
		boolean ret = 
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!ret) {
			Toast.makeText(this,
				"sd is not mounted",
				Toast.LENGTH_LONG).show();
		}
		
		return ret;
	}
	
	/**
	 * Default null means showDropDownMenu shows nothing.
	 */
	public DropDownAdapter createDropDownAdapter() {
		return null;
	}
	
	/**
	 * @return
	 * Null if no submenu is available.
	 */
	public abstract DropDownAdapter createSubmenuAdapter(int groupId, int itemId);
	
	/**
	 * Default null means showContextMenu shows nothing.
	 */
	public DropDownAdapter createContextMenuAdapter() {
		return null;
	}
	
	public int getDropDownMenuWidth() {
		// Returns the dimension in whole pixels for the list's LayoutParams width.
		return getResources().getDimensionPixelSize(R.dimen.drop_down_menu_width);
	}
	
	/**
	 * Raw screen coordinates are compared with global visible rects, which use the same screen
	 * space. Example: with the menu at (0,100)-(300,500), a touch at (350,200) falls outside, so
	 * the menu is hidden and the touch consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hide top layer menu
		if (dropDownMenuLayout != null) {
			if (dropDownMenuLayout.getVisibility() == View.VISIBLE) {
				Rect bounds = new Rect();
				dropDownMenuLayout.getGlobalVisibleRect(bounds);
				if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
					// Ignore if the toolbar button was touched
					buttonToolbar3.getGlobalVisibleRect(bounds);
					if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
						Animation anim = AnimationUtils.loadAnimation(this, R.anim.drop_dowm_menu_hide);
						dropDownMenuLayout.startAnimation(anim);
						dropDownMenuLayout.setVisibility(View.GONE);
						// Returning true keeps the touch from reaching the views underneath.
						return true;	// Interrupt
					}
				}
			}
		}
		
		if (contextSubmenuLayout != null) {
			if (contextSubmenuLayout.getVisibility() == View.VISIBLE) {
				Rect bounds = new Rect();
				contextSubmenuLayout.getGlobalVisibleRect(bounds);
				if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
					contextSubmenuLayout.startAnimation(anim);
					contextSubmenuLayout.setVisibility(View.GONE);
					
					// Hide the parent context menu too
					if (contextMenuLayout != null) {
						anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
						contextMenuLayout.startAnimation(anim);
						contextMenuLayout.setVisibility(View.GONE);
					}
					return true;	// Interrupt
				}
			}
		}
		
		if (contextMenuLayout != null) {
			if (contextMenuLayout.getVisibility() == View.VISIBLE) {
				Rect bounds = new Rect();
				contextMenuLayout.getGlobalVisibleRect(bounds);
				if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.context_menu_hide);
					contextMenuLayout.startAnimation(anim);
					contextMenuLayout.setVisibility(View.GONE);
					
					return true;	// Interrupt
				}
			}
		}
		
		// Touches inside a visible menu, or with no menu open, are dispatched normally.
		return super.dispatchTouchEvent(event);
	}
}
