/*
 * Runs as a recurring worker that starts a sync only when SyncSettings enables it, and may then
 * schedule the charger and network waiting jobs. The companion Scheduler builds a periodic request
 * for this class from 60 and TimeUnit.MINUTES, tags it with TAG, and calls a(TAG) before
 * c(request). unscheduleSelf repeats only the a(TAG) call.
 */
package com.cylenex.autosync.job

import android.content.Context

import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cylenex.autosync.sync.SyncRunner
import com.cylenex.autosync.sync.SyncSettings

import java.util.concurrent.TimeUnit

import tt.AppContext
import tt.AppLog
import tt.PeriodicWorkRequest

class AutosyncMonitorJob(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object Scheduler {
        private const val TAG = "AutosyncMonitorJob"

        fun scheduleSelf() {
            AppLog.log("{}.scheduleSelf", TAG)
            val workManager = WorkManager.getInstance(AppContext.get())
            val request = PeriodicWorkRequest.Builder(
                AutosyncMonitorJob::class.java, 60, TimeUnit.MINUTES
            ).a(TAG).build()
            // Cancel the previous request with this tag, then enqueue the new one
            workManager.a(TAG)
            workManager.c(request)
        }

        fun unscheduleSelf() {
            AppLog.log("{}.unscheduleSelf", TAG)
            val workManager = WorkManager.getInstance(AppContext.get())
            workManager.a(TAG)
        }
    }

    /**
     * Returns success on every path, even when sync is disabled and nothing runs, so no retry or
     * failure result ever comes from here.
     */
    override fun doWork(): Result {
        AppLog.log("{}.doWork - enter", TAG)

        if (SyncSettings.isSyncEnabled) {
            SyncRunner.startSync()

            // Both one-time jobs are scheduled only when isChargerRequired is false and only after
            // the sync has been started.
            if (!SyncSettings.isChargerRequired) {
                WaitForChargerJob.scheduleSelf()
                WaitForNetworkJob.scheduleSelf()
            }
        }

        AppLog.log("{}.doWork - exit", TAG)
        return Result.success()
    }
}
