package com.cylenex.autosync.setup;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.Logger;
import app.ui.RemoteAccount;

/**
 * Setup step: the test folder pair, a two-way pair between a test folder on the device and one of
 * the same name in the account. The folders and the pair are made off the main thread
 * (TestFolderPairCreatedEvent); Next ends the folder pair setup (SetupDoneEvent).
 */
public class TestFolderPairSetup extends Fragment {
    private TextView message;
    private View nextButton;

    /** EventBus event: the test pair was made; error is null, or tells why it was not. */
    public static final class TestFolderPairCreatedEvent {
        private final String localFolder;
        private final String remoteFolder;
        private final String error;

        public TestFolderPairCreatedEvent(String localFolder, String remoteFolder, String error) {
            this.localFolder = localFolder;
            this.remoteFolder = remoteFolder;
            this.error = error;
        }
    }

    /** EventBus event: the folder pair setup is done. */
    public static final class SetupDoneEvent {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_test_folder_pair_fragment, container, false);
        message = view.findViewById(R.id.setup_test_pair_message);
        nextButton = view.findViewById(R.id.setup_next_button);
        nextButton.setOnClickListener(v -> EventBus.getDefault().post(new SetupDoneEvent()));
        EventBus.getDefault().register(this);
        String folderName = getString(R.string.setup_test_folder_name);
        String pairName = getString(R.string.setup_test_pair_name);
        new Thread(() -> createTestFolderPair(folderName, pairName), "test-folder-pair").start();
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /** Makes the folders and keeps the pair; a pair already kept for them is not added again. */
    private static void createTestFolderPair(String folderName, String pairName) {
        RemoteAccount account = RemoteAccount.getDefault();
        String localFolder = new File(Environment.getExternalStorageDirectory(), folderName).getPath();
        String remoteFolder = "/" + folderName;
        String error = null;
        try {
            account.getRemoteConnection().createFolder(remoteFolder);
            // Without storage access yet, the first sync makes the local folder.
            if (!new File(localFolder).mkdirs() && !new File(localFolder).isDirectory()) {
                Logger.warn("Cannot create the local test folder {}", localFolder);
            }
            List<FolderPair> pairs = new ArrayList<>(FolderPair.Companion.getPairsWithAccount());
            for (FolderPair pair : pairs) {
                if (localFolder.equals(pair.getLocalFolder()) && remoteFolder.equals(pair.getRemoteFolder())) {
                    EventBus.getDefault().post(new TestFolderPairCreatedEvent(localFolder, remoteFolder, null));
                    return;
                }
            }
            FolderPair pair = new FolderPair(account);
            pair.setName(pairName);
            pair.setLocalFolder(localFolder);
            pair.setRemoteFolder(remoteFolder);
            pair.setEnabled(true);
            pairs.add(pair);
            FolderPair.Companion.savePairs(pairs);
        } catch (RemoteException e) {
            Logger.warn("Cannot create the test folder pair", e);
            error = e.getMessage();
        }
        EventBus.getDefault().post(new TestFolderPairCreatedEvent(localFolder, remoteFolder, error));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestFolderPairCreated(TestFolderPairCreatedEvent event) {
        message.setText(event.error == null
                ? getString(R.string.setup_test_pair_created, event.localFolder, event.remoteFolder)
                : getString(R.string.setup_test_pair_failed, event.error));
        nextButton.setEnabled(true);
    }
}
