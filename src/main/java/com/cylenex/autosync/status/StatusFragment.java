/*
 * Shows the sync status tab. On start and on every sync, app config or account event, it rebuilds
 * all four text views from SyncState, SyncConditions and the default RemoteAccount. onCreateView
 * binds the views, onStart registers with the default EventBus and paints once, and onStop
 * unregisters, so events reach it only while the fragment is started. Each subscriber runs on the
 * main thread and just calls update, which reads the current state rather than the event payload.
 */
package com.cylenex.autosync.status;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.autosync.app.AppUpdateState;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.Utils;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AccountLogoutEvent;
import app.ui.RemoteAccount;
import app.ui.RemoteAccountUpdatedEvent;

/**
 * The status tab: whether a sync runs and how far it got, or why autosync waits; when the last
 * sync ended; the connected account and its storage use. Refreshed on every sync state change.
 */
public class StatusFragment extends Fragment {
    /**
     * Bound in onCreateView; update relies on them being set, which holds because it runs only
     * between onStart and onStop.
     */
    private TextView statusText;
    private TextView progressText;
    private TextView lastSyncText;
    private TextView accountText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment, container, false);
        statusText = view.findViewById(R.id.status_text);
        progressText = view.findViewById(R.id.progress_text);
        lastSyncText = view.findViewById(R.id.last_sync_text);
        accountText = view.findViewById(R.id.account_text);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before the first update, so a change that lands in between still
        // triggers a repaint; the update itself covers changes made while the fragment was
        // stopped.
        EventBus.getDefault().register(this);
        update();
    }

    @Override
    public void onStop() {
        // Unregistering before the superclass call stops main-thread callbacks from touching the
        // views once the fragment leaves the started state.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void update() {
        SyncState state = SyncState.Companion.getInstance();
        if (state.isRunning()) {
            statusText.setText(state.isCancelling() ? R.string.status_stopping : R.string.status_syncing);
            // Shows the last file handled and falls back to the path being scanned; with both null
            // only the counts appear.
            String file = state.getLastFile() != null ? state.getLastFile() : state.getCurrentPath();
            // The upload and download counts and formatted sizes fill the status_progress format
            // string, and the file goes on a second line when there is one.
            progressText.setText(getString(R.string.status_progress,
                    state.getUploadFiles(), Utils.INSTANCE.formatBytes(state.getUploadSize()),
                    state.getDownloadFiles(), Utils.INSTANCE.formatBytes(state.getDownloadSize()))
                    + (file != null ? "\n" + file : ""));
            progressText.setVisibility(View.VISIBLE);
        } else {
            // When no sync runs, a non-null message from SyncConditions says why autosync waits
            // and replaces the idle text.
            String waitReason = SyncConditions.INSTANCE.getStatusMessage();
            statusText.setText(waitReason != null ? waitReason : getString(R.string.status_idle));
            progressText.setVisibility(View.GONE);
        }

        // An end time of 0 or less counts as never synced; any other value is shown relative to
        // now, such as "5 minutes ago".
        lastSyncText.setText(state.getLastFullSyncEndTime() > 0
                ? getString(R.string.status_last_sync, DateUtils.getRelativeTimeSpanString(state.getLastFullSyncEndTime()))
                : getString(R.string.status_never_synced));

        RemoteAccount account = RemoteAccount.getDefault();
        // A missing account and a disconnected one both show the no-account text, so the quota
        // getters are read only for a connected account.
        if (account == null || !account.isConnected()) {
            accountText.setText(R.string.status_no_account);
        } else {
            accountText.setText(getString(R.string.status_account, account.getDisplayName(), account.getCloudName(),
                    Utils.INSTANCE.formatBytes(account.getUsedQuota()), Utils.INSTANCE.formatBytes(account.getTotalQuota())));
        }
    }

    /**
     * Subscribes to the SyncState object itself when it is posted, as well as to its
     * StateChangedEvent below; either one repaints everything.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState state) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncState.StateChangedEvent event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppConfigUpdated(AppUpdateState.AppConfigUpdatedEvent event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAccountUpdated(RemoteAccountUpdatedEvent event) {
        update();
    }

    /**
     * Shares the name of the method above but takes a logout event; EventBus matches subscribers
     * by parameter type, so each overload gets only its own events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAccountUpdated(AccountLogoutEvent event) {
        update();
    }
}
