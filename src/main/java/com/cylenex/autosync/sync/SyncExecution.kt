/*
 * Carries out the transfer phase of a sync run for one folder pair. Downloads and uploads run on
 * fixed-size thread pools, while local and remote deletions run one at a time on the calling
 * thread. Each public entry point first checks that the folder pair's sync method allows the
 * operation, then updates the shared SyncState counters, records results in SyncItemDb and logs
 * each outcome to SyncEventDb. performDownloads can remove entries from the upload list through
 * resolveFalseConflict, so those removals affect uploads only if performUploads is later called
 * with the same list. Per-file failures of the kinds the code treats as non-fatal are logged and
 * skipped; the first other exception from any worker stops its pool and is rethrown once the pool
 * has ended.
 */
package com.cylenex.autosync.sync

import android.content.Context
import app.ui.FileOps
import app.ui.Logger
import app.ui.AppContextHolder
import app.ui.MessageBuilder
import app.ui.RemoteApi
import app.ui.RemoteFile
import app.ui.SyncItem
import app.ui.TransferProgress
import app.ui.UnifiedFile
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.sync.remote.SkipGoogleDocsRemoteException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.autosync.util.Utils
import com.cylenex.megasync.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Executes downloads, uploads, and deletions for a [SyncEngine] run.
 */
class SyncExecution(
    private val syncEngine: SyncEngine,
    private val folderPair: FolderPair,
    private val syncItemDb: SyncItemDb,
    private val syncEventDb: SyncEventDb,
    private val onUnmeteredNetwork: Boolean,
) {
    /**
     * Application context, used only to resolve string resources for log messages and status text.
     */
    private val context: Context = AppContextHolder.INSTANCE.appContext
    /**
     * Shared progress state read by the UI. Counters that workers bump at the same time are
     * updated under synchronized(syncState).
     */
    private val syncState: SyncState = SyncState.instance
    /**
     * Captured once at construction and used for every remote lookup, transfer and delete in this
     * class.
     */
    private val remoteApi: RemoteApi = syncEngine.remoteConnection

    // ── Entry point ───────────────────────────────────────────────────────────

    /** Downloads [toDownload] remote files to their corresponding local paths. */
    fun performDownloads(
        toDownload: ArrayList<RemoteFile>,
        toUploads: ArrayList<UnifiedFile>,
        conflicts: MutableMap<String, String>
        // relative path -> relative path of the conflicting local file
    ) {
        // Sync methods that cannot download return before any SyncState field is reset.
        if (!folderPair.syncMethod.canDownload()) return

        // Resets the per-round download figures before any worker starts, so progress for this
        // round starts from zero.
        syncState.uploadStart = System.currentTimeMillis()
        syncState.pendingTime = 0L
        syncState.downloadSizeThisRound = 0L
        syncState.localDeleteSize = 0L
        // Sorts and drops repeated paths in place, so each remote path is downloaded at most once
        // and smaller files tend to be queued first.
        dedupeDownloads(toDownload)

        // The pool size comes from settings only when the account supports parallel downloads;
        // otherwise a single thread makes the downloads run one after another.
        val parallelDownloads =
            if (remoteApi.account().supportsParallelDownloads()) SyncSettings.get().parallelDownloads() else 1
        // Downloads handed in after a failing worker shut the pool down are dropped, not thrown,
        // so the kept exception is the one rethrown below.
        val downloadService = ThreadPoolExecutor(parallelDownloads, parallelDownloads, 0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
        // The first failure seen by any worker. It is written only under the lock on this instance
        // and read after the pool has ended.
        var exception: Throwable? = null

        for (remoteFile in toDownload) {
            // The local target is resolved before queueing so that its name can be checked on the
            // calling thread.
            val localFile = File(folderPair.getLocalPathForRemote(remoteFile.path(), syncItemDb))
            // A remote name that contains "/" cannot be a single local path component, and
            // isValidLocalName rejects names the local file system would not accept. Such files
            // are logged as events and never queued.
            if (remoteFile.name().contains("/") || !isValidLocalName(localFile)) {
                Logger.warn("Remote filename {} contains invalid chars, skip", remoteFile.name())
                val cloudName = syncEngine.remoteConnection.account().cloudName()
                syncEventDb.logFolderPairEvent(
                    folderPair,
                    502,
                    null,
                    remoteFile.path(),
                    remoteFile.size(),
                    MessageBuilder.forResource(context, R.string.invalidRemoteFilename)
                        .put("cloud_name", cloudName)
                        .put("file_name", remoteFile.name())
                        .build()
                        .toString()
                )
                continue
            }

            // Each queued task owns its own TransferProgress, and finish runs in finally so the
            // progress entry is closed whether the download succeeds or throws.
            downloadService.execute {
                try {
                    // Cancellation is checked inside the task, so a cancel stops queued downloads
                    // as they come up; anything it throws is handled like a failed download.
                    syncEngine.checkCancelled()
                    val transferProgress = TransferProgress(syncState, true, remoteFile.path(), remoteFile.size())
                    try {
                        downloadSafely(transferProgress, localFile, remoteFile, toUploads, conflicts)
                    } finally {
                        transferProgress.finish()
                    }
                } catch (e: Exception) {
                    // Only exceptions that downloadSafely lets through reach here. Those it logs
                    // and swallows do not stop the other downloads.
                    Logger.error("Exception occurred while downloading {}", remoteFile.path(), e)
                    // The first exception wins; later ones are only logged. This uses the same
                    // monitor as resolveFalseConflict.
                    synchronized(this) { if (exception == null) exception = e }
                    // Interrupts running workers and drains the queue, so one fatal failure ends
                    // the whole download phase.
                    downloadService.shutdownNow()
                }
            }
        }

        // shutdown lets queued tasks finish, awaitTermination blocks for up to 24 hours, and the
        // last shutdownNow interrupts anything still running after that wait.
        downloadService.shutdown()
        downloadService.awaitTermination(24, TimeUnit.HOURS)
        downloadService.shutdownNow()
        syncState.notifyChanged()
        // Rethrown on the caller's thread only after every worker has stopped, so the caller never
        // sees a half-running pool.
        exception?.let { throw it }
    }

    /** Deletes [localToDelete] local files/folders (for TWO_WAY, UPLOAD_THEN_DELETE, DOWNLOAD_MIRROR). */
    fun deleteLocalFiles(localToDelete: List<UnifiedFile>) {
        // Local deletes are allowed only for these three sync methods; every other method makes
        // this a no-op.
        if (folderPair.syncMethod != SyncMethod.TWO_WAY &&
            folderPair.syncMethod != SyncMethod.UPLOAD_THEN_DELETE &&
            folderPair.syncMethod != SyncMethod.DOWNLOAD_MIRROR
        ) return

        for (localFile in localToDelete) {
            // Checked before each entry, so a cancel stops between items and never in the middle
            // of a tree delete.
            syncEngine.checkCancelled()
            Logger.info("Deleting local {}", localFile.fullPath)
            syncState.currentPath = context.getString(R.string.deletingLocal)
            syncState.lastFile = localFile.fullPath
            syncState.notifyChanged()

            // deleteLocalTree returns how many files and folders it removed. For example, a folder
            // holding two files adds 3 to localDeletedFiles.
            val count = deleteLocalTree(localFile)
            // No lock is needed here because this loop runs only on the calling thread.
            syncState.localDeletedFiles += count
            syncState.notifyChanged()
        }
    }

    /** Deletes [remoteToDelete] remote files/folders. */
    fun deleteRemoteFiles(remoteToDelete: List<RemoteFile>) {
        // Remote deletes are allowed only for TWO_WAY, DOWNLOAD_THEN_DELETE and UPLOAD_MIRROR.
        if (folderPair.syncMethod != SyncMethod.TWO_WAY &&
            folderPair.syncMethod != SyncMethod.DOWNLOAD_THEN_DELETE &&
            folderPair.syncMethod != SyncMethod.UPLOAD_MIRROR
        ) return

        for (remoteFile in remoteToDelete) {
            syncEngine.checkCancelled()
            Logger.info("Deleting remote {}", remoteFile.path())
            val t0 = System.currentTimeMillis()
            val cloudName = syncEngine.remoteConnection.account().cloudName()
            syncState.currentPath =
                MessageBuilder.forResource(context, R.string.deletingRemote).put("cloud_name", cloudName).build().toString()
            syncState.lastFile = remoteFile.path()
            syncState.notifyChanged()

            try {
                // The entry is looked up first. If it is already gone (null), no delete call is
                // made, but the sync item is still removed and the deletion is still counted
                // below.
                val dirToDelete = if (remoteFile.isFolder()) {
                    remoteApi.getFolderEntry(remoteFile.path())
                } else {
                    remoteApi.getFileEntry(remoteFile.path())
                }
                if (dirToDelete != null) {
                    // A permanent delete is used only when the account supports it and the folder
                    // pair asks for it; otherwise the plain delete is used.
                    if (remoteApi.account().supportsPermanentDelete() && folderPair.isRemotePermanentDelete()) {
                        remoteApi.deletePermanently(remoteFile.path())
                    } else {
                        remoteApi.delete(remoteFile.path())
                    }
                }
            } catch (e: NonFatalRemoteException) {
                Logger.error("Failed to delete remote {}", remoteFile.path(), e)
                syncEventDb.logFolderPairEvent(
                    folderPair,
                    102,
                    null,
                    remoteFile.path(),
                    remoteFile.size(),
                    "Failed to delete (${e.localizedMessage})"
                )
                continue
            }

            // Drops the record that tied this remote path to a local file, so a later analysis
            // does not treat the file as previously synced.
            syncItemDb.findByRemote(remoteFile.parentPath(), remoteFile.name())?.let { syncItemDb.deleteItem(it) }
            syncEventDb.logFolderPairEvent(folderPair, 601, null, remoteFile.path(), remoteFile.size(), null)
            Logger.info("Deleted remote {} {}ms", remoteFile.path(), System.currentTimeMillis() - t0)
            syncState.remoteDeletedFiles++
            syncState.notifyChanged()
        }
    }

    /** Uploads [toUpload] local files to the remote destination. */
    fun performUploads(toUpload: ArrayList<UnifiedFile>) {
        // Sync methods that cannot upload return before any upload state is touched.
        if (!folderPair.syncMethod.canUpload()) return

        // Resets the per-round upload figures before any worker starts.
        syncState.pendingTime = System.currentTimeMillis()
        syncState.uploadStart = 0L
        syncState.uploadSizeThisRound = 0L
        syncState.uploadEndTime = 0L
        // Sorts and removes repeated full paths in place, using the same small-first order as
        // downloads.
        dedupeUploads(toUpload)

        // A cache of remote parent folders, shared by all upload workers, so each folder is looked
        // up or created once per run rather than once per file.
        val allRemoteFolders = ConcurrentHashMap<String, RemoteFile>()
        // Uses a single thread when the account does not support parallel uploads.
        val parallelUploads = if (remoteApi.account().supportsParallelUploads()) {
            SyncSettings.get().parallelUploads()
        } else {
            1
        }
        val uploadService = ThreadPoolExecutor(parallelUploads, parallelUploads, 0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
        var exception: Throwable? = null

        for (localFile in toUpload) {
            // Unreadable or oversized files are logged and filtered out on the calling thread, so
            // they never take a pool slot.
            if (!isUploadable(localFile)) continue
            uploadService.execute {
                try {
                    // A cancel makes each remaining task fail here, which stops the pool through
                    // the catch below.
                    syncEngine.checkCancelled()
                    val transferProgress =
                        TransferProgress(syncState, false, localFile.fullPath, localFile.length())
                    try {
                        uploadFile(transferProgress, localFile, allRemoteFolders)
                    } finally {
                        transferProgress.finish()
                    }
                } catch (e: Exception) {
                    Logger.error("Exception occurred while uploading {}", localFile.fullPath, e)
                    // Keeps only the first failure, under the same instance monitor the download
                    // side uses.
                    synchronized(this) { if (exception == null) exception = e }
                    uploadService.shutdownNow()
                }
            }
        }

        // Same shutdown sequence as the downloads: drain the queue, wait up to 24 hours, then
        // interrupt stragglers and rethrow the first failure.
        uploadService.shutdown()
        uploadService.awaitTermination(24, TimeUnit.HOURS)
        uploadService.shutdownNow()
        syncState.notifyChanged()
        exception?.let { throw it }
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    /**
     * Returns a [RemoteFile] that appears to have the same content as [localFile],
     * found through a known sync item with the same size and content hash.
     * Returns null if no such remote file is found.
     */
    fun findRemoteEntry(localFile: UnifiedFile): RemoteFile? {
        // This size lookup only gates the work: the hash is computed only when some sync item has
        // this exact length, and its result is not used after the null check.
        val sameSize = syncItemDb.findBySize(localFile.length()) ?: return null
        // The hash is computed with the remote service's own algorithm, so it can be compared
        // directly with the hash the server reports.
        val contentHash = remoteApi.computeContentHash(localFile) ?: return null
        val sameHash = syncItemDb.findByContentHash(contentHash) ?: return null

        // The candidate remote path is built from the matched item's stored remote parent and
        // name.
        val sameHashFile =
            File(sameHash.remoteParentPath(), sameHash.remoteName()!!).path
        try {
            // The stored item may be stale, so the live entry is fetched and its size and hash
            // must both still match before it is returned.
            val remoteEntry = remoteApi.getFileEntry(sameHashFile) ?: return null
            if (remoteEntry.size() != localFile.length()) return null
            // The hash comparison ignores case, so upper- and lower-case hex digits count as
            // equal.
            if (!contentHash.equals(remoteEntry.contentHash(), ignoreCase = true)) return null
            return remoteEntry
        } catch (e: RemoteException) {
            Logger.error("Can't fetch RemoteEntry for {}", sameHashFile, e)
        }
        return null
    }

    // ── Private transfer methods ──────────────────────────────────────────────

    private fun isUploadable(localFile: UnifiedFile): Boolean {
        // A file that cannot be read is logged as an event and skipped instead of being left to
        // fail mid-transfer.
        if (!localFile.canRead()) {
            Logger.warn(
                "{} unreadable, either user just deleted it or something weird with file permissions",
                localFile.fullPath
            )
            syncEventDb.logFolderPairEvent(
                folderPair,
                403,
                localFile.displayPath,
                null,
                localFile.length(),
                context.getString(R.string.message_file_unreadable)
            )
            return false
        }
        // The limit depends on the network type. A limit of 0 or less means no limit; for example,
        // with a 100 MiB limit a 150 MiB file is skipped and logged.
        val sizeLimit = if (onUnmeteredNetwork) folderPair.getUploadSizeLimit() else folderPair.getUploadSizeLimit3g()

        if (sizeLimit > 0 && localFile.length() > sizeLimit) {
            Logger.warn("{} too large {}, skip", localFile.fullPath, Utils.formatBytes(localFile.length()))
            syncEventDb.logFolderPairEvent(
                folderPair, 712, localFile.displayPath, null, localFile.length(), null
            )
            return false
        }

        return true
    }

    /**
     * Depth-first recursion through subfolders. Deletes of plain files are counted and recorded
     * here, while subfolders are counted by their own recursive call.
     */
    private fun deleteLocalTree(localFile: UnifiedFile): Int {
        // Children go first because a non-empty directory cannot be deleted. The count covers
        // every deleted file and directory, including the file itself, and a child that fails to
        // delete leaves its directory in place.
        if (!localFile.exists()) return 0
        var count = 0
        if (localFile.isDirectory) {
            // A null listFiles result (for example, an unreadable folder) is treated as empty, so
            // only the folder itself is then attempted.
            for (child in localFile.listFiles() ?: emptyArray()) {
                if (child.isDirectory) {
                    count += deleteLocalTree(child)
                } else if (child.delete()) {
                    // The media index entry is removed only after the file is actually gone, and
                    // likewise the sync item and event below.
                    com.cylenex.autosync.util.Utils.deleteMediaStoreEntries(java.io.File(child.fullPath))
                    Logger.info("Deleted local file {}", child.fullPath)
                    count++
                    syncItemDb.findByLocal(child.parentPath, child.name)?.let { syncItemDb.deleteItem(it) }
                    syncEventDb.logFolderPairEvent(
                        folderPair, 602, child.fullPath, null, -1L, null
                    )
                }
            }
        }
        // For a folder, this succeeds only if every child was deleted; a failure leaves the
        // folder, its count and its sync item untouched.
        if (localFile.delete()) {
            Logger.info("Deleted local file/dir {}", localFile.fullPath)
            com.cylenex.autosync.util.Utils.deleteMediaStoreEntries(java.io.File(localFile.fullPath))
            syncItemDb.findByLocal(localFile.parentPath, localFile.name)?.let { syncItemDb.deleteItem(it) }
            syncEventDb.logFolderPairEvent(folderPair, 602, localFile.fullPath, null, -1L, null)
            count++
        }
        return count
    }

    // Download workers call this at once; they share the upload list and the rename map.
    @Synchronized
    private fun resolveFalseConflict(
        remoteFile: RemoteFile,
        toUploads: MutableList<UnifiedFile>,
        conflicts: MutableMap<String, String>
    ) {
        // conflicts is keyed by the relative remote path; a file with no entry has no conflict to
        // check, so the method returns at once.
        val relPath = folderPair.toRelativeRemotePath(remoteFile.path())
        val conflictPath = conflicts[relPath] ?: return
        val localFile = java.io.File(folderPair.localFolderPrefix + relPath)
        val existingFile = java.io.File(folderPair.localFolderPrefix + conflictPath)
        // If the newly downloaded file has the same content as the renamed local copy, the
        // conflict was not real: the copy is deleted, its map entry removed, and its pending
        // upload dropped so it does not reach the remote side.
        if (com.cylenex.autosync.util.Utils.filesEqual(localFile, existingFile)) {
            Logger.warn("False conflict detected: {}", existingFile.path)
            UnifiedFile(existingFile).delete()
            conflicts.remove(relPath)
            toUploads.firstOrNull { it.fullPath == existingFile.path }?.let { toUploads.remove(it) }
        }
    }

    private fun downloadFile(
        progress: TransferProgress,
        remoteFile: RemoteFile,
        deleteRemote: Boolean
    ) {
        // Same limit rule as uploads: unmetered and metered limits are separate, and a limit of 0
        // or less disables the check.
        val sizeLimit = if (onUnmeteredNetwork) folderPair.getDownloadSizeLimit() else folderPair.getDownloadSizeLimit3g()

        if (sizeLimit > 0 && remoteFile.size() > sizeLimit) {
            Logger.warn("{} too large {}, skip", remoteFile.path(), Utils.formatBytes(remoteFile.size()))
            syncEventDb.logFolderPairEvent(
                folderPair, 732, null, remoteFile.path(), remoteFile.size(), null
            )
            return
        }

        val availableSpace =
            Utils.getAvailableBytes(folderPair.localFolderPrefix)
        // A negative value skips both space checks. Under 256 MiB (268,435,456 bytes) free, a
        // plain Exception is thrown; downloadSafely does not catch it, so it stops the whole
        // download pool.
        if (availableSpace >= 0 && availableSpace < 256L * 1024 * 1024) {
            Logger.error("Device storage is almost full, only {} bytes left", availableSpace)
            syncEventDb.logEvent(context.getString(R.string.message_storage_full))
            throw Exception("Device storage is almost full")
        }

        // Otherwise the file must fit with 256 MiB to spare. For example, a 1 GiB file with 1.1
        // GiB free fails, since 1.1 < 1 + 0.25; this error is non-fatal, so only this file is
        // skipped.
        if (availableSpace >= 0 && availableSpace < remoteFile.size() + 256L * 1024 * 1024) {
            Logger.error(
                "Not enough free space to store new file ({} bytes), only {} bytes left",
                remoteFile.size(),
                availableSpace
            )
            val message = String.format(
                context.getString(R.string.notEnoughSpace),
                Utils.formatBytes(remoteFile.size())
            )
            syncEventDb.logEvent(message)
            throw NonFatalRemoteException("Not enough free space to save new file")
        }

        Logger.info("Downloading {} {} bytes ...", remoteFile.path(), remoteFile.size())
        val t0 = System.currentTimeMillis()

        // The target path is recomputed here from the remote path; the File built by
        // performDownloads is used only for the name check and log messages.
        val ourLocalFile = folderPair.getLocalPathForRemote(remoteFile.path(), syncItemDb)
        var localFile = UnifiedFile(ourLocalFile)
        // The parent folder is mapped through the sync analysis, and if that gives a different
        // path, the file is placed in the mapped folder with the same name.
        val actualLocalParent = syncEngine.syncAnalysis.localNameFor(localFile.parentPath)
        if (actualLocalParent != localFile.parentPath) {
            localFile = UnifiedFile(
                java.io.File(actualLocalParent, localFile.name)
            )
        }
        val localParentFolder = localFile.parentFile()

        if (!localParentFolder.exists()) {
            // Also accepts the case where mkdirs fails but the folder exists by now, for example
            // because another download worker created it at the same moment.
            if (!localParentFolder.mkdirs() && !localParentFolder.exists()) {
                throw NonFatalRemoteException(
                    "Can't create local folder: ${localParentFolder.fullPath}"
                )
            }
        } else {
            if (!localParentFolder.isDirectory) {
                throw NonFatalRemoteException(
                    "Expected this to be a folder but it is not: ${localParentFolder.fullPath}"
                )
            }
        }

        // The temp file is placed according to where the target is stored: on the SD card it goes
        // to a cache or temp folder and is later copied in, otherwise it sits beside the target
        // and is renamed.
        val ourSdCard = FileOps.isOnSdCard(localParentFolder.fullPath)
        val tmpFilename = ".#${localFile.name}.tmp"
        val savedFile = if (ourSdCard) {
            val targetDir = Utils.getSdCardCacheDir()?.let { dir ->
                val dirSpace = Utils.getAvailableBytes(dir.path)
                // The SD cache folder is used only if it has room for twice the file size plus 256
                // MiB; for a 1 GiB file that is 2.25 GiB. A reported size of 0 or less is not
                // treated as too small.
                if (dirSpace > 0 && dirSpace < remoteFile.size() * 2 + 256L * 1024 * 1024) null else dir
            }
            java.io.File(targetDir ?: Utils.getSdCardTempDir(), tmpFilename)
        } else {
            java.io.File(localParentFolder.fullPath, tmpFilename)
        }

        var copiedFromLocal = false
        // Before downloading, a local file already known to have this content hash is looked for;
        // if it still exists with the right size and hash, it is copied into the temp file instead
        // of being downloaded.
        if (remoteFile.contentHash() != null) {
            val localFileWithSameContent =
                syncItemDb.findByContentHash(remoteFile.contentHash()!!)
            if (localFileWithSameContent != null) {
                val knownLocalFile =
                    java.io.File(
                        localFileWithSameContent.localParentPath(), localFileWithSameContent.localName()!!
                    )
                val candidateLocalFile = UnifiedFile(knownLocalFile)
                if (candidateLocalFile.exists()
                    && candidateLocalFile.length() == remoteFile.size()
                ) {
                    val actualContentHash = remoteApi.computeContentHash(candidateLocalFile)
                    // The hash is recomputed from the file on disk, so a stale sync item whose
                    // file has since changed is not reused.
                    if (remoteFile.contentHash()!!.equals(actualContentHash, ignoreCase = true)) {
                        Utils.copyRemoteFile(candidateLocalFile, savedFile)
                        copiedFromLocal = true
                        Logger.info(
                            "Reused local file with the same content hash: {}",
                            candidateLocalFile.fullPath
                        )
                    }
                }
            }
        }

        if (!copiedFromLocal) {
            val downloaded = remoteApi.download(remoteFile, savedFile) { transferred ->
                progress.onProgress(transferred)
            }
            // A null result means the download failed without throwing: it is logged and the
            // method returns without counting a download or touching the sync item.
            if (downloaded == null) {
                Logger.error("Failed to download {}", remoteFile.name())
                syncEventDb.logFolderPairEvent(
                    folderPair, 502, localFile.fullPath, remoteFile.path(), remoteFile.size(), null
                )
                return
            }
        }

        // Whether copied or downloaded, the temp file must exist before any size or hash check.
        if (!savedFile.exists()) {
            val errStr =
                "Newly downloaded file should be stored in ${savedFile.path} but we don't see it"
            Logger.error("{}", errStr)
            syncEventDb.logFolderPairEvent(
                folderPair, 502, null, remoteFile.path(), remoteFile.size(), null
            )
            throw NonFatalRemoteException(errStr)
        }

        val savedFileLength = savedFile.length()
        val delta = remoteFile.size() - savedFileLength
        // A server that does not report exact sizes may report more than was saved. For example, a
        // reported 1000 with 900 saved only logs a warning, but 1100 saved gives a negative delta
        // and fails below.
        if (!remoteFile.hasExactSize() && delta > 0) {
            Logger.warn(
                "File was downloaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                remoteFile.path(),
                remoteFile.size(),
                savedFile.path,
                savedFileLength
            )
        } else if (remoteFile.size() != savedFileLength) {
            val err = "The size of downloaded file ${savedFile.path} is $savedFileLength, but it should be ${remoteFile.size()}"
            Logger.error("{}", err)
            syncEventDb.logFolderPairEvent(folderPair, 502, null, remoteFile.path(), remoteFile.size(), null)
            throw NonFatalRemoteException(err)
        } else if (remoteFile.contentHash() != null) {
            val dlHash = remoteApi.computeContentHash(UnifiedFile(savedFile))
            if (dlHash != null && !dlHash.equals(remoteFile.contentHash(), ignoreCase = true)) {
                Logger.error(
                    "File content hash mismatch: {}. Expected: {}, actual: {}",
                    remoteFile.name(), remoteFile.contentHash(), dlHash
                )
                throw NonFatalRemoteException("File content hash mismatch")
            }
        }

        // A comparison that fails with an IOException counts as "different", so the new file
        // replaces the local one.
        val sameFile: Boolean = try {
            Utils.abstractFileEqual(localFile, savedFile)
        } catch (e: java.io.IOException) {
            Logger.error("Can't compare file contents: {} <=> {}", localFile.fullPath, savedFile.path)
            false
        }

        // Identical content leaves the local file, and its modification time, untouched; the
        // download is still counted and the sync item refreshed below.
        if (sameFile) {
            Logger.info("Downloaded file is same as local file {}", localFile.fullPath)
            savedFile.delete()
        } else {
            if (ourSdCard) {
                // Before the copy, the existing target and its sync item are removed. A failed
                // delete is only logged, and copying over it is then attempted anyway.
                if (localFile.exists()) {
                    if (localFile.delete()) {
                        Logger.info("Deleted existing old {}", localFile.fullPath)
                        syncItemDb.findByRemote(remoteFile.parentPath(), remoteFile.name())
                            ?.let { syncItemDb.deleteItem(it) }
                    } else {
                        Logger.warn("Can't delete existing old {}", localFile.fullPath)
                    }
                }
                try {
                    // The temp file is deleted in finally, so it is removed whether the copy
                    // succeeds or fails; any copy failure becomes a non-fatal error for this file.
                    Utils.copyStream(savedFile.inputStream(), localFile.openOutputStream())
                } catch (e: Exception) {
                    throw NonFatalRemoteException(e)
                } finally {
                    savedFile.delete()
                }

                // A short copy is detected by length alone; the partial target is deleted so no
                // truncated file remains.
                if (localFile.length() != savedFileLength) {
                    localFile.delete()
                    val errStr =
                        "Can't save ${localFile.fullPath}, expected size: $savedFileLength bytes, actual: ${localFile.length()} bytes"
                    Logger.error("{}", errStr)
                    throw NonFatalRemoteException(errStr)
                }
            } else {
                // The temp file sits in the same folder as the target, so a rename is enough; the
                // old target is deleted first so the rename is not blocked by an existing file.
                if (localFile.exists()) localFile.delete()
                if (!savedFile.renameTo(java.io.File(localFile.fullPath))) {
                    val err = "Can't rename temp file to real filename after download: ${savedFile.path} => ${localFile.fullPath}"
                    Logger.error("{}", err)
                    throw NonFatalRemoteException(err)
                }
            }

            // The remote modification time is applied only when it is positive; if that fails,
            // only a warning is logged.
            if (remoteFile.lastModified() > 0 && !localFile.setLastModified(remoteFile.lastModified())) {
                Logger.warn("Fail to setLastModified for {}", localFile.fullPath)
            }
            Utils.scanFileForMedia(java.io.File(localFile.fullPath))
        }

        // Workers finish at the same time, so this counter is bumped under the syncState lock.
        synchronized(syncState) { syncState.downloadFiles++ }
        // The sync item is found by its remote parent and name, or a new one is created, then both
        // sides are stored so the next analysis sees this pair as in sync.
        var syncItem = syncItemDb.findByRemote(remoteFile.parentPath(), remoteFile.name()) ?: SyncItem()
        syncItem.updateLocal(localFile)
        syncItem.updateRemote(remoteFile)
        syncItem.setLastSyncTime(System.currentTimeMillis())
        syncItemDb.saveItem(syncItem)
        syncEventDb.logFolderPairEvent(
            folderPair, 501, localFile.fullPath, remoteFile.path(), remoteFile.size(), null
        )

        // Deleting the remote copy after a download happens here only when deleteRemote is set and
        // no wait is configured; a positive waitBeforeDelete leaves the remote copy for now.
        if (deleteRemote && folderPair.waitBeforeDelete <= 0) {
            try {
                val remoteEntry = remoteApi.getFileEntry(remoteFile.path())
                if (remoteEntry != null) {
                    if (remoteApi.account().supportsPermanentDelete() && folderPair.isRemotePermanentDelete()) {
                        remoteApi.deletePermanently(remoteFile.path())
                    } else {
                        remoteApi.delete(remoteFile.path())
                    }
                }
                val item = syncItemDb.findByRemote(remoteFile.parentPath(), remoteFile.name())
                if (item != null) {
                    syncItemDb.deleteItem(item)
                }
                synchronized(syncState) { syncState.remoteDeletedFiles++ }
                syncEventDb.logFolderPairEvent(
                    folderPair, 601, null, remoteFile.path(), remoteFile.size(), null
                )
            } catch (e: NonFatalRemoteException) {
                Logger.error("Failed to delete remote {}", remoteFile.path(), e)
                syncEventDb.logEventWithType(
                    remoteApi.account(), 102, e.localizedMessage
                )
            }
        }

        val elapsed = System.currentTimeMillis() - t0
        // Speed is bytes times 1000 over milliseconds, with the elapsed time forced to at least 1
        // ms to avoid a division by zero; for example, 2,000,000 bytes in 500 ms gives 4,000,000
        // bytes per second.
        Logger.info(
            "Downloaded {} {} bytes {}ms {}",
            remoteFile.path(),
            localFile.length(),
            elapsed,
            Utils.formatSpeed(localFile.length() * 1000 / elapsed.coerceAtLeast(1L))
        )
    }

    /**
     * Sorts each download failure into either "log and continue" or "rethrow and stop the pool".
     */
    private fun downloadSafely(
        progress: TransferProgress,
        file: java.io.File,
        remoteFile: RemoteFile,
        toUploads: MutableList<UnifiedFile>,
        conflicts: MutableMap<String, String>
    ) {
        // The parent folder is used only in the log messages below.
        val localFolder = file.parentFile!!
        try {
            // Only DOWNLOAD_THEN_DELETE asks downloadFile to remove the remote copy afterwards.
            downloadFile(progress, remoteFile, folderPair.syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE)
            // False conflicts are checked only after a download that did not throw.
            resolveFalseConflict(remoteFile, toUploads, conflicts)
        } catch (e: SkipGoogleDocsRemoteException) {
            Logger.error("Failed to download file {} => {}", remoteFile.path(), localFolder.path, e)
            syncEventDb.logFolderPairEvent(
                folderPair, 734, null, remoteFile.path(), remoteFile.size(), e.localizedMessage
            )
        } catch (e: NonFatalRemoteException) {
            Logger.error("Failed to download file {} => {}", remoteFile.path(), localFolder.path, e)
            syncEventDb.logFolderPairEvent(
                folderPair, 502, null, remoteFile.path(), remoteFile.size(), e.localizedMessage
            )
        } catch (e: RemoteException) {
            Logger.error("Failed to download file {} => {}", remoteFile.path(), localFolder.path, e)
            syncEventDb.logFolderPairEvent(folderPair, 502, null, remoteFile.path(), remoteFile.size(), null)
            // A remote error caused by a missing file is logged and swallowed; any other cause is
            // rethrown and stops all downloads.
            if (e.cause !is java.io.FileNotFoundException) throw e
        } catch (e: java.io.FileNotFoundException) {
            Logger.error("Failed to download file {} => {}", remoteFile.path(), localFolder.path, e)
            syncEventDb.logFolderPairEvent(folderPair, 502, null, remoteFile.path(), remoteFile.size(), null)
        } catch (e: IOException) {
            val msg = e.message
            // Only three-character messages starting with "4", except "401", are swallowed
            // silently. For example, "404" is dropped, while "401", "500" or a null message are
            // rethrown.
            if (msg == null || msg == "401" || !msg.startsWith("4") || msg.length != 3) throw e
        }
    }

    // ── Sorting/validation helpers ────────────────────────────────────────────

    private fun isValidLocalName(file: java.io.File): Boolean {
        // A name that already exists on disk is accepted without further checks.
        if (file.exists()) return true
        val name = file.name
        // Leading or trailing spaces, trailing dots and line breaks are rejected without touching
        // the disk.
        if (name.startsWith(" ") || name.endsWith(" ") || name.endsWith(".") ||
            name.contains("\n") || name.contains("\r")
        ) return false
        // Names made only of ASCII letters, digits, space, dot, dash and underscore are accepted
        // at once; for example, "Photo 01.jpg" passes here, while "café.txt" goes on to the probe
        // below.
        if (validNamePattern.matcher(name).matches()) return true

        val baseDir = java.io.File(folderPair.localFolderPrefix)
        // If the base folder is missing, there is nowhere to probe, so the name is accepted.
        if (!baseDir.exists() || !baseDir.isDirectory) return true

        // The name is tested by creating ".#tst" plus the name in the base folder; a probe left
        // over from before is deleted and the name accepted.
        val testFile = UnifiedFile(java.io.File(folderPair.localFolderPrefix, ".#tst$name"))
        if (testFile.exists()) { testFile.delete(); return true }
        val result = FileOps.tryCreateFile(testFile)
        if (!result) {
            Logger.error("Invalid filename {}, failed to create test file {}", file.path, testFile.fullPath)
        }
        return result
    }

    private fun dedupeDownloads(list: ArrayList<RemoteFile>) {
        // The order is set first, so for a repeated path the entry that sorts earlier is the one
        // kept.
        list.sortWith { a, b -> compareDownloads(a, b) }
        val inList = HashSet<String>()
        val dedupedList = ArrayList<RemoteFile>()
        for (remoteFile in list) {
            if (inList.add(remoteFile.path())) dedupedList.add(remoteFile)
        }
        list.clear()
        list.addAll(dedupedList)
    }

    private fun compareDownloads(a: RemoteFile, b: RemoteFile): Int {
        // 32 MiB is 33,554,432 bytes. Two files under that size, or two of equal size, sort by
        // path ignoring case; otherwise the smaller sorts first. So all small files come first in
        // path order, then the larger ones by size.
        val aIsSmall = a.size() < 32L * 1024 * 1024
        val bIsSmall = b.size() < 32L * 1024 * 1024
        return if ((aIsSmall && bIsSmall) || a.size() == b.size()) {
            a.path().compareTo(b.path(), ignoreCase = true)
        } else {
            if (a.size() < b.size()) -1 else 1
        }
    }

    private fun dedupeUploads(list: ArrayList<UnifiedFile>) {
        list.sortWith { a, b -> compareUploads(a, b) }
        val inList = HashSet<String>()
        val dedupedList = ArrayList<UnifiedFile>()
        for (localFile in list) {
            if (inList.add(localFile.fullPath)) dedupedList.add(localFile)
        }
        list.clear()
        list.addAll(dedupedList)
    }

    /**
     * Same ordering as compareDownloads, applied to local file length and full path.
     */
    private fun compareUploads(a: UnifiedFile, b: UnifiedFile): Int {
        val aIsSmall = a.length() < 32L * 1024 * 1024
        val bIsSmall = b.length() < 32L * 1024 * 1024
        return if ((aIsSmall && bIsSmall) || a.length() == b.length()) {
            a.fullPath.compareTo(b.fullPath, ignoreCase = true)
        } else {
            if (a.length() < b.length()) -1 else 1
        }
    }

    private fun uploadFile(
        progress: TransferProgress,
        localFile: UnifiedFile,
        remoteFolders: MutableMap<String, RemoteFile>
    ) {
        // normalizeLocalFile may return a different file, so only normalizedFile is used from here
        // on.
        val normalizedFile = syncEngine.normalizeLocalFile(localFile)
        // Every log message, path and size from here on uses normalizedFile, not the input file.
        Logger.info("Uploading {} {} bytes ...", normalizedFile.fullPath, normalizedFile.length())
        val t0 = System.currentTimeMillis()
        val relPath = folderPair.toRelativeLocalPath(normalizedFile.fullPath)
        // The remote target is the remote prefix plus the relative local path, and its parent
        // folder is mapped through the sync analysis before use.
        var remoteFolderToUpload = folderPair.remoteFolderPrefix + relPath
        val remoteParent = syncEngine.syncAnalysis.remoteNameFor(java.io.File(remoteFolderToUpload).parent!!)
        // Read before the upload, so the size check below compares against what was sent.
        val sourceFileSize = normalizedFile.length()

        val uploadedFile: RemoteFile? = try {
            // A remote entry with identical content, if one is found, is passed to upload below.
            val remoteFile = findRemoteEntry(normalizedFile)

            // Cache lookup without the lock; on a miss, the folder is looked up or created while
            // holding the remoteApi lock, so parallel workers do not create the same folder at
            // once.
            var remoteFolder = remoteFolders[remoteParent]
            if (remoteFolder == null) {
                synchronized(remoteApi) {
                    remoteFolder = remoteApi.getFolderEntry(remoteParent)
                    if (remoteFolder == null) remoteFolder = remoteApi.createFolder(remoteParent)
                    // A folder that can neither be found nor created is a fatal RemoteException,
                    // which stops the whole upload pool.
                    if (remoteFolder == null) throw RemoteException("Failed to find/create folder $remoteParent")
                    remoteFolders.put(remoteParent, remoteFolder)
                }
            }

            // remoteFile is the remote entry with the same content found by findRemoteEntry, or
            // null.
            remoteApi.upload(remoteFolder, normalizedFile, remoteFile) { transferred ->
                progress.onProgress(transferred)
            }
        } catch (e: NonFatalRemoteException) {
            Logger.error("Failed to upload file {} => {}", normalizedFile.fullPath, remoteParent, e)
            syncEventDb.logFolderPairEvent(folderPair, 403, normalizedFile.displayPath, null, normalizedFile.length(), e.localizedMessage)
            return
        } catch (e: RemoteException) {
            // A local file removed while it was being uploaded is logged and skipped; any other
            // remote error is rethrown and stops all uploads.
            if (e.cause !is java.io.FileNotFoundException) throw e
            Logger.warn("User deleted file under our feet {}", normalizedFile.fullPath, e)
            syncEventDb.logFolderPairEvent(folderPair, 101, normalizedFile.displayPath, null, normalizedFile.length(), context.getString(R.string.fileDeletedDuringUpload))
            return
        }

        // A null result means the upload could not be verified, so nothing is counted and no sync
        // item is written.
        if (uploadedFile == null) {
            Logger.error("Huh? Cannot fetch metadata for the file we just uploaded {} => {}",
                normalizedFile.fullPath, folderPair.remoteFolderPrefix + relPath)
            syncEventDb.logFolderPairEvent(folderPair, 403, normalizedFile.displayPath, null, normalizedFile.length(), context.getString(R.string.message_upload_verification_failed))
            return
        }

        val delta = uploadedFile.size() - sourceFileSize
        // Same tolerance as downloads: a server without exact sizes may report more bytes than
        // were sent, which only warns. For example, 1200 reported for 1000 sent passes, but 900
        // reported fails below.
        if (!uploadedFile.hasExactSize() && delta > 0) {
            Logger.warn("File was uploaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                normalizedFile.fullPath, normalizedFile.length(), folderPair.remoteFolderPrefix + relPath, uploadedFile.size())
        } else if (uploadedFile.size() != sourceFileSize) {
            Logger.error("File was uploaded successfully but server reports bad file size {} ({}) => {} ({})",
                normalizedFile.fullPath, normalizedFile.length(), folderPair.remoteFolderPrefix + relPath, uploadedFile.size())
            syncEventDb.logFolderPairEvent(folderPair, 403, normalizedFile.displayPath, null, normalizedFile.length(), context.getString(R.string.message_upload_verification_failed))
            return
        }

        // Counted only after the size check passed; there is no hash check on uploads.
        synchronized(syncState) { syncState.uploadFiles++ }
        syncState.notifyChanged()

        // The sync item is found by the local parent and name, or a new one is created, then
        // updated with both sides.
        var syncItem = syncItemDb.findByLocal(normalizedFile.parentPath, normalizedFile.name)
        if (syncItem == null) syncItem = SyncItem()
        syncItem.updateLocal(normalizedFile)
        syncItem.updateRemote(uploadedFile)
        syncItem.setLastSyncTime(System.currentTimeMillis())
        syncItemDb.saveItem(syncItem)
        syncEventDb.logFolderPairEvent(folderPair, 401, normalizedFile.fullPath, uploadedFile.path(), uploadedFile.size(), null)

        val elapsed = System.currentTimeMillis() - t0
        Logger.info("Uploaded {} {} bytes {}ms {}", normalizedFile.fullPath, normalizedFile.length(), elapsed, Utils.formatSpeed(normalizedFile.length() * 1000 / elapsed.coerceAtLeast(1L)))

        // With UPLOAD_THEN_DELETE and no wait, the local file is deleted right after a verified
        // upload; if that delete fails, the method returns quietly and the sync item is kept.
        if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
            Logger.info("Deleting local {}", normalizedFile.fullPath)
            if (!normalizedFile.delete()) return
            syncItemDb.findByLocal(normalizedFile.parentPath, normalizedFile.name)?.let { syncItemDb.deleteItem(it) }
            synchronized(syncState) { syncState.localDeletedFiles++ }
            syncEventDb.logFolderPairEvent(folderPair, 602, normalizedFile.fullPath, null, normalizedFile.length(), null)
        }
    }

    companion object {
        /**
         * Anchored at both ends, so the whole name must consist of these characters.
         */
        private val validNamePattern = Pattern.compile("^[-_. a-zA-Z0-9]+$")
    }
}
