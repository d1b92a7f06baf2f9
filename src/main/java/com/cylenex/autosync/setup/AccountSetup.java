package com.cylenex.autosync.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cylenex.autosync.app.AppDialogs;
import com.cylenex.megasync.R;

/**
 * Setup step: connect a cloud account, in the cloud's login screen. SetupActivity moves on when
 * the account is added.
 */
public class AccountSetup extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_connect_account_fragment, container, false);
        view.findViewById(R.id.setup_connect_account_button).setOnClickListener(v ->
                AppDialogs.instance.showConnectAccount(requireActivity()));
        return view;
    }
}
