package com.cylenex.autosync.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;

import app.ui.RemoteAccount;

/**
 * Setup step once the account is connected: names the account and leads on to setting up a
 * folder pair (SetupFolderPairEvent).
 */
public class FolderPairSetup extends Fragment {

    /** EventBus event: go on to the folder pair options. */
    public static final class SetupFolderPairEvent {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_account_connected_fragment, container, false);
        RemoteAccount account = RemoteAccount.getDefault();
        ((TextView) view.findViewById(R.id.setup_account_connected_message)).setText(
                getString(R.string.setup_account_connected_message, account.getCloudName(), account.getDisplayName()));
        view.findViewById(R.id.setup_folder_pair_button).setOnClickListener(v ->
                EventBus.getDefault().post(new SetupFolderPairEvent()));
        return view;
    }
}
