/*
 * Robolectric tests of MonitoringService. Each test gets a fresh temporary folder as the local
 * side of an autosync folder pair. It builds the service through create(), then drives it through
 * the companion's checkMonitoring, file writes into the watched folder, charger and network
 * broadcasts, or AppStarterJob. WorkManager work is then checked with the SchedulingTest helpers
 * pending, schedule, run and idle. The SyncState singleton is the shared state: the watchers put
 * paths into its instant-upload queue, and the helpers drain it. tearDown destroys any service
 * still held in the field, so a test that destroys it itself sets the field to null first.
 */
package com.cylenex.autosync.monitor;

import static com.cylenex.autosync.job.SchedulingTest.autosyncPair;
import static com.cylenex.autosync.job.SchedulingTest.idle;
import static com.cylenex.autosync.job.SchedulingTest.network;
import static com.cylenex.autosync.job.SchedulingTest.pending;
import static com.cylenex.autosync.job.SchedulingTest.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.IBinder;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import app.ui.AppContextHolder;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.job.AppStarterJob;
import com.cylenex.autosync.job.SchedulingTest;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.SyncTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/** The monitoring service: its start and stop, the instant-upload watchers and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private Application app;
    private File local;
    private FolderPair pair;
    private SyncState state;
    /**
     * Non-null only while a service built by create() is still alive; tearDown relies on this to
     * destroy it exactly once.
     */
    private ServiceController<MonitoringService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new directory per test, so files written by one test are never seen by another test's
        // watchers.
        local = Files.createTempDirectory("watched").toFile();
        pair = autosyncPair("monitor@example.com", local);
        // The singleton the monitor writes its instant-upload queue into; the polling helpers
        // drain it to see what was queued.
        state = SyncState.Companion.getInstance();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Runs onDestroy for a service the test left alive; idle then runs whatever the
            // destroy posted, before the next test starts.
            service.destroy();
            idle();
        }
    }

    /** The service as the system creates it; a bind gets its real binder. */
    private MonitoringService create() {
        // create() runs only onCreate; a test that needs onStartCommand calls startCommand on the
        // controller itself.
        service = Robolectric.buildService(MonitoringService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, MonitoringService.class));
        // Registers the service's own binder with the shadow application, so any bindService for
        // this component receives it; without this, a bind would get no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitoringService.class), binder);
        return service.get();
    }

    @Test
    public void monitoringStartsInForegroundWhileSyncIsNeededAndStopsWithAutosyncOff() {
        MonitoringService monitoring = create();
        // The count before the check, so the assertion below can show that checkMonitoring bound
        // the service and then released that connection.
        int unbinds = shadowOf(app).getUnboundServiceConnections().size();
        MonitoringService.companion.checkMonitoring();
        idle();
        assertNotNull(shadowOf(monitoring).getLastForegroundNotification());
        // Exactly one more unbound connection: the bind used to move the service into the
        // foreground was released again.
        assertEquals(unbinds + 1, shadowOf(app).getUnboundServiceConnections().size());
        // Delivers the start command as the system would after a start request; only then does
        // isMonitoring report true.
        service.startCommand(0, 1);
        assertTrue(MonitoringService.companion.isMonitoring());

        // A pending retry keeps it even with autosync off.
        SyncConditions.INSTANCE.setAutosyncEnabled(false);
        state.setLastFullSyncStatus(1);
        state.setRetryCount(1);
        MonitoringService.companion.checkMonitoring();
        // No stop request is recorded while a retry count above zero is pending.
        assertNull(shadowOf(app).getNextStoppedService());

        state.setRetryCount(0);
        MonitoringService.companion.checkMonitoring();
        // With the retry count back at 0 and autosync off, checkMonitoring asks the system to stop
        // the service.
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        idle();
        assertFalse(MonitoringService.companion.isMonitoring());
    }

    @Test
    public void newFileInInstantUploadFolderIsQueuedAndRunsInstantUpload() throws Exception {
        create();
        File photo = new File(local, "photo.jpg");
        // A new file in the watched folder; instantUploadJobs then polls until the watcher has
        // queued it and work has been scheduled.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        List<WorkInfo> jobs = instantUploadJobs();
        // Runs the scheduled work and gets the sync intent it started, whose mode extra tells
        // which kind of sync it is.
        Intent sync = SchedulingTest.run(jobs.get(0));
        assertEquals("INSTANT_UPLOAD_SYNC", sync.getStringExtra("mode"));
        // The queue holds the new photo and nothing else.
        assertEquals(Collections.singleton(photo.getPath()), new HashSet<>(state.drainInstantQueue()));

        // The next normal sync is due in 20 s: no instant upload before it.
        state.enqueueInstantUpload(photo.getPath());
        // 3,580,000 ms is 59 min 40 s before now.
        state.setLastFullSyncStartTime(System.currentTimeMillis() - 3_580_000);
        schedule();
        assertEquals(0, pending("InstantUploadJob").size());
        // The file stays queued, but schedule leaves only the autosync job pending.
        assertEquals(1, pending("AutosyncJob").size());
    }

    @Test
    public void changedSyncedFileIsUploadedByTheInstantUploadJob() throws Exception {
        SyncSettings.getInstance().setLastRemoteCheck(System.currentTimeMillis());
        // Free-space queries for the local folder now report 1,048,576 blocks for each of the
        // three counts.
        ShadowStatFs.registerStats(local, 1 << 20, 1 << 20, 1 << 20);
        File start = new File(local, "start.txt");
        Files.writeString(start.toPath(), "start");
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        // The manual sync is carried out to its end, so start.txt is already a synced file before
        // monitoring starts.
        SyncTestBase.serve(SchedulingTest.syncsStarted().get(0));
        create();
        // Saved as editors save: a new copy moved over the file (the stand-in file watcher reports
        // no finished write of a file changed in place).
        Path copy = Files.writeString(Files.createTempFile("start", ".txt"), "start changed");
        // REPLACE_EXISTING is needed because start.txt already exists; without it the move fails.
        Files.move(copy, start.toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<WorkInfo> jobs = instantUploadJobs();
        assertEquals(1, jobs.size());
        SyncTestBase.serve(SchedulingTest.run(jobs.get(0)));
        File drive = new File(System.getProperty("cloud.stub.dir"), "monitor@example.com/drive");
        // The remote copy now holds the new text, so the instant-upload job uploaded the change.
        assertEquals("start changed", Files.readString(new File(drive, "R/start.txt").toPath()));
    }

    @Test
    public void onlyEligibleFilesOfWatchedFoldersAreQueued() throws Exception {
        File sub = new File(local, "sub");
        sub.mkdirs();
        pair.setExcludeNamePatterns("*.tmp");
        // Saved disabled first, so the service is created without a watcher for this pair.
        pair.setEnabled(false);
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
        create();
        // Saving the pairs sets the watchers up again.
        pair.setEnabled(true);
        FolderPair.Companion.savePairs(Collections.singletonList(pair));
        // Returns only once a file written into local has been queued, so the watcher re-created
        // by the save is running.
        awaitWatched(local);

        // Events of one folder come in order: the hidden and excluded files are seen first.
        Files.write(new File(sub, ".hidden").toPath(), new byte[]{1});
        Files.write(new File(sub, "part.tmp").toPath(), new byte[]{1});
        File kept = new File(sub, "kept.txt");
        Files.write(kept.toPath(), new byte[]{1});
        Set<String> queued = new HashSet<>();
        // Waits up to 500 rounds of about 10 ms each for kept.txt. The two files written before it
        // belong to the same folder, so by now they would have been queued had they been eligible.
        assertTrue(queued(kept, 500, queued));
        assertFalse(queued.contains(new File(sub, ".hidden").getPath()));
        assertFalse(queued.contains(new File(sub, "part.tmp").getPath()));

        // A folder made while monitoring gets its own watcher.
        File later = new File(local, "later");
        later.mkdirs();
        // Fails with an AssertionError if no file written into the new folder is queued within 50
        // attempts.
        awaitWatched(later);
    }

    @Test
    public void chargerAndNetworkChangesRecheckConditions() throws Exception {
        // Committed before create(), so the service starts with charging-only autosync already on.
        AppContextHolder.INSTANCE.getPreferences().edit().putBoolean("PREF_AUTOSYNC_CHARGING_ONLY", true).commit();
        create();
        assertEquals(1, pending("AutosyncJob").size());
        // A plugged value of 0 reports the device as not plugged in, so charging-only autosync
        // cancels the pending job.
        battery(0);
        assertEquals(0, pending("AutosyncJob").size());
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(1, pending("AutosyncJob").size());

        // Wi-Fi only (the default): mobile data cancels, Wi-Fi brings it back.
        network(ConnectivityManager.TYPE_MOBILE);
        // The connectivity broadcast makes the monitor check its conditions again after the
        // network type changed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0, pending("AutosyncJob").size());
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, pending("AutosyncJob").size());
    }

    @Test
    public void appStarterJobRestartsMonitoring() throws Exception {
        create();
        service.startCommand(0, 1);
        // Counted after the start, so the final check sees exactly the one connection the restart
        // bound and released.
        int binds = shadowOf(app).getUnboundServiceConnections().size();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        AtomicReference<Object> result = new AtomicReference<>();
        // doWork runs on its own thread, because this thread must answer its stop request by
        // destroying the service while doWork is still running.
        Thread job = new Thread(() -> result.set(new AppStarterJob(app, params).doWork()));
        job.start();
        // The system destroys the service it was asked to stop.
        Intent stopped = null;
        // Polls up to 500 times, about 10 ms apart, for the stop request sent by the job.
        for (int i = 0; i < 500 && (stopped = shadowOf(app).getNextStoppedService()) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(stopped);
        service.destroy();
        service = null;
        // Waits at most 5 s; if the job is still running, result stays null and the assertion
        // below fails.
        job.join(5000);
        assertEquals(androidx.work.ListenableWorker.Result.success(), result.get());
        idle();
        assertEquals(binds + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private void battery(int plugged) {
        // Sticky, so a receiver that registers later still gets this state; the level is fixed at
        // 80 of 100, and only the plugged value varies.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
    }

    /** The instant-upload work, once the monitor has queued a file and asked for a schedule. */
    private static List<WorkInfo> instantUploadJobs() throws Exception {
        List<WorkInfo> jobs = pending("InstantUploadJob");
        // Up to 500 rounds of idle and a 10 ms sleep. Idling lets the work the monitor posts run
        // before the next check. The list may come back empty, and then callers fail at get(0) or
        // at the size check.
        for (int i = 0; i < 500 && jobs.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
            jobs = pending("InstantUploadJob");
        }
        return jobs;
    }

    /** Writes files into dir until the monitor queues one (a new watcher may be starting). */
    private Set<String> awaitWatched(File dir) throws Exception {
        Set<String> queued = new HashSet<>();
        // Writes f0.txt, f1.txt and so on, giving each up to 20 rounds, since events that arrive
        // before a new watcher is ready are missed.
        for (int i = 0; i < 50; i++) {
            File file = new File(dir, "f" + i + ".txt");
            Files.write(file.toPath(), new byte[]{1});
            if (queued(file, 20, queued)) return queued;
        }
        throw new AssertionError("not watched: " + dir);
    }

    /** Takes what the monitor queues into the set, until the file is among it. */
    private boolean queued(File file, int tries, Set<String> into) throws InterruptedException {
        // Stops as soon as the file is in the set. Every path drained along the way is kept in it,
        // so the caller can also check which other files were queued.
        for (int i = 0; i < tries && !into.contains(file.getPath()); i++) {
            idle();
            Thread.sleep(10);
            into.addAll(state.drainInstantQueue());
        }
        return into.contains(file.getPath());
    }
}
