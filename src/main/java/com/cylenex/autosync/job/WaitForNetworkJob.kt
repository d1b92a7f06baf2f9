/*
 * Builds two one-time requests for this same class under separate tags, one requiring a CONNECTED
 * network and the other an UNMETERED one. Either one leads to the same doWork, which only starts
 * SyncRunner. TAG is used only in log lines, and the two network tags are what a and c are called
 * with. unscheduleSelf makes the a call for both tags.
 */
package com.cylenex.autosync.job

import android.content.Context

import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cylenex.autosync.sync.SyncRunner

import tt.AppContext
import tt.AppLog
import tt.Constraints
import tt.OneTimeWorkRequest

/**
 * Waits for network availability and then runs the synchronizer
 */
class WaitForNetworkJob(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object Scheduler {
        private const val TAG = "WaitForNetworkJob"
        private const val WAIT_FOR_ANY_NETWORK_TAG = "WaitForAnyNetwork"
        private const val WAIT_FOR_UNMETERED_NETWORK_TAG = "WaitForUnmeteredNetwork"

        fun scheduleSelf() {
            AppLog.log("{}.scheduleSelf", TAG)
            val workManager = WorkManager.getInstance(AppContext.get())

            // NetworkType.CONNECTED is met by any working connection, metered or not, so this
            // request's constraint is the looser of the two.
            val anyNetworkJobState = OneTimeWorkRequest.Builder(
                WaitForNetworkJob::class.java
            ).a(WAIT_FOR_ANY_NETWORK_TAG)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).build()

            // Cancel the previous request with this tag, then enqueue the new one
            workManager.a(WAIT_FOR_ANY_NETWORK_TAG)
            workManager.c(anyNetworkJobState)

            // This request keeps its own tag, separate from the CONNECTED request above.
            val unmeteredNetworkJobState = OneTimeWorkRequest.Builder(
                WaitForNetworkJob::class.java
            ).a(WAIT_FOR_UNMETERED_NETWORK_TAG)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build()
                ).build()

            // The a-then-c sequence is repeated here for the unmetered tag, since a call made with
            // one tag does not cover the other.
            workManager.a(WAIT_FOR_UNMETERED_NETWORK_TAG)
            workManager.c(unmeteredNetworkJobState)
        }

        fun unscheduleSelf() {
            AppLog.log("{}.unscheduleSelf", TAG)
            val workManager = WorkManager.getInstance(AppContext.get())
            workManager.a(WAIT_FOR_ANY_NETWORK_TAG)
            workManager.a(WAIT_FOR_UNMETERED_NETWORK_TAG)
        }
    }

    /**
     * Both requests run this same body, so whichever one runs starts the sync and reports success.
     */
    override fun doWork(): Result {
        AppLog.log("{}.doWork - enter", TAG)
        SyncRunner.startSync()
        AppLog.log("{}.doWork - exit", TAG)
        return Result.success()
    }
}
