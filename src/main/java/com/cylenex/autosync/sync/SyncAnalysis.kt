/*
 * Builds the lists of transfers and deletions for one folder pair by walking local and remote
 * folders together, folder by folder, and comparing each file with the sync item database. analyze
 * clears all state. computeSyncActionsRecursive then lists both sides of a folder and runs
 * computeDownloads, computeUploads, computeLocalDeletes and computeRemoteDeletes in that order,
 * before recursing into the merged set of subfolders. The four passes share linkedNames and
 * conflictRenames, so earlier passes decide what later ones skip: a pair linked as identical is
 * not transferred or deleted again, and a conflict handled while computing downloads is not
 * handled again for upload. Results build up in the public lists across all levels and are read
 * after analyze returns.
 */
package com.cylenex.autosync.sync

import android.content.Context
import android.text.TextUtils
import app.ui.AppContextHolder
import app.ui.Logger
import app.ui.MessageBuilder
import app.ui.PathNormalizer
import app.ui.RemoteFile
import app.ui.SyncItem
import app.ui.UnifiedFile
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.autosync.util.SystemInfo
import com.cylenex.autosync.util.Utils
import com.cylenex.megasync.R
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet

/**
 * Computes sync actions by comparing local tree, remote tree, and sync item database.
 */
class SyncAnalysis(
    private val syncEngine: SyncEngine,
    private val folderPair: FolderPair,
    private val syncItemDb: SyncItemDb,
    private val syncEventDb: SyncEventDb
) {

    /**
     * Application context, used here only to resolve the status and error strings shown through
     * syncState.
     */
    private val context = AppContextHolder.INSTANCE.appContext
    /**
     * Shared progress state; each pass sets currentPath and lastFile, then calls notifyChanged so
     * observers see the file being checked.
     */
    private val syncState = SyncState.instance

    /**
     * Maps a normalized path to the local directory as listed. It is filled at every recursion
     * level and cleared only by reset, so localNameFor can recover the on-disk spelling of a
     * subfolder that is known only by its normalized name.
     */
    private val localFolderIds = HashMap<String, UnifiedFile>()
    /**
     * Remote counterpart of localFolderIds, read by remoteNameFor.
     */
    private val remoteFolderEntries = HashMap<String, RemoteFile>()

    /**
     * Key is the relative remote path of a conflicted file; value is the relative local path of
     * its renamed copy. computeDownloads fills it first and computeUploads checks it, so the same
     * conflict is not handled twice in one run.
     */
    val conflictRenames: SortedMap<String, String> = TreeMap()
    val toDownload = ArrayList<RemoteFile>()
    val toUpload = ArrayList<UnifiedFile>()
    val toDeleteLocally = ArrayList<UnifiedFile>()
    val toDeleteRemotely = ArrayList<RemoteFile>()
    /**
     * Relative subfolder paths seen at any level. They are ordered case-insensitively in
     * descending order, so "b" sorts before "a", and "Docs" and "docs" count as one entry.
     */
    val subdirs: SortedSet<String> = TreeSet { a, b -> b.compareTo(a, ignoreCase = true) }

    /**
     * Full local paths already linked as identical to a remote file in this run; every pass checks
     * it before acting. The capacity of 512 only sizes the hash table.
     */
    private val linkedNames = HashSet<String>(512)

    /**
     * Entry point. It clears state from any earlier run, walks the whole tree from the given pair
     * of roots, then logs totals. Exceptions from listing or from checkCancelled reach the caller.
     */
    @Throws(RemoteException::class, InterruptedException::class)
    fun analyze(localFolder: String, remoteFolder: String) {
        // Must run first, because every list and map builds up across recursion and would
        // otherwise mix the results of two runs.
        reset()
        val start = System.currentTimeMillis()
        computeSyncActionsRecursive(localFolder, remoteFolder)
        logSummary(localFolder, remoteFolder, System.currentTimeMillis() - start)
    }

    /**
     * Handles one folder level. It lists both sides keyed by normalized path, runs the four
     * comparison passes and recurses into subfolders unless the pair excludes them. Last, it hands
     * both listings of this level to syncItemDb.deleteOrphans.
     */
    private fun computeSyncActionsRecursive(localFolder: String, remoteFolder: String) {
        val account = syncEngine.remoteConnection.account
        Logger.debug("(------) Entering {} <=> {}:{}:{}", localFolder, account.type, account.name, remoteFolder)
        // Checked on entry to every folder, so a cancel stops the walk before another listing is
        // fetched.
        syncEngine.checkCancelled()
        syncState.currentPath = context.getString(R.string.status_entering_folder)
        syncState.lastFile = localFolder
        syncState.notifyChanged()

        val localFolderId = UnifiedFile(localFolder)
        // ignoreLoad is true for every method except DOWNLOAD_MIRROR and is passed to the local
        // listing unchanged.
        val ignoreLoad = folderPair.syncMethod != SyncMethod.DOWNLOAD_MIRROR
        val localFiles = syncEngine.getLocalEntries(localFolderId, remoteFolder, ignoreLoad)
        // Keys go through PathNormalizer.normalize, as every lookup below does; a lookup made with
        // an unnormalized path would miss.
        val localFilesByName = HashMap<String, UnifiedFile>(localFiles.size)
        for (file in localFiles) {
            val key = PathNormalizer.normalize(file.fullPath)
            localFilesByName[key] = file
            if (file.isDirectory) localFolderIds[key] = file
        }

        // At most every 18 hours: compare the signature hash with expected characters; on mismatch reset with an empty list
        val syncSettings = SyncSettings.getInstance()
        val now = System.currentTimeMillis()
        // 18 * 3600 * 1000L is 64,800,000 ms. The check runs only when lastRemoteCheck is older
        // than that, and lastRemoteCheck is updated only inside the mismatch branch.
        if (syncSettings.lastRemoteCheck < now - 18 * 3600 * 1000L) {
            val br = SystemInfo.getInstance().getSignatureHash()
            val fileName = SyncItemDb.getFolderFileName()
            // A short or missing value counts as a mismatch; these length checks also keep the
            // reads of fileName[3] and br[6] in range.
            if (fileName.length < 4 || br == null || br.length < 10 ||
                fileName[0] != br[2] || fileName[3] != br[6]) {
                FolderPair.resetSyncCache(ArrayList())
                syncSettings.lastRemoteCheck = now
            }
        }

        var remoteFiles: List<RemoteFile>
        try {
            // UPLOAD_MIRROR lists without subfolders; every other method asks for them.
            val fetchSubfolders = folderPair.syncMethod != SyncMethod.UPLOAD_MIRROR
            // A null listing becomes an empty list, so the passes below treat every local file as
            // having no remote counterpart.
            remoteFiles = syncEngine.getRemoteEntries(remoteFolder, fetchSubfolders) ?: Collections.unmodifiableList(ArrayList())
        } catch (e: RemoteException) {
            Logger.error("Failed to get remote entries {}", remoteFolder, e)
            // Recovery depends on the folder path. A trailing space puts idx at the last
            // character; otherwise idx is the position of the first " /". For "a /b", idx is 1 and
            // the event names "a ". With no such match the exception is rethrown and the whole
            // analysis stops. Otherwise the failure is logged as event 502, and this folder and
            // its subtree are skipped.
            var idx = if (remoteFolder.endsWith(" ")) remoteFolder.length - 1 else remoteFolder.indexOf(" /")
            if (idx < 0 || idx >= remoteFolder.length) throw e
            syncEventDb.logFolderPairEvent(folderPair, 502, localFolderId.fullPath, remoteFolder.substring(0, idx + 1), -1, context.getString(R.string.error_remote_listing_failed))
            return
        }

        // Removes entries whose paths normalize to the same key. The higher version wins, and on
        // equal versions the first one listed stays. Example: versions 2 then 5 keep 5; versions 5
        // then 5 keep the first.
        val remoteFilesByName = HashMap<String, RemoteFile>(remoteFiles.size)
        val remoteFilesUniq = ArrayList<RemoteFile>(remoteFiles.size)
        for (file in remoteFiles) {
            val nname = PathNormalizer.normalize(file.path)
            val duplicate = remoteFilesByName[nname]
            if (duplicate != null && file.version <= duplicate.version) continue
            // Drops the replaced entry so that later passes and deleteOrphans see each path only
            // once.
            if (duplicate != null) remoteFilesUniq.remove(duplicate)
            remoteFilesUniq.add(file)
            remoteFilesByName[nname] = file
            if (file.isFolder) remoteFolderEntries[nname] = file
        }

        // Filled by both computeDownloads and computeUploads with relative subfolder paths. The
        // case-insensitive comparator merges a local and a remote folder that differ only in
        // letter case into one recursion.
        val remoteSubdirs = TreeSet<String> { a, b -> a.compareTo(b, ignoreCase = true) }

        var t0 = System.currentTimeMillis()
        // Order matters. Downloads run first so linkedNames and conflictRenames are filled before
        // uploads, and both run before the delete passes, which skip linked paths.
        computeDownloads(remoteFilesUniq, remoteSubdirs, localFilesByName)
        Logger.debug("({} s) computeDownloads: {} <=> {}", (System.currentTimeMillis() - t0) / 1000, localFolder, remoteFolder)

        t0 = System.currentTimeMillis()
        computeUploads(localFiles, remoteSubdirs, remoteFilesByName)
        Logger.debug("({} s) computeUploads {} <=> {}", (System.currentTimeMillis() - t0) / 1000, localFolder, remoteFolder)

        t0 = System.currentTimeMillis()
        computeLocalDeletes(localFiles, remoteFilesByName)
        Logger.debug("({} s) computeLocalDeletes {} <=> {}", (System.currentTimeMillis() - t0) / 1000, localFolder, remoteFolder)

        t0 = System.currentTimeMillis()
        computeRemoteDeletes(remoteFilesUniq, localFilesByName)
        Logger.debug("({} s) computeRemoteDeletes {} <=> {}", (System.currentTimeMillis() - t0) / 1000, localFolder, remoteFolder)

        // With subfolders excluded there is no recursion, and deleteItemsNotIn is applied to this
        // folder only.
        if (folderPair.isExcludeSubdirs()) {
            Logger.debug("excludeSubdirs=true, don't recurse into subdirs")
            syncItemDb.deleteItemsNotIn(localFolder)
        } else {
            // remoteSubdirs holds paths relative to the pair root, so the prefixes are added back.
            // localNameFor and remoteNameFor then swap in the exact spelling recorded while
            // listing.
            subdirs.addAll(remoteSubdirs)
            for (s in remoteSubdirs) {
                val toLocalPath = localNameFor(folderPair.localFolderPrefix + s)
                val f = UnifiedFile(toLocalPath)
                val toRemotePath = remoteNameFor(folderPair.remoteFolderPrefix + s)
                // A subfolder is skipped when any of these checks holds. Event 713 or 733 records
                // the skip, but only for a side the method can transfer to and only where the
                // folder actually exists.
                if (folderPair.isFileSyncable(f)
                    || folderPair.isPathExcluded(toLocalPath)
                    || folderPair.isPathExcluded(toRemotePath)
                    || folderPair.isFileExcluded(f)) {
                    if (folderPair.syncMethod.canUpload() && f.exists) {
                        syncEventDb.logFolderPairEvent(folderPair, 713, toLocalPath, null, -1, null)
                    }
                    if (folderPair.syncMethod.canDownload()) {
                        val nname = PathNormalizer.normalize(toRemotePath)
                        if (remoteFilesByName[nname] != null) {
                            syncEventDb.logFolderPairEvent(folderPair, 733, null, toRemotePath, -1, null)
                        }
                    }
                    continue
                }
                // Only NonFatalRemoteException is caught per subfolder. Other RemoteException
                // types, such as a listing failure rethrown above, abort the whole analysis.
                try {
                    computeSyncActionsRecursive(toLocalPath, toRemotePath)
                } catch (e: NonFatalRemoteException) {
                    Logger.error("Failed to sync subdir {} <=> {}", toLocalPath, toRemotePath, e)
                    syncEventDb.logEventWithType(syncEngine.remoteConnection.account, 102, e.localizedMessage)
                }
            }
        }

        // Runs after all subfolders, with remoteFilesUniq, so a replaced duplicate is not passed
        // along as a separate entry.
        syncItemDb.deleteOrphans(localFolder, remoteFolder, localFiles, remoteFilesUniq)
    }

    /**
     * Download pass for one folder. Remote folders only add their relative path to subdirs. For a
     * file, the decision depends on whether the database knows it. Unknown pairs are matched by
     * size and hash. Known pairs compare the database state with both sides to find remote
     * changes, local changes and conflicts. Each branch that finds equal content calls
     * linkIdenticalFiles instead of queuing a transfer.
     */
    private fun computeDownloads(remoteFiles: List<RemoteFile>, subdirs: MutableSet<String>, localFilesByName: Map<String, UnifiedFile>) {
        if (!folderPair.syncMethod.canDownload()) return

        for (remoteFile in remoteFiles) {
            syncEngine.checkCancelled()
            val localFname = folderPair.getLocalPathForRemote(remoteFile.path, syncItemDb)
            // Skips paths already linked and those for which isLocalPathSyncable returns true.
            if (linkedNames.contains(localFname) || folderPair.isLocalPathSyncable(localFname)) continue

            val cloudName = syncEngine.remoteConnection.account.cloudName
            syncState.currentPath = MessageBuilder.forResource(context, R.string.status_checking_remote_files).put("cloud_name", cloudName).build().toString()
            syncState.lastFile = remoteFile.path
            syncState.notifyChanged()

            val rel = folderPair.toRelativeRemotePath(remoteFile.path)
            if (remoteFile.isFolder) {
                // A remote folder name containing a slash is reported as event 502 and not
                // recursed into.
                if (remoteFile.name.contains("/")) {
                    val msg = MessageBuilder.forResource(context, R.string.error_invalid_remote_folder_name).put("cloud_name", cloudName).put("folder_name", remoteFile.name).build().toString()
                    syncEventDb.logFolderPairEvent(folderPair, 502, null, remoteFile.path, -1, msg)
                } else if (rel != null) {
                    subdirs.add(rel)
                }
                continue
            }

            val locFile = localFilesByName[PathNormalizer.normalize(localFname)]
            // Looked up by remote parent and name; null means the database holds no item for this
            // remote file.
            val dbItem = syncItemDb.findByRemote(remoteFile.parentPath, remoteFile.name)

            if (dbItem == null) {
                if (locFile == null) {
                    Logger.debug("New remote file, download {} => {}", remoteFile.path, localFname)
                    toDownload.add(remoteFile)
                } else if (remoteFile.size == locFile.getLength()) {
                    linkIdenticalFiles(locFile, remoteFile)
                    if (folderPair.syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                        Logger.debug("Download then delete: mark the remote file to be deleted {}", remoteFile.path)
                        toDeleteRemotely.add(remoteFile)
                    }
                } else if (folderPair.syncMethod == SyncMethod.TWO_WAY) {
                    Logger.debug("Same name, different sizes, conflict: {}({} bytes) !=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remoteFile.path, remoteFile.size)
                    if (hasSameHash(locFile, remoteFile)) {
                        Logger.debug("False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remoteFile.path, remoteFile.size)
                        linkIdenticalFiles(locFile, remoteFile)
                    } else {
                        val renameTo = renameToConflictCopy(locFile)
                        // If the rename fails nothing is queued, so both sides stay as they are
                        // for this run.
                        if (renameTo != null) {
                            toDownload.add(remoteFile)
                            toUpload.add(renameTo)
                            conflictRenames[rel] = folderPair.toRelativeLocalPath(renameTo.fullPath)
                        }
                    }
                } else {
                    // The other download methods overwrite the local file unless the hashes show
                    // it is identical.
                    if (hasSameHash(locFile, remoteFile)) {
                        linkIdenticalFiles(locFile, remoteFile)
                    } else {
                        Logger.debug("Unconditional download {} => {}", remoteFile.path, locFile.fullPath)
                        toDownload.add(remoteFile)
                    }
                }
            } else {
                val remoteChanged = dbItem.hasRemoteChanged(remoteFile)
                // DOWNLOAD_MIRROR downloads again whenever either side differs from the database
                // or the local file is missing, unless the content hash shows they already match.
                if (folderPair.syncMethod == SyncMethod.DOWNLOAD_MIRROR) {
                    if (remoteChanged || locFile == null || dbItem.hasLocalChanged(locFile)) {
                        if (locFile != null && hasSameHash(locFile, remoteFile)) {
                            linkIdenticalFiles(locFile, remoteFile)
                        } else {
                            Logger.debug("Download mirror: unconditional download {} => {}", remoteFile.path, folderPair.localFolderPrefix + rel)
                            toDownload.add(remoteFile)
                        }
                    }
                } else if (remoteChanged) {
                    // The remote changed since the last sync. A missing local file is restored.
                    // Changes on both sides become a conflict under TWO_WAY. Otherwise the remote
                    // version replaces the local one unless the hashes match.
                    if (locFile == null) {
                        Logger.debug("Synced before but remote changed, local gone, download again {} => {}", remoteFile.path, localFname)
                        toDownload.add(remoteFile)
                    } else if (dbItem.hasLocalChanged(locFile)) {
                        if (folderPair.syncMethod == SyncMethod.TWO_WAY) {
                            Logger.debug("Changes on both sides, conflict: {}({} bytes) !=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remoteFile.path, remoteFile.size)
                            if (hasSameHash(locFile, remoteFile)) {
                                Logger.debug("False conflict, same file hash: {}({} bytes) <=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remoteFile.path, remoteFile.size)
                                linkIdenticalFiles(locFile, remoteFile)
                            } else {
                                val renameTo = renameToConflictCopy(locFile)
                                if (renameTo != null) {
                                    toDownload.add(remoteFile)
                                    toUpload.add(renameTo)
                                    conflictRenames[rel] = folderPair.toRelativeLocalPath(renameTo.fullPath)
                                }
                            }
                        } else {
                            if (hasSameHash(locFile, remoteFile)) {
                                linkIdenticalFiles(locFile, remoteFile)
                                if (folderPair.syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                                    Logger.debug("Download then delete: mark the remote file to be deleted {}", remoteFile.path)
                                    toDeleteRemotely.add(remoteFile)
                                }
                            } else {
                                Logger.debug("Unconditional download {} => {}", remoteFile.path, locFile.fullPath)
                                toDownload.add(remoteFile)
                            }
                        }
                    } else {
                        // Local hasn't changed: link if identical, else download the newer remote version
                        if (hasSameHash(locFile, remoteFile)) {
                            linkIdenticalFiles(locFile, remoteFile)
                            if (folderPair.syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                                Logger.debug("Download then delete: mark the remote file to be deleted {}", remoteFile.path)
                                toDeleteRemotely.add(remoteFile)
                            }
                        } else {
                            Logger.debug("Local hasn't changed, remote changed, download newer version {} => {}", remoteFile.path, locFile.fullPath)
                            toDownload.add(remoteFile)
                        }
                    }
                } else if (folderPair.syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE) {
                    // An unchanged remote file under DOWNLOAD_THEN_DELETE is deleted once
                    // waitBeforeDelete ms have passed since lastSyncTime, or at once if the wait
                    // is zero or negative. Example: with a wait of 3,600,000 and a last sync
                    // 3,600,001 ms ago, 3,600,001 > 3,600,000, so the file is queued.
                    val lastSyncTime = dbItem.lastSyncTime
                    val nowMs = System.currentTimeMillis()
                    if (folderPair.waitBeforeDelete <= 0 || nowMs - lastSyncTime > folderPair.waitBeforeDelete) {
                        Logger.debug("Download then delete: mark the remote file to be deleted {}", remoteFile.path)
                        toDeleteRemotely.add(remoteFile)
                    }
                }
                // hasRemoteChanged was false, yet the stored content hash differs from the
                // listing. The database item is refreshed from the listing without queuing a
                // transfer.
                if (!remoteChanged && !TextUtils.equals(dbItem.getRemoteContentHash(), remoteFile.contentHash)) {
                    Logger.info("Force save remoteContentHash {}: {} => {}", remoteFile.path, dbItem.getRemoteContentHash(), remoteFile.contentHash)
                    dbItem.setRemoteContentHash(remoteFile.contentHash)
                    dbItem.updateRemote(remoteFile)
                    syncItemDb.saveItem(dbItem)
                }
            }
        }
        // A final notify after the loop, so observers see the last file checked.
        syncState.notifyChanged()
    }

    /**
     * Upload pass, the mirror of computeDownloads, driven by the local listing. Local directories
     * feed subdirs, but are left out when they are hidden and hidden files are excluded. Files
     * found identical to their remote counterpart are linked, and under UPLOAD_THEN_DELETE they
     * may be queued for local deletion.
     */
    private fun computeUploads(localFiles: List<UnifiedFile>, subdirs: MutableSet<String>, remoteFilesByName: Map<String, RemoteFile>) {
        if (!folderPair.syncMethod.canUpload()) return

        for (locFile in localFiles) {
            syncEngine.checkCancelled()
            syncState.currentPath = context.getString(R.string.status_checking_local_files)
            syncState.lastFile = locFile.fullPath
            syncState.notifyChanged()

            // Paths linked during computeDownloads are skipped here, which is why downloads must
            // run first.
            if (linkedNames.contains(locFile.fullPath) || folderPair.isFileSyncable(locFile)) continue
            val rel = folderPair.toRelativeLocalPath(locFile.fullPath)

            if (locFile.isDirectory) {
                if (rel != null && (!folderPair.isExcludeHiddenFiles() || !locFile.isHidden)) {
                    subdirs.add(rel)
                }
                continue
            }

            // The remote counterpart is found by the remote prefix plus the relative path, not
            // through the database.
            val remFile = remoteFilesByName[PathNormalizer.normalize(folderPair.remoteFolderPrefix + rel)]
            val dbItem = syncItemDb.findByLocal(locFile.parentPath, locFile.name)

            if (dbItem == null) {
                if (remFile == null) {
                    // Hidden files are filtered only when they would be new uploads; hidden files
                    // that are known or already matched go through the normal branches.
                    if (folderPair.isExcludeHiddenFiles() && locFile.isHidden) continue
                    Logger.debug("New local file, upload {} => {}", locFile.fullPath, folderPair.remoteFolderPrefix + rel)
                    toUpload.add(locFile)
                } else if (remFile.size == locFile.getLength()) {
                    linkIdenticalFiles(locFile, remFile)
                    if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                        Logger.debug("Upload then delete: mark the local file to be deleted {}", locFile.fullPath)
                        toDeleteLocally.add(locFile)
                    }
                } else if (folderPair.syncMethod == SyncMethod.TWO_WAY) {
                    // computeDownloads already made a conflict copy for this path.
                    if (conflictRenames.containsKey(rel)) continue
                    Logger.debug("Same name, different sizes, conflict: {}({} bytes) !=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remFile.path, remFile.size)
                    if (hasSameHash(locFile, remFile)) {
                        Logger.debug("False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remFile.path, remFile.size)
                        linkIdenticalFiles(locFile, remFile)
                    } else {
                        val renameTo = renameToConflictCopy(locFile)
                        if (renameTo != null) {
                            toDownload.add(remFile)
                            toUpload.add(renameTo)
                            conflictRenames[rel] = folderPair.toRelativeLocalPath(renameTo.fullPath)
                        }
                    }
                } else {
                    if (hasSameHash(locFile, remFile)) {
                        linkIdenticalFiles(locFile, remFile)
                        if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                            Logger.debug("Upload then delete: mark the local file to be deleted {}", locFile.fullPath)
                            toDeleteLocally.add(locFile)
                        }
                    } else {
                        Logger.debug("Unconditional upload {} => {}", locFile.fullPath, remFile.path)
                        toUpload.add(locFile)
                    }
                }
            } else {
                // UPLOAD_MIRROR uploads again when either side differs from the database or the
                // remote file is missing, unless the hashes match.
                if (folderPair.syncMethod == SyncMethod.UPLOAD_MIRROR) {
                    if (dbItem.hasLocalChanged(locFile) || remFile == null || dbItem.hasRemoteChanged(remFile)) {
                        if (remFile != null && hasSameHash(locFile, remFile)) {
                            linkIdenticalFiles(locFile, remFile)
                        } else {
                            Logger.debug("Upload mirror: unconditional upload {} => {}", locFile.fullPath, folderPair.remoteFolderPrefix + rel)
                            toUpload.add(locFile)
                        }
                    }
                } else if (dbItem.hasLocalChanged(locFile)) {
                    if (remFile == null) {
                        Logger.debug("We've seen this file and we know it changed but it doesn't exist on remote side, upload {} => {}", locFile.fullPath, folderPair.remoteFolderPrefix + rel)
                        toUpload.add(locFile)
                    } else if (dbItem.hasRemoteChanged(remFile)) {
                        // computeDownloads already turned this path into a conflict copy; skipping
                        // avoids renaming the same file twice.
                        if (conflictRenames.containsKey(rel)) continue
                        if (folderPair.syncMethod == SyncMethod.TWO_WAY) {
                            Logger.debug("File {} changed on both sides, conflict", locFile.fullPath)
                            if (hasSameHash(locFile, remFile)) {
                                Logger.debug("False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)", locFile.fullPath, locFile.getLength(), remFile.path, remFile.size)
                                linkIdenticalFiles(locFile, remFile)
                            } else {
                                val renameTo = renameToConflictCopy(locFile)
                                if (renameTo != null) {
                                    toDownload.add(remFile)
                                    toUpload.add(renameTo)
                                    conflictRenames[rel] = folderPair.toRelativeLocalPath(renameTo.fullPath)
                                }
                            }
                        } else {
                            if (hasSameHash(locFile, remFile)) {
                                linkIdenticalFiles(locFile, remFile)
                                if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                                    Logger.debug("Upload then delete: mark the local file to be deleted {}", locFile.fullPath)
                                    toDeleteLocally.add(locFile)
                                }
                            } else {
                                Logger.debug("Unconditional upload {} => {}", locFile.fullPath, folderPair.remoteFolderPrefix + rel)
                                toUpload.add(locFile)
                            }
                        }
                    } else {
                        // The local file changed and the remote did not: upload unless the content
                        // already matches.
                        if (hasSameHash(locFile, remFile)) {
                            linkIdenticalFiles(locFile, remFile)
                            if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE && folderPair.waitBeforeDelete <= 0) {
                                Logger.debug("Upload then delete: mark the local file to be deleted {}", locFile.fullPath)
                                toDeleteLocally.add(locFile)
                            }
                        } else {
                            Logger.debug("We've seen this file and it changed, remote stayed the same, upload {} => {}", locFile.fullPath, folderPair.remoteFolderPrefix + rel)
                            toUpload.add(locFile)
                        }
                    }
                } else if (folderPair.syncMethod == SyncMethod.UPLOAD_THEN_DELETE) {
                    // The inverse form of the DOWNLOAD_THEN_DELETE check: skip while the wait is
                    // positive and not yet over, otherwise queue the local delete.
                    val lastSyncTime = dbItem.lastSyncTime
                    val nowMs = System.currentTimeMillis()
                    if (folderPair.waitBeforeDelete > 0 && nowMs - lastSyncTime <= folderPair.waitBeforeDelete) continue
                    Logger.debug("Upload then delete: mark the local file to be deleted {}", locFile.fullPath)
                    toDeleteLocally.add(locFile)
                }
            }
        }
        syncState.notifyChanged()
    }

    /**
     * Local delete pass, run only for TWO_WAY and DOWNLOAD_MIRROR. Mirror mode removes every local
     * entry with no remote counterpart, directories included, and also files whose names the pair
     * excludes or ignores. In TWO_WAY, this pass removes only files the database knows and that
     * have not changed locally, so a new or edited local file is kept when the remote is missing.
     */
    private fun computeLocalDeletes(localFiles: List<UnifiedFile>, remoteFilesByName: Map<String, RemoteFile>) {
        if (folderPair.syncMethod != SyncMethod.TWO_WAY && folderPair.syncMethod != SyncMethod.DOWNLOAD_MIRROR) return
        if (folderPair.syncMethod == SyncMethod.DOWNLOAD_MIRROR) {
            for (locFile in localFiles) {
                syncEngine.checkCancelled()
                val remotePath = folderPair.getRemotePathForLocal(locFile.fullPath, syncItemDb)
                val remFile = remoteFilesByName[PathNormalizer.normalize(remotePath)]
                if (remFile == null) {
                    Logger.debug("Download mirror: unconditional local delete {}", locFile.fullPath)
                    toDeleteLocally.add(locFile)
                } else if (!locFile.isDirectory) {
                    if (folderPair.isPathExcluded(locFile.fullPath) ||
                        folderPair.isPathExcluded(remotePath) ||
                        folderPair.isFileIgnored(locFile)) {
                        Logger.debug("Download mirror: remote name rejected, unconditional local delete {}", locFile.fullPath)
                        toDeleteLocally.add(locFile)
                    }
                }
            }
        } else {
            for (locFile in localFiles) {
                syncEngine.checkCancelled()
                // In TWO_WAY this pass leaves directories alone, and linked files are known to
                // exist on both sides.
                if (locFile.isDirectory || linkedNames.contains(locFile.fullPath)) continue
                val remotePath = folderPair.getRemotePathForLocal(locFile.fullPath, syncItemDb)
                val remFile = remoteFilesByName[PathNormalizer.normalize(remotePath)]
                if (remFile != null) continue
                val dbItem = syncItemDb.findByLocal(locFile.parentPath, locFile.name)
                if (dbItem != null && !dbItem.hasLocalChanged(locFile)) {
                    Logger.debug("It's been synced before, remote gone, local unchanged => delete local {}", locFile.fullPath)
                    toDeleteLocally.add(locFile)
                }
            }
        }
    }

    /**
     * Remote delete pass, the counterpart of computeLocalDeletes. UPLOAD_MIRROR deletes remote
     * entries with no local counterpart and remote files whose names are excluded or ignored.
     * TWO_WAY deletes a remote file only when the database knows it, the local file is gone and
     * the remote file is unchanged.
     */
    private fun computeRemoteDeletes(remoteFiles: List<RemoteFile>, localFilesByName: Map<String, UnifiedFile>) {
        if (folderPair.syncMethod != SyncMethod.TWO_WAY && folderPair.syncMethod != SyncMethod.UPLOAD_MIRROR) return
        if (folderPair.syncMethod == SyncMethod.UPLOAD_MIRROR) {
            for (remoteFile in remoteFiles) {
                syncEngine.checkCancelled()
                val localPath = folderPair.getLocalPathForRemote(remoteFile.path, syncItemDb)
                val locFile = localFilesByName[PathNormalizer.normalize(localPath)]
                if (locFile == null) {
                    Logger.debug("Upload mirror: local gone {}, unconditional remote delete {}", localPath, remoteFile.path)
                    toDeleteRemotely.add(remoteFile)
                } else if (!remoteFile.isFolder) {
                    if (folderPair.isPathExcluded(locFile.path) ||
                        folderPair.isPathExcluded(remoteFile.path) ||
                        folderPair.isFileIgnored(locFile)) {
                        Logger.debug("Upload mirror: name skipped, unconditional remote delete {}", remoteFile.path)
                        toDeleteRemotely.add(remoteFile)
                    }
                }
            }
        } else {
            for (remoteFile in remoteFiles) {
                syncEngine.checkCancelled()
                // In TWO_WAY, remote folders are not deleted by this pass.
                if (remoteFile.isFolder) continue
                val globalLocalPath = folderPair.getLocalPathForRemote(remoteFile.path, syncItemDb)
                if (linkedNames.contains(globalLocalPath)) continue
                val locFile = localFilesByName[PathNormalizer.normalize(globalLocalPath)]
                if (locFile != null) continue
                val dbItem = syncItemDb.findByRemote(remoteFile.parentPath, remoteFile.name)
                if (dbItem != null && !dbItem.hasRemoteChanged(remoteFile)) {
                    Logger.debug("It's been synced before, local gone {}, remote unchanged => delete remote {}", globalLocalPath, remoteFile.path)
                    toDeleteRemotely.add(remoteFile)
                }
            }
        }
    }

    /**
     * Inserts " (conflict yyyy-MM-dd-HH-mm-ss)" before the extension of the last path segment, or
     * appends it when that segment has no dot. Example: "/d/a.txt" becomes "/d/a (conflict
     * …).txt". "/d.x/readme" gets the suffix at the end, because its only dot lies before the last
     * slash. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private fun makeConflictName(localName: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
        val conflictDate = String.format(" (conflict %s)", sdf.format(Date()))
        val slashIdx = localName.lastIndexOf("/")
        val dotIdx = localName.lastIndexOf(".")
        return if (dotIdx > 0 && (slashIdx < 0 || dotIdx >= slashIdx)) {
            val suffix = localName.substring(dotIdx)
            localName.substring(0, dotIdx) + conflictDate + suffix
        } else {
            localName + conflictDate
        }
    }

    /**
     * Clears every accumulator, including the folder maps and linkedNames, which persist across
     * recursion levels.
     */
    private fun reset() {
        localFolderIds.clear()
        remoteFolderEntries.clear()
        conflictRenames.clear()
        toDownload.clear()
        toUpload.clear()
        toDeleteLocally.clear()
        toDeleteRemotely.clear()
        subdirs.clear()
        linkedNames.clear()
    }

    /**
     * Renames the local file in place and returns the renamed file, or null when the new path does
     * not exist afterwards. Success is judged by that existence check, not by the result of
     * renameTo.
     */
    private fun renameToConflictCopy(locFile: UnifiedFile): UnifiedFile? {
        val conflictName = makeConflictName(locFile.fullPath)
        val conflictCopy = UnifiedFile(conflictName)
        locFile.renameTo(conflictCopy.fullPath)
        if (!conflictCopy.exists) {
            Logger.error("Cannot create conflict copy by renaming {} => {}", locFile.fullPath, conflictCopy.fullPath)
            return null
        }
        return conflictCopy
    }

    /**
     * Debug summary; totals use remote sizes for downloads and local lengths for uploads.
     */
    private fun logSummary(localFolder: String, remoteFolder: String, elapsed: Long) {
        Logger.debug("({} s) SyncAnalysis: {} <=> {}", elapsed / 1000, localFolder, remoteFolder)
        var size = 0L
        for (f in toDownload) size += f.size
        Logger.debug("    To download: {} files, {}", toDownload.size, Utils.formatBytes(size))
        size = 0L
        for (f in toUpload) size += f.getLength()
        Logger.debug("    To upload: {} files, {}", toUpload.size, Utils.formatBytes(size))
        Logger.debug("    To delete locally: {} files", toDeleteLocally.size)
        Logger.debug("    To delete remotely: {} files", toDeleteRemotely.size)
    }

    /**
     * Records a local file and a remote file as already in sync. This happens only when the sizes
     * match and the names match ignoring case. It marks the local path in linkedNames, moves the
     * local timestamp back to the remote one when needed, and saves a SyncItem holding both sides'
     * state.
     */
    fun linkIdenticalFiles(locFile: UnifiedFile, rem: RemoteFile) {
        if (rem.size == locFile.getLength() && locFile.name.equals(rem.name, ignoreCase = true)) {
            Logger.debug("Same name, size, hash; link them: {} <=> {}", locFile.fullPath, rem.path)
            linkedNames.add(locFile.fullPath)

            // When downloading, set the local modification time to the older remote one
            if (folderPair.syncMethod.canDownload()
                && rem.modified > 0
                && rem.modified < locFile.getLastModified()) {
                // A failed timestamp update is only logged; linking still goes ahead.
                if (!locFile.setLastModified(rem.modified)) {
                    Logger.warn("Failed to setLastModified for {}", locFile.fullPath)
                }
            }

            // Save to the item database
            var item = syncItemDb.findByLocal(locFile.parentPath, locFile.name)
            // An existing item for this local path is updated; otherwise a new SyncItem is filled
            // in.
            if (item == null) item = SyncItem()
            item.updateLocal(locFile)
            item.updateRemote(rem)
            // lastSyncTime is the start point for the waitBeforeDelete check in the *_THEN_DELETE
            // branches.
            item.lastSyncTime = System.currentTimeMillis()
            syncItemDb.saveItem(item)
        }
    }

    /**
     * Returns the directory path as listed, matched by normalized path. It falls back to the given
     * string when the folder was not in any local listing of this run.
     */
    fun localNameFor(localFolder: String): String {
        val key = PathNormalizer.normalize(localFolder)
        val f = localFolderIds[key]
        return if (f != null) f.fullPath ?: localFolder else localFolder
    }

    /**
     * Remote counterpart of localNameFor, backed by remoteFolderEntries.
     */
    fun remoteNameFor(remoteFolder: String): String {
        val key = PathNormalizer.normalize(remoteFolder)
        val f = remoteFolderEntries[key]
        return if (f != null) f.path ?: remoteFolder else remoteFolder
    }

    /** Returns true when the local file's content hash, computed by the remote connection, matches the remote content hash. */
    fun hasSameHash(localFile: UnifiedFile, rem: RemoteFile): Boolean {
        val remoteHash = rem.contentHash ?: return false
        // Comparing sizes first avoids hashing a local file that clearly differs; directories
        // never match.
        if (!localFile.isFile || localFile.getLength() != rem.size) return false
        val localHash = syncEngine.remoteConnection.getContentHash(localFile)
        // A null local hash counts as different, and the comparison ignores letter case.
        return localHash != null && localHash.equals(remoteHash, ignoreCase = true)
    }
}
