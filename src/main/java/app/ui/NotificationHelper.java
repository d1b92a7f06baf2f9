package app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cylenex.autosync.app.MainActivity;
import com.cylenex.megasync.R;

/**
 * The app's notifications: the ongoing one of the monitoring service and the messages that open
 * an activity when tapped. All go to one channel.
 */
public final class NotificationHelper {
    private static final String CHANNEL_ID = "sync";

    private NotificationHelper() {
    }

    private static Context context() {
        Context context = AppContextHolder.INSTANCE.getAppContext();
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(R.string.notification_channel_sync))
                        .build());
        return context;
    }

    private static PendingIntent openActivity(Context context, int requestCode, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * The ongoing notification of the monitoring service (id 200); a tap opens the main screen.
     */
    public static Notification createForegroundNotification() {
        Context context = context();
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_monitoring_text))
                .setContentIntent(openActivity(context, 200, MainActivity.class))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * The ongoing notification of a running sync; a tap opens the main screen.
     */
    public static Notification createSyncNotification(String text) {
        Context context = context();
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.status_syncing))
                .setContentText(text)
                .setContentIntent(openActivity(context, 201, MainActivity.class))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Shows a message under the given id, replacing an earlier one with the same id; a tap opens
     * activityClass and dismisses it.
     */
    public static void showNotification(int id, String title, String message, Class<? extends Activity> activityClass) {
        Context context = context();
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(openActivity(context, id, activityClass))
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(id, notification);
    }

    public static void cancelNotification(int id) {
        NotificationManagerCompat.from(AppContextHolder.INSTANCE.getAppContext()).cancel(id);
    }

    /**
     * Removes every message; a foreground service's ongoing notification stays while it runs.
     */
    public static void clearNotifications() {
        NotificationManagerCompat.from(AppContextHolder.INSTANCE.getAppContext()).cancelAll();
    }
}
