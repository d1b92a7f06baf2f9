package app.ui

/**
 * One row of SyncItemDb: a local file and its remote counterpart as they were when last synced.
 * A file whose size or modification time now differs from the row has changed since that sync.
 * Parent folders are stored without a trailing slash.
 */
data class SyncItem(
    var id: Int = 0,
    var localParentFolder: String? = null,
    var localFilename: String? = null,
    var localLastModified: Long = 0,
    var localSize: Long = 0,
    var localIsDir: Boolean = false,
    var remoteParentFolder: String? = null,
    var remoteFilename: String? = null,
    var remoteLastModified: Long = 0,
    var remoteSize: Long = 0,
    var remoteIsDir: Boolean = false,
    var remoteHash: String? = null,
    var remoteRev: String? = null,
    var syncTime: Long = 0,
) {
    var lastSyncTime: Long
        get() = syncTime
        @JvmName("putLastSyncTime")
        set(value) {
            syncTime = value
        }

    fun setLastSyncTime(time: Long) {
        syncTime = time
    }

    fun getRemoteContentHash(): String? = remoteHash

    fun setRemoteContentHash(hash: String?) {
        remoteHash = hash
    }

    fun getLocalParent(): String? = localParentFolder

    fun getLocalName(): String? = localFilename

    fun getRemoteParent(): String? = remoteParentFolder

    fun getRemoteName(): String? = remoteFilename

    fun localParentPath(): String? = localParentFolder

    fun localName(): String? = localFilename

    fun remoteParentPath(): String? = remoteParentFolder

    fun remoteName(): String? = remoteFilename

    fun updateLocal(file: UnifiedFile) {
        localParentFolder = file.parentPath
        localFilename = file.name
        localLastModified = file.lastModified()
        localSize = file.length()
        localIsDir = file.isDirectory
    }

    fun updateRemote(file: RemoteFile) {
        remoteParentFolder = file.parentPath
        remoteFilename = file.name
        remoteLastModified = file.modified
        remoteSize = file.size
        remoteIsDir = file.isFolder
        remoteHash = file.contentHash
        remoteRev = file.version.toString()
    }

    /** True when the local file's size or modification time differs from the last sync. */
    fun isLocalChanged(file: UnifiedFile): Boolean =
        file.length() != localSize || file.lastModified() != localLastModified

    fun hasLocalChanged(file: UnifiedFile): Boolean = isLocalChanged(file)

    /** True when the remote file's size, modification time or version differs from the last sync. */
    fun isRemoteChanged(file: RemoteFile): Boolean =
        file.size != remoteSize || file.modified != remoteLastModified ||
            file.version.toString() != (remoteRev ?: file.version.toString())

    fun hasRemoteChanged(file: RemoteFile): Boolean = isRemoteChanged(file)

    /** True when the local file is still the one recorded at the last sync. */
    fun matchesFile(file: UnifiedFile): Boolean = !isLocalChanged(file)
}
