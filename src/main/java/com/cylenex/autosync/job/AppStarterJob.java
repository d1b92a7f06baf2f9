/*
 * Periodically stops the monitoring service and then asks SyncScheduler for a monitoring check.
 * scheduleSelf replaces any earlier AppStarterJob work with one periodic request. Each run calls
 * stopMonitoring and polls the service's running flag once a second until it clears or 30 checks
 * pass, then schedules the check.
 */
package com.cylenex.autosync.job;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ui.AppContextHolder;
import app.ui.Logger;

import com.cylenex.autosync.monitor.MonitoringService;
import com.cylenex.autosync.sync.SyncScheduler;

import java.util.concurrent.TimeUnit;

public final class AppStarterJob extends Worker {
    public static final Companion companion = new Companion();

    public AppStarterJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger.info("{}.doWork", "AppStarterJob");
        MonitoringService.companion.stopMonitoring();
        // Wait up to 30 seconds for the monitoring service to stop
        for (int attempt = 1; attempt < 31; attempt++) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            // Checked after each sleep, so the earliest exit is one second after stopMonitoring.
            // An interrupted sleep is ignored and the loop just checks again.
            if (!MonitoringService.companion.isMonitoring()) {
                break;
            }
        }
        // Reached whether or not the service actually stopped, and the job always reports success.
        SyncScheduler.INSTANCE.scheduleMonitoringCheck();
        return ListenableWorker.Result.success();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void scheduleSelf() {
            Logger.info("{}.scheduleSelf", "AppStarterJob");
            WorkManager manager = WorkManager.getInstance(AppContextHolder.INSTANCE.getAppContext());
            // Runs every 60 minutes, the first run no sooner than 5 minutes after enqueue; the tag
            // lets an earlier schedule be cancelled before this one is enqueued.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                            AppStarterJob.class, 60L, TimeUnit.MINUTES)
                    .setInitialDelay(5L, TimeUnit.MINUTES)
                    .addTag("AppStarterJob").build();
            // Cancelling by the same tag first means a second call replaces the earlier schedule
            // instead of adding one, and the 5-minute initial delay starts over.
            manager.cancelAllWorkByTag("AppStarterJob");
            manager.enqueue(workRequest);
        }
    }
}
