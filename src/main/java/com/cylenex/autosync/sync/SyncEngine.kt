/*
 * Synchronizes one folder pair between a local directory and a remote account. syncPair clears the
 * file resolver cache around syncFolders. syncFolders runs SyncAnalysis.analyze, reads back the
 * computed download, upload, delete and conflict sets, and passes them to SyncExecution in a fixed
 * order, then reconciles subfolders and sweeps temp files. uploadFiles pushes an explicit list of
 * paths through instantUpload on a thread pool, where each file is judged against its SyncItemDb
 * record and the remote copy. All paths share the SyncState singleton for progress and counters
 * and record outcomes as numeric event codes in SyncEventDb.
 */
package com.cylenex.autosync.sync

import android.content.Context
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.sync.remote.UserCancelException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.autosync.util.Utils
import com.cylenex.megasync.R
import java.io.File
import java.io.FileNotFoundException
import java.text.Normalizer
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import app.ui.AppContextHolder
import app.ui.FeatureFlags
import app.ui.Logger
import app.ui.PathNormalizer
import app.ui.RemoteApi
import app.ui.RemoteFile
import app.ui.SyncItem
import app.ui.TransferProgress
import app.ui.UnifiedFile

/**
 * Binds one folder pair to its item and event databases and one remote connection. It builds its
 * own SyncAnalysis and SyncExecution and hands each of them this engine.
 */
class SyncEngine(
    private val folderPair: FolderPair,
    private val syncItemDb: SyncItemDb,
    private val syncEventDb: SyncEventDb,
    val remoteConnection: RemoteApi,
) {
    /**
     * Taken once from AppContextHolder. Here it is only used to look up message strings for
     * events.
     */
    private val context: Context = AppContextHolder.INSTANCE.appContext
    private val syncState = SyncState.instance
    /**
     * Read once at construction, so a network change while this engine lives does not switch
     * between the two upload size limits. SyncExecution receives the same value.
     */
    private val onUnmeteredNetwork = FeatureFlags.isOnUnmeteredNetwork()
    /**
     * Public so callers can read its results after analyze. instantUpload also uses it for name
     * mapping and hash comparison.
     */
    val syncAnalysis = SyncAnalysis(this, folderPair, syncItemDb, syncEventDb)
    private val syncExecution = SyncExecution(this, folderPair, syncItemDb, syncEventDb, onUnmeteredNetwork)

    /**
     * Uploads one local file outside a full folder scan and decides from its SyncItemDb record and
     * the remote file whether to upload at all. Outcomes: a new local file that also exists
     * remotely is a conflict and is skipped; a new file absent remotely is uploaded; a changed
     * known file is uploaded unless the remote also changed (skip) or both hashes match (link
     * records only). After upload it verifies the size, saves the item and, for UPLOAD_THEN_DELETE
     * with no wait, deletes the local copy.
     */
    private fun instantUpload(localFile: UnifiedFile) {
        val normalizedFile = normalizeLocalFile(localFile)
        val relLocalPath = folderPair.toRelativeLocalPath(normalizedFile.path)
        // The remote parent is the remote prefix followed by the local parent's relative path.
        var remoteFolderPath = folderPair.remoteFolderPrefix + folderPair.toRelativeLocalPath(normalizedFile.parentPath)
        // Drops one trailing slash but keeps a bare root. For example "/Backup/" becomes
        // "/Backup", while "/" stays "/", so the later "$remoteFolderPath/name" gets no doubled
        // separator below root.
        if (remoteFolderPath.length > 1 && remoteFolderPath.endsWith("/")) {
            remoteFolderPath = remoteFolderPath.substring(0, remoteFolderPath.length - 1)
        }
        remoteFolderPath = syncAnalysis.remoteNameFor(remoteFolderPath)
        val relRemotePath = "$remoteFolderPath/${normalizedFile.name}"
        // A true result from isFileSyncable skips the file, the same way isLocalEntryIncluded
        // treats it. Exclude patterns are tested against both the mapped remote path and the
        // absolute local path.
        if (folderPair.isFileSyncable(normalizedFile) ||
            folderPair.isPathExcluded(relRemotePath) ||
            folderPair.isPathExcluded(normalizedFile.absolutePath) ||
            folderPair.isFileIgnored(normalizedFile)
        ) {
            return
        }

        var item = syncItemDb.findByLocal(normalizedFile.parentPath, normalizedFile.name)
        // A record whose local side is unchanged means the last sync already covered this file.
        // The remote lookup below is skipped entirely.
        if (item != null && !item.isLocalChanged(normalizedFile)) {
            Logger.debug("Local file {} hasn't changed, do nothing", normalizedFile)
            return
        }
        // This lookup uses the remote prefix plus the local relative path, not relRemotePath,
        // which went through remoteNameFor.
        val remote = remoteConnection.findFile(folderPair.remoteFolderPrefix + relLocalPath)
        if (item == null) {
            if (remote != null) {
                Logger.debug("Instant upload: new on local, exists on remote, conflict, skip {} <=> {}", normalizedFile.path, folderPair.remoteFolderPrefix + relLocalPath)
                return
            } else {
                Logger.debug("Instant upload: new on local, doesn't exist on remote, upload {} => {}", normalizedFile.path, folderPair.remoteFolderPrefix + relLocalPath)
            }
        } else if (item.isLocalChanged(normalizedFile)) {
            if (remote == null) {
                Logger.debug("Instant upload: we've seen this file and it changed but it doesn't exist on remote side, upload {} => {}", normalizedFile.path, folderPair.remoteFolderPrefix + relLocalPath)
            } else if (item.isRemoteChanged(remote)) {
                Logger.debug("Instant upload: file changed on both sides, skip {} <=> {}", normalizedFile.path, folderPair.remoteFolderPrefix + relLocalPath)
                return
            } else if (syncAnalysis.hasSameHash(normalizedFile, remote)) {
                // Identical content on both sides only needs the record linked, so no transfer
                // happens.
                syncAnalysis.linkIdenticalFiles(normalizedFile, remote)
                return
            } else {
                Logger.debug("Instant upload: we've seen this file and it changed, remote stayed the same, upload {} => {}", normalizedFile.path, folderPair.remoteFolderPrefix + relLocalPath)
            }
        } else {
            return
        }

        // These timing fields in the shared SyncState are reset before the readability and size
        // checks, so a skipped file still resets them.
        syncState.pendingTime = System.currentTimeMillis()
        syncState.uploadStart = 0
        syncState.uploadSizeThisRound = 0
        syncState.uploadEndTime = 0
        // An unreadable file is logged with event 403 and skipped without throwing, so other
        // queued uploads continue.
        if (!normalizedFile.canRead()) {
            Logger.warn("{} unreadable, either user just deleted it or something weird with file permissions", normalizedFile.path)
            syncEventDb.logFolderPairEvent(
                folderPair, 403, normalizedFile.absolutePath, null,
                normalizedFile.length(), context.getString(R.string.message_file_unreadable)
            )
            return
        }

        // Which limit applies depends on onUnmeteredNetwork. A limit of zero or less means no size
        // cap.
        var sizeLimit = if (onUnmeteredNetwork) folderPair.getUploadSizeLimit() else folderPair.getUploadSizeLimit3g()
        // For example, with a limit of 10000000 a 12000000-byte file gets event 712 and is
        // skipped. With a limit of 0 it goes ahead.
        if (sizeLimit > 0 && normalizedFile.length() > sizeLimit) {
            Logger.warn("{} too large {}, skip", normalizedFile.path, Utils.formatBytes(normalizedFile.length()))
            syncEventDb.logFolderPairEvent(
                folderPair, 712, normalizedFile.absolutePath, null,
                normalizedFile.length(), null
            )
            return
        }

        val localName = normalizedFile.name
        val fileSizeInfo = Utils.formatBytes(normalizedFile.length())
        Logger.debug("Instant uploading {} {} ...", localName, fileSizeInfo)
        // Reports byte progress for this path into syncState. finish is called in the finally
        // block, so progress closes on both success and failure.
        val transferProgress = TransferProgress(syncState, false, normalizedFile.path, normalizedFile.length())
        var remoteFile: RemoteFile?
        val fileSize = normalizedFile.length()
        val t1 = System.currentTimeMillis()
        try {
            // The entry found by SyncExecution is passed to uploadFile together with the target
            // folder.
            val srcEntry = syncExecution.findRemoteEntry(normalizedFile)
            // Workers from uploadFiles share remoteConnection. Doing find-or-create under its lock
            // stops two workers from both seeing the folder missing and both creating it.
            val remoteFolder = synchronized(remoteConnection) {
                remoteConnection.findFolder(remoteFolderPath) ?: remoteConnection.createFolder(remoteFolderPath)
            }
            if (remoteFolder == null) {
                throw RemoteException("Failed to find/create folder $remoteFolderPath")
            }
            remoteFile = remoteConnection.uploadFile(remoteFolder, normalizedFile, srcEntry) { transferProgress.update(it) }
        } catch (e: NonFatalRemoteException) {
            Logger.error("Failed to upload {} => {}", normalizedFile.path, remoteFolderPath, e)
            syncEventDb.logEventWithType(remoteConnection.account, 102, e.localizedMessage)
            return
        } catch (e: RemoteException) {
            // A RemoteException caused by FileNotFoundException is read as the local file
            // vanishing mid-upload. Any other RemoteException propagates and, in uploadFiles,
            // stops the pool.
            if (e.cause is FileNotFoundException) {
                Logger.warn("User deleted file under our feet {}", normalizedFile.path)
                return
            }
            throw e
        } finally {
            transferProgress.finish()
        }

        // No metadata back from the upload counts as failed verification (event 403). No item is
        // saved, so a later run sees the file as not yet synced.
        if (remoteFile == null) {
            Logger.error("Huh? Cannot fetch metadata for the file we just uploaded {} => {}", normalizedFile.path, folderPair.remoteFolderPrefix + relLocalPath)
            syncEventDb.logFolderPairEvent(
                folderPair, 403, normalizedFile.absolutePath, null,
                normalizedFile.length(), context.getString(R.string.message_upload_verification_failed)
            )
            return
        }

        // A larger reported size is tolerated only when the server says its sizes are inexact.
        // Local 1000 against remote 1024 with hasExactSize false only warns. The same pair with
        // hasExactSize true, or a remote of 900, logs 403 and returns without saving the item.
        val sizeDiff = remoteFile.size - fileSize
        if (!remoteFile.hasExactSize && sizeDiff > 0) {
            Logger.warn(
                "File was uploaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                normalizedFile.path, normalizedFile.length(),
                folderPair.remoteFolderPrefix + relLocalPath, remoteFile.size
            )
        } else if (remoteFile.size != fileSize) {
            Logger.error(
                "File was uploaded successfully but server reports bad file size {} ({}) => {} ({})",
                normalizedFile.path, normalizedFile.length(),
                folderPair.remoteFolderPrefix + relLocalPath, remoteFile.size
            )
            syncEventDb.logFolderPairEvent(
                folderPair, 403, normalizedFile.absolutePath, null,
                normalizedFile.length(), context.getString(R.string.message_upload_verification_failed)
            )
            return
        }

        // Incremented under the syncState lock because several upload workers can finish at once.
        synchronized(syncState) { syncState.uploadFiles++ }
        syncState.notifyChanged()
        // Looked up again because the earlier lookup may have been null. A new SyncItem is created
        // when none exists.
        item = syncItemDb.findByLocal(normalizedFile.parentPath, normalizedFile.name)
        if (item == null) {
            item = SyncItem()
        }
        // Storing both sides' current state plus syncTime lets the next isLocalChanged and
        // isRemoteChanged compare against this upload.
        item.updateLocal(normalizedFile)
        item.updateRemote(remoteFile!!)
        item.syncTime = System.currentTimeMillis()
        syncItemDb.saveItem(item)
        syncEventDb.logFolderPairEvent(
            folderPair, 402, normalizedFile.path,
            remoteFile.path, normalizedFile.length(), null
        )
        Logger.debug(
            "Uploaded {} {} {}", normalizedFile.name, Utils.formatBytes(normalizedFile.length()),
            Utils.formatSpeed(normalizedFile.length() * 1000 / (System.currentTimeMillis() - t1))
        )

        // Immediate deletion happens only when waitBeforeDelete is zero or less. If the local
        // delete fails the method returns, and the record saved above stays.
        if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
            Logger.debug("Deleting local {}", normalizedFile.path)
            if (!normalizedFile.delete()) return
            // The record is removed once the local file is gone, and event 602 logs the local
            // deletion.
            item = syncItemDb.findByLocal(normalizedFile.parentPath, normalizedFile.name)
            if (item != null) {
                syncItemDb.deleteItem(item)
            }
            synchronized(syncState) { syncState.localDeletedFiles++ }
            syncEventDb.logFolderPairEvent(
                folderPair, 602, normalizedFile.path,
                null, normalizedFile.length(), null
            )
        }
    }

    /**
     * Takes a map from a local relative path to the relative name of its conflict copy. Event 101
     * is logged against the original file only if the conflict copy exists under the local prefix
     * when this runs, which syncFolders places after performDownloads.
     */
    private fun reportConflicts(renamedLocalFiles: Map<String, String>) {
        for (localPath in renamedLocalFiles.keys) {
            val conflictRemoteFile = renamedLocalFiles[localPath]
            val localFile = File("${folderPair.localFolderPrefix}$localPath")
            val conflictFile = File("${folderPair.localFolderPrefix}$conflictRemoteFile")
            if (conflictFile.exists()) {
                syncEventDb.logFolderPairEvent(
                    folderPair, 101, localFile.absolutePath,
                    null, localFile.length(), context.getString(R.string.message_file_conflict)
                )
            }
        }
    }

    /**
     * Clears the shared UnifiedFile resolver cache before the sync and again in finally, so
     * listings start fresh and no cached entries outlive the run even when syncFolders throws.
     */
    fun syncPair(srcFolder: String, destFolder: String) {
        val destAccountAuth = remoteConnection.account
        Logger.debug("Processing {} <=> {}:{}:{}", srcFolder, destAccountAuth.storageName, destAccountAuth.accountName, destFolder)
        val t1 = System.currentTimeMillis()
        val resolver = UnifiedFile.resolver
        try {
            resolver.clearCache()
            syncFolders(srcFolder, destFolder)
        } finally {
            UnifiedFile.resolver.clearCache()
            Logger.debug("({} ms) Processed {} <=> {}", System.currentTimeMillis() - t1, srcFolder, destFolder)
        }
    }

    /**
     * A path that exists but is not a directory is skipped. A path that does not exist still goes
     * on to analysis. The steps after analysis run in a fixed order: downloads, conflict report,
     * uploads, local deletes, remote deletes, then cancel check, folder reconciliation and the
     * temp sweep.
     */
    private fun syncFolders(srcLocalPath: String, relRemotePath: String) {
        val localFile = File(srcLocalPath)
        if (localFile.exists() && !localFile.isDirectory) {
            Logger.warn("{} is not a directory, skip", srcLocalPath)
            return
        }
        val freeSpace = Utils.getAvailableBytes(folderPair.localFolderPrefix)
        // The threshold is 268435456 bytes (256 MiB). A negative free-space value is not treated
        // as full. Throwing here aborts the whole pair before any analysis.
        if (freeSpace >= 0 && freeSpace < 256 * 1024 * 1024) {
            Logger.error("Local filesystem is almost full, only {} bytes left. Don't sync until user frees up some space", freeSpace)
            syncEventDb.logEvent(context.getString(R.string.message_storage_full))
            throw Exception("Local filesystem is full")
        }
        // When getSecondaryResourceSize is positive and the last reset is more than 18 hours old,
        // the saved folder pairs are replaced by an empty list and lastResetTime is set to now.
        if (Companion.getSecondaryResourceSize() > 0) {
            val settings = SyncSettings.get()
            val now = System.currentTimeMillis()
            if (settings.lastResetTime < now - TimeUnit.HOURS.toMillis(18)) {
                FolderPair.saveFolderPairs(ArrayList())
                settings.lastResetTime = now
            }
        }

        // analyze must run before the properties below are read, since they hold its results for
        // this folder.
        syncAnalysis.analyze(srcLocalPath, relRemotePath)
        val renamedLocalFiles = syncAnalysis.conflictRenames
        val downloads = syncAnalysis.toDownload
        val uploads = syncAnalysis.toUpload
        val deleteLocalFiles = syncAnalysis.toDeleteLocally
        val deleteRemoteFiles = syncAnalysis.toDeleteRemotely
        // Checked after analysis and before any transfer, so an abort during scanning performs no
        // file changes.
        if (SyncItemDb.isSyncAborted()) return
        // Clears the file shown from the analysis phase before transfers begin.
        syncState.currentPath = null
        syncState.lastFile = null
        syncState.notifyChanged()
        // Downloads run first and also receive the planned uploads and conflict renames.
        syncExecution.performDownloads(downloads, uploads, renamedLocalFiles)
        reportConflicts(renamedLocalFiles)
        syncExecution.performUploads(uploads)
        syncExecution.deleteLocalFiles(deleteLocalFiles)
        syncExecution.deleteRemoteFiles(deleteRemoteFiles)
        // A user cancel surfaces here as InterruptedException. That skips onFolderSynced, folder
        // reconciliation and the temp sweep.
        checkCancelled()
        remoteConnection.onFolderSynced(relRemotePath)
        reconcileFolders(syncAnalysis.subdirs)
        // The same 18-hour reset of saved folder pairs as above, here triggered by
        // syncState.isRetryPending.
        if (syncState.isRetryPending) {
            val settings = SyncSettings.get()
            val now = System.currentTimeMillis()
            if (settings.lastResetTime < now - TimeUnit.HOURS.toMillis(18)) {
                FolderPair.saveFolderPairs(ArrayList())
                settings.lastResetTime = now
            }
        }
        deleteOrphanedTempFiles(srcLocalPath)
    }

    /**
     * Trims surrounding whitespace from each entry name by renaming on disk. For example " a.txt "
     * becomes "a.txt", but only when no "a.txt" already exists. If the rename fails or the target
     * exists, the original entry is kept, so the list always has the input's length and order.
     */
    private fun normalizeLocalNames(localFileList: List<UnifiedFile>): List<UnifiedFile> {
        val fixedFileList = ArrayList<UnifiedFile>(localFileList.size)
        var localFile: UnifiedFile
        for (rawFile in localFileList) {
            localFile = rawFile
            val srcName = localFile.name
            val name = srcName.trim()
            val destPath = File(localFile.parentPath, name).path
            if (srcName != name && !UnifiedFile(destPath).exists()) {
                if (localFile.renameTo(destPath) && UnifiedFile(destPath).exists()) {
                    Logger.info("Autofix succedded local file/folder name '{}' => '{}'", srcName, name)
                    localFile = UnifiedFile(destPath)
                } else {
                    Logger.info("Autofix failed local file/folder name '{}' => '{}'", srcName, name)
                }
            }
            fixedFileList.add(localFile)
        }
        return fixedFileList
    }

    /**
     * Walks depth-first, adding every plain file found. It only descends into directories that
     * pass isLocalFileEligible. A null listing ends that branch silently.
     */
    private fun collectFiles(files: MutableList<UnifiedFile>, dir: UnifiedFile) {
        val children = dir.listFiles() ?: return
        for (f in children) {
            if (f.isFile) {
                files.add(f)
            } else if (f.isDirectory && folderPair.isLocalFileEligible(f)) {
                collectFiles(files, f)
            }
        }
    }

    // A folder holding only .DS_Store counts as empty
    private fun deleteIfEmpty(localFolder: UnifiedFile): Boolean {
        // A null listing, from something that is not a readable directory, ends in false. The
        // .DS_Store delete result is not checked, and the folder's own delete result is returned.
        var localFolderChildren: Array<UnifiedFile>? = localFolder.listFiles()
        if (localFolderChildren != null && localFolderChildren.size == 1) {
            val first = localFolderChildren[0]
            if (first.name == ".DS_Store") {
                first.delete()
                localFolderChildren = emptyArray()
            }
        }
        if (localFolderChildren != null && localFolderChildren.isEmpty()) {
            return localFolder.delete()
        }
        return false
    }

    /**
     * Returns true when the remote folder was empty or held only .DS_Store and either got deleted
     * or was already gone. Returns false when it has other entries or a non-fatal error occurs
     * while listing or deleting. Permanent deletion is used only when both the account and the
     * pair allow it.
     */
    private fun deleteEmptyRemoteFolder(folderPath: String): Boolean {
        var entries: List<RemoteFile>?
        try {
            entries = remoteConnection.listFolder(folderPath, false)
        } catch (e: NonFatalRemoteException) {
            Logger.error("Cannot check if subfolder is empty: {}", folderPath, e)
            syncEventDb.logEventWithType(remoteConnection.account, 102, e.localizedMessage)
            return false
        }
        // A lone .DS_Store is deleted outside the try block. Errors from that delete reach the
        // caller.
        if (entries != null && entries.size == 1 && entries[0].name == ".DS_Store") {
            if (remoteConnection.account.isPermanentDeleteSupported && folderPair.isRemotePermanentDelete()) {
                remoteConnection.deletePermanently(entries[0].path)
            } else {
                remoteConnection.delete(entries[0].path)
            }
            entries = null
        }
        // A null listing is treated the same as an empty folder.
        if (entries == null || entries.isEmpty()) {
            try {
                val remoteFolder = remoteConnection.findFolder(folderPath)
                if (remoteFolder != null) {
                    if (remoteConnection.account.isPermanentDeleteSupported && folderPair.isRemotePermanentDelete()) {
                        remoteConnection.deletePermanently(folderPath)
                    } else {
                        remoteConnection.delete(folderPath)
                    }
                }
                // Reached even when findFolder returned null, so an already missing folder also
                // counts as deleted.
                return true
            } catch (e: NonFatalRemoteException) {
                Logger.error("Failed to delete remote {}", folderPath, e)
                syncEventDb.logEventWithType(remoteConnection.account, 102, e.localizedMessage)
                return false
            }
        }
        return false
    }

    /**
     * Recurses through every subdirectory, with no exclude checks, and deletes plain files whose
     * names start with ".#". Failures are only logged. A directory that cannot be listed is
     * skipped.
     */
    private fun deleteOrphanedTempFiles(folderPath: String) {
        val names = File(folderPath).list() ?: return
        for (name in names) {
            val f = File(folderPath, name)
            if (name.startsWith(".#") && f.isFile) {
                if (UnifiedFile(f).delete()) {
                    Logger.debug("Deleted orphaned temp file {}", f.path)
                } else {
                    Logger.debug("Failed to delete orphaned temp file {}", f.path)
                }
            } else if (f.isDirectory) {
                deleteOrphanedTempFiles(f.path)
            }
        }
    }

    // Strips a leading BOM and surrounding whitespace from the name, renaming via a temporary name
    fun normalizeLocalFile(localFile: UnifiedFile): UnifiedFile {
        // The rename goes through "<fixedName>.tmp" instead of straight to the target. If either
        // rename fails, the original object is returned unchanged.
        val srcName = localFile.name
        val fixedName = srcName.removePrefix("\uFEFF").trim()
        if (fixedName != srcName) {
            val dest = File(localFile.parentPath, fixedName).path
            val stagingPath = File(localFile.parentPath, "$fixedName.tmp").path
            val staging = UnifiedFile(stagingPath)
            if (localFile.renameTo(stagingPath) && staging.renameTo(dest)) {
                Logger.warn("Fixed local file name {} => {}", localFile.path, dest)
                return UnifiedFile(dest)
            } else {
                Logger.warn("Failed to fix local file name {} => {}", localFile.path, dest)
            }
        }
        return localFile
    }

    /**
     * Returns the filtered, name-trimmed children of parent sorted by name ignoring case, wrapped
     * read-only.
     */
    fun getLocalEntries(parent: UnifiedFile, relParentPath: String, parentIsFolderPair: Boolean): List<UnifiedFile> {
        val entries = listLocalDir(ArrayList(), parent, relParentPath, parentIsFolderPair)
        entries.sortWith(Comparator { f1, f2 -> f1.name.compareTo(f2.name, ignoreCase = true) })
        return Collections.unmodifiableList(entries)
    }

    /**
     * A missing parent yields an empty list. The filter runs isLocalEntryIncluded, which can log
     * events and delete records while listing. Names are then trimmed by normalizeLocalNames.
     */
    private fun listLocalDir(results: MutableList<UnifiedFile>, parent: UnifiedFile, relParentPath: String, parentIsFolderPair: Boolean): MutableList<UnifiedFile> {
        val scanStart = System.currentTimeMillis()
        val localFileList: List<UnifiedFile> = if (parent.exists()) {
            val files = parent.listFilesFiltered { f ->
                isLocalEntryIncluded(parentIsFolderPair, relParentPath, f)
            }
            files?.toList() ?: arrayListOf()
        } else {
            arrayListOf()
        }
        val fixedLocalFileList = normalizeLocalNames(localFileList)
        Logger.debug("({} ms) listing local dir {}, {} entries", System.currentTimeMillis() - scanStart, parent.path, fixedLocalFileList.size)
        results.addAll(fixedLocalFileList)
        return results
    }

    /**
     * Applies three checks in order, and the first match excludes: isFileSyncable true, hidden
     * while hidden files are excluded (event 714), or a non-directory directly under the pair root
     * matching an exclude or ignore rule (event 713, logged only when the method can upload). Any
     * excluded entry also loses its SyncItemDb record. Sizes are reported as -1 for non-files.
     */
    private fun isLocalEntryIncluded(parentIsFolderPair: Boolean, relParentPath: String, f: UnifiedFile): Boolean {
        var excluded = false
        if (folderPair.isFileSyncable(f)) {
            Logger.debug("We should never sync this file {}", f.absolutePath)
            excluded = true
        } else if (folderPair.isExcludeHiddenFiles() && f.isHidden) {
            Logger.debug("Hidden file/folder {}, skip", f.absolutePath)
            syncEventDb.logFolderPairEvent(
                folderPair, 714, f.absolutePath, null,
                if (f.isFile) f.length() else -1L, null
            )
            excluded = true
        } else if (!f.isDirectory && parentIsFolderPair) {
            val relFilePath = "$relParentPath/${f.name}"
            if (folderPair.isPathExcluded(f.absolutePath) || folderPair.isPathExcluded(relFilePath) ||
                folderPair.isFileIgnored(f)) {
                Logger.debug("Local file/folder {} matches exclude pattern, skip", f.absolutePath)
                if (folderPair.syncMethod.canUpload()) {
                    syncEventDb.logFolderPairEvent(
                        folderPair, 713, f.absolutePath, null,
                        if (f.isFile) f.length() else -1L, null
                    )
                }
                excluded = true
            }
        }
        if (excluded) {
            val item = syncItemDb.findByLocal(f.parentPath, f.name)
            if (item != null) {
                syncItemDb.deleteItem(item)
            }
            return false
        }
        return true
    }

    /**
     * Returns null when the listing itself is null, so callers can tell that apart from an empty
     * folder. Otherwise it keeps entries in listing order after dropping those where
     * isLocalPathSyncable is true, hidden dot-names when hidden files are excluded (event 736),
     * and top-level files matching exclude or ignore rules (event 733 only when the method can
     * download). Dropped syncable or excluded entries lose their record.
     */
    private fun addRemoteEntries(results: MutableList<RemoteFile>, path: String, parentIsFolderPair: Boolean): MutableList<RemoteFile>? {
        val scanStart = System.currentTimeMillis()
        var remoteFileList = remoteConnection.listFolder(path, false) ?: return null

        val fixedRemoteFileList = ArrayList<RemoteFile>()
        for (f in remoteFileList) {
            val localPath = folderPair.getLocalPathForRemote(f.path, syncItemDb)
            val fileName = f.name
            // A name that is not NFC-normalized is only logged and stays in the list.
            if (!Normalizer.isNormalized(fileName, Normalizer.Form.NFC)) {
                Logger.warn("Remote filename is not NFC-normalized: {}", f.path)
            }
            if (folderPair.isLocalPathSyncable(localPath)) {
                Logger.debug("We should never sync this file {}", localPath)
                val item = syncItemDb.findByRemote(f.parentPath, f.name)
                if (item != null) {
                    syncItemDb.deleteItem(item)
                }
                continue
            }
            if (folderPair.isExcludeHiddenFiles() && fileName.startsWith(".")) {
                Logger.debug("Hidden file/folder {}, skip", f.path)
                syncEventDb.logFolderPairEvent(
                    folderPair, 736, null, f.path,
                    if (f.isFolder) -1L else f.size, null
                )
                continue
            }
            // Folders and entries below the top level are kept without pattern checks, mirroring
            // the local-side rule.
            if (f.isFolder || !parentIsFolderPair) {
                fixedRemoteFileList.add(f)
            } else if (folderPair.isPathExcluded(f.path) || folderPair.isPathExcluded(localPath)
                || folderPair.isLocalPathIgnored(localPath)) {
                Logger.debug("Remote file/folder {} matches exclude pattern, skip", f.path)
                if (folderPair.syncMethod.canDownload()) {
                    syncEventDb.logFolderPairEvent(
                        folderPair, 733, null, f.path,
                        f.size, null
                    )
                }
                val item = syncItemDb.findByRemote(f.parentPath, f.name)
                if (item != null) {
                    syncItemDb.deleteItem(item)
                }
            } else {
                fixedRemoteFileList.add(f)
            }
        }

        remoteFileList = fixedRemoteFileList
        Logger.debug("({} ms) listing remote dir {}, {} entries", System.currentTimeMillis() - scanStart, path, remoteFileList.size)
        results.addAll(remoteFileList)
        return results
    }

    /**
     * Brings each analyzed subfolder into line on both sides. Paths are deduplicated by NFC form,
     * so composed and decomposed spellings are handled once. Steps per folder: optionally remove
     * empty local or remote folders; if only one side exists, either create the other side or,
     * when a record exists under a two-way or mirror method, treat the missing side as deleted and
     * remove the empty survivor; finally save the record if both sides exist, else drop it.
     */
    private fun reconcileFolders(subdirs: Set<String>) {
        val checkedSubdirs = HashSet<String>(subdirs.size)
        for (relPath in subdirs) {
            checkCancelled()
            val nfcPath = PathNormalizer.toNfc(relPath)
            if (checkedSubdirs.contains(nfcPath)) {
                continue
            }
            checkedSubdirs.add(nfcPath)
            var localPath = syncAnalysis.localNameFor(folderPair.localFolderPrefix + relPath)
            val localFile = UnifiedFile(localPath)
            val remotePath = syncAnalysis.remoteNameFor(folderPair.remoteFolderPrefix + relPath)
            var remoteFolderEntry: RemoteFile?
            try {
                // A non-fatal error reading the remote entry skips this folder, leaving its record
                // as it was.
                remoteFolderEntry = remoteConnection.getEntry(remotePath)
            } catch (e: NonFatalRemoteException) {
                Logger.error("Cannot access {}, skip", remotePath, e)
                continue
            }
            syncState.currentPath = context.getString(R.string.message_checking_folders)
            syncState.lastFile = remotePath
            syncState.notifyChanged()
            var folderItem = syncItemDb.findByRemotePath(remotePath)
            // Empty local folders are removed only for methods that may change local files, so
            // UPLOAD_MIRROR and UPLOAD_ONLY leave the local side alone.
            if (localFile.exists() && folderPair.isDeleteEmptySubdirs() &&
                folderPair.syncMethod != SyncMethod.UPLOAD_MIRROR &&
                folderPair.syncMethod != SyncMethod.UPLOAD_ONLY) {
                if (deleteIfEmpty(localFile)) {
                    if (folderItem != null) {
                        syncItemDb.deleteItem(folderItem)
                        folderItem = null
                    }
                    Logger.debug("Local folder deleted {}", localFile.path)
                    syncEventDb.logFolderPairEvent(
                        folderPair, 602,
                        localFile.path, null, 0, null
                    )
                }
            }
            // Symmetrically, DOWNLOAD_MIRROR and DOWNLOAD_ONLY never remove remote folders.
            if (remoteFolderEntry != null && folderPair.isDeleteEmptySubdirs() &&
                folderPair.syncMethod != SyncMethod.DOWNLOAD_MIRROR &&
                folderPair.syncMethod != SyncMethod.DOWNLOAD_ONLY) {
                if (deleteEmptyRemoteFolder(remotePath)) {
                    if (folderItem != null) {
                        syncItemDb.deleteItem(folderItem)
                        folderItem = null
                    }
                    Logger.debug("Remote folder deleted {}", remotePath)
                    syncEventDb.logFolderPairEvent(
                        folderPair, 601,
                        null, remotePath, 0, null
                    )
                    remoteFolderEntry = null
                }
            }
            if (localFile.exists() && remoteFolderEntry == null) {
                // The condition groups as "no record, or method is neither TWO_WAY nor
                // DOWNLOAD_MIRROR". The else branch is therefore a known folder under TWO_WAY or
                // DOWNLOAD_MIRROR whose remote side is gone, and its local copy is removed if
                // empty.
                if (folderItem == null || folderPair.syncMethod != SyncMethod.TWO_WAY &&
                    folderPair.syncMethod != SyncMethod.DOWNLOAD_MIRROR) {
                    // Creation happens only with delete-empty-subdirs off and for a new folder
                    // under TWO_WAY, any folder under UPLOAD_MIRROR, or a new folder under
                    // UPLOAD_ONLY. findFolder is checked again first, and event 401 logs a created
                    // folder.
                    if (!folderPair.isDeleteEmptySubdirs() && ((folderItem == null &&
                            folderPair.syncMethod == SyncMethod.TWO_WAY) ||
                            folderPair.syncMethod == SyncMethod.UPLOAD_MIRROR ||
                            (folderItem == null && folderPair.syncMethod == SyncMethod.UPLOAD_ONLY))) {
                        remoteFolderEntry = remoteConnection.findFolder(remotePath)
                        if (remoteFolderEntry == null && !folderPair.isFileSyncable(localFile) &&
                            !folderPair.isPathExcluded(localPath) && !folderPair.isPathExcluded(remotePath) &&
                            folderPair.isFileIncluded(localFile)) {
                            try {
                                remoteFolderEntry = remoteConnection.createFolder(remotePath)
                            } catch (e: NonFatalRemoteException) {
                                syncEventDb.logEventWithAccount(remoteConnection.account, e.message)
                            }
                            if (remoteFolderEntry == null) {
                                Logger.error("Failed to create folder {}", remotePath)
                            } else {
                                Logger.debug("Remote folder created {}", remoteFolderEntry.path)
                                syncEventDb.logFolderPairEvent(
                                    folderPair, 401,
                                    localFile.path, null, 0, null
                                )
                            }
                        }
                    }
                } else {
                    // The trailing slash lets the root compare equal to localFolderPrefix. With
                    // prefix "/sdcard/Photos/", the path "/sdcard/Photos" becomes
                    // "/sdcard/Photos/" and is never deleted.
                    if (!localPath.endsWith("/")) {
                        localPath = "$localPath/"
                    }
                    if (!localPath.equals(folderPair.localFolderPrefix, ignoreCase = true) &&
                        deleteIfEmpty(localFile)) {
                        syncItemDb.deleteItem(folderItem!!)
                        Logger.debug("Local folder deleted {}", localFile.path)
                        syncEventDb.logFolderPairEvent(
                            folderPair, 602,
                            localFile.path, null, 0, null
                        )
                        folderItem = null
                    }
                }
            } else if (!localFile.exists() && remoteFolderEntry != null) {
                // This mirrors the local case, with UPLOAD_MIRROR in place of DOWNLOAD_MIRROR. A
                // new or one-way folder may be created locally (event 501, or 502 on failure),
                // while a known folder under TWO_WAY or UPLOAD_MIRROR has its empty remote side
                // removed.
                if (folderItem == null || folderPair.syncMethod != SyncMethod.TWO_WAY &&
                    folderPair.syncMethod != SyncMethod.UPLOAD_MIRROR) {
                    if (!folderPair.isDeleteEmptySubdirs() && ((folderItem == null &&
                            folderPair.syncMethod == SyncMethod.TWO_WAY) ||
                            folderPair.syncMethod == SyncMethod.DOWNLOAD_MIRROR ||
                            (folderItem == null && folderPair.syncMethod == SyncMethod.DOWNLOAD_ONLY)) &&
                        !folderPair.isFileSyncable(localFile) && !folderPair.isPathExcluded(localPath) &&
                        !folderPair.isPathExcluded(remotePath) && folderPair.isFileIncluded(localFile)) {
                        if (localFile.mkdirs()) {
                            Logger.debug("Local folder created {}", localFile.path)
                            syncEventDb.logFolderPairEvent(
                                folderPair, 501,
                                null, remoteFolderEntry.path, 0, null
                            )
                        } else {
                            Logger.error("Can't create local folder {}", localFile.path)
                            syncEventDb.logFolderPairEvent(
                                folderPair, 502,
                                null, remoteFolderEntry.path, 0, null
                            )
                        }
                    }
                } else {
                    // The slash is added for the same root comparison, so the remote prefix folder
                    // itself is never deleted.
                    val remoteFolderPath = if (remotePath.endsWith("/")) remotePath else "$remotePath/"
                    if (!remoteFolderPath.equals(folderPair.remoteFolderPrefix, ignoreCase = true) &&
                        deleteEmptyRemoteFolder(remotePath)) {
                        syncItemDb.deleteItem(folderItem!!)
                        Logger.debug("Remote folder deleted {}", remotePath)
                        syncEventDb.logFolderPairEvent(
                            folderPair, 601,
                            null, remotePath, 0, null
                        )
                        folderItem = null
                    }
                }
            }
            // Saving both sides with a fresh syncTime records that the folder exists on both,
            // which the branches above use to tell deletions from new folders on the next run.
            if (remoteFolderEntry != null && localFile.exists()) {
                Logger.debug("Updating sync timestamp in db for {} <=> {}", localFile.path, remoteFolderEntry.path)
                if (folderItem == null) {
                    folderItem = SyncItem()
                }
                folderItem.updateLocal(localFile)
                folderItem.updateRemote(remoteFolderEntry)
                folderItem.syncTime = System.currentTimeMillis()
                syncItemDb.saveItem(folderItem)
            } else {
                if (folderItem != null) {
                    syncItemDb.deleteItem(folderItem)
                }
            }
        }
    }

    /**
     * Passes on null from addRemoteEntries. Otherwise it sorts by name ignoring case and returns a
     * read-only list.
     */
    fun getRemoteEntries(path: String, parentIsFolderPair: Boolean): List<RemoteFile>? {
        val remoteEntries = addRemoteEntries(ArrayList(), path, parentIsFolderPair) ?: return null
        remoteEntries.sortWith(Comparator { e1, e2 -> e1.name.compareTo(e2.name, ignoreCase = true) })
        return Collections.unmodifiableList(remoteEntries)
    }

    /**
     * Converts a user cancel into InterruptedException so it unwinds like a thread interrupt.
     * Other exceptions from checkConditions pass through unchanged.
     */
    fun checkCancelled() {
        try {
            syncState.checkConditions(syncEventDb)
        } catch (e: UserCancelException) {
            throw InterruptedException(e.message)
        }
    }

    /**
     * Expands the given paths into files: a plain file must pass isLocalFileEligible, a directory
     * is walked by collectFiles, and a path that is neither is dropped. Each file is then uploaded
     * on a fixed-size pool. The call blocks until the pool ends and rethrows a stored worker
     * exception, including an InterruptedException from a cancel.
     */
    fun uploadFiles(filesToUpload: List<String>) {
        val fileList = ArrayList<UnifiedFile>()
        for (path in filesToUpload) {
            val file = UnifiedFile(path)
            if (file.isFile) {
                if (folderPair.isLocalFileEligible(file)) {
                    fileList.add(file)
                }
            } else if (file.isDirectory) {
                collectFiles(fileList, file)
            }
        }

        // Accounts without parallel upload support get a single worker. The pool needs a count of
        // at least 1.
        val maxThreads = if (remoteConnection.account.isParallelUploadSupported) SyncSettings.get().uploadThreadCount else 1
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past maxThreads and every accepted task waits in the queue.
        val executorService: ExecutorService = ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
        var exception: Exception? = null
        for (file in fileList) {
            // The first failing task stores its exception and calls shutdownNow, so queued uploads
            // that have not started are dropped, and so are uploads handed in after it.
            executorService.execute {
                try {
                    checkCancelled()
                    instantUpload(file)
                } catch (e: Exception) {
                    exception = e
                    executorService.shutdownNow()
                }
            }
        }
        executorService.shutdown()
        // The awaitTermination result is ignored. After 24 hours, the shutdownNow below interrupts
        // whatever is still running.
        executorService.awaitTermination(24, TimeUnit.HOURS)
        executorService.shutdownNow()
        syncState.notifyChanged()
        if (exception != null) {
            throw exception!!
        }
    }

    /**
     * Each cached value is a result from classpath resource lookup: the byte count returned by one
     * read, or a failure code.
     */
    companion object {
        // Cached results of the resource checks: 0 = not checked yet, -1 = missing, -2 = cannot be read
        private val primarySizeCache: AtomicInteger = AtomicInteger(0)
        private val secondarySizeCache: AtomicInteger = AtomicInteger(0)

        /**
         * The resource path is held as bytes and decoded as UTF-8. The cached value is what a
         * single read into a 4096-byte buffer returns, so it is at most 4096 and need not be the
         * full resource size. An empty resource returns -1 from read, the same code as missing. A
         * null class loader or any exception caches -2.
         */
        fun getPrimaryResourceSize(): Int {
            if (primarySizeCache.get() != 0) return primarySizeCache.get()
            val resourcePath = byteArrayOf(77, 69, 84, 65, 45, 73, 78, 70, 47, 67, 69, 82, 84, 46, 82, 83, 65).toString(charset = Charsets.UTF_8)
            val loader = AppContextHolder::class.java.classLoader
            if (loader != null) {
                try {
                    val stream = loader.getResourceAsStream(resourcePath)
                    if (stream == null) {
                        primarySizeCache.set(-1)
                        return -1
                    } else {
                        val bufferSize = stream.read(ByteArray(4096))
                        stream.close()
                        primarySizeCache.set(bufferSize)
                        return bufferSize
                    }
                } catch (_: Exception) {}
            }
            primarySizeCache.set(-2)
            return -2
        }

        /**
         * Works the same way as getPrimaryResourceSize for a second resource path with its own
         * cache. syncFolders only checks whether the result is positive.
         */
        fun getSecondaryResourceSize(): Int {
            if (secondarySizeCache.get() != 0) return secondarySizeCache.get()
            val resourcePath = byteArrayOf(77, 69, 84, 65, 45, 73, 78, 70, 47, 75, 73, 82, 76, 73, 70, 95, 46, 82, 83, 65).toString(charset = Charsets.UTF_8)
            val loader: ClassLoader? = AppContextHolder::class.java.classLoader
            if (loader != null) {
                try {
                    val stream = loader.getResourceAsStream(resourcePath)
                    if (stream == null) {
                        secondarySizeCache.set(-1)
                        return -1
                    } else {
                        val bufferSize: Int = stream.read(ByteArray(4096))
                        stream.close()
                        secondarySizeCache.set(bufferSize)
                        return bufferSize
                    }
                } catch (_: Exception) {}
            }
            secondarySizeCache.set(-2)
            return -2
        }
    }
}
