/*
 * Service that registers battery and connectivity receivers and runs a Monitor while alive. Its
 * companion starts it by binding with BIND_AUTO_CREATE; BindConnection then calls launchService,
 * which starts it through Utils and may show a foreground notification. A static running flag, set
 * in onStartCommand and cleared in onDestroy, is what the companion checks before starting or
 * stopping. Below Android 8, changes to the autosync preferences toggle the notification.
 */
package com.cylenex.autosync.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.ui.AppContextHolder;
import app.ui.BatteryReceiver;
import app.ui.ConnectivityReceiver;
import app.ui.ForegroundExceptionChecker;
import app.ui.ForegroundServiceHelper;
import app.ui.Logger;
import app.ui.MainThreadPoster;
import app.ui.Monitor;
import app.ui.NotificationHelper;

import com.cylenex.megasync.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.SyncApp;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.util.BatteryOptimizer;
import com.cylenex.autosync.util.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class MonitoringService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final Companion companion = new Companion();
    /**
     * Static, so it is read without a service reference. It is true only between onStartCommand
     * and onDestroy, so a bound but never started instance reads as not running.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final Monitor monitor = new Monitor();
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * One binder per instance; onBind reattaches it each time, so only the latest intent is kept.
     */
    private final ServiceBinder binder = new ServiceBinder();

    private final void launchService(Intent intent) {
        Logger.debug("MonitoringService.launchService: intent={}", intent);
        // When Utils reports that the start failed, no notification is attempted.
        if (!Utils.INSTANCE.startForegroundServiceSafely(this, intent)) return;
        // Before Android 8 the foreground notification is only shown while syncing is actually enabled
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && (!SyncConditions.INSTANCE.hasActiveFolderPair()
                || !SyncConditions.INSTANCE.hasInstantUploadPair()
                || !SyncConditions.INSTANCE.isAutosyncEnabled())) {
            return;
        }
        // Reached on API 26 and above in every case, and below that only when all three conditions
        // hold. For example, API 24 with autosync on but no instant-upload pair returns first.
        startForegroundNotification();
    }

    private final void startForegroundNotification() {
        try {
            // The data-sync service type exists only from API 29, so 0 is passed below that.
            ForegroundServiceHelper.startForeground(this, 200, NotificationHelper.createForegroundNotification(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } catch (Exception e) {
            // The failure is caught so callers carry on. It is logged and sent to Crashlytics
            // together with whether battery optimization applies.
            Logger.error("MonitoringService.startForeground() failed", e);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("batteryOptimized", !BatteryOptimizer.INSTANCE.isIgnoringBatteryOptimizations());
            crashlytics.recordException(e);
            // The user is told, by notification 215 opening MainActivity, only when battery
            // optimization is active, the API is 33 or later, and the checker classifies the
            // exception as a refused start.
            if (!BatteryOptimizer.INSTANCE.isIgnoringBatteryOptimizations()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ForegroundExceptionChecker.isStartNotAllowed(e)) {
                NotificationHelper.showNotification(
                        215,
                        getString(R.string.foreground_start_failed_title),
                        getString(R.string.foreground_start_failed_message),
                        MainActivity.class);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("MonitoringService.onBind");
        // Keeps this service weakly, with the bind intent, so BindConnection can read both from
        // the returned binder.
        this.binder.attach(this, intent);
        return this.binder;
    }

    @Override
    public void onCreate() {
        Logger.debug("MonitoringService.onCreate");
        SyncApp.Companion.onServiceCreated(this);
        super.onCreate();
        registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.monitor.start();
        AppContextHolder.INSTANCE.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug("MonitoringService.onDestroy");
        AppContextHolder.INSTANCE.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(this.batteryReceiver);
        unregisterReceiver(this.connectivityReceiver);
        // Cleared before super.onDestroy, so isMonitoring turns false as teardown starts;
        // AppStarterJob polls this flag.
        running.set(false);
        super.onDestroy();
        // Monitor.stop goes through MainThreadPoster instead of running inline.
        MainThreadPoster.post(() -> stopSubsystem(this));
    }

    private static final void stopSubsystem(MonitoringService service) {
        service.monitor.stop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        // Only the two autosync switches matter. The checks mirror launchService: the notification
        // shows when all three hold, and stopForeground(true) removes it otherwise.
        if ("PREF_AUTOSYNC_ENABLED".equals(key)
                || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key)) {
            if (SyncConditions.INSTANCE.hasActiveFolderPair()
                    && SyncConditions.INSTANCE.hasInstantUploadPair()
                    && SyncConditions.INSTANCE.isAutosyncEnabled()) {
                startForegroundNotification();
            } else {
                stopForeground(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("MonitoringService.onStartCommand");
        running.set(true);
        // START_STICKY lets the system recreate the service after its process is killed, with a
        // null intent.
        return START_STICKY;
    }

    public static final AtomicBoolean getRunning() {
        return running;
    }

    public static final void dispatchIntent(MonitoringService service, Intent intent) {
        service.launchService(intent);
    }

    public static final class Companion {
        private Companion() {
        }

        private final void startMonitoring() {
            Logger.debug("MonitoringService.startMonitoring");
            // Returns early while running is set, so repeated calls do not bind again.
            if (MonitoringService.getRunning().get()) {
                Logger.debug("MonitoringService.startMonitoring: already running");
                return;
            }
            try {
                Context context = AppContextHolder.INSTANCE.getAppContext();
                // The service is bound only long enough to hand it the intent, then unbound again
                context.bindService(new Intent(context, MonitoringService.class), new BindConnection(context), Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Logger.error("Unexpected exception while starting MonitoringService", e);
            }
        }

        public final void checkMonitoring() {
            Logger.debug("MonitoringService.checkMonitoring");
            // Either call is a no-op when the flag already matches the decision.
            if (SyncConditions.INSTANCE.isSyncNeeded()) startMonitoring();
            else stopMonitoring();
        }

        public final boolean isMonitoring() {
            return MonitoringService.getRunning().get();
        }

        public final void stopMonitoring() {
            Logger.debug("MonitoringService.stopMonitoring");
            if (!MonitoringService.getRunning().get()) {
                Logger.debug("MonitoringService.stopMonitoring: not running, nothing to stop");
                return;
            }
            try {
                Context context = AppContextHolder.INSTANCE.getAppContext();
                // Once the service is destroyed, onDestroy clears running, which AppStarterJob
                // waits for.
                context.stopService(new Intent(context, MonitoringService.class));
            } catch (Exception e) {
                Logger.error("Unexpected exception while stopping MonitoringService", e);
            }
        }
    }

    public static final class ServiceBinder extends Binder {
        private Intent intent;
        /**
         * Weak so the binder does not keep the service reachable.
         */
        private WeakReference<MonitoringService> serviceRef;

        public final Intent getIntent() {
            return this.intent;
        }

        public final MonitoringService getService() {
            WeakReference<MonitoringService> ref = this.serviceRef;
            return ref != null ? ref.get() : null;
        }

        public final void attach(MonitoringService service, Intent intent) {
            this.serviceRef = new WeakReference<>(service);
            this.intent = intent;
        }
    }
}
