/*
 * Keeps at most one tagged SyncJob queued in WorkManager and records its planned run time in
 * SyncState.lastSyncTime. The public entry points post work to the main thread, which calls
 * refreshSchedules: it refreshes BatteryReceiver, then updates the normal schedule, then the
 * instant-upload schedule. That order matters because the instant-upload check reads the
 * lastSyncTime that the normal update has just set or cleared. Both updates use SyncConditions for
 * the gates and return early while SyncService is running.
 */
package com.cylenex.autosync.sync

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cylenex.autosync.app.SyncService
import com.cylenex.autosync.job.SyncJob
import com.cylenex.autosync.monitor.MonitoringService
import com.cylenex.autosync.util.BatteryOptimizer
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.ui.AppContextHolder
import app.ui.BatteryReceiver
import app.ui.Logger
import app.ui.MainThreadPoster
import app.ui.RemoteAccount

/**
 * Sync Scheduler - Schedules and manages sync jobs
 * Schedules both retry and autosync jobs via WorkManager
 */
object SyncScheduler {
    /**
     * Serves both as the instant-upload delay and as the minimum gap needed before the next full
     * sync for an instant upload to be worth scheduling.
     */
    private val INSTANT_UPLOAD_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30)
    /**
     * Used when the computed sync time has already passed and no sync is recorded as scheduled.
     */
    private val CATCH_UP_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(120)

    @Synchronized
    private fun cancelInstantUploadJob() {
        val wm = WorkManager.getInstance(AppContextHolder.INSTANCE.appContext)
        wm.cancelAllWorkByTag("InstantUploadJob")
    }

    @Synchronized
    private fun cancelAutosyncJob() {
        val wm = WorkManager.getInstance(AppContextHolder.INSTANCE.appContext)
        wm.cancelAllWorkByTag("AutosyncJob")
        // Zeroing lastSyncTime marks that nothing is scheduled, so a later normal update takes the
        // catch-up path and the instant-upload check cancels, because 0 is never later than now
        // plus 30 s.
        val state = SyncState.instance
        state.lastSyncTime = 0
        state.notifyChanged()
    }

    /**
     * Runs on the main thread; the duration logged includes the time the post waited in the queue.
     */
    private fun runCheckMonitoringAndUpdate(startTimeMillis: Long) {
        MonitoringService.companion.checkMonitoring()
        refreshSchedules()
        Logger.info("SyncScheduler.checkMonitoringAndUpdateScheduleAsync: {} ms", System.currentTimeMillis() - startTimeMillis)
    }

    private fun computeNextAutosyncTime(): Long {
        val settings = SyncSettings.get()
        val state = SyncState.instance

        // A negative interval with both day and hour selections means a weekly custom schedule.
        // Day values go to DayOfWeek.of, which accepts 1 (Monday) to 7, and hours go to atTime on
        // the hour. Example: on Wednesday at 15:00 with day 3 and hours 9 and 18, the 9:00 slot
        // gets pushed one week ahead, so today's 18:00 is the earliest.
        if (settings.syncIntervalMillis < 0 && settings.daysOfWeek.isNotEmpty() && settings.timesOfDay.isNotEmpty()) {
            // Custom schedule: find the next upcoming day/time from selections
            val candidateTimes = ArrayList<Long>()
            val today = LocalDate.now()
            for (day in settings.daysOfWeek) {
                val targetDate = today.with(TemporalAdjusters.nextOrSame(
                    DayOfWeek.of(day.toInt())))
                for (hour in settings.timesOfDay) {
                    val candidateDateTime = targetDate.atTime(hour.toInt(), 0)
                    val candidateMillis = candidateDateTime.atZone(ZoneId.systemDefault())
                        .toInstant().toEpochMilli()
                    if (candidateMillis > System.currentTimeMillis()) {
                        candidateTimes.add(candidateMillis)
                    } else {
                        // Same week slot already passed, schedule it next week
                        candidateTimes.add(candidateMillis + TimeUnit.DAYS.toMillis(7))
                    }
                }
            }
            candidateTimes.sort()
            // The list cannot be empty here, because both selections were checked to be non-empty.
            return candidateTimes.first()
        }

        // Counts from the last start when the interval is longer than the last run, and otherwise
        // from the last end. Example: with a 1 h interval, a run from 10:00 to 10:20 gives 11:00,
        // but a run from 10:00 to 11:30 gives 12:30. A negative interval without day and hour
        // selections falls back to 1 h after the end time.
        val actualSyncDuration = state.lastFullSyncEndTime - state.lastFullSyncStartTime
        return (if (settings.syncIntervalMillis > actualSyncDuration) state.lastFullSyncStartTime else state.lastFullSyncEndTime) + (
            if (settings.syncIntervalMillis < 0) TimeUnit.HOURS.toMillis(1) else settings.syncIntervalMillis
        )
    }

    private fun scheduleJob(jobTag: String, delayMillis: Long) {
        // Zero or negative delays, such as an overdue time, become 1 s.
        val actualDelayMillis = if (delayMillis <= 0) 1000L else delayMillis

        val workRequest = OneTimeWorkRequest.Builder(SyncJob::class.java)
            .addTag(jobTag)
            .setInitialDelay(actualDelayMillis, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        val wm = WorkManager.getInstance(AppContextHolder.INSTANCE.appContext)
        // Cancelling all three tags first means the new request replaces whichever job was
        // pending.
        wm.cancelAllWorkByTag("AutosyncJob")
        wm.cancelAllWorkByTag("RetrySyncJob")
        wm.cancelAllWorkByTag("InstantUploadJob")
        wm.enqueue(workRequest)

        val nextExecutionTime = System.currentTimeMillis() + actualDelayMillis
        // Instant uploads leave lastSyncTime untouched, so it keeps pointing at the next full
        // sync.
        if (jobTag == "AutosyncJob" || jobTag == "RetrySyncJob") {
            val state = SyncState.instance
            state.lastSyncTime = nextExecutionTime
            state.notifyChanged()
        }
        Logger.info("{} scheduled to run at {}", jobTag, SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(nextExecutionTime))
    }

    private fun isSyncServiceRunning(): Boolean {
        val st = SyncState.instance
        // The stored running flag is checked against the services ActivityManager reports. If no
        // service matches this package and SyncService class, the flag is cleared so the schedules
        // are no longer skipped.
        if (st.checkRunningState()) {
            val ctx = AppContextHolder.INSTANCE.appContext
            val packageName = ctx.packageName
            val syncServiceName = SyncService::class.java.name

            val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE) as MutableList<ActivityManager.RunningServiceInfo>
            for (serviceInfo in runningServices) {
                val serviceName = serviceInfo.service.className
                if (TextUtils.equals(serviceInfo.service.packageName, packageName) && TextUtils.equals(serviceName, syncServiceName)) {
                    return true // Service is running
                }
            }
            SyncState.instance.setRunning(false)
        }
        return false
    }

    private fun refreshSchedules() {
        BatteryReceiver.refresh()
        updateNormalSyncSchedule()
        updateInstantUploadsSchedule()
    }

    private fun runUpdateAutosync(startTimeMillis: Long) {
        refreshSchedules()
        Logger.info("SyncScheduler.updateAutosyncScheduleAsync: {} ms", System.currentTimeMillis() - startTimeMillis)
    }

    @Synchronized
    private fun updateInstantUploadsSchedule() {
        val isSyncRunning = isSyncServiceRunning()
        if (isSyncRunning) {
            Logger.info("SyncScheduler.updateInstantUploadsSchedule: sync is running")
            return
        }

        val state = SyncState.instance
        val allAccountsLoggedOut = RemoteAccount.getRemoteAccounts().none { it.isLoggedIn() }

        // The cleanup runs before hasInstantQueue is read. The job is cancelled unless every gate
        // passes. Example: at 12:00:00 with the next sync at 12:00:20, the upload is not scheduled
        // because the full sync comes first.
        state.cleanupInstantUploads()
        // Instant uploads are only scheduled when the next sync is more than the upload delay away
        if (allAccountsLoggedOut || !SyncConditions.isAutosyncAllowed() || !SyncConditions.hasInstantUploadPair() || !state.hasInstantQueue ||
            state.lastSyncTime <= System.currentTimeMillis() + INSTANT_UPLOAD_DELAY_MILLIS) {
            cancelInstantUploadJob()
            return
        }
        scheduleJob("InstantUploadJob", INSTANT_UPLOAD_DELAY_MILLIS)
    }

    @Synchronized
    private fun updateNormalSyncSchedule() {
        val isSyncRunning = isSyncServiceRunning()
        if (isSyncRunning) {
            Logger.info("SyncScheduler.updateNormalSyncSchedule: sync is running")
            return
        }

        val settings = SyncSettings.get()
        val state = SyncState.instance
        val allAccountsLoggedOut = RemoteAccount.getRemoteAccounts().none { it.isLoggedIn() }
        Logger.debug("SyncScheduler.updateNormalSyncSchedule: isAutosyncAllowedForAnyFolderPair() => {}", SyncConditions.isAutosyncAllowed())
        Logger.debug("SyncScheduler.updateNormalSyncSchedule: allAccountsLoggedOut => {}", allAccountsLoggedOut)
        // Statuses 0 and 2 are the same two that isSyncInProgress treats as not needing a retry.
        val syncStatusComplete = state.lastFullSyncStatus == 0 ||
            state.lastFullSyncStatus == 2
        var hasNeedForRetry = SyncConditions.isSyncInProgress()
        // A retry is kept only when canSyncNow() is true; otherwise retryCount 999
        // drops it.
        if (hasNeedForRetry && !BatteryOptimizer.canSyncNow()) {
            // We are offline,
            // cancel any pending retry and reschedule for next normal sync using the schedule
            Logger.info("SyncScheduler.updateNormalSyncSchedule: device is offline, cancel pending retry")
            // 999 lifts retryCount above the limit checked by isSyncInProgress whenever maxRetries
            // is below 999, so later updates also see no retry pending.
            state.retryCount = 999
            hasNeedForRetry = false
        }

        // The first branch has priority; the second cancels even a pending retry when no account
        // is logged in.
        if (!SyncConditions.isAutosyncAllowed() && !hasNeedForRetry) {
            // Autosync is not allowed and no retry is pending: cancel any scheduled autosync
            cancelAutosyncJob()
            return
        } else if (allAccountsLoggedOut) {
            // All accounts are logged out: cancel any scheduled autosync
            cancelAutosyncJob()
            return
        }

        var nextSyncTime = computeNextAutosyncTime()
        // A retry replaces the normal time only when it comes earlier. Example: last end 10:00,
        // retry delay 5 min, next autosync 11:00 gives 10:05. Otherwise the retry is dropped and
        // its count reset.
        if (!syncStatusComplete && hasNeedForRetry) {
            val  retryTime = state.lastFullSyncEndTime + settings.retryDelayMillis
            if (retryTime < nextSyncTime) nextSyncTime = retryTime
            else {
                state.retryCount = 0
                hasNeedForRetry = false
            }
        } else {
            // No retry pending: reset the retry count
            state.retryCount = 0
        }

        val now = System.currentTimeMillis()
        // Past due with nothing scheduled waits 120 s instead of starting at once.
        if (nextSyncTime < now && state.lastSyncTime <= 0) {
            nextSyncTime = now + CATCH_UP_DELAY_MILLIS
        } else if (nextSyncTime < now || state.lastSyncTime > 0 && state.lastSyncTime < now) {
            // The scheduled sync time has passed without the sync having run
            Logger.info(
                "Autosync should have started at {} ({} seconds ago) but didn't",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(state.lastSyncTime),
                (now - state.lastSyncTime) / 1000
            )
            // cancelAndReschedule zeroes lastSyncTime, so lastSyncTime is set to now after it.
            // This path starts the sync directly and schedules no job; if canSyncNow is false,
            // nothing is scheduled until the next update.
            if (BatteryOptimizer.canSyncNow()) {
                Logger.info("Force sync to catch up")
                cancelAndReschedule()
                state.lastSyncTime = now
                SyncService.startSync(SyncMode.NORMAL_SYNC)
            }
            return
        }
        // Only retries of a manual sync get the RetrySyncJob tag; retries of a normal sync run
        // under AutosyncJob, and both record lastSyncTime.
        if (hasNeedForRetry && state.syncMode == SyncMode.MANUAL_SYNC) {
            scheduleJob("RetrySyncJob", nextSyncTime - now)
        } else {
            scheduleJob("AutosyncJob", nextSyncTime - now)
        }
    }

    /**
     * Reset retry count and reschedule sync
     */
    fun resetRetryAndReschedule() {
        // Pushes the count over the limit, so the next update sees no pending retry and sets
        // retryCount back to 0 in its no-retry branch.
        SyncState.instance.retryCount = 999
        scheduleAutosyncUpdate()
    }

    /**
     * Cancels normal sync and instant upload jobs
     */
    fun cancelAndReschedule() {
        // Only cancels; a new schedule appears on the next scheduleAutosyncUpdate or
        // scheduleMonitoringCheck.
        cancelAutosyncJob()
        cancelInstantUploadJob()
    }

    /**
     * Asynchronously checks monitoring and reschedules autosync and instant upload.
     * When sync is running, the schedules are left unchanged.
     */
    fun scheduleMonitoringCheck() {
        Logger.info("SyncScheduler.checkMonitoringAndUpdateScheduleAsync")
        val startTimeMillis = System.currentTimeMillis()

        // The start time is taken before posting, so the logged duration covers the wait plus the
        // run. The update methods are synchronized, so overlapping posts run one after another.
        MainThreadPoster.post { runCheckMonitoringAndUpdate(startTimeMillis) }
    }

    /**
     * Reschedule or cancel autosync and instant upload according to the current settings, accounts, folder pairs
     */
    fun scheduleAutosyncUpdate() {
        Logger.info("SyncScheduler.updateAutosyncScheduleAsync")
        val startTimeMillis = System.currentTimeMillis()

        // Monitoring is not checked here, unlike scheduleMonitoringCheck.
        MainThreadPoster.post { runUpdateAutosync(startTimeMillis) }
    }
}
