/*
 * ActivityBase screen that supplies no submenu adapter, returning null for every group and item.
 */
package jp.beltelor.android.apsalus.app;

import jp.beltelor.android.apsalus.adapter.DropDownAdapter;

public class SplitActivity extends ActivityBase {

	@Override
	public final DropDownAdapter createSubmenuAdapter(int group, int item) {
		return null;
	}

}
