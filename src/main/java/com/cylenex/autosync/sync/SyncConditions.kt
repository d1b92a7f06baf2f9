package com.cylenex.autosync.sync

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.cylenex.autosync.app.LocationRequestDelegate
import com.cylenex.autosync.app.MainActivity
import com.cylenex.autosync.app.SyncApp
import app.ui.AppContextHolder
import app.ui.BatteryReceiver
import app.ui.ConnectivityReceiver
import app.ui.Logger
import app.ui.NotificationHelper
import app.ui.RemoteAccount

/**
 * Sync Conditions - Centralizes all condition checks for when sync can run
 * 
 * All conditions must be met for autosync to be allowed:
 * - User has enabled autosync
 * - Network requirements satisfied (Wi-Fi, etc.)
 * - Battery requirements satisfied
 */
object SyncConditions {

    /**
     * Get a human-readable message about why autosync is not allowed
     * Returns null if autosync is currently allowed
     */
    fun getStatusMessage(): String? {
        // With the master switch off or no active pair, only the disabled message is returned;
        // battery and network are not checked.
        if (!hasActiveFolderPair()) {
            return AppContextHolder.INSTANCE.appContext.getString(com.cylenex.autosync.R.string.sync_status_autosync_disabled)
        }
        // A battery wait takes precedence over a network block, so null means neither one blocks.
        return getWaitReason() ?: getNetworkBlockReason()
    }

    /**
     * Check whether a sync is currently needed:
     * - A retry is pending, OR
     * - Autosync is enabled + has active folder pairs + at least one remote account is logged in.
     */
    fun isSyncNeeded(): Boolean {
        // A pending retry counts as a need even when autosync is off or no account is logged in.
        if (isSyncInProgress()) return true
        return hasActiveFolderPair() && RemoteAccount.getRemoteAccounts().any { it.isLoggedIn() }
    }

    /**
     * Check whether a specific folder pair can be synced right now.
     */
    fun canSyncFolderPair(folderPair: FolderPair): Boolean {
        // The battery check runs first, so the network is not queried when it fails; false means
        // no active network does not count as satisfied.
        return folderPair.isEnabled() && folderPair.isAutosyncEnabled()
            && isIntervalSatisfied(folderPair)
            && isNetworkSatisfied(false, folderPair)
    }

    /**
     * Check if autosync is allowed right now
     * @return true if all conditions are met
     */
    fun isAutosyncAllowed(): Boolean {
        // An empty folder pair list gives false.
        if (!isAutosyncEnabled()) return false

        return FolderPair.getFolderPairs().any { pair ->
            pair.isEnabled() && pair.isAutosyncEnabled() && isIntervalSatisfied(pair) && isNetworkSatisfied(false, pair)
        }
    }

    /**
     * Check if autosync is enabled in user preferences
     * @return true if user has enabled autosync
     */
    fun isAutosyncEnabled(): Boolean {
        // A preference that was never written reads as disabled.
        return AppContextHolder.INSTANCE.preferences.getBoolean(PREF_AUTOSYNC_ENABLED, false)
    }

    /**
     * Check whether any enabled folder pair has autosync enabled.
     * Combines the autosync-master-switch check with a per-pair check.
     */
    fun hasActiveFolderPair(): Boolean {
        if (!isAutosyncEnabled()) return false
        return FolderPair.getFolderPairs().any { it.isEnabled() && it.isAutosyncEnabled() }
    }

    /**
     * Check if sync can start now for a specific folder pair.
     * Same as canSyncFolderPair, except that having no active network counts as satisfied.
     */
    fun canSyncFolderPairNow(folderPair: FolderPair): Boolean {
        return folderPair.isEnabled() && folderPair.isAutosyncEnabled()
            && isIntervalSatisfied(folderPair)
            && isNetworkSatisfied(true, folderPair)
    }

    /**
     * Check whether any enabled folder pair has instant upload enabled.
     */
    fun hasInstantUploadPair(): Boolean {
        if (!isAutosyncEnabled()) return false
        return FolderPair.getFolderPairs().any { it.isEnabled() && it.isAutosyncEnabled() && it.isInstantUploadEnabled() }
    }

    /**
     * Check whether a charging-only or minimum battery level preference is set.
     */
    fun isPowerConditionSet(): Boolean {
        // The minimum defaults to 50, so an absent preference counts as a set condition; only
        // chargingOnly false with a minimum of 0 or less gives false.
        val sp = AppContextHolder.INSTANCE.preferences
        val chargingOnly = sp.getBoolean(PREF_AUTOSYNC_CHARGING_ONLY, false)
        val batteryMin = sp.getLong(PREF_AUTOSYNC_BATTERY_MIN, 50L)
        return chargingOnly || batteryMin > 0L
    }

    /**
     * Returns true if the last full sync should be retried: its status is neither 0 nor 2,
     * the retry count is within the configured limit and retries are enabled for its sync mode.
     */
    fun isSyncInProgress(): Boolean {
        // A retry counts only while retryCount is in 1..maxRetries; a count of 0, or one above
        // maxRetries (the scheduler writes 999), makes this false.
        val settings = SyncSettings.get()
        val state = SyncState.instance
        return state.lastFullSyncStatus != 0 &&
            state.lastFullSyncStatus != 2 &&
            state.retryCount > 0 &&
            state.retryCount <= settings.maxRetries &&
            ((state.syncMode == SyncMode.NORMAL_SYNC && settings.normalSyncEnabled) ||
                (state.syncMode == SyncMode.MANUAL_SYNC && settings.manualSyncEnabled))
    }

    /**
     * Returns true if any Wi-Fi SSID filter (SyncSettings, remote account, or folder-pair allowlist)
     * is configured.
     */
    fun hasSsidFilters(): Boolean {
        // Before Android 8.1 this always reports no filters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return false
        val settings = SyncSettings.get()
        if (isAutosyncEnabled() && (settings.wifiAllowlist.isNotEmpty() || settings.wifiDenylist.isNotEmpty())) return true
        // Account pages count even when autosync is disabled; the other two checks need the master
        // switch.
        if (RemoteAccount.getRemoteAccounts().any { it.pages.isNotEmpty() }) return true
        if (isAutosyncEnabled() && FolderPair.getFolderPairs().any { it.isEnabled() && it.isAutosyncEnabled() && it.getAutosyncWifiAllowlist().isNotEmpty() }) return true
        return false
    }

    /**
     * Set the autosync enabled state
     * @param enabled whether to enable autosync
     */
    fun setAutosyncEnabled(enabled: Boolean) {
        // apply() writes to disk asynchronously; later reads in this process already see the new
        // value.
        AppContextHolder.INSTANCE.preferences.edit().putBoolean(PREF_AUTOSYNC_ENABLED, enabled).apply()
    }

    /**
     * Check whether the required SSID filters are satisfied for a given Wi-Fi network.
     * If the SSID cannot be read and the location permission or location service is missing,
     * a notification is shown so the user can fix it.
     *
     * @param folderPair The folder pair being synced, or null to check global conditions only
     * @return true if SSID satisfies the required conditions; false if blocked or unreadable
     */
    private fun checkSsid(folderPair: FolderPair?): Boolean {
        val settings = SyncSettings.get()
        // A folder pair uses only its own allowlist, even when empty; the global allowlist applies
        // only when folderPair is null. The denylist is always global.
        val requiredSsids = folderPair?.getAutosyncWifiAllowlist()?.asList() ?: settings.wifiAllowlist
        val deniedSsids = settings.wifiDenylist

        // Returns before the SSID is read, so no location notification is raised when no filters
        // exist.
        if (requiredSsids.isEmpty() && deniedSsids.isEmpty()) return true // No SSID filters configured

        val ctx = AppContextHolder.INSTANCE.appContext
        val ssid = ConnectivityReceiver.getCurrentSsid()

        // Android reports this placeholder when the SSID is hidden from the app; the check fails
        // whether or not the user is notified.
        if (TextUtils.equals(ssid, "<unknown ssid>")) {
            // Cannot determine SSID. Notify if the location permission or the location service is missing.
            if (!SyncApp.isInForeground()) {
                val locDelegate = LocationRequestDelegate
                val hasPermission = locDelegate.hasLocationPermission() && locDelegate.hasBackgroundPermission()
                val locationEnabled = locDelegate.isLocationEnabled()
                Logger.warn(
                    "SyncConditions.checkSSID: cannot read SSID, permissionGranted={}, locationServiceEnabled={}",
                    hasPermission, locationEnabled
                )
                // Notifies only from the background and only when permission or the location
                // service is missing.
                if (!(hasPermission && locationEnabled)) {
                    NotificationHelper.showNotification(
                        214,
                        ctx.getString(com.cylenex.autosync.R.string.notify_title_location_required),
                        ctx.getString(com.cylenex.autosync.R.string.notify_message_location_required),
                        MainActivity::class.java
                    )
                }
            }
            return false // SSID unreadable
        }

        // A null SSID stays null and matches no entry, so an allowlist rejects it and a denylist
        // lets it pass.
        val currentSsid = ssid?.trim()

        // Allowlist check: only sync on approved networks
        if (requiredSsids.isNotEmpty()) {
            // Android reports UTF-8 SSIDs in double quotes, so each entry is matched bare and
            // quoted: entry HomeNet matches "HomeNet". A non-empty allowlist decides alone; the
            // denylist is not consulted.
            if (requiredSsids.any { it == currentSsid || "\"$it\"" == currentSsid }) return true
            Logger.debug("SyncConditions.checkSSID: ssid = '{}', allowlist = {}", currentSsid, requiredSsids)
            return false
        }

        // Denylist check: block sync on banned networks
        Logger.debug("SyncConditions.checkSSID: ssid = '{}', denylist = {}", currentSsid, deniedSsids)
        val matchedEntry = deniedSsids.firstOrNull { it == currentSsid || "\"$it\"" == currentSsid }
        if (matchedEntry != null) {
            Logger.debug("SyncConditions.checkSSID: SSID matched denylist entry = {}", matchedEntry)
            return false
        }
        return true
    }

    /**
     * Check whether battery conditions are currently blocking sync.
     */
    private fun getWaitReason(): String? {
        val battery = BatteryReceiver
        // Charging lifts every battery wait, whatever the thresholds.
        if (battery.isCharging()) return null
        val level = battery.level()
        // Level 0 is read as unknown.
        if (level == 0) return null // Battery level unknown, allow sync

        // Lowest min-battery threshold among enabled pairs that don't require charging; 101 if there is none.
        var minThreshold = 101
        // Takes the lowest threshold; 101 is above any percentage. Example: pairs at 30 and 50
        // give 30, so level 25 waits and level 40 does not.
        for (pair in FolderPair.getFolderPairs()) {
            if (pair.isEnabled() && pair.isAutosyncEnabled() && !pair.isChargingOnly() && pair.getAutosyncMinBat() < minThreshold) {
                minThreshold = pair.getAutosyncMinBat()
            }
        }
        // Only block (wait) when the level is actually below the threshold.
        if (level >= minThreshold && minThreshold != 101) return null

        // 101 means no active pair without charging-only set a usable threshold, so the message
        // asks for charging.
        return AppContextHolder.INSTANCE.appContext.getString(
            if (minThreshold == 101) com.cylenex.autosync.R.string.sync_status_pending_charging
            else com.cylenex.autosync.R.string.sync_status_pending_battery_low
        )
    }

    /**
     * Check why network conditions are blocking sync.
     */
    private fun getNetworkBlockReason(): String? {
        val ctx = AppContextHolder.INSTANCE.appContext
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any exception is treated as no network and yields the no-network message.
        val networkInfo = try {
            cm.activeNetworkInfo
        } catch (e: Exception) {
            Logger.error("Unexpected exception", e)
            null
        } ?: return ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_no_network)

        // Ethernet never blocks.
        if (networkInfo.type == ConnectivityManager.TYPE_ETHERNET) return null

        // Unmetered Wi-Fi, or any Wi-Fi before Android 8.0 where metering is not checked, is
        // judged by the global SSID filters alone.
        if (networkInfo.type == ConnectivityManager.TYPE_WIFI
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !cm.isActiveNetworkMetered)
        ) {
            return if (!checkSsid(null)) ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_wifi_ssid) else null
        }

        // Each flag is true if at least one active pair allows that case; a case blocks only when
        // no pair allows it. Metered Wi-Fi does not need network type 1.
        val pairs = FolderPair.getFolderPairs()
        val anyNormalPair = pairs.any { it.isEnabled() && it.isAutosyncEnabled() && it.getAutosyncNetworkType() == 1 }
        val anyRoamingAllowed = pairs.any { it.isEnabled() && it.isAutosyncEnabled() && it.getAutosyncNetworkType() == 1 && it.isRoamingAllowed() }
        val anySlow2gAllowed = pairs.any { it.isEnabled() && it.isAutosyncEnabled() && it.getAutosyncNetworkType() == 1 && it.isSlow2gAllowed() }
        val anyMeteredAllowed = pairs.any { it.isEnabled() && it.isAutosyncEnabled() && it.isMeteredWifiAllowed() }

        if (!anyMeteredAllowed && networkInfo.type == ConnectivityManager.TYPE_WIFI
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cm.isActiveNetworkMetered
        ) {
            return ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_metered_required)
        }
        // Metered Wi-Fi that a pair allows is still judged by the global SSID filters.
        if (networkInfo.type == ConnectivityManager.TYPE_WIFI && !checkSsid(null)) {
            return ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_wifi_ssid)
        }
        // Anything that is not Wi-Fi needs a pair with network type 1.
        if (!anyNormalPair && networkInfo.type != ConnectivityManager.TYPE_WIFI) {
            return ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_wifi_required)
        }
        // Roaming is reported before a slow link when both apply.
        if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
            if (networkInfo.isRoaming && !anyRoamingAllowed) {
                return ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_roaming_blocked)
            }
            if (isSlowSubtype(networkInfo.subtype) && !anySlow2gAllowed) {
                return ctx.getString(com.cylenex.autosync.R.string.sync_status_pending_slow_network_blocked)
            }
        }
        return null
    }

    /**
     * Check whether a cellular subtype is considered slow (≤ 2G).
     */
    private fun isSlowSubtype(subtype: Int): Boolean = when (subtype) {
        // These subtypes count as slow; every other subtype, including unknown, does not.
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM -> true
        else -> false
    }

    /**
     * Check whether a folder pair's network conditions are currently met.
     *
     * @param inBackground whether having no active network counts as satisfied
     */
    private fun isNetworkSatisfied(inBackground: Boolean, folderPair: FolderPair): Boolean {
        val ctx = AppContextHolder.INSTANCE.appContext
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only NullPointerException is caught here; SecurityException goes to the outer
            // handler, which reports the network as satisfied.
            val info = try {
                cm.activeNetworkInfo
            } catch (e: NullPointerException) {
                Logger.error("Unexpected exception", e)
                null
            }

            if (info == null) {
                Logger.info("isNetworkConditionSatisfied: getActiveNetworkInfo() => null, (nullNetworkIsOkay = {})", inBackground)
                // With inBackground true, a missing network passes.
                return inBackground
            }

            if (info.type == ConnectivityManager.TYPE_ETHERNET) return true

            if (info.type == ConnectivityManager.TYPE_WIFI) {
                // Metered Wi-Fi check: apply before checkSsid so we skip SSID lookup on wrong network type
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cm.isActiveNetworkMetered
                    && !folderPair.isMeteredWifiAllowed()
                ) return false

                // For Wi-Fi only metering and SSID matter; network type, roaming and slow-link
                // settings do not apply.
                return checkSsid(folderPair)
            }

            // The slow-link check runs before the network type check, so a slow link is logged
            // even for pairs whose type would reject it.
            if (info.type == ConnectivityManager.TYPE_MOBILE
                && isSlowSubtype(info.subtype)
                && !folderPair.isSlow2gAllowed()
            ) {
                Logger.info(
                    "Active network too slow: type={}({}), subType={}({}), isRoaming={}, state={}",
                    info.typeName, info.type, info.subtypeName, info.subtype, info.isRoaming, info.state
                )
                return false
            }

            // Networks other than Wi-Fi and Ethernet are only allowed for network type 1.
            if (folderPair.getAutosyncNetworkType() != 1) return false

            // Roaming is rejected unless the pair allows it.
            return folderPair.isRoamingAllowed() || !info.isRoaming
        } catch (e: SecurityException) {
            Logger.warn("isNetworkConditionSatisfied() cannot access network state, returns true", e)
            // If the network state cannot be read, sync is not blocked.
            return true
        }
    }

    /**
     * Check if the min-battery / charging-only condition is currently satisfied for a folder pair.
     */
    private fun isIntervalSatisfied(folderPair: FolderPair): Boolean {
        val battery = BatteryReceiver
        val isCharging = battery.isCharging()
        // Level 0 while not charging is read as unknown and passes.
        if (!isCharging && battery.level() == 0) return true // Battery info unavailable

        if (battery.isCharging()) return true // Always OK when charging

        // Charging-only pairs always fail here, because charging has already returned true.
        if (folderPair.isChargingOnly()) return false // Requires charging but not charging

        // The minimum is inclusive: minimum 30 with level 30 passes.
        return battery.level() >= folderPair.getAutosyncMinBat()
    }

    /**
     * These key strings index stored preferences; renaming one drops the user's saved value.
     */
    private const val PREF_AUTOSYNC_ENABLED = "PREF_AUTOSYNC_ENABLED"

    private const val PREF_AUTOSYNC_CHARGING_ONLY = "PREF_AUTOSYNC_CHARGING_ONLY"

    private const val PREF_AUTOSYNC_BATTERY_MIN = "PREF_AUTOSYNC_BATTERY_MIN"

}
