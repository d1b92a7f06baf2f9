package com.cylenex.autosync.util;

import android.content.UriPermission;

import java.util.List;

import app.ui.AppContextHolder;

/**
 * The folders (on SD cards and other volumes) the user has given the app lasting access to through
 * the system folder picker.
 */
public final class SdCardPermissions {
    private SdCardPermissions() {
    }

    public static List<UriPermission> getPersistedUris() {
        return AppContextHolder.INSTANCE.getAppContext().getContentResolver().getPersistedUriPermissions();
    }
}
