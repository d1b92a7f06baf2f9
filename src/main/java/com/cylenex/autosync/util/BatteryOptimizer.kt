/*
 * Decides whether background sync may run right now, given network state and the system's
 * power-saving modes, and guides the user toward exempting the app from battery optimization.
 * canSyncNow combines the network flag with isDozeRestricted, which checks standby, device idle
 * and the exemption, each reading system services through the shared application context on every
 * call. showBatteryDialog picks manufacturer-specific instructions first; otherwise it tries the
 * system exemption request and shows a fallback dialog only if that request cannot be launched.
 * The dialog's positive button leads to openBatterySettings, which chooses between the app's
 * settings page and the system optimization list.
 */
package com.cylenex.autosync.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import app.ui.AppContextHolder
import app.ui.FeatureFlags
import app.ui.Logger
import app.ui.MessageBuilder
import com.cylenex.megasync.R

/**
 * Holds no state, so every answer reflects the system at the moment of the call and nothing is
 * cached between calls.
 */
object BatteryOptimizer {

    /**
     * Check if app is in STANDBY mode.
     * Android Doc: If this app is in standby mode, returns true.
     */
    private fun isStandbyActive(): Boolean {
        // App standby and isAppInactive exist only from API M, so older releases are treated as
        // never in standby.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) false else {
            val app = AppContextHolder.INSTANCE.appContext
            val usageManager = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Queries the app's own package through the application context, so the answer does
            // not depend on which activity calls it.
            usageManager.isAppInactive(app.packageName)
        }
    }

    /**
     * Check if device is in DOZE mode.
     * Android Doc: Return whether the device is currently in idle mode. This happens when the screen
     * has been off for some time, so to save power we are going to disable various network access and
     * services.
     */
    private fun isDeviceIdle(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) false else {
            val powerManager =
                AppContextHolder.INSTANCE.appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Reports true only while the device is in doze, not merely because the screen is off.
            powerManager.isDeviceIdleMode
        }
    }

    /**
     * Return true only if the system might put my app to sleep due to a perceived lack of usage or the system
     * might restrict access to network and various other services.
     */
    private fun isDozeRestricted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Standby is checked first and restricts even an exempted app; doze restricts only
            // when the app is not exempt. For example, idle plus exempt gives false, while standby
            // plus exempt gives true.
            return if (isStandbyActive()) {
                Logger.info("App is in standby mode (doze inactive)")
                true
            } else if (isDeviceIdle() && !isIgnoringBatteryOptimizations()) {
                Logger.info("Device is dozing, app is not exempted from doze")
                true
            } else false
        }
        return false
    }

    fun canSyncNow(): Boolean {
        // True only when a network is connected and neither standby nor unexempted doze applies
        // at the moment of the call.
        return FeatureFlags.isNetworkConnected() && !isDozeRestricted()
    }

    fun isIgnoringBatteryOptimizations(): Boolean {
        // Below M there is no battery optimization, so the app counts as exempt;
        // requestIgnoreBatteryOptimization relies on this to skip the dialog.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true else {
            val app = AppContextHolder.INSTANCE.appContext
            val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(app.packageName)
        }
    }

    fun showBatteryDialog(activity: Activity) {
        // The message is assembled as HTML fragments joined by <p> and parsed once at the end, so
        // each appended resource may contain markup.
        var message = activity.getString(R.string.batteryDialogMessage)
        var btnStringResId = R.string.settingsButton
        val sysInfo = SystemInfo.getInstance()

        // The manufacturer comes from SystemInfo and may already be the value from the
        // asynchronous device-info load rather than Build.MANUFACTURER.
        if ("OnePlus".equals(sysInfo.manufacturer, ignoreCase = true)) {
            message += "<p>"
            message += activity.getString(R.string.onePlusBatteryInstructions)
        }

        else if ("Realme".equals(sysInfo.manufacturer, ignoreCase = true)) {
            message += "<p>"
            message += activity.getString(R.string.realmeBatteryInstructions)
        }

        else if ("Xiaomi".equals(sysInfo.manufacturer, ignoreCase = true) || "Redmi".equals(
                sysInfo.manufacturer, ignoreCase = true
            )
        ) {
            message += "<p>"
            message += activity.getString(R.string.xiaomiBatteryInstructions)
        }

        else if (requestIgnoreBatteryOptimization(activity)) {
            // no dialog visible. let's leave.
            return
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            message += "<p>"
            message += activity.getString(R.string.android12BatteryInstructions)
        } else {
            message += "<p>"
            message += activity.getString(R.string.legacyBatteryInstructions)
            btnStringResId = R.string.settingsButtonLegacy
        }

        message += "<p>"
        message += activity.getString(R.string.batteryDialogFooter)
        val appName = activity.getString(R.string.appName)
        // The app_name placeholder is filled after all parts are appended, so the instructions and
        // the footer both get it.
        message = MessageBuilder.forString(message).put("app_name", appName).build().toString()


        AlertDialog.Builder(activity).setTitle(R.string.batteryDialogTitle).setMessage(
            HtmlCompat.fromHtml(
                message,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        )
            .setNeutralButton(R.string.batteryInfoButton) { _, _ ->
                Utils.openUrl(activity, activity.getString(R.string.batteryHelpUrl))
            }
            .setPositiveButton(
                btnStringResId
            ) { _, _ -> openBatterySettings(activity) }.show()
    }

    // -- private functions --

    private fun openBatterySettings(activity: Activity) {
        // Below M the positive button does nothing, even when a manufacturer branch showed the
        // dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val sysInfo = SystemInfo.getInstance()

        // These manufacturers and Android S or later go to the app's own settings page; all other
        // devices go to the system list of optimization exemptions.
        if ("OnePlus".equals(sysInfo.manufacturer, ignoreCase = true)
            || "Realme".equals(sysInfo.manufacturer, ignoreCase = true)
            || "Xiaomi".equals(sysInfo.manufacturer, ignoreCase = true)
            || "Redmi".equals(sysInfo.manufacturer, ignoreCase = true)
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            Utils.openAppSettings()
        } else {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                // NEW_TASK starts the settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Logger.warn("Cannot launch Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS", ex)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestIgnoreBatteryOptimization(activity: Activity): Boolean {
        // A true result tells showBatteryDialog that nothing more needs to be shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true

        // Already exempt!
        if (isIgnoringBatteryOptimizations()) return true

        try {
            val packageName = activity.packageName
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The package: URI targets this app, so the system prompt asks about this package
            // only.
            val uri = Uri.parse("package:$packageName")
            intent.data = uri
            activity.startActivity(intent)
            // Returns as soon as the prompt is launched, without waiting for the user's answer.
            return true
        } catch (ex: ActivityNotFoundException) {
            Logger.warn("Cannot launch Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ex)
        }
        // Reached only when no activity handles the request, which makes showBatteryDialog fall
        // back to its text instructions.
        return false
    }
}
