/*
 * Collects device, build, package and memory facts once in a lazily created singleton, and derives
 * edition and ad decisions from them. The constructor reads most values synchronously from Build,
 * the package manager and the activity manager. manufacturer and deviceName start as Build values
 * and are overwritten if the asynchronous device-info load later reports success. Edition checks
 * ask Editions again on every call instead of caching, and shouldShowAds combines memory, API
 * level, edition and a marker file. Callers reach the instance only through getInstance, which
 * builds it on first use.
 */
package com.cylenex.autosync.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import app.ui.AppContextHolder
import app.ui.DeviceInfoProvider
import app.ui.DeviceInfoProvider.DeviceInfo
import app.ui.Editions
import app.ui.HexUtils
import app.ui.Logger
import app.ui.MessageBuilder
import app.ui.Navigator
import app.ui.Purchases
import com.cylenex.megasync.R
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.security.MessageDigest

/**
 * The private constructor leaves the companion's getInstance as the only way to obtain an
 * instance.
 */
class SystemInfo private constructor() {
    /**
     * First resolved inside init, which reads context before any other use.
     */
    val context: Context by lazy { AppContextHolder.INSTANCE.appContext }
    val release: String = Build.VERSION.RELEASE
    val displayBuild: String = Build.DISPLAY
    /**
     * Taken from the first line of /proc/version, or the os.version property when that cannot be
     * read.
     */
    val kernelVersion: String? = readKernelVersion()
    /**
     * Changes after construction once device info loads, so early readers see the Build value.
     */
    var manufacturer: String = Build.MANUFACTURER
        private set
    val model = Build.MODEL
    var deviceName: String = DeviceInfoProvider.getDeviceName()
        private set
    val installerPackage: String?
    private val signatureHash: String?

    val packageName: String
    val versionCode: Int
    val versionName: String?
    var proInstaller: String? = null
        private set
    var proSignatureHash: String? = null
        private set
    var proVersionCode = 0
        private set
    var proVersionName: String? = null
        private set
    val totalMemory: Long
    val memoryClass: Int
    val largeMemoryClass: Int

    init {
        // The listener may fire after construction finishes; until then manufacturer and
        // deviceName keep their Build values.
        DeviceInfoProvider.load(context).addListener { deviceInfo, exception ->
            onDeviceInfoLoaded(deviceInfo, exception)
        }

        val pkgName = context.packageName
        val pm = context.packageManager
        installerPackage = pm.getInstallerPackageName(pkgName)
        signatureHash = computeSignatureHash(pkgName)

        // These defaults remain if the package manager cannot find the app's own package.
        var vCode = -1
        var vName: String? = "unknown"
        try {
            val pkgInfo = pm.getPackageInfo(pkgName, 0)
            vCode = pkgInfo.versionCode
            vName = pkgInfo.versionName
        } catch (ignore: PackageManager.NameNotFoundException) {}

        packageName = pkgName
        versionCode = vCode
        versionName = vName

        // Only this package name also gathers the separate pro package's installer, signature and
        // version. Otherwise they stay null or 0, and they also stay so when the pro package is
        // absent.
        if (pkgName == "com.cylenex.dropsync") {
            try {
                proInstaller =
                    pm.getInstallerPackageName("com.cylenex.dropsync.pro")
            } catch (ignore: IllegalArgumentException) {}
            proSignatureHash = computeSignatureHash("com.cylenex.dropsync.pro")

            var proCode = 0
            var proName: String? = null
            try {
                val proInfo =
                    pm.getPackageInfo("com.cylenex.dropsync.pro", 0)
                proCode = proInfo.versionCode
                proName = proInfo.versionName
            } catch (ignore: PackageManager.NameNotFoundException) {}
            proVersionCode = proCode
            proVersionName = proName
        }

        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // totalMem is in bytes and feeds the memory threshold in shouldShowAds.
        totalMemory = memoryInfo.totalMem
        // memoryClass and largeMemoryClass are per-app heap limits in megabytes.
        memoryClass = activityManager.memoryClass
        largeMemoryClass = activityManager.largeMemoryClass
    }

    private fun onDeviceInfoLoaded(deviceInfo: DeviceInfo, exception: Exception?) {
        // On failure the Build values remain, so the fields never become unset.
        if (exception == null) {
            manufacturer = deviceInfo.manufacturer
            deviceName = deviceInfo.name
        }
    }

    // Android runtime on Chrome OS
    val isChromebook: Boolean
        get() {
            val packageManager = context.packageManager
            // Either ARC system feature is enough to report true.
            if (packageManager.hasSystemFeature("org.chromium.arc")
                || packageManager.hasSystemFeature("org.chromium.arc.device_management")
            ) {
                return true
            }
            val device: String? = Build.DEVICE
            // Matches device names with a _cheets suffix or a cheets_ prefix, such as
            // "abc_cheets"; a bare "cheets" fails because .+ needs at least one character.
            return device != null && Regex(".+_cheets|cheets_.+").matches(device)
        }

    val edition: String
        get() {
            // For this package the edition depends only on whether any purchase exists; other
            // packages check tiers from highest down.
            return if (TextUtils.equals("com.cylenex.autosync", packageName)) {
                if (Purchases.list().isEmpty()) "free" else "paid"

            } else if (isUltimate()) {
                "ultimate"
            } else if (isPro()) {
                "pro"
            } else if (isNoAds()) {
                "noads"
            } else {
                "free"
            }
        }

    fun isNoAds(): Boolean {
        return Editions.hasNoAdsEdition()
    }

    fun isPro(): Boolean {
        // Ultimate also counts as pro, which is why edition and editionName test isUltimate before
        // isPro.
        return Editions.hasProEdition() || Editions.hasUltimateEdition()
    }

    fun isUltimate(): Boolean {
        return Editions.hasUltimateEdition()
    }

    val editionName: String
        get() = if (isUltimate()) context.getString(R.string.editionUltimate) else if (isPro()) context.getString(
            R.string.editionPro
        ) else context.getString(R.string.editionFree)

    fun getCloudName(accountTypeName: String): String {
        return MessageBuilder.forResource(context, R.string.cloudNameTemplate)
            .put("cloud_name", accountTypeName).build().toString()
    }

    val versionLabel: String
        get() {
            return if (TextUtils.equals("com.cylenex.autosync", packageName)) {
                "$versionName ($versionCode)"
            } else {
                // For example, versionName 3.1, versionCode 42 and pro give "3.1/42/pro", while
                // the first branch would give "3.1 (42)".
                versionName + "/" + versionCode +
                    (if (isUltimate()) "/ultimate" else if (isPro()) "/pro" else if (isNoAds()) "/noads" else "")
            }
        }

    val isOnyxDevice: Boolean
        get() = (TextUtils.equals("com.cylenex.autosync", packageName)
            || TextUtils.equals("Onyx", manufacturer)
            || TextUtils.equals("ONYX", manufacturer))

    fun shouldShowAds(): Boolean {
        // Devices under 1,000,000,000 bytes of total memory or below Android N never show ads,
        // whatever the edition.
        if (totalMemory < 1000000000 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false

        // Paid editions hide ads unless the showads marker file exists.
        return !(isPro() || isNoAds()) || File(
            Environment.getExternalStorageDirectory(), "cylenex.showads"
        ).exists()
    }

    fun hasPrimaryString(): Boolean {
        // Needs both ads enabled and a non-blank resource, so blanking the string turns the slot
        // off.
        return shouldShowAds() && context.getString(R.string.primaryString).isNotBlank()
    }

    fun hasSecondaryString(): Boolean {
        return shouldShowAds() && context.getString(R.string.secondaryString).isNotBlank()
    }

    /**
     * The file options of the pro edition (no upload size limit, smart change detection); the
     * settings refuse them otherwise.
     */
    fun isScopedStorageEnabled(): Boolean = isPro()

    fun isUltimateVersion(): Boolean {
        return isUltimate()
    }

    /** The app's name as the screens show it. */
    fun getAppName(): String = context.getString(R.string.app_name)

    /** A rating is asked for only in installs from Google Play, where it can be given. */
    fun isRatingEnabled(): Boolean = installerPackage == "com.android.vending"

    /** Hash of the app's signing certificate, or null when the package manager gives none. */
    fun getSignatureHash(): String? = signatureHash

    fun isAccountTypeEnabled(accountType: String): Boolean {
        // Delegates to the account holder's current value on every call, so the answer follows
        // account changes.
        return Navigator.accountHolder.current().isAccountTypeEnabled(accountType)
    }

    /** Tells that syncing with the named cloud needs an upgrade of the edition. */
    fun getUpgradeRequiredMessage(cloudName: String): String {
        return MessageBuilder.forResource(context, R.string.upgradeRequiredMessage)
            .put("cloud_name", cloudName).build().toString()
    }

    companion object {

        /**
         * Built at class load and passed to MessageDigest.getInstance as the digest algorithm
         * name.
         */
        private val hashAlgorithm: String =
            String(byteArrayOf(83, 72, 65, 45, 49), Charsets.UTF_8)

        private fun computeSignatureHash(pkgName: String): String? {
            return try {
                // Only the first signature is hashed; any exception, including a missing package,
                // yields null.
                val pkgInfo = AppContextHolder.INSTANCE.appContext.packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
                if (pkgInfo.signatures.isNotEmpty()) {
                    val messageDigest = MessageDigest.getInstance(hashAlgorithm)
                    messageDigest.update(pkgInfo.signatures[0].toByteArray())
                    // The digest bytes are returned as a hex string.
                    HexUtils.toHex(messageDigest.digest())
                } else null
            } catch (e: Exception) {
                null
            }
        }

        private fun readKernelVersion(): String? {
            var reader: BufferedReader? = null
            var kernelVersion: String? = null
            var gotVersion = false
            try {
                val procfsFile = File("/proc/version")
                if (procfsFile.canRead()) {
                    // reader stays null when the file is unreadable, so the finally block must
                    // accept null.
                    reader = BufferedReader(FileReader(procfsFile))
                    try {
                        kernelVersion = reader.readLine()
                        gotVersion = true
                    } catch (ex: Exception) {
                        Logger.warn("Failed to read kernel information", ex)
                    }
                }
            } catch (ex: Exception) {
                Logger.warn("Failed to read kernel information", ex)
            } finally {
                Utils.closeQuietly(reader)
            }
            // A successful read is trimmed of surrounding whitespace; a failed or empty read falls
            // back to the system property.
            return if (gotVersion && kernelVersion != null) kernelVersion.trim() else System.getProperty("os.version")

        }

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create a single
         * instance.
         */
        private val lazyInstance = lazy { SystemInfo() }
        fun getInstance(): SystemInfo {
            return lazyInstance.value
        }
    }
}
