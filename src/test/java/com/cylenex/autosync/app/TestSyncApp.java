package com.cylenex.autosync.app;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import app.ui.AppContextHolder;
import app.ui.Purchases;
import com.cylenex.autosync.sync.SyncItemDb;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventDb;

/**
 * The Application of the tests (robolectric.properties): Robolectric gives each test a new app in
 * the same class loader, so the process-wide holders are emptied before SyncApp sets them up again.
 */
public class TestSyncApp extends SyncApp {
    @Override
    public void onCreate() {
        setStatic(AppContextHolder.class, "initialized", false);
        setStatic(AppContextHolder.class, "app", null);
        setStatic(SyncEventDb.class, "instance", null);
        ((Map<?, ?>) getStatic(SyncItemDb.class, "instances")).clear();
        Purchases.update(Collections.emptyList());
        // Settings (t-settings): the app-lock state; AppCompat's list of live activities, which a
        // night-mode change would recreate.
        app.ui.ConnectivityChecker.INSTANCE.markLocked();
        ((java.util.Collection<?>) getStatic(androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
        SyncState state = SyncState.Companion.getInstance();
        state.setCompleted(false);
        state.reset();
        state.clearInstantQueue();
        // Background (t-background): the monitoring flag, the last battery state, WorkManager's instance.
        com.cylenex.autosync.monitor.MonitoringService.getRunning().set(false);
        setStatic(app.ui.BatteryReceiver.class, "charging", false);
        setStatic(app.ui.BatteryReceiver.class, "level", 0);
        setStatic(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        // Shell (t-shell): the default event bus, which still holds the screens of earlier tests.
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        // The server's app configuration and the ad consent that the main screen asks for.
        setStatic(AppUpdateState.class, "current", null);
        setStatic(com.cylenex.autosync.ads.AdManager.class, "consentInformation", null);
        super.onCreate();
        state.setRunning(false); // shell (t-shell): a sync an earlier test left running, told on the new bus
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
