/*
 * Runs the location permission flow for one activity. It first asks for foreground location. On
 * Android 10 and later it then explains and requests background location. When a denial can no
 * longer be answered by the system prompt, it sends the user to the app settings screen instead.
 * The two launchers are registered while the object is built, so it has to be created before the
 * activity starts, as WifiSelectorActivity does in onCreate. The companion checks use the
 * application context and need no instance.
 */
package com.cylenex.autosync.app

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.text.HtmlCompat
import com.cylenex.autosync.util.Utils
import com.cylenex.megasync.R
import app.ui.AppContextHolder
import app.ui.MessageBuilder

class LocationRequestDelegate(private val activity: ComponentActivity) {
    /**
     * Fine location from API 29 and coarse before it. hasLocationPermission repeats this choice,
     * so the two must change together.
     */
    private val locationPermission: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Manifest.permission.ACCESS_FINE_LOCATION
        else
            Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Its result callback can lead on into the background-location dialog through
     * onLocationPermissionResult.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onLocationPermissionResult(isGranted)
        }
    /**
     * Its result is dropped on purpose, so the background request ends the chain.
     */
    private val backgroundPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            ignorePermissionResult(isGranted)
        }

    companion object {
        fun hasLocationPermission(): Boolean =
            ContextCompat.checkSelfPermission(AppContextHolder.INSTANCE.appContext, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                Manifest.permission.ACCESS_FINE_LOCATION
            else
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        fun hasBackgroundPermission(): Boolean {
            // Below Android 10, background location is not a separate permission, so it is
            // reported as held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true
            }
            return ContextCompat.checkSelfPermission(AppContextHolder.INSTANCE.appContext,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        fun isLocationEnabled(): Boolean {
            val locationManager = AppContextHolder.INSTANCE.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return LocationManagerCompat.isLocationEnabled(locationManager)
        }
    }

    /**
     * Below API 23 there are no runtime prompts, so nothing follows. When the permission is denied
     * and the system would show no rationale, the app settings screen opens. When it is granted
     * but background access is missing on API 29 and up, the background dialog follows.
     */
    private fun onLocationPermissionResult(isGranted: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val shouldShowRationale = activity.shouldShowRequestPermissionRationale(locationPermission)
        if (!isGranted && !shouldShowRationale) {
            Utils.openAppSettings()
        } else if (isGranted && !hasBackgroundPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showBackgroundPermissionDialog()
        }
    }

    private fun ignorePermissionResult(isGranted: Boolean) {}

    private fun onLocationSettingsDialogOk(dialog: DialogInterface, which: Int) {
        requestLocationPermission()
    }

    /**
     * Returns true only when the dialog is shown. It returns false when background access is
     * already held or the device is older than API 29.
     */
    fun showBackgroundPermissionDialog(): Boolean {
        if (hasBackgroundPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false
        }

        val context = AppContextHolder.INSTANCE.appContext
        var htmlMessage = context.getString(R.string.backgroundLocationMessage)
        // Only from API 30 is the settings option label added, so on API 29 the message is just
        // the base text.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val backgroundPermissionOptionLabel = context.packageManager.backgroundPermissionOptionLabel
            htmlMessage += "<p>" + MessageBuilder.forResource(context, R.string.backgroundLocationLabelMessage)
                .put("background_permission_label", backgroundPermissionOptionLabel)
                .build()
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.backgroundLocationTitle)
            .setMessage(HtmlCompat.fromHtml(htmlMessage, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.permissionDialogOk) { dialog, which -> onBackgroundPermissionDialogOk(dialog, which) }
            .show()

        return true
    }

    private fun onBackgroundPermissionDialogOk(dialog: DialogInterface, which: Int) {
        // From API 30 the permission is requested through the launcher. On API 29 exactly, the
        // user is sent to app settings instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            Utils.openAppSettings()
        }
    }

    fun requestLocationPermission() {
        permissionLauncher.launch(locationPermission)
    }

    /**
     * Returns false when the location permission is already held and true when the explaining
     * dialog is shown. WifiSelectorActivity only starts a scan on false.
     */
    fun promptLocationSettings(): Boolean {
        if (hasLocationPermission()) {
            return false
        }

        AlertDialog.Builder(activity)
            .setTitle(R.string.locationPermissionTitle)
            .setMessage(R.string.locationPermissionMessage)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.permissionDialogOk) { dialog, which -> onLocationSettingsDialogOk(dialog, which) }
            .show()
        return true
    }
}
