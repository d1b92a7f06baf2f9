/*
 * Shows the connected cloud accounts as rows and lets each be removed after a confirmation.
 * refresh rebuilds every row from RemoteAccount.getAccounts. It runs on create, after a removal
 * finishes, and on each account-added or account-updated event. The activity stays registered on
 * the default EventBus from onCreate to onDestroy, so events posted while another screen covers it
 * still refresh the list.
 */
package com.cylenex.autosync.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.Utils;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AccountAddedEvent;
import app.ui.RemoteAccount;
import app.ui.RemoteAccountUpdatedEvent;

/**
 * The connected cloud accounts: add one (ConnectAccountActivity), remove one (signs out and
 * forgets it).
 */
public class AccountListActivity extends BaseActivity {
    /**
     * Holds one inflated row per account and is rebuilt from scratch by each refresh.
     */
    private LinearLayout accountList;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_list_activity);
        setTitle(R.string.accounts_title);
        accountList = findViewById(R.id.account_list);
        emptyText = findViewById(R.id.accounts_empty);
        // The new account does not come back as an activity result; it arrives as an
        // AccountAddedEvent, handled below.
        findViewById(R.id.add_account_button).setOnClickListener(v ->
                startActivity(new Intent(this, ConnectAccountActivity.class)));
        refresh();
        // The account is added while the login screen covers this one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void refresh() {
        // Drops the old rows first; without this, each refresh would append a second copy of every
        // account.
        accountList.removeAllViews();
        for (RemoteAccount account : RemoteAccount.getAccounts()) {
            // Inflated against the list for its layout params but not attached, so the addView
            // below attaches it exactly once.
            View item = getLayoutInflater().inflate(R.layout.account_list_item, accountList, false);
            ((ImageView) item.findViewById(R.id.account_icon)).setImageResource(account.getIconResId());
            ((TextView) item.findViewById(R.id.account_name)).setText(account.getDisplayName());
            ((TextView) item.findViewById(R.id.account_details)).setText(account.isLoggedIn()
                    ? getString(R.string.accounts_quota, account.getCloudName(),
                            Utils.INSTANCE.formatBytes(account.getUsedQuota()),
                            Utils.INSTANCE.formatBytes(account.getTotalQuota()))
                    : getString(R.string.accounts_signed_out, account.getCloudName()));
            // Each listener captures its own row's account, so the dialog names and removes that
            // one account.
            item.findViewById(R.id.remove_account_button).setOnClickListener(v -> confirmRemove(account));
            accountList.addView(item);
        }
        // The empty text shows only when no row was added; for example, after the last account is
        // removed, refresh leaves zero children.
        emptyText.setVisibility(accountList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void confirmRemove(RemoteAccount account) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.accounts_remove_confirm, account.getDisplayName()))
                .setNegativeButton(R.string.cancelLabel, null)
                .setPositiveButton(R.string.accounts_remove_button, (dialog, which) -> remove(account))
                .show();
    }

    /** Signing out talks to the service, so it runs off the main thread. */
    private void remove(RemoteAccount account) {
        // The account is logged out before it is forgotten. refresh is posted through
        // runOnUiThread because views may only be changed on the main thread.
        new Thread(() -> {
            account.logout();
            RemoteAccount.remove(account);
            runOnUiThread(this::refresh);
        }, "remove-account").start();
    }

    /**
     * MAIN delivery lets refresh change views even when the event is posted from a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountAdded(AccountAddedEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountUpdated(RemoteAccountUpdatedEvent event) {
        refresh();
    }
}
