/*
 * Runs the action chosen on the edit screen when the host app fires the plug-in. The bundle's
 * action number picks between a manual sync and switching autosync on or off. Each branch logs and
 * records analytics events before acting, and any other number, or an intent without a bundle,
 * does nothing.
 */
package com.cylenex.syncapp.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.cylenex.autosync.app.SyncApp;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.Utils;

import app.ui.Logger;

public final class FireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization comes before the action check, so the app is set up even for intents this
        // receiver then ignores.
        SyncApp.Companion.ensureInitialized(context);
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }
        BaseBundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (bundle != null) {
            // 0: sync now, 1: enable autosync, 2: disable autosync
            int dropsyncAction = bundle.getInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", -1);
            // A missing key yields -1, which matches no branch.
            if (dropsyncAction != 0) {
                if (dropsyncAction != 1) {
                    if (dropsyncAction == 2) {
                        Logger.info("Tasker Disable Autosync");
                        Utils.INSTANCE.logAnalyticsEvent("tasker-toggle-autosync", null);
                        Utils.INSTANCE.logAnalyticsEvent("tasker-disable-autosync", null);
                        // Both toggles log a shared event plus a specific one, then request a
                        // monitoring check once the flag has changed.
                        SyncConditions.INSTANCE.setAutosyncEnabled(false);
                        SyncScheduler.INSTANCE.scheduleMonitoringCheck();
                    }
                } else {
                    Logger.info("Tasker Enable Autosync");
                    Utils.INSTANCE.logAnalyticsEvent("tasker-toggle-autosync", null);
                    Utils.INSTANCE.logAnalyticsEvent("tasker-enable-autosync", null);
                    SyncConditions.INSTANCE.setAutosyncEnabled(true);
                    SyncScheduler.INSTANCE.scheduleMonitoringCheck();
                }
            } else {
                Logger.info("Tasker Sync Now");
                Utils.INSTANCE.logAnalyticsEvent("tasker-sync", null);
                // A sync is started only when checkRunningState returns false.
                if (!SyncState.Companion.getInstance().checkRunningState()) {
                    SyncService.Companion.startSync(SyncMode.MANUAL_SYNC, 999);
                }
            }
        }
    }
}
