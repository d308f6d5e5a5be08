/*
 * Dialog button handler that ends the LevelEditor activity with RESULT_CANCELED. It returns the
 * intent the editor was started with, unchanged, so no level data comes back.
 */
package jp.beltelor.android.apsalus.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class LevelCancelListener implements DialogInterface.OnClickListener {
  // Field
  private LevelEditor editor = null;

  // Constructor
  LevelCancelListener(final LevelEditor editor) {
    this.editor = editor;
  }

  // Implementation of DialogInterface.OnClickListener
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    final Intent intent = editor.getIntent();
    editor.setResult(Activity.RESULT_CANCELED, intent);
    editor.finish();
  }
}
