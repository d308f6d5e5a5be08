/*
 * Handles a choice in a tree item's dialog. Choice 0 shares the node's text, and any other choice
 * opens links[which] as a URI with ACTION_VIEW.
 */
package jp.beltelor.android.apsalus.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.beltelor.android.apsalus.adapter.LevelItem;
import jp.beltelor.android.apsalus.database.UiUtils;

final class TreeViewItemListener implements DialogInterface.OnClickListener {

	private TreeViewActivity activity;

	private final LevelItem node;
	private final CharSequence[] links;

	TreeViewItemListener(TreeViewActivity activity, LevelItem node,
			CharSequence[] links) {
		this.activity = activity;
		this.node = node;
		this.links = links;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			UiUtils.shareText(this.activity, this.node.getText());
		} else {
			// links must line up with the dialog's choices, with index 0 standing for share,
			// because which indexes it directly.
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(this.links[which].toString())));
		}
	}
}
