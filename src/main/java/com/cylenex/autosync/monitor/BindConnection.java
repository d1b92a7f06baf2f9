/*
 * Receives the connection made when MonitoringService's companion binds the service. It uses the
 * connection once to pass the bound intent to launchService through dispatchIntent, then unbinds.
 */
package com.cylenex.autosync.monitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;


public final class BindConnection implements ServiceConnection {
    /**
     * The context that did the binding; the same context must be used to unbind.
     */
    final Context context;

    BindConnection(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof MonitoringService.ServiceBinder) {
            MonitoringService.ServiceBinder serviceBinder = (MonitoringService.ServiceBinder) binder;
            MonitoringService service = serviceBinder.getService();
            // getService reads a weak reference and is null before attach or after collection;
            // then nothing is dispatched.
            if (service != null) {
                Intent intent = serviceBinder.getIntent();
                MonitoringService.dispatchIntent(service, intent);
            }
        }
        // Unbinds on every connection, matched binder or not, so the binding lasts only for this
        // callback.
        this.context.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
