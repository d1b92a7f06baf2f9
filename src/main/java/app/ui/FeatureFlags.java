package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network facts the sync code asks about.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * True when a network connection is up. The scheduler treats false as offline
     * (BatteryOptimizer.canSyncNow).
     */
    public static boolean isNetworkConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is unmetered (Wi-Fi, ethernet): the engine then applies the
     * Wi-Fi size limits, otherwise the mobile-data ("3g") ones.
     */
    public static boolean isOnUnmeteredNetwork() {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && !cm.isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AppContextHolder.INSTANCE.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
