package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cylenex.autosync.sync.SyncScheduler;

/**
 * Registered by the monitoring service for network changes: each one re-evaluates the autosync
 * schedule, so waits for a network (type, Wi-Fi name, roaming) end. The sync conditions read the
 * network itself; getCurrentSsid gives the Wi-Fi name.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ConnectivityReceiver.onReceive: {}", intent);
        SyncScheduler.INSTANCE.scheduleAutosyncUpdate();
    }

    /**
     * The current Wi-Fi name as Android reports it: in double quotes for UTF-8 names,
     * "&lt;unknown ssid&gt;" when it is hidden from the app, or null without Wi-Fi service.
     */
    public static String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) AppContextHolder.INSTANCE.getAppContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return null;
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null ? info.getSSID() : null;
    }
}
