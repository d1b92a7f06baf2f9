package com.cylenex.autosync.sync

/**
 * What started a sync run: the schedule (autosync), the user, or a queued instant upload.
 */
enum class SyncMode {
    NORMAL_SYNC,
    MANUAL_SYNC,
    INSTANT_UPLOAD_SYNC
}
