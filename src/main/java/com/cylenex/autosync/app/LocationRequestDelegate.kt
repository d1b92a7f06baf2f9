package com.cylenex.autosync.app

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import com.cylenex.autosync.util.Utils
import app.ui.Aa
import app.ui.AppContextHolder
import app.ui.H1
import app.ui.K1
import app.ui.Ku
import app.ui.No
import app.ui.StringResources
import app.ui.Wp
import app.ui.dl
import app.ui.i3

/**
 * Requests the location permission needed for Wi-Fi scans and, where relevant, background
 * location.
 */
class LocationRequestDelegate(private val activity: i3) {
    /**
     * From Android 10 (Q) on, fine location is requested; older releases ask for coarse location.
     */
    private val locationPermission: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Manifest.permission.ACCESS_FINE_LOCATION
        else
            Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Both launchers are registered when this object is built, which WifiSelectorActivity does in
     * onCreate, before the activity starts.
     */
    private val permissionLauncher: K1<String> =
        activity.registerForActivityResult(H1()) { isGranted ->
            onLocationPermissionResult(isGranted)
        }
    private val backgroundPermissionLauncher: K1<String> =
        activity.registerForActivityResult(H1()) { isGranted ->
            ignorePermissionResult(isGranted)
        }

    companion object {
        fun hasLocationPermission(): Boolean =
            Aa.checkSelfPermission(AppContextHolder.INSTANCE.appContext, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                Manifest.permission.ACCESS_FINE_LOCATION
            else
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        fun hasBackgroundPermission(): Boolean {
            // Before Q there is no separate background permission, so it counts as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true
            }
            return Aa.checkSelfPermission(AppContextHolder.INSTANCE.appContext,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        fun isLocationEnabled(): Boolean {
            val locationManager = AppContextHolder.INSTANCE.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return No.a(locationManager)
        }
    }

    private fun onLocationPermissionResult(isGranted: Boolean) {
        // Below Android 6 (M) there is no runtime permission result to act on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val shouldShowRationale = activity.shouldShowRequestPermissionRationale(locationPermission)
        // A denial with no rationale to show means the system will not prompt again, so app
        // settings are opened instead.
        if (!isGranted && !shouldShowRationale) {
            Utils.openAppSettings()
        } else if (isGranted && !hasBackgroundPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showBackgroundPermissionDialog()
        }
    }

    /**
     * The outcome of the background request is not acted on.
     */
    private fun ignorePermissionResult(isGranted: Boolean) {}

    private fun onLocationSettingsDialogOk(dialog: DialogInterface, which: Int) {
        requestLocationPermission()
    }

    fun showBackgroundPermissionDialog(): Boolean {
        // Returns false when there is nothing to ask for, and true once the dialog has been shown.
        if (hasBackgroundPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false
        }

        val context = AppContextHolder.INSTANCE.appContext
        var htmlMessage = context.getString(StringResources.backgroundLocationMessage)
        // Above Q, the message also names the settings option the user must pick for background
        // access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val backgroundPermissionOptionLabel = context.packageManager.backgroundPermissionOptionLabel
            htmlMessage += "<p>" + Ku.c(context, StringResources.backgroundLocationLabelMessage)
                .l("background_permission_label", backgroundPermissionOptionLabel)
                .b()
        }
        Wp(activity)
            .N(StringResources.backgroundLocationTitle)
            .h(dl.a(htmlMessage, 0))
            .z(false)
            .F(StringResources.cancel, null)
            .J(StringResources.permissionDialogOk) { dialog, which -> onBackgroundPermissionDialogOk(dialog, which) }
            .u()

        return true
    }

    private fun onBackgroundPermissionDialogOk(dialog: DialogInterface, which: Int) {
        // Above Q the permission is requested directly. On Q itself, app settings are opened.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            backgroundPermissionLauncher.a(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            Utils.openAppSettings()
        }
    }

    fun requestLocationPermission() {
        permissionLauncher.a(locationPermission)
    }

    /**
     * Returns true when the permission is missing and the explanation dialog was shown, and false
     * when the permission is already held.
     */
    fun promptLocationSettings(): Boolean {
        if (hasLocationPermission()) {
            return false
        }

        Wp(activity)
            .N(StringResources.locationPermissionTitle)
            .C(StringResources.locationPermissionMessage)
            .z(false)
            .F(StringResources.cancel, null)
            .J(StringResources.permissionDialogOk) { dialog, which -> onLocationSettingsDialogOk(dialog, which) }
            .u()
        return true
    }
}
