/*
 * Gathers app-wide helpers: formatting byte counts and speeds, locating and testing app folders on
 * internal and SD-card storage, sorting exceptions into transient network errors, starting a
 * manual sync, writing diagnostic logs, media-store upkeep, file and stream comparison and
 * copying, analytics events, and small dialogs. Most helpers are stateless and stand alone. The
 * one piece of shared state is the cached SD-card writability flag, which getSdCardCacheDir sets
 * and reads. Several helpers chain: filesEqual and abstractFileEqual end in contentsEqual,
 * copyFile and copyRemoteFile end in copyStream, rateApp leads to openStoreListing and openUrl,
 * and doEditTextPreference builds on inputTextBox.
 */
package com.cylenex.autosync.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import com.cylenex.megasync.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cylenex.autosync.app.AppUpdateState
import com.cylenex.autosync.app.MainActivity
import com.cylenex.autosync.app.SyncService
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncMethod
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.SyncState
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import app.ui.AppContextHolder
import app.ui.FileOps
import app.ui.ForegroundExceptionChecker
import app.ui.KeyboardHelper
import app.ui.Logger
import app.ui.NotificationHelper
import app.ui.RemoteAccount
import app.ui.UnifiedFile

object Utils {
    /**
     * Three states: null means not tested yet, true means a test file was created in the SD-card
     * temp folder, false means the test failed. Once it is false, getSdCardCacheDir returns null
     * for the rest of the process.
     */
    private var sdCardWritable: Boolean? = null

    /**
     * Picks the unit by range: under 8 KiB in bytes, under 1000 KiB in whole KiB (truncated),
     * under 1000 MiB with one decimal, under 2000 GiB with two decimals, then TB. For example 5000
     * gives "5000 B", 10240 gives "10 KB", 1572864 gives "1.5 MB", and 1048576 gives "1.0 MB",
     * which the regex trims to "1 MB".
     */
    fun formatBytes(num: Long): String {
        return when {
            num <= 0 -> "0"
            num < 8 * 1024 -> String.format(Locale.US, "%d B", num)
            num < 1000 * 1024 -> String.format(Locale.US, "%d KB", num / 1024)
            num < 1000 * 1024 * 1024 -> {
                // The regex strips only an all-zero fraction followed by the space before the
                // unit, so "2.0 MB" becomes "2 MB" while "2.5 MB" is left alone.
                String.format(Locale.US, "%.1f MB", num.toFloat() / (1024 * 1024)).replace("\\.0 ".toRegex(), " ")
            }
            num < 2000L * 1024 * 1024 * 1024 -> {
                // Two decimals here, so only ".00 " is trimmed: "1.50 GB" stays as it is. The
                // 2000L literal makes the bound Long arithmetic, since the product would overflow
                // Int.
                String.format(Locale.US, "%.2f GB", num.toFloat() / (1024 * 1024 * 1024)).replace("\\.00 ".toRegex(), " ")
            }
            else -> {
                String.format(Locale.US, "%.2f TB", num.toFloat() / (1024L * 1024 * 1024 * 1024)).replace("\\.00 ".toRegex(), " ")
            }
        }
    }

    /**
     * Uses the same thresholds as formatBytes with a "/s" suffix, but MB/s values keep their ".0".
     * For example 2097152 gives "2.0 MB/s".
     */
    fun formatSpeed(num: Long): String {
        return when {
            num <= 0 -> "0"
            num < 8 * 1024 -> String.format(Locale.US, "%d B/s", num)
            num < 1000 * 1024 -> String.format(Locale.US, "%d KB/s", num / 1024)
            else -> String.format(Locale.US, "%.1f MB/s", num.toFloat() / (1024 * 1024))
        }
    }

    /**
     * Returns false only when the free space on primary external storage is known and is at most
     * 256 MiB. An unknown value (-1 from getAvailableBytes) counts as enough space, so the caller
     * is not blocked.
     */
    fun hasFreeSpace(): Boolean {
        try {
            val free = getAvailableBytes(Environment.getExternalStorageDirectory().path)
            return free < 0 || free > 256 * 1024 * 1024 // 256 MB
        } catch (e: IllegalArgumentException) {
            Logger.error("Unexpected exception", e)
        }
        return true
    }

    /**
     * Multiplies available blocks by block size after widening to Long, so large volumes do not
     * overflow Int. Any failure, such as a path that does not exist, is logged and gives -1.
     */
    fun getAvailableBytes(path: String?): Long {
        try {
            val stat = StatFs(path)
            return stat.availableBlocks.toLong() * stat.blockSize
        } catch (e: Exception) {
            Logger.info("Can't get free space on {}", path, e)
        }
        return -1
    }

    /**
     * Uses getSdCardTempDir, which tries to create the folder first. So this returns true only if
     * the folder exists or could be made and is writable.
     */
    fun canWriteAppFolder(): Boolean {
        return getSdCardTempDir().canWrite()
    }

    /**
     * Built from appExternalDataPath, so reading it also touches the app's external cache dirs. It
     * does not create the folder itself.
     */
    val appExternalRoot: File
        get() = File(Environment.getExternalStorageDirectory(), appExternalDataPath)

    /**
     * The result of mkdirs is ignored. The File is returned even when creation failed, so callers
     * must check it themselves, as canWriteAppFolder does.
     */
    fun getSdCardTempDir(): File {
        val dir = File(Environment.getExternalStorageDirectory(), tempDirPath)
        dir.mkdirs()
        return dir
    }

    fun getSdCardFilesDir(): File {
        val dir = File(Environment.getExternalStorageDirectory(), appExternalDataPath + "/files")
        dir.mkdirs()
        return dir
    }

    /**
     * Compares with MEDIA_MOUNTED only. A read-only mount state therefore counts as not mounted.
     */
    fun isExternalStorageMounted(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Walks the cause chain. If the exception itself matches no known type or name and has a
     * cause, the result is the result for that cause. The IOException message checks run only on
     * the innermost exception, the one with no cause.
     */
    fun isTransientNetworkError(ex: Throwable): Boolean {
        // Network-level failures, also those reported by the various cloud SDKs
        if (ex is SocketTimeoutException
                || ex is UnknownHostException
                || ex is SocketException
                || ex is ProtocolException
                || ex is SSLException
                || ex is EOFException
                || ex is TimeoutException
                || ex.javaClass.name == "com.yandex.disk.rest.exceptions.http.HttpCodeException"
                || ex.javaClass.name == "com.box.androidsdk.content.BoxException"
                || ex.javaClass.name == "okhttp3.internal.http2.StreamResetException"
                || ex.javaClass.name == "okhttp3.internal.http2.ConnectionShutdownException"
                || ex.javaClass.name == "org.apache.http.conn.ConnectTimeoutException"
                || ex.javaClass.name == "org.apache.http.client.ClientProtocolException"
                || ex.javaClass.name == "org.apache.commons.httpclient.ConnectTimeoutException"
                || ex.javaClass.name == "com.dropbox.core.NetworkIOException"
                || ex.javaClass.name == "com.cylenex.onedrive.HttpException"
                || ex.javaClass.name == "com.owncloud.android.lib.common.network.CertificateCombinedException") {
            return true
        }

        // A "Request timeout" text in the message counts as transient at any level of the chain,
        // whatever the exception type.
        val message = ex.message
        if (message != null && message.contains("Request timeout")) {
            return true
        }

        val cause = ex.cause
        if (cause != null) {
            return isTransientNetworkError(cause)
        }

        if (ex is IOException) {
            val msg = ex.message
            if (msg != null && (msg == "NetworkError" || msg == "remote exception"
                            || msg.contains("Unable to resolve host"))) {
                return true
            }
        }
        return false
    }

    /**
     * Exact, case-sensitive match on the whole message. It does not look at causes.
     */
    fun isServerBusy(ex: Throwable): Boolean {
        return ("Server too busy, try again later" == ex.message)
    }

    /**
     * Sets cellularAllowed to false first, so a sync started earlier with cellular permission does
     * not carry that permission over. If the setting asks before cellular use, activity must be
     * non-null. If ls is null, all folder pairs are synced; otherwise only the given IDs.
     * onStarted runs only after the sync has been started.
     */
    fun syncNowWithConfirm(activity: Activity?, ls: Array<Long>?, onStarted: DialogInterface.OnClickListener?) {
        val syncState = SyncState.instance
        syncState.cellularAllowed = false

        val settings = SyncSettings.getInstance()
        if (settings.askBeforeCellularSync) {
            // inflate from xml; set title; add checkbox "Don't ask me this again"
            val contentView = LayoutInflater.from(activity)
                    .inflate(R.layout.dlg_sync_cellular_confirm, null)
            // If this box is checked when the user confirms, the setting is turned off, so later
            // calls take the else branch and skip the dialog.
            val dontAskAgain = contentView.findViewById<CheckBox>(R.id.dont_ask_checkbox)
            // The negative button has no listener. Cancelling leaves cellularAllowed false and
            // starts no sync.
            AlertDialog.Builder(activity!!)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setView(contentView)
                    .setPositiveButton(R.string.cellular_data_btn) { dialog, which ->
                        syncState.cellularAllowed = true
                        if (dontAskAgain.isChecked)
                            settings.askBeforeCellularSync = false

                        // The shared state is marked running and notified before the service is
                        // asked to start, so observers see the new run at once. endTime and
                        // lastSyncTime are reset to 0.
                        syncState.setRunning(true)
                        syncState.isSeen = true
                        syncState.startTime = System.currentTimeMillis()
                        syncState.endTime = 0
                        syncState.lastSyncTime = 0
                        syncState.notifyChanged()

                        if (ls == null) {
                            SyncService.startSync(SyncMode.MANUAL_SYNC)
                        } else {
                            SyncService.startSyncForFolderPairs(SyncMode.MANUAL_SYNC, ls)
                        }

                        onStarted?.onClick(dialog, which)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        } else {
            // Same state reset and service start as the confirm path, but without changing
            // cellularAllowed, which stays false.
            syncState.setRunning(true)
            syncState.isSeen = true
            syncState.startTime = System.currentTimeMillis()
            syncState.endTime = 0
            syncState.lastSyncTime = 0
            syncState.notifyChanged()

            if (ls == null) {
                SyncService.startSync(SyncMode.MANUAL_SYNC)
            } else {
                SyncService.startSyncForFolderPairs(SyncMode.MANUAL_SYNC, ls)
            }

            // There is no dialog on this path, so the listener gets a null dialog and 0 for which.
            onStarted?.onClick(null, 0)
        }
    }

    /**
     * Writes one block per connected account to the log, or a single line when there are none.
     */
    fun logAccountInfo() {
        val accountCount = RemoteAccount.count()
        if (accountCount == 0) {
            Logger.info("--- No account connected")
        } else {
            for (account in RemoteAccount.getAccounts()) {
                val tag = account.storageName
                Logger.info("--- {} account info ---", tag)
                Logger.info("{} id: {}", tag, account.accountId)
                Logger.info("{} email: {}", tag, account.userEmail)
                Logger.info("{} name: {}", tag, account.userName)
                val quota = account.totalQuota
                // A quota of zero or less is logged as "unlimited".
                Logger.info("{} quota: {}", tag, if (quota > 0) formatBytes(quota) else "unlimited")
                val used = account.usedQuota
                if (quota > 0) {
                    // Integer percentage, rounded down. For example used 250 and quota 1000 logs
                    // 25%.
                    Logger.info("{} used:  {} ({}%)", tag, formatBytes(used), used * 100 / quota)
                } else {
                    Logger.info("{} used:  {}", tag, formatBytes(used))
                }
                Logger.info("--- {} account info end ---", tag)
            }
        }
    }

    /**
     * Dumps every folder pair's settings, then the global ignore patterns. The remote account may
     * be null, in which case tag and email are logged as null.
     */
    fun logFolderPairs() {
        val context = AppContextHolder.INSTANCE.appContext
        Logger.info("--- Folder pairs ---")
        for (folderPair in FolderPair.getFolderPairs()) {
            val account = folderPair.getRemoteAccount()
            val tag = account?.storageName
            val displayName = account?.userEmail

            Logger.info("Id:                   {}", folderPair.getId())
            Logger.info("Name:                 {}", folderPair.getName())
            Logger.info("Local:                {}", folderPair.getLocalFolder())
            Logger.info("Remote:               {}:{}:{}", tag, displayName, folderPair.getRemoteFolder())
            Logger.info("Method:               {}", SyncMethod.getDisplayName(context, folderPair.syncMethod))
            // waitBeforeDelete is in milliseconds. Dividing by 86400000 gives whole days, rounded
            // down: 172800000 ms logs as 2 days.
            Logger.info("Wait before delete:   {} days ({} ms)", (folderPair.waitBeforeDelete / (1000 * 60 * 60 * 24)), folderPair.waitBeforeDelete)
            Logger.info("Exclude hidden files: {}", folderPair.isExcludeHiddenFiles())
            Logger.info("Exclude subdirs:      {}", folderPair.isExcludeSubdirs())
            Logger.info("Delete empty subdirs: {}", folderPair.isDeleteEmptySubdirs())
            Logger.info("Include patterns:     {}", folderPair.getIncludeNamePatterns())
            Logger.info("Exclude patterns:     {}", folderPair.getExcludeNamePatterns())
            Logger.info("Autosync enabled:     {}", folderPair.isAutosyncEnabled())
            if (folderPair.isAutosyncEnabled()) {
                Logger.info(" only while charging: {}", folderPair.isChargingOnly())
                Logger.info(" min battery level:   {}", folderPair.getAutosyncMinBat())
                // Network type 0 is logged as "wifi". Any other value is logged as "any".
                Logger.info(" networks:            {}", if (folderPair.getAutosyncNetworkType() == 0) "wifi" else "any")
            }
            Logger.info("Enabled:              {}", folderPair.isEnabled())
            Logger.info("--")
        }

        // Log ignore patterns
        val settings = SyncSettings.getInstance()
        for (pattern in settings.ignorePatterns) {
            Logger.info("Ignore pattern '{}'", pattern)
        }

        Logger.info("--- Folder pairs end ---")
    }

    /**
     * Writes the app version, device, build, installer, install id, signature hash and
     * battery-optimization state to the log.
     */
    fun logSystemInfo() {
        val context = AppContextHolder.INSTANCE.appContext
        val info = SystemInfo.getInstance()
        Logger.info("--- System info ---")
        Logger.info("{} {}", context.getString(R.string.application_name), info.versionLabel)
        Logger.info("Device model: {} {} ({})", info.manufacturer, info.deviceName, info.model)
        Logger.info("Android version: {}", info.release)
        Logger.info("Build number: {}", info.displayBuild)
        Logger.info("Kernel version: {}", info.kernelVersion)
        Logger.info("Installer: {}", info.installerPackage)
        Logger.info("Install id: {}", AppUpdateState.installId)
        Logger.info("Package sig: {}", info.getSignatureHash())
        Logger.info("Battery optimized: {}", !BatteryOptimizer.isIgnoringBatteryOptimizations())
        Logger.info("--- System info end ---")
    }

    /**
     * Skips the scan if any ancestor directory, up to the root, contains a .nomedia file.
     */
    fun scanFileForMedia(file: File) {
        // check .nomedia file exists
        var path: File? = file.parentFile
        while (path != null) {
            val noMediaFile = File(path, ".nomedia")
            if (noMediaFile.exists()) return
            path = path.parentFile
        }

        // media-scan the synced photos, videos
        MediaScanner(AppContextHolder.INSTANCE.appContext, file)
    }

    /**
     * Removes rows whose _data column equals this absolute path from the audio, image and video
     * tables. Deleting from all three means the media type need not be known.
     */
    fun deleteMediaStoreEntries(file: File) {
        val selectionArgs = arrayOf(file.absolutePath)
        val contentResolver = AppContextHolder.INSTANCE.appContext.contentResolver
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", selectionArgs)
        contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", selectionArgs)
        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", selectionArgs)
    }

    fun showMessageById(activity: Activity, @StringRes messageId: Int) {
        showMessage(activity, activity.getString(messageId))
    }

    fun showMessage(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    /**
     * Logs the analytics event before leaving for the store, so the event is recorded even if no
     * store or browser can open the link.
     */
    fun rateApp(activity: Activity) {
        logAnalyticsEvent("rate-app")
        openPlayStoreListing(activity)
    }

    /**
     * Reading externalCacheDirs is done only for its side effect and the value is discarded. The
     * returned path is relative, starting with "/Android/data/", and is joined to a storage root
     * by callers.
     */
    private val appExternalDataPath: String
        get() {
            val context = AppContextHolder.INSTANCE.appContext
            // creates the app's external cache dirs as a side effect
            context.externalCacheDirs
            return "/Android/data/" + context.packageName
        }

    private val tempDirPath: String
        get() = appExternalDataPath + "/tmp"

    /**
     * Returns the app's temp folder on the SD card only after a real write test has passed once.
     * Otherwise it returns null. A cached false result or a missing SD-card path returns null at
     * once.
     */
    fun getSdCardCacheDir(): File? {
        if (sdCardWritable != null && !sdCardWritable!!) {
            Logger.info("Sony Xperia bug: app can't write to its SD card app folder")
            return null
        }

        val sdPath = FileOps.sdCardPath ?: return null
        val cacheDir = File(sdPath, tempDirPath)
        val abstractCacheDir = UnifiedFile(cacheDir)
        // The folder is created through UnifiedFile rather than File. The checks below then use
        // the plain File to see whether it now exists and is writable.
        abstractCacheDir.mkdirs()

        // On these two failures the flag is not set, so a later call tries again.
        if (!cacheDir.isDirectory) {
            Logger.error("SD card cache dir cannot be created: {}", cacheDir.path)
        } else if (!cacheDir.canWrite()) {
            Logger.error("SD card cache dir is not writeable: {}", cacheDir.path)
        } else {
            // Workaround for a Sony Xperia bug: check if SD card cache dir is really writeable.
            if (sdCardWritable != null && sdCardWritable!!) return cacheDir
            val testFile = File(cacheDir, ".#testwrite.dat")
            // A leftover test file from an earlier run must be deleted first. If it cannot be
            // deleted, the check falls through and the flag is set to false.
            if (!testFile.exists() || testFile.delete()) {
                try {
                    if (testFile.createNewFile() && testFile.exists()) {
                        testFile.delete()
                        sdCardWritable = true
                        return cacheDir
                    }
                } catch (ex: IOException) {
                    Logger.error("Sony Xperia bug: can't create test file in SD card app folder", ex)
                }
            }

            Logger.error("Sony Xperia bug: app can't write to its SD card app folder")
            sdCardWritable = false
        }

        return null
    }

    /**
     * Returns false only when the start threw on Android 12 or later and the error was caught.
     * Below Android 12 any exception goes to the caller.
     */
    fun startForegroundServiceSafely(context: Context, intent: Intent): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Logger.error("Cannot start foreground service", e)
                val crashlytics = FirebaseCrashlytics.getInstance()
                // The battery-optimization state is attached as a custom key before recording, so
                // crash reports can be grouped by it.
                crashlytics.setCustomKey("batteryOptimized", !BatteryOptimizer.isIgnoringBatteryOptimizations())
                crashlytics.recordException(e)

                // The notification is shown only when the app is under battery optimization, the
                // device runs Android 13 or later, and the checker says the start was not allowed.
                if (!BatteryOptimizer.isIgnoringBatteryOptimizations()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ForegroundExceptionChecker.isStartNotAllowed(e)) {
                        NotificationHelper.showNotification(
                            215,
                            context.getString(R.string.notification_background_restricted_title),
                            context.getString(R.string.notification_background_restricted),
                            MainActivity::class.java
                        )
                    }
                }

                return false
            }
        }

        return true
    }

    /**
     * JvmStatic lets Java callers use Utils.logEvent directly. It forwards with no extra params.
     */
    @JvmStatic
    fun logEvent(eventName: String) = logAnalyticsEvent(eventName)

    /**
     * Each event carries the device manufacturer, model name and Android version. Extra params are
     * added afterwards, so a param with one of those keys replaces the device value.
     */
    fun logAnalyticsEvent(eventName: String, params: Map<String?, String?>? = null) {
        val app = AppContextHolder.INSTANCE.app
        val sysInfo = SystemInfo.getInstance()
        // Every character that is not an ASCII letter or digit becomes an underscore. For example
        // "rate-app" is sent as "rate_app".
        val name = eventName.replace("[^a-zA-Z0-9]".toRegex(), "_")
        val bundle = Bundle()
        bundle.putString("deviceManufacturer", sysInfo.manufacturer)
        bundle.putString("deviceModelName", sysInfo.deviceName)
        bundle.putString("androidVersion", sysInfo.release)
        if (params != null) {
            for ((key, value) in params) { bundle.putString(key, value) }
        }
        app.firebaseAnalytics.logEvent(name, bundle)
    }

    /**
     * Null is ignored. Runtime exceptions from close are rethrown; checked ones are swallowed.
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (exception: RuntimeException) {
            throw exception
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns true when both files are missing. Throws IOException if either path is a directory.
     * Otherwise it compares lengths and then bytes.
     */
    @Throws(IOException::class)
    fun filesEqual(file1: File, file2: File): Boolean {
        // Not equal if only one of them exists.
        val f1Exists = file1.exists()
        if (f1Exists != file2.exists()) {
            return false
        }

        // Short-circuit if both don't exist.
        if (!f1Exists) return true

        if (file1.isDirectory || file2.isDirectory) {
            // don't want to consider directories: never equal
            throw IOException("Can't compare directories, only files")
        }

        // Short-circuit if different sizes.
        if (file1.length() != file2.length()) return false
        var input1: InputStream? = null
        var input2: InputStream? = null
        try {
            input1 = FileInputStream(file1)
            input2 = FileInputStream(file2)
            // Both streams are closed in finally whether the comparison returns or throws. A
            // failure opening the second stream still closes the first.
            return contentsEqual(input1, input2)
        } finally {
            if (input1 != null) {
                input1.close()
            }
            if (input2 != null) {
                input2.close()
            }
        }
    }

    /**
     * Works like filesEqual, but the first file is a UnifiedFile that is read through its own
     * input stream.
     */
    @Throws(IOException::class)
    fun abstractFileEqual(file1: UnifiedFile, file2: File): Boolean {
        // Not equal if only one of them exists.
        val f1Exists = file1.exists()
        if (f1Exists != file2.exists()) {
            return false
        }

        // Short-circuit if both don't exist.
        if (!f1Exists) return true

        // Same rules as filesEqual, with length() used for the size of the UnifiedFile.
        if (file1.isDirectory || file2.isDirectory) {
            // don't want to consider directories: never equal
            throw IOException("Can't compare directories, only files")
        }

        // Short-circuit if different sizes.
        if (file1.length() != file2.length()) return false
        var input1: InputStream? = null
        var input2: InputStream? = null
        try {
            input1 = file1.openInputStream()
            input2 = FileInputStream(file2)
            return contentsEqual(input1, input2)
        } finally {
            if (input1 != null) {
                input1.close()
            }
            if (input2 != null) {
                input2.close()
            }
        }
    }

    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        // copyStream closes both streams; use closes the source also when dst can't be opened.
        // dst is created or truncated.
        FileInputStream(src).use { copyStream(it, FileOutputStream(dst)) }
    }

    @Throws(IOException::class)
    fun copyRemoteFile(src: UnifiedFile, dst: File) {
        // The source stream is opened through UnifiedFile.
        src.openInputStream().use { copyStream(it, FileOutputStream(dst)) }
    }

    /**
     * Shows the text dialog with the preference title and the stored value. It writes only a
     * non-null result, because cancelling passes null. The stored value is the trimmed text, and
     * apply saves it asynchronously.
     */
    fun doEditTextPreference(context: Context, pref: Preference, prefs: SharedPreferences, key: String?) {
        inputTextBox(
            context,
            pref.title,
            prefs.getString(key, null)
        ) { newValue ->
            if (newValue != null) {
                prefs.edit().putString(key, newValue).apply()
            }
        }
    }

    /**
     * Unwraps nested ContextWrappers until an Activity is found. Returns null once it reaches a
     * context that is not a wrapper.
     */
    fun findActivity(view: View): Activity? {
        var context = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    fun openAppSettings() {
        val context = AppContextHolder.INSTANCE.appContext
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // Compares two streams byte by byte
    private fun contentsEqual(input1: InputStream, input2: InputStream): Boolean {
        var input1 = input1
        var input2 = input2
        // The same stream object on both sides counts as equal without reading. Each stream is
        // wrapped in a buffer unless it already is one, so the single-byte reads do not each hit
        // the file.
        if (input1 === input2) return true
        if (input1 !is BufferedInputStream) {
            input1 = BufferedInputStream(input1)
        }
        if (input2 !is BufferedInputStream) {
            input2 = BufferedInputStream(input2)
        }
        var ch = input1.read()
        while (-1 != ch) {
            val ch2 = input2.read()
            if (ch != ch2) return false
            ch = input1.read()
        }
        // After the first stream ends, the second must end too. For example "ab" against "abc"
        // gives false here.
        val ch2 = input2.read()
        return ch2 == -1
    }

    /**
     * Copies in 8 KiB chunks and returns the number of bytes copied. Both streams are closed in
     * finally, even when the copy fails. A read that returns 0 writes nothing and the loop goes
     * on.
     */
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream): Long {
        try {
            var bytesTransferred: Long = 0
            val buffer = ByteArray(8 * 1024)
            var bytesRead = 0
            while (true) {
                bytesRead = input.read(buffer)
                if (bytesRead > 0) {
                    bytesTransferred += bytesRead.toLong()
                }
                if (bytesRead == -1) {
                    break
                }
                output.write(buffer, 0, bytesRead)
            }
            return bytesTransferred
        } finally {
            input.close()
            output.close()
        }
    }

    fun openPlayStoreListing(activity: Activity) {
        val appPackage = activity.packageName
        openStoreListing(activity, appPackage)
    }

    /**
     * The market: URI opens a store app if one handles it. If starting it fails, the same listing
     * is opened as a web URL.
     */
    fun openStoreListing(activity: Activity, appPackage: String) {
        // Try Play Store first, then browser
        val marketUrl = "market://details?id=$appPackage"
        val opened = openUrl(activity, marketUrl)
        if (!opened) {
            val webUrl = "https://play.google.com/store/apps/details?id=$appPackage"
            openUrl(activity, webUrl)
        }
    }

    /**
     * Returns false instead of throwing when the activity cannot be started, for example when no
     * app handles the URI. The failure is logged.
     */
    fun openUrl(activity: Activity, url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            activity.startActivity(intent)
            return true
        } catch (ex: Exception) {
            Logger.error("Can't open {}", url, ex)
        }
        return false
    }

    /**
     * Shows a dialog with one text field. receiveText gets the trimmed, non-empty text on OK, or
     * null on Cancel. Closing the dialog any other way, such as with Back, does not call
     * receiveText.
     */
    fun inputTextBox(
        context: Context,
        title: CharSequence?,
        text: CharSequence?,
        receiveText: (String?) -> Unit
    ) {
        val viewRoot = LayoutInflater.from(context)
                .inflate(R.layout.input_box, null)

        val inputText = viewRoot.findViewById<EditText>(R.id.input_text)
        val textError = viewRoot.findViewById<TextView>(R.id.text_error)
        inputText.setText(text)

        // The positive button gets a null listener here. Its real handler is set in the show
        // listener so that an empty entry does not close the dialog.
        val dlg: AlertDialog = AlertDialog.Builder(context)
                .setView(viewRoot)
                .setTitle(title)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel) { dialog, which -> receiveText(null) }
                .create()

        // Added after setText, so filling in the starting text does not fire the watcher. Every
        // later edit hides the error text.
        inputText.addTextChangedListener(EditTextWatcher(textError))

        // Returns true once it has dismissed the dialog and delivered the text. It returns false
        // and shows the error when the trimmed text is empty.
        val handleOkButton: () -> Boolean = {
            val newText = inputText.text.toString().trim()
            if (newText.isEmpty()) {
                textError.visibility = View.VISIBLE
                false
            } else {
                dlg.dismiss()
                receiveText(newText)
                true
            }
        }
        // The Done action is consumed only when the text was rejected, so the keyboard stays open
        // for a correction. Other actions go to the default handling.
        inputText.setOnEditorActionListener { view, action, event ->
            action == EditorInfo.IME_ACTION_DONE && !handleOkButton()
        }

        dlg.setOnShowListener {
            inputText.requestFocus()
            KeyboardHelper.showKeyboard(inputText)
            val okButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            // The button exists only after show, which is why the listener is replaced here.
            // Clicks now skip the default dismissal and go through handleOkButton.
            okButton?.setOnClickListener { v -> handleOkButton() }
        }
        dlg.show()
    }

    // Hides the error text as soon as the input changes
    private class EditTextWatcher(private val textError: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * Runs after every edit, so the error text goes away as soon as the user types.
         */
        override fun afterTextChanged(s: Editable?) {
            textError.visibility = View.GONE
        }
    }

    /**
     * Scans one file and then disconnects. The connection holds this object as its client, which
     * keeps it alive until the callbacks have run.
     */
    private class MediaScanner(context: Context, file: File) :
        MediaScannerConnection.MediaScannerConnectionClient {
        private val mediaScannerConnection: MediaScannerConnection
        private val path: String

        init {
            path = file.path
            mediaScannerConnection = MediaScannerConnection(context, this)
            // connect is asynchronous. The scan is requested from onMediaScannerConnected once the
            // service is bound.
            mediaScannerConnection.connect()
        }

        override fun onMediaScannerConnected() {
            try {
                // A null MIME type lets the scanner work out the type from the file.
                mediaScannerConnection.scanFile(path, null)
            } catch (ex: Exception) {
                Logger.error("Unexpected exception", ex)
            }
        }

        /**
         * The connection is used for a single file, so it is released as soon as that scan
         * finishes.
         */
        override fun onScanCompleted(path: String, uri: Uri?) {
            mediaScannerConnection.disconnect()
        }
    }
}
