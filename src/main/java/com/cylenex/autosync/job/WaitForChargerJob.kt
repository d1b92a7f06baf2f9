/*
 * Defines a one-time worker that only starts SyncRunner, and AutosyncMonitorJob schedules it.
 * scheduleSelf attaches TAG and a Constraints built with c(true) to the request, then calls a(TAG)
 * followed by c(request). unscheduleSelf makes only the a(TAG) call, with the same tag.
 */
package com.cylenex.autosync.job

import android.content.Context

import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cylenex.autosync.sync.SyncRunner

import tt.AppContext
import tt.AppLog
import tt.Constraints
import tt.OneTimeWorkRequest

class WaitForChargerJob(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object Scheduler {
        private const val TAG = "WaitForChargerJob"

        /**
         * Each call builds a fresh request, so calling this from every monitor run goes through
         * the same a-then-c sequence each time.
         */
        fun scheduleSelf() {
            AppLog.log("{}.scheduleSelf", TAG)
            val workManager = WorkManager.getInstance(AppContext.get())
            val request = OneTimeWorkRequest.Builder(
                WaitForChargerJob::class.java
            ).a(TAG)
                .setConstraints(
                    Constraints.Builder()
                        .c(true)
                        .build()
                ).build()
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
     * Starts the sync and reports success whatever the sync does, so the result never signals
     * failure or a retry.
     */
    override fun doWork(): Result {
        AppLog.log("{}.doWork - enter", TAG)
        SyncRunner.startSync()
        AppLog.log("{}.doWork - exit", TAG)
        return Result.success()
    }
}
