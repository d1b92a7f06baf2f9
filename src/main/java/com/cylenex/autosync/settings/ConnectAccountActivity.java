package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylenex.autosync.app.AppDialogs;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AccountAddedEvent;

/**
 * Lists the kinds of cloud storage an account can be added for (the app's own cloud) and opens the
 * cloud's login. Closes once the account is added.
 */
public class ConnectAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_account_activity);
        setTitle(R.string.connect_account_title);
        LinearLayout list = findViewById(R.id.cloud_list);
        View item = getLayoutInflater().inflate(R.layout.connect_account_item, list, false);
        ((ImageView) item.findViewById(R.id.cloud_icon)).setImageResource(R.drawable.mega_cloud_icon);
        ((TextView) item.findViewById(R.id.cloud_name)).setText(R.string.mega_cloud_name);
        item.setOnClickListener(v -> AppDialogs.instance.showConnectAccount(this));
        list.addView(item);
        // The account is added while the login screen covers this one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountAdded(AccountAddedEvent event) {
        finish();
    }
}
