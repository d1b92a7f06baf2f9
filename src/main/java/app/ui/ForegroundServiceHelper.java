package app.ui;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

/**
 * Puts a service in the foreground; the service type is passed on from Android 10 on, where the
 * platform takes it.
 */
public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {
    }

    public static void startForeground(Service service, int id, Notification notification, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, type);
        } else {
            service.startForeground(id, notification);
        }
    }
}
