package com.cylenex.autosync.app

import app.ui.AppContextHolder
import com.cylenex.server.AppConfigServer
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * The app configuration that the maker's server sends: an update on offer, ad pacing and the
 * review prompt. refresh() asks for it at the app's start; until an answer arrives getInstance()
 * is null and the readers keep their own defaults.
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

        /** Asks the server for the configuration; an answer is held here and told on the event bus. */
        @JvmStatic
        fun refresh() {
            val answer = AppConfigServer.fetchConfig() ?: return
            current = AppUpdateState(
                answer.getProperty("isAvailable", "false").toBoolean(),
                answer.getProperty("version"),
                answer.getProperty("isRequired", "false").toBoolean(),
                answer.getProperty("secondsBetweenAds", "0").toLong(),
                answer.getProperty("canLoadAds", "false").toBoolean(),
                answer.getProperty("inAppReviewEnabled", "false").toBoolean()
            )
            EventBus.getDefault().post(AppConfigUpdatedEvent())
        }

        /** A random id of this installation, made on first use and kept in the preferences. */
        val installId: String
            @Synchronized get() {
                val prefs = AppContextHolder.INSTANCE.preferences
                return prefs.getString("PREF_INSTALL_ID", null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString("PREF_INSTALL_ID", it).apply() }
            }
    }
}
