/*
 * Handles a launch intent: for the "shortcutSyncNow" action it starts a manual sync unless one is
 * running or being cancelled, shows a toast with the outcome, and then closes itself.
 */
package com.cylenex.autosync;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;

import app.ui.AppContextHolder;
import app.ui.Logger;

public final class Shortcut extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action may be null; calling equals on the literal below handles that without an
        // exception.
        final String action = this.getIntent().getAction();

        Logger.info("Shortcut: action={}", action);

        if ("shortcutSyncNow".equals(action)) {
            final SyncState state = SyncState.Companion.getInstance();
            int stringId = R.string.syncAlreadyRunningMessage;
            // The "already running" message is the default. A manual sync starts only when no
            // sync is running or being cancelled.
            if (!state.isCancelling() && !state.checkRunningState()) {
                SyncService.Companion.startSync(SyncMode.MANUAL_SYNC, 999);
                stringId = R.string.syncStartedMessage;
            }
            // The message is resolved from the application context, not from this short-lived
            // activity.
            String string = AppContextHolder.INSTANCE.getAppContext().getString(stringId);
            Toast.makeText(this, string, Toast.LENGTH_LONG).show();
        }

        // Called on every path, including unknown or null actions, so the activity ends right
        // after handling the intent.
        this.finish();
    }
}
