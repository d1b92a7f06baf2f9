package com.cylenex.autosync.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cylenex.autosync.app.PermissionHelper;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Setup step: storage access, asked for through PermissionHelper. Granted access
 * (PermissionGrantedEvent) ends the setup.
 */
public class StoragePermissionSetup extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_storage_permission_fragment, container, false);
        view.findViewById(R.id.setup_storage_permission_button).setOnClickListener(v ->
                ((SetupActivity) requireActivity()).requestStoragePermission());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also reached on return from the system's all-files-access screen.
        if (PermissionHelper.companion.hasAllPermissions()) {
            EventBus.getDefault().post(new PermissionHelper.PermissionGrantedEvent());
        }
    }
}
