/*
 * Models one pairing of a local folder with a remote folder on one remote account, and stores the
 * list of pairings as JSON in shared preferences. Most setting getters return the pair's own
 * stored value only while per-pair overrides are active, and otherwise the app-level value, so
 * callers should read settings through the getters rather than the fields. Local and remote paths
 * are mapped to each other by swapping the two folder prefixes. Filter methods decide which files
 * a pair handles using newline-separated pattern rules. The companion loads pairs (migrating an
 * older single-account key once), filters them by account, and saves them; each save cancels any
 * running sync and reschedules monitoring.
 */
package com.cylenex.autosync.sync

import android.text.TextUtils
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.util.SystemInfo
import app.ui.AppContextHolder
import app.ui.FolderPairRegistry
import app.ui.Logger
import app.ui.Monitor
import app.ui.PathNormalizer
import app.ui.RemoteAccount
import app.ui.UnifiedFile
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.lang.reflect.Type
import java.util.Locale
import kotlin.math.abs
import org.greenrobot.eventbus.EventBus

/**
 * Represents a synchronization folder pair between local and remote storage.
 * Each pair defines a local folder, a remote folder on a specific account,
 * and syncing behavior.
 *
 * Persisted as Gson JSON in SharedPreferences ("PREF_SYNC_FOLDERS").
 * Legacy single-account pairs are migrated on first load by loadLegacyPairs().
 *
 * @param remoteAccount the remote account for this pair (null when created for Gson deserialization)
 */
class FolderPair(remoteAccount: RemoteAccount?) {
    /**
     * Each construction takes the next value of the companion counter. When Gson builds a pair
     * through an instance creator, it first consumes a counter value and then writes the stored id
     * over it, so ids survive a save and load.
     */
    @Expose
    @SerializedName("id")
    private val id: Long = ++lastPairId

    @Expose
    @SerializedName("name")
    private var name: String? = null

    @Expose
    @SerializedName("localFolder")
    private var localFolder: String = ""

    @Expose
    @SerializedName("remoteAccountType")
    private var remoteAccountType: String? = remoteAccount?.getAccountType()

    @Expose
    @SerializedName("remoteAccountId")
    private var remoteAccountId: String? = remoteAccount?.getAccountId()

    @Expose
    @SerializedName("remoteFolder")
    private var remoteFolder: String = ""

    @Expose
    @SerializedName("syncMethod")
    var syncMethod: SyncMethod = SyncMethod.TWO_WAY

    @Expose
    @SerializedName("waitBeforeDelete")
    var waitBeforeDelete: Long = 0

    /**
     * Nullable on purpose: null means the pair has no value of its own, and isExcludeHiddenFiles
     * then fills it from the app setting. The JSON instance creators set it to null so that a
     * missing key stays null after parsing.
     */
    @Expose
    @SerializedName("excludeHiddenFiles")
    private var excludeHiddenFiles: Boolean? = true

    @Expose
    @SerializedName("excludeSubdirs")
    private var excludeSubdirs: Boolean = false

    @Expose
    @SerializedName("deleteEmptySubdirs")
    private var deleteEmptySubdirs: Boolean = false

    @Expose
    @SerializedName("includeNamePatterns")
    private var includeNamePatterns: String? = null

    @Expose
    @SerializedName("excludeNamePatterns")
    private var excludeNamePatterns: String? = null

    @Expose
    @SerializedName("overrideSyncOptions")
    private var overrideSyncOptions: Boolean = false

    @Expose
    @SerializedName("uploadSizeLimit")
    private var uploadSizeLimit: Long = 0 // 0 = no limit

    @Expose
    @SerializedName("downloadSizeLimit")
    private var downloadSizeLimit: Long = 0 // 0 = no limit

    /**
     * Null means no separate limit for the second network type; the 3g getters then fall back to
     * the regular limit when overrides are on.
     */
    @Expose
    @SerializedName("uploadSizeLimit3g")
    private var uploadSizeLimit3g: Long? = null

    @Expose
    @SerializedName("downloadSizeLimit3g")
    private var downloadSizeLimit3g: Long? = null

    @Expose
    @SerializedName("autosyncEnabled")
    private var autosyncEnabled: Boolean = true

    @Expose
    @SerializedName("instantUploadEnabled")
    private var instantUploadEnabled: Boolean = true

    @Expose
    @SerializedName("remotePermanentDelete")
    private var remotePermanentDelete: Boolean = false

    /**
     * Stored as 1 for "any network" and 0 otherwise, matching what getAutosyncNetworkType derives
     * from the app preference.
     */
    @Expose
    @SerializedName("autosyncNetworkType")
    private var autosyncNetworkType: Int = 0

    /**
     * The alternate name lets JSON written under the older key still fill this field.
     */
    @Expose
    @SerializedName(value = "autosyncWifiAllowlist", alternate = ["autosyncWifiWhitelist"])
    private var autosyncWifiAllowlist: Array<String>? = null

    @Expose
    @SerializedName("autosync3gRoaming")
    private var autosync3gRoaming: Boolean = false

    @Expose
    @SerializedName("autosyncChargingOnly")
    private var autosyncChargingOnly: Boolean = false

    @Expose
    @SerializedName("autosyncMinBat")
    private var autosyncMinBat: Int = 50

    @Expose
    @SerializedName("enabled")
    private var enabled: Boolean = false

    /**
     * Captured when the pair is constructed and never persisted; it backs the hidden-file default
     * and the syncable and excluded path checks.
     */
    private var syncSettings: SyncSettings = SyncSettings.getInstance()
    private var cachedLocalPath: String? = null
    private var cachedRemotePath: String? = null

    fun getUploadSizeLimit3g(): Long {
        // Without active overrides the app-level value wins. With overrides, a null per-pair value
        // falls back to this pair's regular upload limit.
        return if (!usesOverrideSettings()) {
            SyncSettings.getInstance().uploadSizeLimit3g
        } else uploadSizeLimit3g ?: getUploadSizeLimit()
    }

    fun setUploadSizeLimit3g(uploadSizeLimit3g: Long) {
        this.uploadSizeLimit3g = uploadSizeLimit3g
    }

    fun getName(): String? = name

    fun setName(name: String?) {
        this.name = name
    }

    fun getLocalFolder(): String = localFolder

    fun setLocalFolder(localFolder: String) {
        this.localFolder = localFolder
    }

    fun getCachedLocalPath(): String? = cachedLocalPath

    fun setCachedLocalPath(cachedLocalPath: String?) {
        this.cachedLocalPath = cachedLocalPath
    }

    fun getCachedRemotePath(): String? = cachedRemotePath

    fun setCachedRemotePath(cachedRemotePath: String?) {
        this.cachedRemotePath = cachedRemotePath
    }

    fun getRemoteAccountId(): String? = remoteAccountId

    fun setRemoteAccountId(remoteAccountId: String?) {
        this.remoteAccountId = remoteAccountId
    }

    fun getRemoteFolder(): String = remoteFolder

    fun setRemoteFolder(remoteFolder: String) {
        this.remoteFolder = remoteFolder
    }

    /**
     * Returns the pair's own value, taking over the app-level setting if the pair has none.
     */
    fun isExcludeHiddenFiles(): Boolean {
        // Lazily pins the app default into the field, so later changes to the app setting no
        // longer affect this pair.
        if (excludeHiddenFiles == null) {
            excludeHiddenFiles = syncSettings.excludeHiddenFiles
        }
        return excludeHiddenFiles!!
    }

    fun setExcludeHiddenFiles(excludeHiddenFiles: Boolean) {
        this.excludeHiddenFiles = excludeHiddenFiles
    }

    fun isExcludeSubdirs(): Boolean = excludeSubdirs

    fun setExcludeSubdirs(excludeSubdirs: Boolean) {
        this.excludeSubdirs = excludeSubdirs
    }

    fun isDeleteEmptySubdirs(): Boolean = deleteEmptySubdirs

    fun setDeleteEmptySubdirs(deleteEmptySubdirs: Boolean) {
        this.deleteEmptySubdirs = deleteEmptySubdirs
    }

    fun getIncludeNamePatterns(): String? = includeNamePatterns

    fun setIncludeNamePatterns(includeNamePatterns: String?) {
        this.includeNamePatterns = includeNamePatterns
    }

    fun getExcludeNamePatterns(): String? = excludeNamePatterns

    fun setExcludeNamePatterns(excludeNamePatterns: String?) {
        this.excludeNamePatterns = excludeNamePatterns
    }

    fun setOverrideSyncOptions(overrideSyncOptions: Boolean) {
        // Only the false-to-true transition copies values. The getters below run while the flag is
        // still false, so they return the app-level values that get copied. Setting the flag first
        // would make them read the pair's own old fields instead.
        if (!this.overrideSyncOptions && overrideSyncOptions) {
            // Override was just enabled: initialize override values from the current app effective values.
            this.uploadSizeLimit = getUploadSizeLimit()
            this.downloadSizeLimit = getDownloadSizeLimit()
            // Cleared so that the 3g getters fall back to the freshly copied regular limits.
            this.uploadSizeLimit3g = null
            this.downloadSizeLimit3g = null
            this.autosyncEnabled = isAutosyncEnabled()
            this.instantUploadEnabled = isInstantUploadEnabled()
            this.autosyncNetworkType = getAutosyncNetworkType()
            this.autosyncWifiAllowlist = getAutosyncWifiAllowlist()
            this.autosync3gRoaming = isRoamingAllowed()
            this.autosyncChargingOnly = isChargingOnly()
            this.autosyncMinBat = getAutosyncMinBat()
        }
        // Assigned last, after the copy above, for the reason given there.
        this.overrideSyncOptions = overrideSyncOptions
    }

    fun getUploadSizeLimit(): Long {
        return if (!usesOverrideSettings()) SyncSettings.getInstance().uploadSizeLimit else uploadSizeLimit
    }

    fun setUploadSizeLimit(uploadSizeLimit: Long) {
        this.uploadSizeLimit = uploadSizeLimit
    }

    fun getDownloadSizeLimit(): Long {
        return if (!usesOverrideSettings()) SyncSettings.getInstance().downloadSizeLimit else downloadSizeLimit
    }

    fun setDownloadSizeLimit(downloadSizeLimit: Long) {
        this.downloadSizeLimit = downloadSizeLimit
    }

    fun setSizeLimitsEnabled(limitsEnabled: Boolean) {
        // Passing true drops both separate 3g limits. Passing false keeps any existing 3g limit
        // and fills a missing one from the current effective regular limit. For example, with an
        // effective upload limit of 10485760 and no 3g value, uploadSizeLimit3g becomes 10485760.
        if (limitsEnabled) {
            // if enabled - no special 3G limits
            this.uploadSizeLimit3g = null
            this.downloadSizeLimit3g = null
        } else {
            // if limits are not enabled, then the corresponding 3G limits are initialized to current values if not set
            if (uploadSizeLimit3g == null) uploadSizeLimit3g = getUploadSizeLimit()

            if (downloadSizeLimit3g == null) downloadSizeLimit3g = getDownloadSizeLimit()
        }
    }

    fun hasNoSizeLimits(): Boolean {
        // Checks only the raw 3g fields, so the result is independent of whether overrides are
        // active.
        return uploadSizeLimit3g == null && downloadSizeLimit3g == null
    }

    fun getDownloadSizeLimit3g(): Long {
        return if (!usesOverrideSettings()) {
            SyncSettings.getInstance().downloadSizeLimit3g
        } else downloadSizeLimit3g ?: getDownloadSizeLimit()
    }

    fun setDownloadSizeLimit3g(downloadSizeLimit3g: Long) {
        this.downloadSizeLimit3g = downloadSizeLimit3g
    }

    fun isAutosyncEnabled(): Boolean {
        return if (!usesOverrideSettings()) {
            // The app-level fallback here comes from SyncConditions, while most other fallbacks
            // read SyncSettings or preferences directly.
            SyncConditions.isAutosyncEnabled()
        } else autosyncEnabled
    }

    fun setAutosyncEnabled(autosyncEnabled: Boolean) {
        this.autosyncEnabled = autosyncEnabled
    }

    fun isInstantUploadEnabled(): Boolean {
        return if (!usesOverrideSettings()) {
            SyncSettings.getInstance().isInstantUploadEnabled()
        } else instantUploadEnabled
    }

    fun setInstantUploadEnabled(instantUploadEnabled: Boolean) {
        this.instantUploadEnabled = instantUploadEnabled
    }

    fun isRemotePermanentDelete(): Boolean = remotePermanentDelete

    fun setRemotePermanentDelete(remotePermanentDelete: Boolean) {
        this.remotePermanentDelete = remotePermanentDelete
    }

    fun getAutosyncNetworkType(): Int {
        return if (!usesOverrideSettings()) {
            // The preference holds a string and defaults to "wifi". Only "any" maps to 1; every
            // other value maps to 0.
            if ("any" == AppContextHolder.INSTANCE.preferences
                    .getString("PREF_AUTOSYNC_NETWORKS", "wifi")
            ) 1 else 0
        } else autosyncNetworkType
    }

    fun setAutosyncNetworkType(autosyncNetworkType: Int) {
        this.autosyncNetworkType = autosyncNetworkType
    }

    /**
     * Always read from the app preference; there is no per-pair value.
     */
    fun isSlow2gAllowed(): Boolean {
        return AppContextHolder.INSTANCE.preferences
            .getBoolean("PREF_AUTOSYNC_SLOW_2G", true)
    }

    fun getAutosyncWifiAllowlist(): Array<String> {
        // Never returns null: an unset per-pair allowlist becomes an empty array when overrides
        // are active.
        return if (!usesOverrideSettings()) {
            SyncSettings.getInstance().autosyncWifiAllowlist
        } else autosyncWifiAllowlist ?: emptyArray()
    }

    fun setAutosyncWifiAllowlist(autosyncWifiAllowlist: Array<String>) {
        this.autosyncWifiAllowlist = autosyncWifiAllowlist
    }

    fun isRoamingAllowed(): Boolean {
        // The override flag here and in the two getters below is checked in the opposite order to
        // the other getters, but the result is the same.
        return if (usesOverrideSettings()) {
            autosync3gRoaming
        } else AppContextHolder.INSTANCE.preferences
            .getBoolean("PREF_AUTOSYNC_ROAMING_3G", false)
    }

    fun isMeteredWifiAllowed(): Boolean {
        return AppContextHolder.INSTANCE.preferences
            .getBoolean("PREF_AUTOSYNC_METERED_WIFI", true)
    }

    fun setAutosync3gRoaming(autosync3gRoaming: Boolean) {
        this.autosync3gRoaming = autosync3gRoaming
    }

    fun isChargingOnly(): Boolean {
        return if (usesOverrideSettings()) {
            autosyncChargingOnly
        } else AppContextHolder.INSTANCE.preferences
            .getBoolean("PREF_AUTOSYNC_CHARGING_ONLY", false)
    }

    fun setAutosyncChargingOnly(autosyncChargingOnly: Boolean) {
        this.autosyncChargingOnly = autosyncChargingOnly
    }

    fun getAutosyncMinBat(): Int {
        return if (usesOverrideSettings()) {
            autosyncMinBat
        } else (AppContextHolder.INSTANCE.preferences
            .getLong("PREF_AUTOSYNC_BATTERY_MIN", 50)).toInt()
    }

    fun setAutosyncMinBat(autosyncMinBat: Int) {
        this.autosyncMinBat = autosyncMinBat
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Overrides take effect only when both the SystemInfo check and the pair's flag are true. If
     * the check fails, the stored per-pair values are kept but ignored.
     */
    fun usesOverrideSettings(): Boolean = SystemInfo.getInstance().isUltimate() && overrideSyncOptions

    fun getId(): Long = id

    /**
     * Delegates to SyncItemDb.forPair on every call; nothing is cached here.
     */
    fun getSyncItemDb(): SyncItemDb = SyncItemDb.forPair(this)

    /**
     * Gets the remote path for a local path based on this folder pair.
     */
    fun getRemotePathForLocal(localPath: String, syncItemDb: SyncItemDb): String {
        // The result comes from swapping prefixes. For example, with localFolder "/sdcard/DCIM"
        // and remoteFolder "/Backup", the path "/sdcard/DCIM/a/b.jpg" gives relPath "a/b.jpg" and
        // returns "/Backup/a/b.jpg".
        val relPath = toRelativeLocalPath(localPath)
        val remotePath = remoteFolderPrefix + relPath
        val localFile = File(localPath)
        val parentPath = localFile.parent ?: ""
        // The database record is used only as a cross-check and never changes the returned path.
        val syncItem = syncItemDb.local(parentPath, localFile.name)
        if (syncItem != null) {
            val itemRemote = File(syncItem.getRemoteParent(), syncItem.getRemoteName() ?: "").path
            // A mismatch counts only when the paths differ both literally and after
            // PathNormalizer. It is logged and recorded as a non-fatal Crashlytics exception, and
            // the computed path is still returned.
            if (itemRemote != remotePath && PathNormalizer.normalize(itemRemote) != PathNormalizer.normalize(remotePath)) {
                val message = "Remote path mismatch: computed:'$remotePath', db:'$itemRemote'; localPath:'$localPath'"
                Logger.error(message)
                Firebase.crashlytics.recordException(IllegalStateException(message))
            }
        }

        return remotePath
    }

    /**
     * Gets the local path for a remote path based on this folder pair.
     */
    fun getLocalPathForRemote(remotePath: String, syncItemDb: SyncItemDb): String {
        // This is the mirror of getRemotePathForLocal: it strips the remote prefix, prepends the
        // local prefix, and cross-checks against the record found by remote parent and name.
        val relPath = toRelativeRemotePath(remotePath)
        val localPath = localFolderPrefix + relPath
        val remoteFile = File(remotePath)
        val parentPath = remoteFile.parent ?: ""
        val syncItem = syncItemDb.remote(parentPath, remoteFile.name)
        if (syncItem != null) {
            val itemLocal = File(syncItem.getLocalParent(), syncItem.getLocalName() ?: "").path
            if (itemLocal != localPath && PathNormalizer.normalize(itemLocal) != PathNormalizer.normalize(localPath)) {
                val message = "Local path mismatch: computed:'$localPath', db:'$itemLocal'; remotePath:'$remotePath'"
                Logger.error(message)
                Firebase.crashlytics.recordException(IllegalStateException(message))
            }
        }

        return localPath
    }

    /**
     * Ignored means outside this folder, or filtered out by the hidden, include or exclude rules.
     */
    fun isLocalPathIgnored(localPath: String): Boolean = !isPathIncluded(localPath)

    fun isFileIgnored(fileInfo: UnifiedFile): Boolean = !isFileIncluded(fileInfo)

    fun isFileIncluded(localFile: UnifiedFile): Boolean = isPathIncluded(localFile.getFullPath())

    fun isFileExcluded(fileInfo: UnifiedFile): Boolean {
        // A file outside the pair's folder is reported as not excluded. Only the per-pair exclude
        // patterns are consulted here; hidden-file and include rules are not.
        val relPath = toRelativeLocalPath(fileInfo.getFullPath()) ?: return false
        // we need to use absolute path for exclusion rules to work
        val absPath = "/$relPath"
        return matchesExcludeRules(this.excludeNamePatterns, absPath)
    }

    fun isLocalPathSyncable(localPath: String): Boolean = syncSettings.isPathSyncable(localPath)

    fun isFileSyncable(file: UnifiedFile): Boolean = syncSettings.isPathSyncable(file.getFullPath())

    fun isPathExcluded(path: String): Boolean = syncSettings.isPathExcluded(path)

    /**
     * The checks run in order and stop at the first failure: the path must lie under the folder,
     * then the SyncSettings checks, then the subfolder rule, then the size limits for regular
     * files.
     */
    fun isLocalFileEligible(fileInfo: UnifiedFile): Boolean {
        val relPath = toRelativeLocalPath(fileInfo.getFullPath())
        if (relPath == null) return false // invalid local file path
        if (isFileSyncable(fileInfo)) return false

        if (isPathExcluded(fileInfo.getFullPath())) {
            Logger.debug("Local file/folder {} matches exclude pattern, skip", fileInfo.getFullPath())
            return false
        }

        // The comparison is against the exact folder string, ignoring case, so a file one level
        // down (parent "/sdcard/DCIM/a") is rejected when subfolders are excluded.
        if (excludeSubdirs && !localFolder.equals(fileInfo.getParentPath(), ignoreCase = true)) {
            // subfolders are excluded and the file is not directly in the local folder
            return false
        }

        if (fileInfo.isFile()) {
            // check size limits
            val uploadSizeLimit = getUploadSizeLimit()
            val uploadSizeLimit3g = getUploadSizeLimit3g()
            val fileSize = fileInfo.length()

            // A readable file passes if it fits under either limit, and a limit of zero or less
            // means unlimited. For example, with an upload limit of 10 MB, a 3g limit of 5 MB and
            // an 8 MB file, the file passes because it fits the regular limit.
            return fileInfo.canRead() &&
                (uploadSizeLimit <= 0 || fileSize <= uploadSizeLimit || uploadSizeLimit3g <= 0 || fileSize <= uploadSizeLimit3g)
        }

        // Folders skip the size checks and are eligible once the earlier checks pass.
        return true
    }

    /**
     * Converts the given remote path to a relative path based on the folder pair's remote folder properties.
     */
    fun toRelativeRemotePath(remotePath: String): String? {
        // Matching ignores case (using the default locale), but the returned slice keeps the
        // original casing of remotePath.
        val remoteParent = remotePath.lowercase(Locale.getDefault())
        val folderPrefix = remoteFolderPrefix.lowercase(Locale.getDefault())

        // The folder itself, given without a trailing slash, maps to an empty relative path.
        if (folderPrefix == "$remoteParent/") return ""
        // The prefix always ends in "/", so a sibling such as "/Backup2/x" does not match the
        // folder "/Backup" and returns null.
        if (remoteParent.startsWith(folderPrefix)) {
            return remotePath.substring(remoteFolderPrefix.length)
        }
        return null
    }

    /**
     * This is the local twin of toRelativeRemotePath. For example, with localFolder
     * "/sdcard/DCIM": "/sdcard/dcim" gives "", "/sdcard/DCIM/a/b" gives "a/b", and
     * "/sdcard/DCIMX/a" gives null.
     */
    fun toRelativeLocalPath(localPath: String): String? {
        val lcPath = localPath.lowercase(Locale.getDefault())
        val folderPrefix = localFolderPrefix.lowercase(Locale.getDefault())

        if (folderPrefix == "$lcPath/") return ""
        if (lcPath.startsWith(folderPrefix)) {
            return localPath.substring(localFolderPrefix.length)
        }
        return null
    }

    /**
     * Computed on each access from the current field, so changes to remoteFolder take effect
     * immediately.
     */
    val remoteFolderPrefix: String
        get() = if (remoteFolder.endsWith("/")) remoteFolder else "$remoteFolder/"

    val localFolderPrefix: String
        get() = if (localFolder.endsWith("/")) localFolder else "$localFolder/"


    /**
     * Paths outside the folder are never included. Rules are tested against the relative path with
     * a leading "/" so that absolute-style rules anchor at the pair's folder.
     */
    private fun isPathIncluded(localPath: String): Boolean {
        val relPath = toRelativeLocalPath(localPath)
            ?: return false // invalid local path folder is not handled by this pair

        // check filters
        val absPath = "/$relPath"
        // ".*" goes through the same rule matching as user patterns, as a relative rule tested
        // against the path and each of its parents.
        if (isExcludeHiddenFiles() && matchesExcludeRules(".*", absPath)) return false // hidden file

        // we need to use absolute path for inclusion/exclusion rules to work
        return (this.includeNamePatterns.isNullOrEmpty() || matchesExcludeRules(this.includeNamePatterns, absPath)) &&
            !matchesExcludeRules(this.excludeNamePatterns, absPath)
    }

    fun getSyncMethodName(): String {
        return SyncMethod.getDisplayName(AppContextHolder.INSTANCE.appContext, syncMethod)
    }

    fun getRemoteAccount(): RemoteAccount? = RemoteAccount.findById(this.remoteAccountId)

    /**
     * Returns the remote folder for display, prefixed with the account name
     * when there is more than one remote account.
     */
    fun getRemoteFolderDisplay(): String {
        // A blank folder yields an empty string without looking up any account.
        if (remoteFolder.isBlank()) return ""
        var prefix = ""
        var path = remoteFolder

        // If the account cannot be found, the raw stored folder is returned with no prefix. The
        // account name and a newline are added only when more than one account exists.
        if (RemoteAccount.count() > 0) {
            val remoteAccount = RemoteAccount.findById(remoteAccountId)
            if (remoteAccount != null) {
                if (RemoteAccount.count() > 1) prefix = "${remoteAccount.getDisplayName()}\n"
                val impl = remoteAccount.getRemoteStorage()
                path = impl.toDisplayPath(path)
            }
        }

        return "$prefix$path"
    }

    /**
     * Compares the raw stored fields, not the effective getter values, so two pairs that differ
     * only in a per-pair value hidden by the override switch still differ.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as FolderPair

        if (id != that.id) return false
        if (waitBeforeDelete != that.waitBeforeDelete) return false
        if (excludeSubdirs != that.excludeSubdirs) return false
        if (deleteEmptySubdirs != that.deleteEmptySubdirs) return false
        if (overrideSyncOptions != that.overrideSyncOptions) return false
        if (uploadSizeLimit != that.uploadSizeLimit) return false
        if (downloadSizeLimit != that.downloadSizeLimit) return false
        if (autosyncEnabled != that.autosyncEnabled) return false
        if (autosyncNetworkType != that.autosyncNetworkType) return false
        if (autosync3gRoaming != that.autosync3gRoaming) return false
        if (autosyncChargingOnly != that.autosyncChargingOnly) return false
        if (autosyncMinBat != that.autosyncMinBat) return false
        if (enabled != that.enabled) return false
        if (localFolder != that.localFolder) return false
        if (if (remoteAccountType != null) remoteAccountType != that.remoteAccountType else that.remoteAccountType != null) return false
        if (if (remoteAccountId != null) remoteAccountId != that.remoteAccountId else that.remoteAccountId != null) return false
        if (remoteFolder != that.remoteFolder) return false
        if (syncMethod != that.syncMethod) return false
        if (if (excludeHiddenFiles != null) excludeHiddenFiles != that.excludeHiddenFiles else that.excludeHiddenFiles != null) return false
        if (if (includeNamePatterns != null) includeNamePatterns != that.includeNamePatterns else that.includeNamePatterns != null) return false
        if (if (excludeNamePatterns != null) excludeNamePatterns != that.excludeNamePatterns else that.excludeNamePatterns != null) return false
        if (if (uploadSizeLimit3g != null) uploadSizeLimit3g != that.uploadSizeLimit3g else that.uploadSizeLimit3g != null) return false
        return if (downloadSizeLimit3g != null) downloadSizeLimit3g == that.downloadSizeLimit3g else that.downloadSizeLimit3g == null
    }

    override fun hashCode(): Int {
        // Mixes the same 23 fields that equals compares, folding each Long into an Int with xor of
        // its halves, which keeps equal pairs hashing equal.
        var result = (id xor (id ushr 32)).toInt()
        result = 31 * result + localFolder.hashCode()
        result = 31 * result + (remoteAccountType?.hashCode() ?: 0)
        result = 31 * result + (remoteAccountId?.hashCode() ?: 0)
        result = 31 * result + remoteFolder.hashCode()
        result = 31 * result + syncMethod.hashCode()
        result = 31 * result + (waitBeforeDelete xor (waitBeforeDelete ushr 32)).toInt()
        result = 31 * result + (excludeHiddenFiles?.hashCode() ?: 0)
        result = 31 * result + (if (excludeSubdirs) 1 else 0)
        result = 31 * result + (if (deleteEmptySubdirs) 1 else 0)
        result = 31 * result + (includeNamePatterns?.hashCode() ?: 0)
        result = 31 * result + (excludeNamePatterns?.hashCode() ?: 0)
        result = 31 * result + (if (overrideSyncOptions) 1 else 0)
        result = 31 * result + (uploadSizeLimit xor (uploadSizeLimit ushr 32)).toInt()
        result = 31 * result + (downloadSizeLimit xor (downloadSizeLimit ushr 32)).toInt()
        result = 31 * result + (uploadSizeLimit3g?.hashCode() ?: 0)
        result = 31 * result + (downloadSizeLimit3g?.hashCode() ?: 0)
        result = 31 * result + (if (autosyncEnabled) 1 else 0)
        result = 31 * result + autosyncNetworkType
        result = 31 * result + (if (autosync3gRoaming) 1 else 0)
        result = 31 * result + (if (autosyncChargingOnly) 1 else 0)
        result = 31 * result + autosyncMinBat
        result = 31 * result + if (enabled) 1 else 0
        return result
    }

    override fun toString(): String {
        return "FolderPair{" +
            "id=" + id +
            ", localFolder='" + localFolder + '\'' +
            ", remoteAccountType='" + remoteAccountType + '\'' +
            ", remoteAccountId='" + remoteAccountId + '\'' +
            ", remoteFolder='" + remoteFolder + '\'' +
            ", syncMethod=" + syncMethod +
            ", waitBeforeDelete=" + waitBeforeDelete +
            ", excludeHiddenFiles=" + excludeHiddenFiles +
            ", excludeSubdirs=" + excludeSubdirs +
            ", deleteEmptySubdirs=" + deleteEmptySubdirs +
            ", includeNamePatterns='" + includeNamePatterns + '\'' +
            ", excludeNamePatterns='" + excludeNamePatterns + '\'' +
            ", overrideSyncOptions=" + overrideSyncOptions +
            ", uploadSizeLimit=" + uploadSizeLimit +
            ", downloadSizeLimit=" + downloadSizeLimit +
            ", uploadSizeLimit3g=" + uploadSizeLimit3g +
            ", downloadSizeLimit3g=" + downloadSizeLimit3g +
            ", autosyncEnabled=" + autosyncEnabled +
            ", autosyncNetworkType=" + autosyncNetworkType +
            ", autosync3gRoaming=" + autosync3gRoaming +
            ", autosyncChargingOnly=" + autosyncChargingOnly +
            ", autosyncMinBat=" + autosyncMinBat +
            ", enabled=" + enabled +
            '}'
    }

    /** Serializes this folder pair to a Gson JSON string.  */
    fun toJson(): String {
        // Only @Expose fields are written, and SyncMethod uses its own adapter, matching the
        // format loadPairs reads.
        return GsonBuilder()
            .registerTypeAdapter(SyncMethod::class.java, SyncMethod.GsonAdapter())
            .excludeFieldsWithoutExposeAnnotation()
            .create()
            .toJson(this)
    }

    companion object {
        /**
         * Seeded from the current time in seconds minus 1000000000. For example, at 1700000000
         * seconds it starts at 700000000, so the first new pair gets id 700000001. loadPairs
         * raises it to the largest stored id so that new ids stay above existing ones.
         */
        private var lastPairId = abs((System.currentTimeMillis() / 1000) - 1000000000)

        /**
         * Deserializes a folder pair from its JSON string.
         * @param json the JSON string, or null/empty for null result
         */
        fun fromJson(json: String?): FolderPair? {
            // Null or empty input returns null without invoking Gson.
            if (json == null || json.isEmpty()) return null

            return GsonBuilder()
                .registerTypeAdapter(FolderPair::class.java, InstanceCreator { type: Type -> createBlankPairForJson(type) })
                .registerTypeAdapter(SyncMethod::class.java, SyncMethod.GsonAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson(json, FolderPair::class.java)
        }

        private fun createBlankPair(type: Type): FolderPair {
            val pair = FolderPair(null as RemoteAccount?)
            pair.excludeHiddenFiles = null
            return pair
        }

        /**
         * Has the same body as createBlankPair; the type argument is unused by both.
         */
        private fun createBlankPairForJson(type: Type): FolderPair {
            val pair = FolderPair(null as RemoteAccount?)
            pair.excludeHiddenFiles = null
            return pair
        }

        /**
         * Used for include rules as well as exclude rules. Each non-blank line is one rule, and
         * the first rule that matches returns true. Empty or null rules match nothing.
         */
        private fun matchesExcludeRules(excludeRules: String?, tpath: String): Boolean {
            if (TextUtils.isEmpty(excludeRules)) return false

            val rules = excludeRules!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (rule in rules) {
                // Trims every character at or below a space, covering tabs and carriage returns
                // left by the split.
                val trimmed = rule.trim { it <= ' ' }
                if (TextUtils.isEmpty(trimmed)) continue

                var pattern = trimmed
                // relative pattern: match also in any subdirectory
                if (!pattern.startsWith("/")) pattern = "**/$pattern"

                // match file or its parents
                var path: File? = File(tpath)
                // For example, for "/a/b/c.txt" the candidates are "/a/b/c.txt", "/a/b" and "/a",
                // and the root "/" itself is never tested.
                while (path != null && "/" != path.path) {
                    if (PatternMatcher.matches(pattern, path.path)) return true
                    path = path.parentFile
                }
            }

            return false
        }

        private fun loadLegacyPairs(): List<FolderPair>? {
            val prefs = AppContextHolder.INSTANCE.preferences
            val oldValue = prefs.getString("PREF_SYNC_PAIRS", null)
            if (oldValue == null) return null

            // The old key is removed before the account check, so the migration is attempted at
            // most once and old data is discarded when it cannot be assigned.
            prefs.edit().remove("PREF_SYNC_PAIRS").apply()

            // use only if there is exactly one remote account
            if (RemoteAccount.count() != 1) return null

            // Uses createEmptyPair, which keeps excludeHiddenFiles at true, so legacy entries
            // without that key keep true rather than taking the app default.
            val gson = GsonBuilder()
                .registerTypeAdapter(FolderPair::class.java, InstanceCreator { type: Type -> createEmptyPair(type) })
                .registerTypeAdapter(SyncMethod::class.java, SyncMethod.GsonAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()

            val pairs = gson.fromJson(oldValue, Array<FolderPair>::class.java)

            // Every migrated pair is bound to the single existing account, and its hidden-file
            // value is pinned.
            if (RemoteAccount.count() > 0) {
                val remoteAccount = RemoteAccount.getDefault()!!
                for (pair in pairs) {
                    pair.setRemoteAccountId(remoteAccount.getAccountId())
                    pair.setExcludeHiddenFiles(pair.isExcludeHiddenFiles())
                }
            }

            return pairs.toList()
        }

        /**
         * Creates an empty folder pair for Gson legacy deserialization (null remoteAccount).
         */
        private fun createEmptyPair(type: Type): FolderPair {
            return FolderPair(null as RemoteAccount?)
        }

        /**
         * These aliases all delegate to one implementation and return only pairs whose account
         * still exists.
         */
        fun getAll(): List<FolderPair> = getPairsWithAccount()

        fun getFolderPairs(): List<FolderPair> = getPairsWithAccount()

        fun save(syncPairs: List<FolderPair>) = savePairs(syncPairs)

        fun saveFolderPairs(syncPairs: List<FolderPair>) = savePairs(syncPairs)

        /**
         * Only re-saves the list, with the same side effects as savePairs.
         */
        fun resetSyncCache(syncPairs: List<FolderPair>) = savePairs(syncPairs)

        fun deserialize(json: String?): FolderPair? = fromJson(json)

        /**
         * TextUtils.equals treats two nulls as equal, so a null id matches only pairs that have no
         * account id.
         */
        fun getEnabledPairsForAccount(remoteAccountId: String?): List<FolderPair> {
            val result = ArrayList<FolderPair>()
            for (pair in getPairsWithAccount()) {
                if (pair.isEnabled() && TextUtils.equals(pair.getRemoteAccountId(), remoteAccountId)) {
                    result.add(pair)
                }
            }
            return result
        }

        /**
         * Returns the stored folder pairs whose remote account still exists.
         */
        fun getPairsWithAccount(): List<FolderPair> {
            // Each call parses the preferences again and returns new instances, so edits to a
            // returned pair persist only after they are passed to savePairs.
            val pairs = loadPairs()
            val result = ArrayList<FolderPair>()

            for (pair in pairs) {
                if (pair.getRemoteAccount() != null) {
                    result.add(pair)
                }
            }

            return result
        }

        fun updateRemoteAccountId(oldId: String?, newId: String?) {
            if (oldId == null || newId == null || oldId == newId) return
            var changed = false

            val result = ArrayList<FolderPair>()
            // Reads every stored pair, not just those with an existing account, because the old id
            // may no longer resolve to an account. Moved pairs are also disabled.
            for (pair in loadPairs()) {
                if (oldId == pair.getRemoteAccountId()) {
                    pair.setRemoteAccountId(newId)
                    pair.setEnabled(false)
                    changed = true
                }
                result.add(pair)
            }

            // Saves only when something changed, to avoid the cancel and reschedule side effects
            // of savePairs.
            if (changed) savePairs(result)
        }

        fun getPairsForAccount(accountId: String?): List<FolderPair> {
            val result = ArrayList<FolderPair>()

            for (pair in getPairsWithAccount()) {
                if (TextUtils.equals(pair.getRemoteAccountId(), accountId)) {
                    result.add(pair)
                }
            }

            return result
        }

        private fun loadPairs(): List<FolderPair> {
            val jsonPairs = AppContextHolder.INSTANCE.preferences.getString("PREF_SYNC_FOLDERS", null)
            // On first run the legacy migration runs, and its result is saved even when empty, so
            // the key exists afterwards and migration is not tried again.
            if (jsonPairs == null) {
                val list = loadLegacyPairs() ?: listOf<FolderPair>()
                savePairs(list)
                return list
            }

            val gson = GsonBuilder()
                .registerTypeAdapter(FolderPair::class.java, InstanceCreator { type: Type -> createBlankPair(type) })
                .registerTypeAdapter(SyncMethod::class.java, SyncMethod.GsonAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()

            val pairs = gson.fromJson(jsonPairs, Array<FolderPair>::class.java)

            for (pair in pairs) {
                if (pair.getId() > lastPairId) lastPairId = pair.getId()

                // pin the app-level default into pairs that have no own value
                pair.setExcludeHiddenFiles(pair.isExcludeHiddenFiles())

                // Runs on every load, so each fresh set of instances is handed to
                // FolderPairRegistry.
                FolderPairRegistry.register(pair)
            }

            return pairs.toList()
        }

        /**
         * Stores the given folder pairs in the preferences.
         */
        fun savePairs(syncPairs: List<FolderPair>) {
            // Any sync in progress is cancelled before the new configuration is written, so the
            // sync does not continue with the old pair settings.
            val state = SyncState.instance
            if (state.checkRunningState()) {
                state.cancel()
                state.notifyChanged()
            }

            val gson = GsonBuilder()
                .registerTypeAdapter(SyncMethod::class.java, SyncMethod.GsonAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .create()

            val jsonPairs = gson.toJson(syncPairs)

            // apply() writes to disk asynchronously, but later reads through the same preferences
            // object already see the new value.
            AppContextHolder.INSTANCE.preferences
                .edit()
                .putString("PREF_SYNC_FOLDERS", jsonPairs)
                .apply()

            // Both notifications run after every save, whether or not the content changed.
            SyncScheduler.scheduleMonitoringCheck()
            EventBus.getDefault().post(Monitor.UpdateWatchersEvent())
        }

        /**
         * Disables enabled pairs whose account type SystemInfo reports as not enabled. When
         * something changes, the saved list is the filtered one, so stored pairs without an
         * existing account are dropped at that point.
         */
        fun disableMissingAccountPairs() {
            var updated = false
            val info = SystemInfo.getInstance()
            val pairs = getPairsWithAccount()
            for (pair in pairs) {
                if (!pair.isEnabled()) {
                    // Skip disabled pairs
                    continue
                }
                val account = pair.getRemoteAccount()
                if (account != null && !info.isAccountTypeEnabled(account.getAccountType())) {
                    pair.setEnabled(false)
                    updated = true
                }
            }

            if (updated) {
                savePairs(pairs)
            }
        }

        /**
         * True if any single enabled pair accepts the file for instant upload. The checks are
         * ordered so that flag and method tests run before the path, eligibility and pattern
         * checks.
         */
        fun canUploadFile(fileInfo: UnifiedFile): Boolean {
            for (pair in getPairsWithAccount()) {
                if (pair.isEnabled() && pair.isAutosyncEnabled() && pair.isInstantUploadEnabled() &&
                    pair.syncMethod.canUpload() && pair.toRelativeLocalPath(fileInfo.getFullPath()) != null &&
                    pair.isLocalFileEligible(fileInfo) && pair.isFileIncluded(fileInfo)
                ) {
                    return true
                }
            }
            return false
        }
    }
}
