/*
 * Keeps the application object and an application-wide context in static fields, reached through
 * the INSTANCE singleton. init stores the application when the given context is a SyncApp, then
 * sets the context to the application context that AppInitializer wraps using the config it
 * resolves for it. A second init is reported to Crashlytics when error reporting is on, and is
 * otherwise ignored. The getters throw IllegalStateException until their field is set.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.ktx.FirebaseCrashlyticsKt;
import com.google.firebase.ktx.Firebase;
import com.cylenex.autosync.app.SyncApp;

public final class AppContextHolder {
    public static final AppContextHolder INSTANCE = new AppContextHolder();

    private AppContextHolder() {}

    private static SyncApp app;
    private static Context appContext;
    private static boolean initialized;

    public final SyncApp getApp() {
        if (app != null) {
            return app;
        }
        throw new IllegalStateException("AppContext.app() should never return null");
    }

    public final Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        throw new IllegalStateException("AppContext.get() should never return null");
    }

    public final void init(Context context) {
        Log.d("SyncApp", "AppContext.init: context=" + context);
        if (initialized) {
            if (SyncApp.Companion.shouldReportErrors()) {
                FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE).recordException(new IllegalStateException("AppContext.init() called twice"));
            }
            return;
        }
        // Only a SyncApp instance sets app; any other context leaves app unchanged, so getApp can
        // still throw afterwards.
        if (context instanceof SyncApp) {
            app = (SyncApp) context;
        }
        Context applicationContext = context.getApplicationContext();
        AppInitializer appInitializer = AppInitializer.INSTANCE;
        appContext = appInitializer.wrapContext(applicationContext, appInitializer.resolveConfig(applicationContext));
        initialized = true;
    }

    public final boolean isInitialized() {
        return (appContext != null) && (app != null);
    }

    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /**
     * Sets the context without setting initialized, so a later init still runs and replaces it.
     */
    public final void preinit(Context context) {
        Log.d("SyncApp", "AppContext.preinit: context=" + context);
        appContext = context;
    }
}
