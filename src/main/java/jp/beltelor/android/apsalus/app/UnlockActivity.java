/*
 * ActivityBase screen with no submenu adapter, whose onResume adds nothing to the base behaviour.
 */
package jp.beltelor.android.apsalus.app;

import jp.beltelor.android.apsalus.adapter.DropDownAdapter;

public class UnlockActivity extends ActivityBase {

	@Override
	public final DropDownAdapter createSubmenuAdapter(int group, int item) {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
