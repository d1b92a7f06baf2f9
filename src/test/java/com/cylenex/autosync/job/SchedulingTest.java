/*
 * Exercises what starts a sync in the background under Robolectric. It covers the scheduler's
 * autosync re-check, which enqueues WorkManager jobs by tag, plus the shortcut activity, the
 * automation plug-in's edit screen and fire broadcast, and the push message service. setUp builds
 * one enabled autosync pair on Wi-Fi just after a successful sync. Tests then change SyncState,
 * SyncConditions, preferences or the network before calling schedule. Outcomes are read back
 * through pending, run and syncsStarted; syncsStarted clears the recorded starts on every read, so
 * each check sees only starts made since the last one.
 */
package com.cylenex.autosync.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.ui.AppContextHolder;
import com.cylenex.autosync.Shortcut;
import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.firebase.FirebaseMessageService;
import com.cylenex.autosync.monitor.MonitoringService;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.megasync.R;
import com.cylenex.syncapp.locale.EditActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * What starts a sync in the background: the SyncJob work the scheduler enqueues, the launcher
 * shortcut, the automation plug-in and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * The extra under which the plug-in host passes the stored settings bundle, both to the edit
     * screen and with the fire broadcast.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    /**
     * The key inside that bundle holding the chosen action's spinner position.
     */
    private static final String ACTION = "com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION";
    private Application app;
    private FolderPair pair;
    private SyncState state;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A real temporary folder, so the pair's local side exists.
        pair = autosyncPair("sched@example.com", Files.createTempDirectory("local").toFile());
        state = SyncState.Companion.getInstance();
        // Starts recorded during setup are dropped, bind checks included, so each test counts only
        // its own.
        shadowOf(app).clearStartedServices();
    }

    /** An enabled pair, autosync on, Wi-Fi, a minute after a successful sync (next one in 1 h). */
    public static FolderPair autosyncPair(String email, File local) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FolderPair pair = new FolderPair(new TestCloud().signedIn(email));
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/R");
        pair.setEnabled(true);
        // Saving the pairs with autosync on makes the scheduler run once the looper idles, so each
        // test starts with one AutosyncJob pending.
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        network(ConnectivityManager.TYPE_WIFI);
        // Monitoring checks bind the service; this binder belongs to no live service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitoringService.class), new MonitoringService.ServiceBinder());
        SyncState state = SyncState.Companion.getInstance();
        long now = System.currentTimeMillis();
        // The last full sync started 60 s ago and ended 30 s later with status 0 and no retries
        // pending.
        state.setLastFullSyncStartTime(now - 60_000);
        state.setLastFullSyncEndTime(now - 30_000);
        state.setLastFullSyncStatus(0);
        state.setRetryCount(0);
        state.setSyncMode(SyncMode.NORMAL_SYNC);
        idle();
        return pair;
    }

    @Test
    public void dueScheduleEnqueuesAutosyncJobThatStartsNormalSync() throws Exception {
        schedule();
        List<WorkInfo> jobs = pending("AutosyncJob");
        assertEquals(1, jobs.size());
        // A sync shorter than the 1 h interval: the next one is due an hour after its start.
        assertEquals(state.getLastFullSyncStartTime() + TimeUnit.HOURS.toMillis(1), state.getLastSyncTime(), 1000);

        // Running the job starts the sync service in NORMAL_SYNC mode.
        Intent sync = run(jobs.get(0));
        assertEquals("NORMAL_SYNC", sync.getStringExtra("mode"));
    }

    @Test
    public void failedSyncIsRetriedUnderItsModeAndOfflineDropsTheRetry() throws Exception {
        long end = state.getLastFullSyncEndTime();
        // A failed sync with retry count 1 under MANUAL_SYNC gets a RetrySyncJob instead of an
        // autosync job. The retry is due 15 minutes after the failed sync ended.
        state.setLastFullSyncStatus(1);
        state.setRetryCount(1);
        state.setSyncMode(SyncMode.MANUAL_SYNC);
        schedule();
        assertEquals(0, pending("AutosyncJob").size());
        assertEquals(end + TimeUnit.MINUTES.toMillis(15), state.getLastSyncTime(), 1000);
        Intent retry = run(pending("RetrySyncJob").get(0));
        assertEquals("MANUAL_SYNC", retry.getStringExtra("mode"));
        // The sync started by the retry carries retryCount -1 and keeps the failed sync's mode.
        assertEquals(-1, retry.getIntExtra("retryCount", 0));

        // A failed scheduled sync is retried as an autosync job.
        state.setSyncMode(SyncMode.NORMAL_SYNC);
        schedule();
        // The same failure under NORMAL_SYNC gives an AutosyncJob, and the earlier RetrySyncJob is
        // no longer pending.
        assertEquals(1, pending("AutosyncJob").size());
        assertEquals(0, pending("RetrySyncJob").size());

        // Offline: the retry is dropped and nothing is scheduled.
        network(null);
        schedule();
        // Dropping the retry sets the count to 999, the value assertManualSync also expects on a
        // manual start, and resets the next sync time to 0.
        assertEquals(999, state.getRetryCount());
        assertEquals(0, pending("AutosyncJob").size() + pending("RetrySyncJob").size());
        assertEquals(0, state.getLastSyncTime());
    }

    @Test
    public void nothingScheduledWithoutAutosyncPairOrAccountAndKeptWhileSyncRuns() throws Exception {
        // setUp's save already queued this job.
        assertEquals(1, pending("AutosyncJob").size());
        SyncConditions.INSTANCE.setAutosyncEnabled(false);
        // With autosync off, schedule cancels the job and resets the next sync time to 0.
        schedule();
        assertEquals(0, pending("AutosyncJob").size());
        assertEquals(0, state.getLastSyncTime());

        SyncConditions.INSTANCE.setAutosyncEnabled(true);
        pair.setEnabled(false);
        // Saving the pairs on its own re-runs scheduling: with the only pair disabled the job is
        // gone, and re-enabling brings it back.
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
        idle();
        assertEquals(0, pending("AutosyncJob").size());

        pair.setEnabled(true);
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
        idle();
        assertEquals(1, pending("AutosyncJob").size());

        // While the sync service runs, the schedule stays as it is.
        state.setRunning(true);
        // The running flag plus a SyncService in the ActivityManager's service list counts as a
        // live sync. Even with the account logged out, the job stays queued.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SyncService.class);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setServices(Collections.singletonList(running));
        pair.getRemoteAccount().logout();
        schedule();
        assertEquals(1, pending("AutosyncJob").size());

        // A running flag without the service is stale: it is cleared and the logged-out account
        // cancels the job.
        shadowOf(am).setServices(new ArrayList<>());
        schedule();
        assertEquals(false, state.isRunning());
        assertEquals(0, pending("AutosyncJob").size());
    }

    @Test
    public void customSlotThatHasBegunRunsNextWeek() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // With the interval at -1, the day and hour sets decide the schedule. Days are java.time
        // values from 1 (Monday) to 7 (Sunday).
        AppContextHolder.INSTANCE.getPreferences().edit()
                .putLong("PREF_AUTOSYNC_INTERVAL", -1)
                .putStringSet("PREF_AUTOSYNC_DAYS", Collections.singleton(String.valueOf(now.getDayOfWeek().getValue())))
                .putStringSet("PREF_AUTOSYNC_HOURS", Collections.singleton(String.valueOf(now.getHour())))
                .commit();
        schedule();
        // The current hour's slot has already begun, so the next one is the same hour a week
        // later. For example, a run at 14:25 on a Wednesday expects next Wednesday at 14:00,
        // within 1 s.
        long slot = now.truncatedTo(ChronoUnit.HOURS).plusDays(7).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(slot, state.getLastSyncTime(), 1000);
        assertEquals(1, pending("AutosyncJob").size());
    }

    public static void network(Integer type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // null clears the active network, which the scheduler sees as offline. Otherwise a
        // connected network of the given ConnectivityManager type is set.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The scheduler's re-check, as receivers and syncs ask for it. */
    public static void schedule() {
        SyncScheduler.INSTANCE.scheduleAutosyncUpdate();
        idle();
    }

    public static void idle() {
        // Runs every task already due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work of the tag that has not finished (cancelled work stays in WorkManager's list). */
    public static List<WorkInfo> pending(String tag) throws Exception {
        List<WorkInfo> result = new ArrayList<>();
        // getWorkInfosByTag returns a future, and get blocks until WorkManager answers.
        for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get()) {
            if (!info.getState().isFinished()) result.add(info);
        }
        return result;
    }

    @Test
    public void shortcutStartsManualSyncUnlessOneRuns() {
        Intent shortcut = new Intent("shortcutSyncNow").setClassName(app, Shortcut.class.getName());
        // The shortcut activity finishes right after create. With a sync running, it starts
        // nothing and shows the already-running toast instead.
        assertTrue(Robolectric.buildActivity(Shortcut.class, shortcut).create().get().isFinishing());
        assertManualSync();
        assertEquals(app.getString(R.string.syncStartedMessage), ShadowToast.getTextOfLatestToast());

        state.setRunning(true);
        Robolectric.buildActivity(Shortcut.class, shortcut).create();
        assertTrue(syncsStarted().isEmpty());
        assertEquals(app.getString(R.string.syncAlreadyRunningMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pluginEditScreenReturnsActionsThatDoWhatTheySay() {
        Bundle stored = new Bundle();
        // Position 2 is stored, so the spinner opens on it. The title joins the host's breadcrumb
        // with the app name.
        stored.putInt(ACTION, 2);
        EditActivity screen = editScreen(stored);
        assertEquals(2, ((Spinner) screen.findViewById(R.id.action_spinner)).getSelectedItemPosition());
        assertEquals("Profile > " + app.getString(R.string.app_name), screen.getTitle().toString());
        // Back saves: the result carries the bundle and a blurb naming the action, and firing that
        // bundle turns autosync off.
        Bundle disable = choose(screen, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Disable autosync", shadowOf(screen).getResultIntent().getStringExtra(
                "com.twofortyfouram.locale.intent.extra.BLURB"));
        fire(disable);
        assertFalse(SyncConditions.INSTANCE.isAutosyncEnabled());

        // Each monitoring check binds and then unbinds once, so the list of unbound connections
        // grows by one.
        int checks = shadowOf(app).getUnboundServiceConnections().size();
        fire(choose(editScreen(null), 1));
        assertTrue(SyncConditions.INSTANCE.isAutosyncEnabled());
        // Monitoring is checked again: the service is bound once.
        assertEquals(checks + 1, shadowOf(app).getUnboundServiceConnections().size());

        // Position 0 starts a manual sync, unless one is already running.
        fire(choose(editScreen(null), 0));
        assertManualSync();
        state.setRunning(true);
        fire(choose(editScreen(null), 0));
        assertTrue(syncsStarted().isEmpty());
    }

    @Test
    public void syncPushStartsSyncAndCheckServicesRechecksMonitoring() throws Exception {
        FirebaseMessageService push = Robolectric.buildService(FirebaseMessageService.class).create().get();
        // The sync action starts a manual sync, unless one is already running.
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "sync")));
        assertManualSync();
        state.setRunning(true);
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "sync")));
        assertTrue(syncsStarted().isEmpty());

        // An AppStarterJob is already pending here. check_services replaces it with a new one,
        // with a different id, and re-runs the monitoring check.
        UUID starter = pending("AppStarterJob").get(0).getId();
        int checks = shadowOf(app).getUnboundServiceConnections().size();
        state.setRunning(false);
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "check_services")));
        idle();
        assertEquals(checks + 1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(1, pending("AppStarterJob").size());
        assertNotEquals(starter, pending("AppStarterJob").get(0).getId());
    }

    private EditActivity editScreen(Bundle stored) {
        // The edit intent as the plug-in host sends it: a breadcrumb for the title, plus the
        // stored bundle, which is null for a new setting.
        return Robolectric.buildActivity(EditActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Profile").putExtra(BUNDLE, stored)).setup().get();
    }

    /** Chooses the action at the position and presses Back; returns the bundle the screen gives. */
    private Bundle choose(EditActivity screen, int position) {
        ((Spinner) screen.findViewById(R.id.action_spinner)).setSelection(position);
        // Back is how the screen saves; it finishes with the bundle for the chosen action.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent().getBundleExtra(BUNDLE);
    }

    /** The plug-in host fires the setting. */
    private void fire(Bundle bundle) {
        // The broadcast is delivered through the main looper, so the idle lets the receiver run.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle));
        idle();
    }

    private void assertManualSync() {
        // Exactly one SyncService start since the last read, in MANUAL_SYNC mode with retryCount
        // 999.
        List<Intent> syncs = syncsStarted();
        assertEquals(1, syncs.size());
        assertEquals("MANUAL_SYNC", syncs.get(0).getStringExtra("mode"));
        assertEquals(999, syncs.get(0).getIntExtra("retryCount", 0));
    }

    /** Lets WorkManager run the work now, as when it is due; returns the sync it started. */
    public static Intent run(WorkInfo work) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startWork hands the job straight to WorkManager's processor instead of waiting for its
        // scheduled time.
        WorkManagerImpl.getInstance(app).startWork(work.getId().toString());
        WorkInfo.State workState = null;
        // Polls up to 500 times, each with an idle and a 10 ms sleep (about 5 s), until the work
        // reaches a finished state. A state still null or unfinished at the end fails the
        // SUCCEEDED check.
        for (int i = 0; i < 500 && (workState == null || !workState.isFinished()); i++) {
            idle();
            Thread.sleep(10);
            workState = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workState);
        List<Intent> syncs = syncsStarted();
        assertEquals(1, syncs.size());
        return syncs.get(0);
    }

    /** The syncs started since the last call (Robolectric also lists bound services as started). */
    public static List<Intent> syncsStarted() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> syncs = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Only starts of SyncService by exact class name count. Bound services listed as
            // started are skipped.
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                // Only a service the manifest declares can start.
                assertNotNull(app.getPackageManager().resolveService(intent, 0));
                syncs.add(intent);
            }
        }
        // Clearing after each read means each call sees only the starts made since the previous
        // one.
        shadowOf(app).clearStartedServices();
        return syncs;
    }
}
