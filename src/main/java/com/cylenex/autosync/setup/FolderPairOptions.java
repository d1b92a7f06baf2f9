package com.cylenex.autosync.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cylenex.megasync.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Setup step: how to start with folder pairs: a test pair, an own pair, or none for now. Each
 * choice is an event for SetupActivity.
 */
public class FolderPairOptions extends Fragment {

    /** EventBus event: set up the test folder pair. */
    public static final class SetupTestSyncPairEvent {
    }

    /** EventBus event: set up a folder pair of the user's own in the folder pair editor. */
    public static final class SetupMyOwnFolderPairEvent {
    }

    /** EventBus event: no folder pair now. */
    public static final class SetupSkipFolderPairEvent {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_folder_pair_fragment, container, false);
        EventBus bus = EventBus.getDefault();
        view.findViewById(R.id.setup_test_pair_button).setOnClickListener(v -> bus.post(new SetupTestSyncPairEvent()));
        view.findViewById(R.id.setup_own_pair_button).setOnClickListener(v -> bus.post(new SetupMyOwnFolderPairEvent()));
        view.findViewById(R.id.setup_skip_pair_button).setOnClickListener(v -> bus.post(new SetupSkipFolderPairEvent()));
        return view;
    }
}
