package com.cylenex.autosync.sync

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import app.ui.AppContextHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app-level sync settings, kept in the default SharedPreferences. Folder pairs take their
 * values from here unless they override them (FolderPair.usesOverrideSettings).
 */
class SyncSettings private constructor() {
    private val prefs: SharedPreferences
        get() = AppContextHolder.INSTANCE.preferences

    /** A limit of 0 or less means no limit (list value "-1" = unlimited). */
    val uploadSizeLimit: Long
        get() = prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE", -1)

    val downloadSizeLimit: Long
        get() = prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE", -1)

    /** The limits that apply on a cellular network; without an own value, the regular limit. */
    val uploadSizeLimit3g: Long
        get() = prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE_3G", uploadSizeLimit)

    val downloadSizeLimit3g: Long
        get() = prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE_3G", downloadSizeLimit)

    val excludeHiddenFiles: Boolean
        get() = prefs.getBoolean("PREF_EXCLUDE_HIDDEN_FILES", true)

    fun isInstantUploadEnabled(): Boolean = prefs.getBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", true)

    fun isAutosyncEnabled(): Boolean = SyncConditions.isAutosyncEnabled()

    val autosyncWifiAllowlist: Array<String>
        get() = wifiAllowlist.toTypedArray()

    /** SSIDs autosync may use; empty = any Wi-Fi. */
    val wifiAllowlist: Set<String>
        get() = prefs.getStringSet("PREF_AUTOSYNC_WIFI_ALLOWLIST", null) ?: emptySet()

    /** SSIDs autosync must not use. */
    val wifiDenylist: Set<String>
        get() = prefs.getStringSet("PREF_AUTOSYNC_WIFI_DENYLIST", null) ?: emptySet()

    /**
     * Asks before a manual sync runs over a cellular network: true while the setting is on and the
     * active network is a mobile one.
     */
    var askBeforeCellularSync: Boolean
        get() = prefs.getBoolean("PREF_3G_WARNING", true) && (AppContextHolder.INSTANCE.appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
        set(value) = prefs.edit().putBoolean("PREF_3G_WARNING", value).apply()

    fun is3gWarningEnabled(): Boolean = askBeforeCellularSync

    val uploadThreadCount: Int
        get() = prefs.getInt("PREF_UPLOAD_THREADS", 2)

    fun parallelUploads(): Int = uploadThreadCount

    fun parallelDownloads(): Int = prefs.getInt("PREF_DOWNLOAD_THREADS", 2)

    /** Autosync interval; a negative value means the days-and-hours schedule below. */
    val syncIntervalMillis: Long
        get() = prefs.getLong("PREF_AUTOSYNC_INTERVAL", TimeUnit.HOURS.toMillis(1))

    /** ISO days of week (1 = Monday .. 7 = Sunday) of the custom schedule. */
    val daysOfWeek: List<Int>
        get() = intList("PREF_AUTOSYNC_DAYS")

    /** Hours of day (0-23) of the custom schedule. */
    val timesOfDay: List<Int>
        get() = intList("PREF_AUTOSYNC_HOURS")

    val maxRetries: Int
        get() = prefs.getInt("PREF_RETRY_MAX", 3)

    val retryDelayMillis: Long
        get() = prefs.getLong("PREF_RETRY_DELAY", TimeUnit.MINUTES.toMillis(15))

    /** Whether a failed scheduled sync is retried. */
    val normalSyncEnabled: Boolean
        get() = prefs.getBoolean("PREF_RETRY_AUTOSYNC", true)

    /** Whether a failed manual sync is retried. */
    val manualSyncEnabled: Boolean
        get() = prefs.getBoolean("PREF_RETRY_MANUAL", true)

    var lastResetTime: Long
        get() = prefs.getLong("PREF_LAST_RESET_TIME", 0)
        set(value) = prefs.edit().putLong("PREF_LAST_RESET_TIME", value).apply()

    var lastRemoteCheck: Long
        get() = prefs.getLong("PREF_LAST_REMOTE_CHECK", 0)
        set(value) = prefs.edit().putLong("PREF_LAST_REMOTE_CHECK", value).apply()

    var lastOpenTime: Long
        get() = prefs.getLong("PREF_LAST_OPEN_TIME", 0)
        set(value) = prefs.edit().putLong("PREF_LAST_OPEN_TIME", value).apply()

    /** True until the first-start setup has been finished or skipped. */
    var isSetupNeeded: Boolean
        get() = prefs.getBoolean("PREF_SETUP_NEEDED", true)
        set(value) = prefs.edit().putBoolean("PREF_SETUP_NEEDED", value).apply()

    /** The sync history shows every event, or only the recent ones. */
    var showAllEvents: Boolean
        get() = prefs.getBoolean("PREF_SHOW_ALL_EVENTS", false)
        set(value) = prefs.edit().putBoolean("PREF_SHOW_ALL_EVENTS", value).apply()

    /** The sync history keeps the events of this many days (Settings, User interface). */
    val syncLogMaxAgeDays: Long
        get() = prefs.getLong("PREF_SYNC_LOG_MAX_AGE", 30)

    fun setSmartChangeDetection(enabled: Boolean) {
        prefs.edit().putBoolean("PREF_SMART_CHANGE_DETECTION", enabled).apply()
    }

    /** The global exclude patterns, one per line of PREF_EXCLUDE_PATTERNS. */
    val ignorePatterns: List<String>
        get() = (prefs.getString("PREF_EXCLUDE_PATTERNS", null) ?: "")
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    /** True when a global exclude pattern matches the path or one of its parents. */
    fun isPathExcluded(path: String): Boolean {
        val patterns = ignorePatterns
        if (patterns.isEmpty()) return false
        for (rule in patterns) {
            val pattern = if (rule.startsWith("/")) rule else "**/$rule"
            var file: File? = File(path)
            while (file != null && "/" != file.path) {
                if (PatternMatcher.matches(pattern, file.path)) return true
                file = file.parentFile
            }
        }
        return false
    }

    /**
     * True for paths that must never be synced: the app's own data folders (its databases and
     * temporary files).
     */
    fun isPathSyncable(path: String): Boolean {
        val context = AppContextHolder.INSTANCE.appContext
        val ownFolders = listOfNotNull(context.applicationInfo.dataDir, context.getExternalFilesDir(null)?.parent)
        return ownFolders.any { path == it || path.startsWith("$it/") }
    }

    fun isPinCorrect(pin: String): Boolean {
        val saved = prefs.getString("PREF_APP_LOCK_PIN", null)
        return !saved.isNullOrEmpty() && saved == pin
    }

    fun isBiometricUnlockEnabled(): Boolean = prefs.getBoolean("PREF_APP_LOCK_BIOMETRIC", false)

    /** The app lock is on while a PIN is set. */
    fun isAppLockEnabled(): Boolean = !prefs.getString("PREF_APP_LOCK_PIN", null).isNullOrEmpty()

    /** Local folders (keys end with "/") that are written through a SAF tree URI. */
    fun getSafFolders(): Map<String, Uri> {
        val json = prefs.getString("PREF_SAF_FOLDERS", null) ?: return emptyMap()
        val map: Map<String, String> = Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
        return map.mapValues { Uri.parse(it.value) }
    }

    /** The tree URI of a SAF folder, given with or without its trailing "/". */
    fun getSafUri(path: String): Uri? {
        val folders = getSafFolders()
        return folders[path] ?: folders["$path/"]
    }

    fun removeSafFolder(path: String) {
        val folders = getSafFolders().mapValues { it.value.toString() }.toMutableMap()
        folders.remove(path)
        prefs.edit().putString("PREF_SAF_FOLDERS", Gson().toJson(folders)).apply()
    }

    private fun intList(key: String): List<Int> =
        (prefs.getStringSet(key, null) ?: emptySet()).mapNotNull { it.toIntOrNull() }.sorted()

    companion object {
        @Volatile
        private var instance: SyncSettings? = null

        @JvmStatic
        fun getInstance(): SyncSettings = instance ?: synchronized(this) {
            instance ?: SyncSettings().also { instance = it }
        }

        @JvmStatic
        fun get(): SyncSettings = getInstance()
    }
}
