/*
 * Dialog button handler that completes LevelEditor with a result. It copies each item's indent, in
 * list order, into an integer list, so index i holds the indent of item i. The list is stored
 * under the "level" extra, and the editor returns RESULT_OK and finishes.
 */
package jp.beltelor.android.apsalus.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

final class LevelSaveListener implements DialogInterface.OnClickListener {
  // Field
  private LevelEditor editor = null;

  // Constructor
  LevelSaveListener(final LevelEditor editor) {
    this.editor = editor;
  }

  // Implementation of DialogInterface.OnClickListener
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    final Intent intent = editor.getIntent();
    final ArrayList<Integer> levels = new ArrayList<Integer>();
    final int size = editor.items.size();
    for (int i = 0; i < size; i++) {
      levels.add(Integer.valueOf(editor.items.get(i).indent));
    }
    // The extra is added to the intent the editor was started with, and that same intent is then
    // returned as the result.
    intent.putIntegerArrayListExtra("level", levels);
    editor.setResult(Activity.RESULT_OK, intent);
    editor.finish();
  }
}
