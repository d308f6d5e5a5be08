/*
 * Image button whose alpha follows its enabled state.
 */
package jp.beltelor.android.apsalus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Toolbar button inflated from the layouts. A disabled button is drawn faded.
 */
public class ToolbarButton extends ImageButton {

	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled button shows at 0.3 alpha, so it stays visible but faint.
		setAlpha(enabled ? 1.0f : 0.3f);
	}
}
