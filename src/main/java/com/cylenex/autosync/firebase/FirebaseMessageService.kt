/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Each push is dispatched on its
 * "action" data value: "check_services" reschedules the monitoring check and the starter job, and
 * "sync" starts a manual sync unless one is already running. A new token is saved to the
 * container's token store, then register() is called.
 */
package com.cylenex.autosync.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cylenex.autosync.app.AppContainer
import com.cylenex.autosync.app.SyncService
import com.cylenex.autosync.job.AppStarterJob
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncState
import app.ui.Logger

class FirebaseMessageService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Logger.e("FirebaseMessageService.onMessageReceived: {}", data)

        // A missing "action" key or an unknown value matches no branch, so the message is only
        // logged.
        when (data["action"]) {
            "check_services" -> {
                SyncScheduler.scheduleMonitoringCheck()
                AppStarterJob.companion.scheduleSelf()
            }
            "sync" -> {
                // Only trigger a sync if none is already in progress.
                if (!SyncState.instance.checkRunningState()) {
                    SyncService.startSync(SyncMode.MANUAL_SYNC, 999)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.e("FirebaseMessageService.onNewToken: {}", token)
        val store = AppContainer.fcmTokenStore
        store.saveToken(token)
        // register() runs after saveToken(), on every token refresh.
        store.register()
    }

    companion object
}
