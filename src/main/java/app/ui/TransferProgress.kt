package app.ui

import com.cylenex.autosync.sync.SyncState

/**
 * Progress of one upload or download: adds the bytes moved to the SyncState byte counters and
 * announces the change at most twice a second. finish() adds the elapsed time to the duration
 * counters.
 */
class TransferProgress(
    private val syncState: SyncState,
    private val isDownload: Boolean,
    path: String,
    size: Long,
) {
    private val startTime = System.currentTimeMillis()
    private var reported = 0L
    private var lastNotify = 0L

    init {
        Logger.debug("{} {} ({} bytes)", if (isDownload) "Download" else "Upload", path, size)
        syncState.lastFile = path
        syncState.notifyChanged()
    }

    /** bytes is the total moved so far for this file. */
    @Synchronized
    fun onProgress(bytes: Long) {
        val delta = bytes - reported
        if (delta <= 0) return
        reported = bytes
        synchronized(syncState) {
            if (isDownload) {
                syncState.downloadSize += delta
                syncState.downloadSizeThisRound += delta
            } else {
                syncState.uploadSize += delta
                syncState.uploadSizeThisRound += delta
            }
        }
        val now = System.currentTimeMillis()
        if (now - lastNotify >= 500) {
            lastNotify = now
            syncState.notifyChanged()
        }
    }

    fun update(bytes: Long) = onProgress(bytes)

    fun finish() {
        val now = System.currentTimeMillis()
        synchronized(syncState) {
            if (isDownload) {
                syncState.downloadDuration += now - startTime
            } else {
                syncState.uploadDuration += now - startTime
                syncState.uploadEndTime = now
            }
        }
        syncState.notifyChanged()
    }
}
