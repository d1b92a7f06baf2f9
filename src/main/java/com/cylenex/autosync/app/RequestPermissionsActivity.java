package com.cylenex.autosync.app;

import android.app.Dialog;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Asks for the storage access the app needs, through PermissionHelper, and goes on to the main
 * screen once it is granted. Declining closes the app.
 */
public class RequestPermissionsActivity extends BaseActivity {
    private final PermissionHelper permissionHelper = new PermissionHelper(this);
    private Dialog dialog;

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reached on return from the system's all-files-access screen.
        if (PermissionHelper.companion.hasAllPermissions()) {
            onStoragePermissionGranted(null);
        } else if (dialog == null || !dialog.isShowing()) {
            dialog = permissionHelper.showPermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStoragePermissionGranted(PermissionHelper.PermissionGrantedEvent event) {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
