package com.cylenex.autosync.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.ui.AppContextHolder;

/**
 * Facts about how the device treats the app.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * True when the user has restricted the app's background activity (Android 9+).
     */
    public static boolean isRestricted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager am = (ActivityManager) AppContextHolder.INSTANCE.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.isBackgroundRestricted();
    }
}
