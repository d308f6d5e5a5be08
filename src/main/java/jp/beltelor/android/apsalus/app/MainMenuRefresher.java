/*
 * Completion callback that reloads the main menu. It replaces the adapter's entries with a fresh
 * file list from the database and then redraws the list view. It works directly on
 * MainMenuActivity's adapter and listView fields, so both must be set before onComplete runs.
 */
package jp.beltelor.android.apsalus.app;

import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.io.CompletionListener;

final class MainMenuRefresher implements CompletionListener {
  // Field
  private MainMenuActivity activity = null;

  // Constructor
  MainMenuRefresher(final MainMenuActivity activity) {
    this.activity = activity;
  }

  // Implementation of jp.beltelor.android.apsalus.io.CompletionListener
  @Override
  public final void onComplete() {
    activity.adapter.updateItems(AppState.getInstance().database.listFiles());
    activity.listView.invalidateViews();
  }
};
