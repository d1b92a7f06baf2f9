package com.cylenex.autosync.syncevent

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One line of the sync history. type is the event code the sync code logs (102 message or error,
 * 401 uploaded, 501 downloaded, 601/602 deleted, 7xx skipped ...). fileSize is -1 when the event
 * is about no file; the account fields are null when it is about no account.
 */
@Entity(indices = [Index("type"), Index("timestamp")])
data class SyncEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: Int,
    val timestamp: Long,
    val remoteAccountType: String? = null,
    val remoteAccountName: String? = null,
    val remoteAccountId: String? = null,
    val remotePath: String? = null,
    val localPath: String? = null,
    val fileSize: Long = -1,
    val message: String?,
)
