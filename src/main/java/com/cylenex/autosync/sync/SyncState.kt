/*
 * Holds a single shared record of the current and last sync run, its transfer statistics, and a
 * persistent queue of local paths waiting for instant upload. The lazy instance is restored from
 * SharedPreferences on first access. A run whose start was saved but whose end was not comes back
 * marked with endTime and status of -1. Workers update the counters, call checkConditions between
 * steps so cancellation or unmet power and network conditions stop them, and use setRunning and
 * setCompleted to move the run flags, which post StateChangedEvent through EventBus. Queue methods
 * take the instance lock, but the plain fields carry no synchronization of their own.
 */
package com.cylenex.autosync.sync

import android.content.Context
import com.cylenex.autosync.sync.remote.UserCancelException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.megasync.R
import app.ui.AppContextHolder
import app.ui.BatteryReceiver
import app.ui.Logger
import app.ui.UnifiedFile
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.TreeSet
import org.greenrobot.eventbus.EventBus

class SyncState private constructor() {
    var isSeen = false
    /** While set, the main screen asks the user to uninstall the damaged installation. */
    var installationDamaged = false
    var startTime: Long = 0
    var endTime: Long = 0
    var status: Int = 0

    var lastFullSyncStartTime: Long = 0
    var lastFullSyncEndTime: Long = 0
    var lastFullSyncStatus = 0

    var lastSyncTime: Long = 0

    var uploadStart: Long = 0
    var uploadDuration: Long = 0
    var uploadFiles: Int = 0
    var uploadSize: Long = 0
    var uploadSizeThisRound: Long = 0
    var uploadEndTime: Long = 0

    var downloadDuration: Long = 0
    var localDeletedFiles: Int = 0
    var remoteDeletedFiles: Int = 0
    var downloadFiles: Int = 0
    var downloadSize: Long = 0
    var downloadSizeThisRound: Long = 0
    var localDeleteSize: Long = 0

    val entries: MutableList<Any> = Collections.synchronizedList(ArrayList())
    @get:Synchronized
    var isCompleted = false
        private set
    /**
     * Changed only by setRunning, setCompleted and checkRunningState.
     */
    var isRunning = false
        private set
    /**
     * Volatile because cancel() writes it without taking the lock, while a worker reads it inside
     * the synchronized checkConditions.
     */
    @Volatile
    var isCancelling = false
        private set
    var isRescheduled = false
    var isRetryPending = false
    var pendingTime: Long = 0

    var manual = false
    @set:Synchronized
    var cellularAllowed = false
    var retryCount = 0
    var lastFile: String? = null

    var syncMode: SyncMode? = null
    var currentAccount: FolderPair? = null
    var syncRoot: String? = null

    var currentPath: String? = null

    /**
     * A TreeSet keeps the paths sorted and free of duplicates, so enqueuing the same path twice
     * leaves one entry.
     */
    private val instantUploadQueue = TreeSet<String>()

    companion object {
        private const val PREF_NAME = "sync_state"

        // If restoring fails, reset() clears the counters, but status and the lastFullSync values
        // keep their defaults. A value of startTime > 0 with endTime <= 0 means the last run never
        // recorded its end.
        private val instanceLazy = lazy {
            val s = SyncState()
            try {
                s.restoreFromPrefs()
            } catch (e: Exception) {
                Logger.info("Can't restore sync state", e)
                s.reset()
            }
            if (s.startTime > 0 && s.endTime <= 0) {
                s.endTime = -1
                s.status = -1
            }
            s
        }

        val instance: SyncState
            get() = instanceLazy.value

    }

    /**
     * Carries no data, so subscribers must re-read SyncState.instance.
     */
    @Suppress("unused")
    class StateChangedEvent

    @Synchronized
    private fun restoreFromPrefs() {
        Logger.info("Restoring syncState from {}", PREF_NAME)
        // Keys and types must match saveToPrefs. A missing status reads as -1, not 0.
        with(AppContextHolder.INSTANCE.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)) {
            isSeen              = getBoolean("seen", false)
            startTime           = getLong("startTime", 0)
            endTime             = getLong("endTime", 0)
            status              = getInt("status", -1)

            lastFullSyncStartTime = getLong("lastFullSyncStartTime", 0)
            // When lastFullSyncEndTime is absent, the value stored under "lastFullSync" is used
            // instead.
            lastFullSyncEndTime = getLong("lastFullSyncEndTime", getLong("lastFullSync", 0))
            lastFullSyncStatus = getInt("lastFullSyncStatus", -1)

            uploadDuration      = getLong("uploadDuration", 0)
            uploadSize          = getLong("uploadSize", 0)
            uploadSizeThisRound = getLong("uploadSizeThisRound", 0)
            // The count may be stored as an Int or a Long. getInt throws ClassCastException on a
            // Long, which is then read and truncated with toInt().
            uploadFiles = try {
                getInt("uploadFiles", 0)
            } catch (_: ClassCastException) {
                getLong("uploadFiles", 0).toInt()
            }

            downloadDuration      = getLong("downloadDuration", 0)
            downloadSize          = getLong("downloadSize", 0)
            downloadSizeThisRound = getLong("downloadSizeThisRound", 0)
            downloadFiles = try {
                getInt("downloadFiles", 0)
            } catch (_: ClassCastException) {
                getLong("downloadFiles", 0).toInt()
            }
            localDeletedFiles = try {
                getInt("localDeletedFiles", 0)
            } catch (_: ClassCastException) {
                getLong("localDeletedFiles", 0).toInt()
            }
            remoteDeletedFiles = try {
                getInt("remoteDeletedFiles", 0)
            } catch (_: ClassCastException) {
                getLong("remoteDeletedFiles", 0).toInt()
            }

            instantUploadQueue.clear()
            getString("instantUploadSet", null)?.let { setStr ->
                // Only keep up to and including the last non-empty line.
                val rawLines = setStr.split("\n")
                // For example, "a\nb\n" splits into ["a","b",""], so the last non-empty index is 1
                // and ["a","b"] is kept. Blank lines in the middle are dropped by the trim check
                // below.
                val lines = if (rawLines.isEmpty()) emptyList() else run {
                    val lastNonEmptyIdx = rawLines.indexOfLast { it.isNotEmpty() }
                    if (lastNonEmptyIdx < 0) emptyList() else rawLines.take(lastNonEmptyIdx + 1)
                }

                lines.forEach { line ->
                    line.trim().takeIf { it.isNotEmpty() }?.let { instantUploadQueue.add(it) }
                }
            }
        }
    }

    @Synchronized
    private fun pruneInstantQueue(db: SyncItemDb) {
        val toRemove = mutableListOf<String>()
        for (path in instantUploadQueue) {
            val f = File(path)
            // A path with no parent throws here. cleanupInstantUploads catches this, logs it, and
            // moves on to the next folder pair.
            val parentPath = f.parent!!
            val name = f.name
            val syncItem = db.findByLocal(parentPath, name)
            // A path is dropped only when the database has a record that still matches the file:
            // nothing is left to upload. Paths without a record, or of a changed file, stay queued.
            if (syncItem != null && syncItem.matchesFile(UnifiedFile(f))) {
                // Paths are collected and removed after the loop, because removing from the
                // TreeSet while iterating it would throw ConcurrentModificationException.
                toRemove.add(path)
            }
        }
        toRemove.forEach {
            Logger.info("Removed {} from instant upload queue", it)
            instantUploadQueue.remove(it)
        }
    }

    val hasInstantQueue: Boolean
        @Synchronized
        get() = instantUploadQueue.isNotEmpty()

    @Synchronized
    fun checkRunningState(): Boolean {
        if (startTime > 0 && endTime == 0L && !isRunning && !isCancelling) {
            Logger.warn("Unexpected sync state: endTime = 0, running=false, cancelling = false")
            isRunning = true
            EventBus.getDefault().post(StateChangedEvent())
        }
        return isRunning
    }

    /**
     * Posts the instance itself rather than a StateChangedEvent, so only subscribers to the
     * SyncState type receive it.
     */
    fun notifyChanged() {
        EventBus.getDefault().post(this)
    }

    @Synchronized
    fun removeUnmatchedPaths() {
        if (instantUploadQueue.isEmpty()) {
            return
        }
        val toRemove = mutableListOf<String>()
        val folderPairs = FolderPair.getAll()

        next@ for (path  in instantUploadQueue) {
            val absPath = File(path).absolutePath
            for (fp in folderPairs) {
                if (!fp.isEnabled()) {
                    continue
                }
                val folderPrefix = fp.getLocalFolder().lowercase(Locale.getDefault()) + "/"
                if (absPath.lowercase(Locale.getDefault()).startsWith(folderPrefix)) {
                    continue@next
                }
            }
            toRemove.add(path)
        }

        toRemove.forEach {
            instantUploadQueue.remove(it)
        }
    }

    @Synchronized
    fun cleanupInstantUploads() {
        if (instantUploadQueue.isEmpty()) {
            return
        }
        for (folderPair in FolderPair.getAll()) {
            if (!folderPair.isEnabled()) {
                continue
            }
            var db: SyncItemDb? = null
            try {
                db = folderPair.getSyncItemDb()
                pruneInstantQueue(db)
            } catch (e: Exception) {
                Logger.warn("Unexpected exception:", e)
            } finally {
                db?.close()
            }
        }
    }

    /**
     * Not synchronized. It leaves status, the lastFullSync values, the ThisRound sizes, the run
     * flags and the instant queue untouched.
     */
    fun reset() {
        isSeen      = false
        startTime = 0L
        endTime = 0L
        lastSyncTime      = 0L
        uploadDuration      = 0L
        uploadFiles = 0
        uploadSize          = 0L
        downloadDuration      = 0L
        downloadFiles = 0
        downloadSize          = 0L
        localDeletedFiles  = 0
        remoteDeletedFiles = 0
        currentPath = null
        lastFile = null
    }

    /**
     * Counts are written as Int here, so restoreFromPrefs takes its getInt path. apply() commits
     * to memory at once and writes to disk in the background.
     */
    @Synchronized
    fun saveToPrefs() {
        val sharedPrefs =
            AppContextHolder.INSTANCE.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        val editor = sharedPrefs.edit()
        val entries = mapOf(
            "seen" to isSeen,
            "startTime" to startTime,
            "endTime" to endTime,
            "status" to status,
            "lastFullSyncStartTime" to lastFullSyncStartTime,
            "lastFullSyncEndTime" to lastFullSyncEndTime,
            "lastFullSyncStatus" to lastFullSyncStatus,
            "uploadDuration" to uploadDuration,
            "uploadFiles" to uploadFiles,
            "uploadSize" to uploadSize,
            "uploadSizeThisRound" to uploadSizeThisRound,
            "downloadDuration" to downloadDuration,
            "downloadFiles" to downloadFiles,
            "downloadSize" to downloadSize,
            "downloadSizeThisRound" to downloadSizeThisRound,
            "localDeletedFiles" to localDeletedFiles,
            "remoteDeletedFiles" to remoteDeletedFiles
        )

        for ((key, value) in entries) {
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Long -> editor.putLong(key, value)
                is Int -> editor.putInt(key, value)
            }
        }

        // Each path is followed by "\n". Restore drops the trailing empty piece, and an empty
        // queue is written as an empty string, which restores to nothing.
        val instantUploadSetStr = buildString {
            for (f in instantUploadQueue) {
                append(f).append("\n")
            }
        }
        editor.putString("instantUploadSet", instantUploadSetStr)
        editor.apply()
    }

    @Synchronized
    fun enqueueInstantUpload(path: String) {
        Logger.info("Enqueued {} for instant upload", path)
        instantUploadQueue.add(path)
        saveToPrefs()
    }

    /**
     * Takes effect only at the worker's next checkConditions call. The flag is cleared by
     * setRunning or setCompleted.
     */
    fun cancel() {
        isCancelling = true
    }

    @Synchronized
    @Throws(UserCancelException::class)
    fun checkConditions(db: SyncEventDb?) {
        val settings = SyncSettings.get()
        if (isCancelling) {
            throw UserCancelException()
        }

        if (!manual) {
            BatteryReceiver.refresh()
            currentAccount?.let {
                if (!SyncConditions.canSyncFolderPairNow(it)) {
                    Logger.info("Power/network conditions are not met, stop autosync")
                    db?.logMessageEvent(
                        AppContextHolder.INSTANCE.appContext.getString(R.string.syncConditionsNotMet)
                    )
                    cancel()
                    throw UserCancelException("Power/network conditions are not met, stop autosync")
                }
            }
        }

        // This reads only the manual, cellularAllowed and warning flags. It does not query the
        // current network.
        if (manual && !cellularAllowed && settings.is3gWarningEnabled()) {
            Logger.info("Manual sync, no 3G warning displayed, but network switched to 3G")
            cancel()
            throw UserCancelException("Manual sync, no 3G warning displayed, but network switched to 3G")
        }
    }

    @Synchronized
    fun clearInstantQueue() {
        instantUploadQueue.clear()
        saveToPrefs()
    }

    @Synchronized
    fun drainInstantQueue(): Collection<String> {
        // Copied before clearing so the caller gets a snapshot. HashSet drops the sorted order.
        val ret = HashSet(instantUploadQueue)
        clearInstantQueue()
        return ret
    }

    @Synchronized
    fun setCompleted(value: Boolean) {
        isCompleted = value
        isRunning = false
        isCancelling = false
    }

    @Synchronized
    fun setRunning(value: Boolean) {
        val oldValue = this.isRunning
        this.isRunning = value
        this.isCompleted = false
        this.isCancelling = false
        // The event is posted only when isRunning actually changes, so a repeated setRunning(true)
        // stays silent.
        if (oldValue != value) {
            EventBus.getDefault().post(StateChangedEvent())
        }
    }
}
