package com.cylenex.autosync.setup;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.PermissionHelper;
import com.cylenex.autosync.folderpair.FolderPairEditActivity;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import app.ui.AccountAddedEvent;
import app.ui.RemoteAccount;

/**
 * The first-start setup: connect a cloud account, set up a folder pair (a test pair, an own pair
 * in the folder pair editor, or none), get storage access; then the main screen. Each step is a
 * fragment; the steps move on by events.
 */
public class SetupActivity extends BaseActivity {
    private final PermissionHelper permissionHelper = new PermissionHelper(this);
    private ActivityResultLauncher<Intent> editFolderPairLauncher;
    /** A step reached while another screen covered this one, shown when this one resumes. */
    private Fragment pendingStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_activity);
        setTitle(R.string.setup_title);
        editFolderPairLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onFolderPairEdited);
        if (savedInstanceState == null) {
            RemoteAccount account = RemoteAccount.getDefault();
            showStep(account != null && account.isLoggedIn() ? new FolderPairSetup() : new AccountSetup());
        }
        // Registered for the whole life: the account is connected while the login screen covers
        // this one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingStep != null) {
            Fragment step = pendingStep;
            pendingStep = null;
            showStep(step);
        }
    }

    private void showStep(Fragment step) {
        if (getSupportFragmentManager().isStateSaved()) {
            pendingStep = step;
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.setup_content, step).commit();
        }
    }

    void requestStoragePermission() {
        permissionHelper.showPermissionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The folder pair editor returns a saved pair with 101, as for the folder pairs tab. */
    private void onFolderPairEdited(ActivityResult result) {
        if (result.getResultCode() != 101 || result.getData() == null) return;
        FolderPair pair = FolderPair.Companion.fromJson(result.getData().getStringExtra("folderPair"));
        if (pair == null) return;
        List<FolderPair> pairs = new ArrayList<>(FolderPair.Companion.getPairsWithAccount());
        pairs.add(pair);
        FolderPair.Companion.savePairs(pairs);
        showStep(new StoragePermissionSetup());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountConnected(AccountAddedEvent event) {
        showStep(new FolderPairSetup());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupFolderPair(FolderPairSetup.SetupFolderPairEvent event) {
        showStep(new FolderPairOptions());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupTestSyncPair(FolderPairOptions.SetupTestSyncPairEvent event) {
        showStep(new TestFolderPairSetup());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupMyOwnFolderPair(FolderPairOptions.SetupMyOwnFolderPairEvent event) {
        // A new pair, opened as the folder pairs tab opens it.
        editFolderPairLauncher.launch(new Intent(this, FolderPairEditActivity.class));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupSkipFolderPair(FolderPairOptions.SetupSkipFolderPairEvent event) {
        showStep(new StoragePermissionSetup());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupDone(TestFolderPairSetup.SetupDoneEvent event) {
        showStep(new StoragePermissionSetup());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStoragePermissionGranted(PermissionHelper.PermissionGrantedEvent event) {
        if (isFinishing()) return;
        SyncSettings.getInstance().setSetupNeeded(false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
