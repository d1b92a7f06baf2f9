package com.cylenex.autosync.app

import app.ui.AppContextHolder
import java.util.UUID

/**
 * The app configuration that the maker's server sends: an update on offer, ad pacing and the
 * review prompt. That server cannot be reached from here, so no configuration is ever received
 * and getInstance() stays null; the readers then keep their own defaults.
 */
class AppUpdateState(
    val isAvailable: Boolean,
    val version: String?,
    val isRequired: Boolean,
    val secondsBetweenAds: Long,
    val canLoadAds: Boolean,
    @JvmField val inAppReviewEnabled: Boolean
) {
    /** Posted on the event bus when a new configuration has been received. */
    class AppConfigUpdatedEvent

    companion object {
        @Volatile
        private var current: AppUpdateState? = null

        @JvmStatic
        fun getInstance(): AppUpdateState? = current

        /** A random id of this installation, made on first use and kept in the preferences. */
        val installId: String
            @Synchronized get() {
                val prefs = AppContextHolder.INSTANCE.preferences
                return prefs.getString("PREF_INSTALL_ID", null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString("PREF_INSTALL_ID", it).apply() }
            }
    }
}
