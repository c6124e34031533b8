package com.tordabex;

import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.DatabaseManager;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.OrderPdfHelper;
import com.tordabex.utils.SettingsHelper;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * The app as a test starts it: MainApp in a fresh process. Robolectric keeps one class loader for
 * all tests, so the singletons and the Timber trees that an earlier test left behind (holding its
 * application, database and preferences) are cleared before MainApp.onCreate runs.
 */
public class FreshProcessApp extends MainApp {

    @Override
    public void onCreate() {
        clear(DatabaseManager.class, "instance");
        clear(SettingsHelper.class, "instance", "appContext");
        clear(PreferenceController.class, "instance", "appContext");
        clear(ModuleUpdateChecker.class, "instance", "context");
        clear(ErrorHandler.class, "instance");
        clear(OrderPdfHelper.class, "instance");
        clear(ProductApi.class, "instance");
        clear(com.google.firebase.FirebaseApp.class, "instance");
        ParentActivity.selectedConnection = -1;
        Timber.uprootAll();
        super.onCreate();
    }

    private static void clear(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
