package com.cylenex.autosync.app

import android.content.Context
import app.ui.AppContextHolder
import app.ui.Logger

/**
 * App-wide objects used by the background components.
 */
object AppContainer {
    val fcmTokenStore = FcmTokenStore()

    /**
     * Keeps the push-messaging token in the "fcm" preferences file.
     */
    class FcmTokenStore {
        fun saveToken(token: String) {
            prefs().edit().putString(KEY_TOKEN, token).apply()
        }

        /**
         * Registering the token for push commands needs the maker's server, which cannot be
         * reached from here: the saved token is only logged.
         */
        fun register() {
            Logger.info("FcmTokenStore.register: token {} saved, not registered with a server", prefs().getString(KEY_TOKEN, null))
        }

        private fun prefs() = AppContextHolder.INSTANCE.appContext.getSharedPreferences("fcm", Context.MODE_PRIVATE)

        private companion object {
            const val KEY_TOKEN = "token"
        }
    }
}
