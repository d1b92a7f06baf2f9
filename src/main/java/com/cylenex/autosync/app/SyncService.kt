/*
 * Runs a sync on one background thread while the service stays in the foreground. startSync and
 * startSyncForFolderPairs put the mode, retry count or pair ids on an intent and start the service
 * through the companion's start. onStartCommand launches a worker unless the shared worker field
 * is still alive. The worker calls runSync, which passes each chosen pair to syncFolderPair; that
 * opens the pair's records through openSyncItemDb and hands a SyncEngine to the pass. runSync then
 * works out a status, saves SyncState and reschedules, and stopSelf ends the service.
 */
package com.cylenex.autosync.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import app.ui.AppContextHolder
import app.ui.ForegroundServiceHelper
import app.ui.Logger
import app.ui.NotificationHelper
import app.ui.RemoteAccount
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncConditions
import com.cylenex.autosync.sync.SyncEngine
import com.cylenex.autosync.sync.SyncItemDb
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.remote.UserCancelException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.autosync.util.Utils
import com.cylenex.mega.MegaAccount
import com.cylenex.megasync.R
import java.util.concurrent.TimeUnit

/**
 * Runs one sync at a time on a worker thread while it stays in the foreground: every enabled
 * folder pair (or the listed ones) or, for an instant upload, the queued files. SyncState carries
 * its progress and result; stop sync is SyncState.cancel().
 */
open class SyncService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Entering the foreground comes before the check for a running worker, so a start command
        // that is turned away still shows the sync notification.
        ForegroundServiceHelper.startForeground(
            this, NOTIFICATION_ID, NotificationHelper.createSyncNotification(null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        // Holding the companion's lock keeps the alive check and the assignment of worker
        // together, so two start commands cannot both launch a thread.
        synchronized(Companion) {
            if (worker?.isAlive == true) {
                Logger.info("SyncService: a sync is already running")
                // The running worker's own stopSelf ends the service when its sync finishes.
                return START_NOT_STICKY
            }
            // A missing mode extra means NORMAL_SYNC; a name that no SyncMode constant has makes
            // valueOf throw IllegalArgumentException.
            val mode = intent?.getStringExtra(EXTRA_MODE)?.let { SyncMode.valueOf(it) } ?: SyncMode.NORMAL_SYNC
            val retryCount = intent?.getIntExtra(EXTRA_RETRY_COUNT, 0) ?: 0
            // This is null for startSync, and then runSync picks pairs by their enabled flag and
            // the sync conditions.
            val pairIds = intent?.getLongArrayExtra(EXTRA_PAIR_IDS)
            worker = Thread({
                try {
                    runSync(mode, retryCount, pairIds)
                } finally {
                    // Being in finally, stopSelf runs whether runSync returns or throws.
                    stopSelf()
                }
            }, "SyncService").apply { start() }
        }
        return START_NOT_STICKY
    }

    private fun runSync(mode: SyncMode, retryCount: Int, pairIds: LongArray?) {
        Logger.info("SyncService: {} started", mode)
        val state = SyncState.instance
        val eventDb = SyncEventDb.getInstance()
        // A new run clears the failure notice left by an earlier run.
        NotificationHelper.cancelNotification(FAILED_NOTIFICATION_ID)
        state.syncMode = mode
        state.manual = mode == SyncMode.MANUAL_SYNC
        // A value of zero or less keeps the stored count. For example, startSync(mode, 999) stores
        // 999, while a retry run that passes -1 keeps the count reached so far.
        if (retryCount > 0) state.retryCount = retryCount
        state.startTime = System.currentTimeMillis()
        state.endTime = 0
        state.uploadFiles = 0
        state.uploadSize = 0
        state.downloadFiles = 0
        state.downloadSize = 0
        state.localDeletedFiles = 0
        state.remoteDeletedFiles = 0
        state.setRunning(true)
        state.notifyChanged()

        var error: String? = null
        try {
            if (mode == SyncMode.INSTANT_UPLOAD_SYNC) {
                // The queue is drained once for the whole run. Each pair gets the queued paths
                // that lie inside its local folder, so a path inside two pairs' folders goes to
                // both.
                val queued = state.drainInstantQueue()
                for (pair in FolderPair.getAll()) {
                    if (!pair.isInstantUploadEnabled() || !pair.syncMethod.canUpload() ||
                        !SyncConditions.canSyncFolderPairNow(pair)) continue
                    val paths = queued.filter { pair.toRelativeLocalPath(it) != null }
                    if (paths.isEmpty()) continue
                    // The elvis operator keeps an earlier message when this pair succeeds. If pair
                    // A fails with "timeout" and pair B succeeds, error stays "timeout"; with
                    // several failures the last message wins.
                    error = syncFolderPair(pair, eventDb) { it.uploadFiles(paths) } ?: error
                }
            } else {
                for (pair in FolderPair.getAll()) {
                    // Listed ids bypass both the enabled flag and the conditions. Other runs need
                    // an enabled pair, and a manual sync skips only the conditions.
                    if (pairIds != null) {
                        if (pair.getId() !in pairIds) continue
                    } else if (!pair.isEnabled() || mode != SyncMode.MANUAL_SYNC && !SyncConditions.canSyncFolderPairNow(pair)) {
                        continue
                    }
                    error = syncFolderPair(pair, eventDb) { it.syncPair(pair.getLocalFolder(), pair.getRemoteFolder()) } ?: error
                }
            }
            // This runs only when no exception left the loops. With syncLogMaxAgeDays 30, events
            // older than now minus 2,592,000,000 ms are deleted.
            eventDb.syncEventDao.deleteOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(SyncSettings.get().syncLogMaxAgeDays))
        } catch (e: InterruptedException) {
            Logger.info("SyncService: sync stopped")
        } catch (e: UserCancelException) {
            Logger.info("SyncService: sync stopped: {}", e.message)
        } catch (e: Exception) {
            Logger.error("SyncService: sync failed", e)
            // An unexpected exception replaces the message of any earlier failed pair.
            error = e.localizedMessage ?: e.toString()
        }

        // 0 = done, 1 = failed (may be retried), 2 = stopped.
        val status = if (state.isCancelling) 2 else if (error != null) 1 else 0
        // Cancelling outranks an error. A pair that failed before the user stopped the run gives
        // status 2, and no failure notice appears.
        val now = System.currentTimeMillis()
        state.endTime = now
        state.status = status
        // Instant uploads leave the full-sync fields and the retry count untouched.
        if (mode != SyncMode.INSTANT_UPLOAD_SYNC) {
            state.lastFullSyncStartTime = state.startTime
            state.lastFullSyncEndTime = now
            state.lastFullSyncStatus = status
            // A failed full run adds one to the count; nothing in this method lowers it after a
            // success.
            if (status == 1) state.retryCount++
        }
        // The used storage grew or shrank: read it anew (RemoteAccountUpdatedEvent tells the screens).
        for (account in RemoteAccount.getAccounts()) {
            try {
                // Each account's error is caught on its own, so it neither skips the other
                // accounts nor the state saving below.
                if (account is MegaAccount && account.isLoggedIn()) account.updateAccountInfo()
            } catch (e: Exception) {
                Logger.warn("SyncService: account info of {} not read: {}", account.getDisplayName(), e.toString())
            }
        }
        state.currentAccount = null
        state.currentPath = null
        state.lastFile = null
        // The per-file fields are cleared before running is switched off, and the state is saved
        // before listeners are told.
        state.setRunning(false)
        state.setCompleted(true)
        state.saveToPrefs()
        state.notifyChanged()
        // Only status 1 raises a notice.
        if (status == 1) {
            NotificationHelper.showNotification(
                FAILED_NOTIFICATION_ID, getString(R.string.notification_sync_failed_title), error,
                MainActivity::class.java
            )
        }
        Logger.info("SyncService: {} ended with status {}", mode, status)
        // Rescheduling follows every run, whatever its status.
        SyncScheduler.scheduleAutosyncUpdate()
    }

    /**
     * One pass over one folder pair; returns the error text when it failed. Stopping the sync is
     * thrown on.
     */
    private fun syncFolderPair(pair: FolderPair, eventDb: SyncEventDb, pass: (SyncEngine) -> Unit): String? {
        val state = SyncState.instance
        val account = pair.getRemoteAccount()
        // A pair without a logged-in account is logged as event 102 and returns null, so it does
        // not mark the run as failed.
        if (account == null || !account.isLoggedIn()) {
            Logger.warn("SyncService: no connected account for {}, skip", pair)
            eventDb.logFolderPairEvent(pair, 102, pair.getLocalFolder(), null, -1, getString(R.string.account_not_connected))
            return null
        }
        state.currentAccount = pair
        state.notifyChanged()
        // The foreground notification now names the pair, or its local folder when the pair has no
        // name.
        NotificationManagerCompat.from(this).notify(
            NOTIFICATION_ID, NotificationHelper.createSyncNotification(pair.getName() ?: pair.getLocalFolder())
        )
        // This runs before the sync records are opened, so anything it throws leaves no database
        // to close.
        state.checkConditions(eventDb)
        val syncItemDb = openSyncItemDb(pair)
        try {
            pass(SyncEngine(pair, syncItemDb, eventDb, account.getRemoteConnection()))
            return null
        } catch (e: InterruptedException) {
            // Stop exceptions pass straight up, so runSync leaves its loop at the first pair that
            // sees a stop.
            throw e
        } catch (e: UserCancelException) {
            throw e
        } catch (e: Exception) {
            // During a stop, any failure is turned into InterruptedException, so a stop that
            // breaks the pass counts as stopped rather than failed.
            if (state.isCancelling) throw InterruptedException(e.message)
            Logger.error("SyncService: sync of {} failed", pair, e)
            val message = e.localizedMessage ?: e.toString()
            eventDb.logEventWithType(account, 102, message)
            return message
        } finally {
            // The records are closed on every exit, including the rethrows above.
            syncItemDb.close()
        }
    }

    /**
     * The pair's sync records, started afresh when they were made for another local folder,
     * remote folder or account, or when the local folder is no longer the one they saw (its
     * folder id differs).
     */
    private fun openSyncItemDb(pair: FolderPair): SyncItemDb {
        var db = pair.getSyncItemDb()
        val localRoot = db.getLocalRoot()
        // By precedence, a folder id that does not match starts afresh even when no local root is
        // stored yet. A stored root of "/sdcard/A" for a pair now on "/sdcard/B" also leads to
        // deletion.
        if (localRoot != null && (localRoot != pair.getLocalFolder() || db.getRemoteRoot() != pair.getRemoteFolder() ||
                db.getAccountId() != pair.getRemoteAccountId()) || !db.verifyFolderId(pair.getLocalFolder())) {
            Logger.info("SyncService: sync records of {} belong to another folder, start afresh", pair)
            db.deleteDatabase()
            // After deletion the records are reopened and stamped with the current local folder's
            // id.
            db = pair.getSyncItemDb()
            db.updateFolderId(pair.getLocalFolder())
        }
        // Account and roots are written on every open, so the next check compares against this
        // pair's current settings.
        db.setAccountId(pair.getRemoteAccountId())
        db.setLocalRoot(pair.getLocalFolder())
        db.setRemoteRoot(pair.getRemoteFolder())
        return db
    }

    companion object {
        /**
         * The running notice and the failure notice use different ids, so replacing or cancelling
         * one leaves the other.
         */
        private const val NOTIFICATION_ID = 201
        private const val FAILED_NOTIFICATION_ID = 202
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_RETRY_COUNT = "retryCount"
        private const val EXTRA_PAIR_IDS = "folderPairIds"

        /**
         * Volatile because start() reads it on the caller's thread without taking the lock.
         */
        @Volatile
        private var worker: Thread? = null

        /**
         * retryCount > 0 replaces SyncState.retryCount (999: no automatic retry); 0 and -1 (a
         * retry run) keep it. A failed run adds one to it.
         */
        @JvmStatic
        @JvmOverloads
        fun startSync(mode: SyncMode, retryCount: Int = 0) {
            // The default 0 keeps the stored retry count.
            start(Intent().putExtra(EXTRA_RETRY_COUNT, retryCount), mode)
        }

        /** A sync of the listed folder pairs only. */
        @JvmStatic
        fun startSyncForFolderPairs(mode: SyncMode, ids: Array<Long>) {
            // No retry extra is added, so onStartCommand reads 0 and the stored count stays.
            start(Intent().putExtra(EXTRA_PAIR_IDS, ids.toLongArray()), mode)
        }

        private fun start(intent: Intent, mode: SyncMode) {
            val context = AppContextHolder.INSTANCE.appContext
            // The mode travels as its enum name and is parsed back with SyncMode.valueOf.
            intent.setClass(context, SyncService::class.java).putExtra(EXTRA_MODE, mode.name)
            if (!Utils.startForegroundServiceSafely(context, intent) && worker?.isAlive != true) {
                // Nothing will run: do not leave the state of a sync that was marked as started.
                SyncState.instance.setRunning(false)
                SyncState.instance.notifyChanged()
            }
        }
    }
}
