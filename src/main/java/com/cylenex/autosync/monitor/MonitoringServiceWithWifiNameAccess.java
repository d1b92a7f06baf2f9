/*
 * Final MonitoringService subclass marked WifiNameAccess that extends start handling and returns
 * the parent's result unchanged.
 */
package com.cylenex.autosync.monitor;

import android.content.Intent;

import app.ui.NotificationHelper;
import tt.WifiNameAccess;

@WifiNameAccess
public final class MonitoringServiceWithWifiNameAccess extends MonitoringService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // Set only after the parent's start logic has finished; notification 213 is cancelled
        // right after.
        MonitoringService.getRunning().set(true);

        NotificationHelper.cancelNotification(213);

        return result;
    }
}
