package jp.beltelor.android.apsalus.app;

import android.app.Application;

import jp.beltelor.android.apsalus.database.AppSettings;
import jp.beltelor.android.apsalus.database.AppState;
import jp.beltelor.android.apsalus.database.ShortcutKeys;
import jp.beltelor.android.apsalus.db.FileStore;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The store is created only when absent, so an existing one in AppState is kept. Settings
        // and shortcut bindings are loaded before any activity runs.
        if (AppState.getInstance().database == null) {
            AppState.getInstance().database = new FileStore(this);
        }
        AppSettings.getInstance().load(this);
        ShortcutKeys.getInstance().load(this);
    }
}
