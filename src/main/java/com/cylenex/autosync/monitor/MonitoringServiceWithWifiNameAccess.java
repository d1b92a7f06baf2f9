package com.cylenex.autosync.monitor;

import android.content.Intent;

import tt.WifiNameAccess;
import tt.d32;

@WifiNameAccess
public final class MonitoringServiceWithWifiNameAccess extends MonitoringService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Superclass handling runs first; its return value is passed back unchanged.
        int result = super.onStartCommand(intent, flags, startId);
        u.a().set(true);

        d32.a.b(213);

        return result;
    }
}
