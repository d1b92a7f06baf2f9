/*
 * Shows the folder pairs as a list with a header row holding the autosync switch, one row per
 * pair, and a footer row with add and help buttons, and lets the user add, edit, reorder, enable,
 * delete and sync pairs. The folderPairs list is what the adapter reads; each change to it is
 * followed by an adapter notification at positions shifted by one for the header, and by
 * FolderPair.Companion.save. Adding and editing go through FolderPairEditActivity via one result
 * launcher, with selectedFolderPair recording which pair a result belongs to; that choice is kept
 * across recreation in the saved instance state. While started, the fragment receives EventBus
 * events for logout, account updates, add requests, sync state changes and folder checks; the
 * folder check itself runs on a background thread started in onStart and posts a FolderErrorsEvent
 * back.
 */
package com.cylenex.autosync.folderpair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.megasync.R;
import com.google.firebase.crashlytics.ktx.FirebaseCrashlyticsKt;
import com.google.firebase.ktx.Firebase;
import com.cylenex.autosync.app.AppDialogs;
import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AccountLogoutEvent;
import app.ui.ConnectivityChecker;
import app.ui.FolderPairItemBinding;
import app.ui.FolderPairsFragmentBinding;
import app.ui.FooterItemBinding;
import app.ui.FragmentInjector;
import app.ui.HeaderItemBinding;
import kotlin.jvm.internal.Intrinsics;
import app.ui.ItemMoveRange;
import app.ui.ItemTouchHelperAdapter;
import app.ui.MenuController;
import app.ui.Logger;
import app.ui.RemoteAccount;
import app.ui.RemoteAccountUpdatedEvent;
import app.ui.BaseViewHolder;
import app.ui.UiUtils;
import app.ui.UnifiedFile;
import app.ui.WrappedAdapterManager;

/**
 * Several updates below call notifyDataSetChanged, and this suppression keeps lint from flagging
 * them.
 */
@SuppressLint("NotifyDataSetChanged")
public final class FolderPairsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Companion has no members and a private constructor, so this field is its only instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Set in onCreateView; it is null before then, which scrollToTop checks for.
     */
    private FolderPairsFragmentBinding binding;
    private FolderPairsAdapter folderPairsAdapter;
    /**
     * Loaded once when the fragment is constructed, then replaced as a whole when the stored
     * folder list changes or an account logs out; the adapter reads this field on every call, so a
     * replacement takes effect at the next notification.
     */
    private ArrayList<FolderPair> folderPairs = new ArrayList<>(FolderPair.Companion.getPairsWithAccount());
    private FolderPair selectedFolderPair; // the folder pair that being edited, or null when adding new folder pair
    /**
     * The sync item captured when the options menu is created; it is passed to MenuController on
     * start and on each sync state change.
     */
    private MenuItem menuItem;

    /**
     * These public fields are filled by FragmentInjector.inject in onAttach; the getters below
     * throw if they are read before that.
     */
    public Activity activity;

    public SharedPreferences prefs;

    public SystemInfo systemInfo;

    public SyncSettings settings;

    public SyncState syncState;

    /**
     * Registered in onCreateView; both the add and the edit flow launch through it, and every
     * result arrives in handleEditResult.
     */
    private ActivityResultLauncher<Intent> editFolderPairResultLauncher;

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Static bridge used by the launcher lambda so the result is handled on the given fragment.
     */
    private static void onEditResultReceived(final FolderPairsFragment fragment, final ActivityResult result) {
        fragment.handleEditResult(result);
    }

    /**
     * Result code 102 means the edited pair was deleted and 101 means it was saved; any other
     * code, such as a cancel, changes nothing.
     */
    private void handleEditResult(ActivityResult result) {
        switch (result.getResultCode()) {
            case 102: // deleted
                // removeFolderPair looks the pair up by index, so a null selection or a pair no
                // longer in the list leaves everything unchanged.
                removeFolderPair(selectedFolderPair);
                break;
            case 101: // saved folder pair
                Intent data = result.getData();
                String json = data != null ? data.getStringExtra("folderPair") : null;

                // The index is read before selectedFolderPair is replaced; a null selection, as
                // set for an add, finds no element and gives -1, which routes the result to the
                // append branch.
                int idx = folderPairs.indexOf(selectedFolderPair);
                FolderPair savedPair = FolderPair.Companion.fromJson(json);
                // When fromJson yields no pair, the list is left as it was and nothing is saved.
                if (savedPair == null) return;

                selectedFolderPair = savedPair;
                if (idx < 0) {
                    folderPairs.add(savedPair);
                    // Example with two pairs: after the add the size is 3 and the new row sits at
                    // adapter position 3 (header at 0), then refreshAddItem rebinds the footer at
                    // position 4.
                    folderPairsAdapter.notifyItemInserted(folderPairs.size());
                    refreshAddItem();
                } else {
                    folderPairs.set(idx, savedPair);
                    // Adapter positions are list indexes plus one for the header, so editing list
                    // index 0 updates row 1.
                    folderPairsAdapter.notifyItemChanged(idx + 1);
                }

                // The whole list is persisted after either kind of change.
                FolderPair.Companion.save(folderPairs);
                break;
        }
    }

    /**
     * Static entry point used by the footer's add button.
     */
    public static final void requestAddFolderPair(FolderPairsFragment folderPairsFragment) {
        folderPairsFragment.launchAddFolderPair();
    }

    /**
     * Static entry point used by the row popup menu's delete item.
     */
    public static final void requestRemoveFolderPair(FolderPairsFragment folderPairsFragment, FolderPair folderPair) {
        folderPairsFragment.removeFolderPair(folderPair);
    }

    /**
     * Throws UninitializedPropertyAccessException while the injected field is still null, so the
     * null return after it is never reached; the getters below follow the same rule.
     */
    public final Activity getHostActivity() {
        Activity activity = this.activity;
        if (activity != null) {
            return activity;
        }
        Intrinsics.throwUninitializedPropertyAccessException("activity");
        return null;
    }

    public final SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        return null;
    }

    public final SystemInfo getSystemInfo() {
        SystemInfo systemInfo = this.systemInfo;
        if (systemInfo != null) {
            return systemInfo;
        }
        Intrinsics.throwUninitializedPropertyAccessException("systemInfo");
        return null;
    }

    public final SyncState getSyncState() {
        SyncState syncState = this.syncState;
        if (syncState != null) {
            return syncState;
        }
        Intrinsics.throwUninitializedPropertyAccessException("syncState");
        return null;
    }

    /**
     * Does nothing when no view is bound.
     */
    public final void scrollToTop() {
        if (binding != null) {
            binding.recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Builds the list: a vertical layout manager, the folder pair adapter wrapped for drag
     * reordering, and the item click handler.
     */
    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(binding.recyclerView.getContext()));
        folderPairsAdapter = new FolderPairsAdapter();

        // wrap for dragging
        WrappedAdapterManager wrapperAdapterManager = new WrappedAdapterManager();
        // Dragging starts on a long press only, not when a touch simply moves.
        wrapperAdapterManager.setInitiateOnLongPress(true);
        wrapperAdapterManager.setInitiateOnMove(false);
        // The RecyclerView gets the wrapped adapter, while notifications in this class still go to
        // folderPairsAdapter itself.
        RecyclerView.Adapter wrappedFolderPairsAdapter = wrapperAdapterManager.createWrappedAdapter(folderPairsAdapter);

        binding.recyclerView.setAdapter(wrappedFolderPairsAdapter);
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Attached after the adapter is set so the drag manager works on the wrapped adapter.
        wrapperAdapterManager.attachRecyclerView(binding.recyclerView);

        // Tapping a pair row, or choosing edit in its popup menu, opens the editor for that pair.
        folderPairsAdapter.setOnItemClickListener((view, position, folderPair) ->
                onFolderPairItemClicked(this, view, position, folderPair));
    }

    /**
     * The view and position are not needed; only the pair decides what the editor shows.
     */
    private static void onFolderPairItemClicked(final FolderPairsFragment fragment, View v, int position, final FolderPair folderPair) {
        fragment.launchEditFolderPair(folderPair);
    }

    /**
     * The provider is tied to the view lifecycle owner and to the RESUMED state, so its items
     * appear only while the view is resumed and are removed with the view.
     */
    private void setupMenu() {
        ComponentActivity activity = requireActivity();
        activity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                // Cleared before inflating so the menu holds only the items inflated here.
                menu.clear();
                inflater.inflate(R.menu.folder_pairs, menu);

                // Users with the ultimate level do not get the upgrade item.
                if (getSystemInfo().isUltimate()) {
                    menu.removeItem(R.id.upgrade);
                }

                // Kept so the sync item's look can be updated later, outside menu creation.
                FolderPairsFragment.this.menuItem = menu.findItem(R.id.syncMenu);
                MenuController.INSTANCE.updateSyncMenuItem(menuItem);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returning false leaves every selected item for other handlers, such as the host
                // activity.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * The footer sits at size + 1; rebinding it refreshes the pair count and pro flag that
     * bindFooter passes to its layout.
     */
    private void refreshAddItem() {
        folderPairsAdapter.notifyItemChanged(folderPairs.size() + 1);
    }

    private void launchAddFolderPair() {
        // Without pro, at most one pair may exist; a further add request is ignored with no
        // message.
        if (!getSystemInfo().isPro() && folderPairs.size() >= 1) return;

        // A null selection marks this as an add, so a saved result is appended rather than
        // replacing a pair.
        selectedFolderPair = null;
        Intent intent = new Intent(getContext(), FolderPairEditActivity.class);
        editFolderPairResultLauncher.launch(intent);
    }

    private void launchEditFolderPair(final FolderPair folderPair) {
        // Remembered so the result handler knows which pair to replace or delete.
        selectedFolderPair = folderPair;
        Intent intent = new Intent(getContext(), FolderPairEditActivity.class);
        // The pair goes to the editor as JSON; a saved result comes back as JSON under the same
        // key.
        intent.putExtra("folderPair", folderPair.toJson());
        // The cached remote text tells of a missing folder only when it is the folder-not-found
        // text; the account-not-connected text says nothing about the folder.
        intent.putExtra("remoteFolderExists", !getString(R.string.folder_not_found).equals(folderPair.getCachedRemotePath()));
        editFolderPairResultLauncher.launch(intent);
    }

    /**
     * The lock screen is opened as cancelable.
     */
    public void launchAppLock() {
        Intent intent = new Intent(getActivity(), AppLockActivity.class);
        intent.putExtra("cancelable", true);
        startActivity(intent);
    }

    /**
     * The adapter row is idx + 1 because of the header, and the footer is rebound so its count
     * matches; nothing is saved when the pair is not in the list.
     */
    private void removeFolderPair(FolderPair folderPair) {
        int idx = folderPairs.indexOf(folderPair);
        if (idx >= 0) {
            folderPairs.remove(idx);
            folderPairsAdapter.notifyItemRemoved(idx + 1);
            refreshAddItem();
            FolderPair.Companion.save(folderPairs);
        }
    }

    /**
     * Checks that each pair's local and remote folders exist and posts the result as a
     * FolderErrorsEvent; onStart runs it on a background thread.
     */
    public void validateFolderExistence() {
        Logger.info("Validating sync pair folder existence");
        Context context = getContext();
        // When the fragment is detached, nothing is posted and the rows keep their current texts.
        if (context == null) {
            Logger.info("Validating sync pair folder existence - CANCELLED");
            return;
        }

        // Two flags per pair: the even index marks a missing local folder and the odd one a
        // missing remote folder. Example: with 3 pairs the array has 6 flags, and the second
        // pair's remote flag is at index 3.
        boolean[] folderErrors = new boolean[folderPairs.size() * 2];
        for (int i = 0; i < folderPairs.size(); i++) {
            FolderPair folderPair = folderPairs.get(i);
            final UnifiedFile localFile = new UnifiedFile(folderPair.getLocalFolder());
            folderErrors[i * 2] = !localFile.exists();
            try {
                RemoteAccount account = folderPair.getRemoteAccount();
                // The remote flag stays false when the account is absent or not connected;
                // bindFolderPair shows the not-connected text for those rows instead.
                if (account != null && account.isConnected()) {
                    folderErrors[i * 2 + 1] = account.getRemoteConnection().getEntry(folderPair.getRemoteFolder()) == null;
                }
            } catch (Exception e) {
                Logger.error("Failed to check remote folder existence {}", folderPair.getRemoteFolder(), e);
                // A failed remote check is recorded as not missing, so an error does not mark the
                // folder as not found.
                folderErrors[i * 2 + 1] = false;
            }
        }

        // The subscriber runs on the main thread, so the rows are updated there.
        EventBus.getDefault().post(new FolderErrorsEvent(folderErrors));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection happens before any view is created, so the getters used in onCreateView have
        // values.
        FragmentInjector.INSTANCE.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FolderPairsFragmentBinding.inflate(inflater, container, false);
        // Gives the layout a reference to this fragment.
        binding.setFragment(this);

        setupRecyclerView();
        // Binds the footer with the current count right after the adapter is created.
        refreshAddItem();

        // Rebuilds the selection saved by onSaveInstanceState so an editor result that arrives
        // after recreation is matched to the right pair.
        if (savedInstanceState != null) {
            String[] selPair = savedInstanceState.getStringArray("selectedPair");
            // The array holds exactly five strings: id, local folder, remote folder, sync method
            // as an int, and enabled flag; any other length is ignored.
            if (selPair != null && selPair.length == 5) {
                try {
                    long selId = Long.parseLong(selPair[0]);
                    final String selLocalFolder = selPair[1];
                    final String selRemoteFolder = selPair[2];
                    final SyncMethod selSyncMethod = SyncMethod.Companion.fromInt(Integer.parseInt(selPair[3]));
                    boolean selEnabled = Boolean.parseBoolean(selPair[4]);

                    FolderPair foundPair = null;
                    {
                        // The pair is found by id alone, and the other fields are compared next.
                        for (FolderPair fp : folderPairs) {
                            if (fp.getId() == selId) {
                                foundPair = fp;
                                break;
                            }
                        }
                    }
                    // No stored pair has this id, so the selection was a pair not yet in the list;
                    // a new pair with the default account is rebuilt from the saved fields, and
                    // since it is not in the list a saved result is appended.
                    if (foundPair == null) {
                        RemoteAccount account = RemoteAccount.Companion.getDefaultAccount();
                        foundPair = new FolderPair(account);
                        foundPair.setLocalFolder(selLocalFolder);
                        foundPair.setRemoteFolder(selRemoteFolder);
                        foundPair.setSyncMethod(selSyncMethod);
                        foundPair.setEnabled(selEnabled);
                    } else if (!Objects.equals(foundPair.getLocalFolder(), selLocalFolder) ||
                            !Objects.equals(foundPair.getRemoteFolder(), selRemoteFolder) ||
                            foundPair.getSyncMethod() != selSyncMethod ||
                            foundPair.isEnabled() != selEnabled) {
                        // A pair with this id whose fields no longer match is not used; with the
                        // selection cleared, a saved result is appended and a delete result does
                        // nothing.
                        Logger.warn("FolderPairsFragment.onCreateView: selectedFolderPair mismatch, selPair={} found folderPair={}", selPair, foundPair);
                        foundPair = null;
                    }
                    // When a number in the array cannot be parsed, this is skipped and the
                    // selection keeps its current value.
                    selectedFolderPair = foundPair;
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }

        // listen for preference changes
        getPrefs().registerOnSharedPreferenceChangeListener(this);

        // Registered on each view creation; the callback forwards to handleEditResult through
        // onEditResultReceived.
        editFolderPairResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
                onEditResultReceived(this, result));

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so the listener is active only while the
        // view exists.
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The autosync key rebinds only the header at position 0; the folder list key reloads the
        // whole list from storage.
        if (Objects.equals(key, "PREF_AUTOSYNC_ENABLED")) {
            folderPairsAdapter.notifyItemChanged(0);
        } else if (Objects.equals(key, "PREF_SYNC_FOLDERS")) {
            folderPairs = new ArrayList<>(FolderPair.Companion.getPairsWithAccount());
            folderPairsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without connectivity the list is hidden and the status view shown instead; INVISIBLE
        // keeps both views' space in the layout.
        if (ConnectivityChecker.INSTANCE.isAvailable()) {
            binding.recyclerView.setVisibility(View.VISIBLE);
            binding.statusView.setVisibility(View.INVISIBLE);
        } else {
            binding.recyclerView.setVisibility(View.INVISIBLE);
            binding.statusView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onAccountLogout(AccountLogoutEvent event) {
        // Reloads the pairs that still have an account after a logout and redraws all rows.
        folderPairs = new ArrayList<>(FolderPair.Companion.getPairsWithAccount());
        folderPairsAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onAddFolderPairAction(AddFolderPairEvent event) {
        // Goes through launchAddFolderPair, so the one-pair limit without pro applies here too.
        launchAddFolderPair();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onRemoteAccountUpdated(RemoteAccountUpdatedEvent event) {
        // Clearing the cached remote text for the updated account's pairs lets the next bind set
        // it again; it becomes the not-connected text only when the account is missing or not
        // connected.
        final String accountId = event.getAccount().getAccountId();
        for (FolderPair fp : folderPairs) {
            if (TextUtils.equals(accountId, fp.getRemoteAccountId())) {
                fp.setCachedRemotePath(null);
            }
        }
        folderPairsAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onShowFolderExistenceErrorMessages(FolderErrorsEvent event) {
        Logger.info("Validating sync pair folder existence - update UI");
        boolean[] folderErrors = event.getFolderErrors();
        // Pairs may be added or removed while the background check runs, which would shift the
        // flag pairs onto the wrong rows, so a result of the wrong size is dropped.
        if (folderErrors.length != folderPairs.size() * 2) {
            Logger.info("Validating sync pair folder existence - data mismatch, discard results");
            return;
        }

        for (int i = 0; i < folderPairs.size(); i++) {
            FolderPair folderPair = folderPairs.get(i);
            if (folderErrors[i * 2]) {
                // The cached local text is the message shown for a missing local folder; null
                // means no problem is shown.
                folderPair.setCachedLocalPath(getString(R.string.folder_not_found));
            } else {
                folderPair.setCachedLocalPath(null);
            }
            if (folderErrors[i * 2 + 1]) {
                // cachedRemotePath holds the text shown for the remote folder problem. A null value
                // means no problem is recorded; launchEditFolderPair passes this text as a missing
                // remote folder.
                folderPair.setCachedRemotePath(getString(R.string.folder_not_found));
            } else {
                folderPair.setCachedRemotePath(null);
            }
        }

        folderPairsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering the same subscriber twice is not allowed by EventBus, so that case is
        // reported to Crashlytics as a non-fatal exception and skipped.
        if (EventBus.getDefault().isRegistered(this)) {
            FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE)
                    .recordException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }
        // The folders are checked off the main thread; the result comes as FolderErrorsEvent.
        new Thread(this::validateFolderExistence).start();
        // Brings the sync item in line with the current sync state each time the fragment starts.
        MenuController.INSTANCE.updateSyncMenuItem(menuItem);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onSyncStartStop(SyncState.StateChangedEvent event) {
        // Each sync start or stop refreshes the sync menu item.
        MenuController.INSTANCE.updateSyncMenuItem(menuItem);
    }

    @Override
    public void onStop() {
        // While stopped the fragment gets no events, so a folder check that finishes after this
        // point does not reach these rows.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an edit selection is saved; during an add it is null and nothing is written, so the
        // restore step finds no array.
        if (selectedFolderPair != null) {
            FolderPair fp = selectedFolderPair;
            outState.putStringArray("selectedPair", new String[]{
                    String.valueOf(fp.getId()),
                    fp.getLocalFolder(),
                    fp.getRemoteFolder(),
                    String.valueOf(fp.getSyncMethod().toInt()),
                    String.valueOf(fp.isEnabled())
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is set up once the view exists because its provider is bound to the view
        // lifecycle owner.
        setupMenu();
    }

    /**
     * Rows are laid out as position 0 for the header (type 1), positions 1 to n for the n pairs
     * (type 0) and n + 1 for the footer (type 2).
     */
    public final class FolderPairsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
        private OnItemClickListener itemClickListener;

        public FolderPairsAdapter() {
            // Stable ids let the drag wrapper and animator follow rows by id across moves and full
            // refreshes.
            setHasStableIds(true);
        }

        public final void setOnItemClickListener(final OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public long getItemId(int position) {
            // The header gets NO_ID (-1), each pair its own id, and the footer NO_ID - 1 (-2), so
            // the header and footer ids differ from each other.
            return position == 0 ? RecyclerView.NO_ID : position <= folderPairs.size() ? folderPairs.get(position - 1).getId() : RecyclerView.NO_ID - 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : position <= folderPairs.size() ? 0 : 2;
        }

        @Override
        public int getItemCount() {
            // Two rows are added for the header and footer, so an empty list still shows 2 rows.
            return folderPairs.size() + 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // One holder class serves all three row types, and bindFolderPair chooses what to bind
            // by position.
            bindFolderPair((FolderPairViewHolder) viewHolder, position);
        }

        @Override
        public boolean canDrop(int from, int to) {
            // Any drop is accepted; the allowed range is set by getDraggableRange.
            return true;
        }

        @Override
        public void moveItem(int from, int to) {
            // From and to are adapter positions, so one is subtracted for the header. Example:
            // moving from 1 to 3 takes list index 0 and inserts it at index 2.
            if (from == to) return; // no change, do noting

            FolderPair pair = folderPairs.remove(from - 1);
            folderPairs.add(to - 1, pair);

            // The new order is saved as soon as each move is made.
            FolderPair.Companion.save(folderPairs);
        }

        @Override
        public void onDragStarted(int state) {
            // Rebinds every row when a drag starts or ends, so the drag highlight in
            // bindFolderPair is applied or cleared.
            notifyDataSetChanged();
        }

        @Override
        public void onDragFinished(int from, int to, boolean pinned) {
            notifyDataSetChanged();
        }

        @Override
        public boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
            return canDragItem((FolderPairViewHolder) holder, position, x, y);
        }

        @Override
        public ItemMoveRange getDraggableRange(RecyclerView.ViewHolder holder, int position) {
            return getDragRange((FolderPairViewHolder) holder, position);
        }

        @Override
        public FolderPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 builds the header, type 2 the footer, and any other type a pair row.
            return viewType == 1 ? createHeaderHolder(parent) :
                    viewType == 2 ? createFooterHolder(parent) :
                            createFolderPairHolder(parent);
        }

        public void bindFolderPair(FolderPairViewHolder holder, int position) {
            if (position == 0) {
                bindHeader(holder);
                return;
            }
            if (position > folderPairs.size()) {
                bindFooter(holder);
                return;
            }

            FolderPair folderPair = folderPairs.get(position - 1);
            RemoteAccount account = folderPair.getRemoteAccount();
            FolderPairItemBinding itemBinding = holder.getBinding();
            holder.setFolderPair(folderPair);
            // The not-connected text is set only when no text is cached yet, so a folder-not-found
            // text from the folder check is kept.
            if (folderPair.getCachedRemotePath() == null && (account == null || !account.isConnected())) {
                folderPair.setCachedRemotePath(FolderPairsFragment.this.getString(R.string.account_not_connected));
            }
            if (account != null) {
                TextView remoteFolderView = itemBinding.folderPairRemoteFolder;
                // Shows the account's icon at the start of the remote folder text.
                UiUtils.setStartDrawable(remoteFolderView, account.getIconResId(), 0);
            }

            // The listener is removed before binding, so setting the switch from the data does not
            // call onEnabledToggled, which for a recycled row would be the previous pair's
            // handler.
            itemBinding.enabledSwitch.setOnCheckedChangeListener(null);
            itemBinding.setFolderPair(folderPair);
            Context context = FolderPairsFragment.this.getContext();
            itemBinding.setDisplayStyle(UiUtils.INSTANCE.getDisplayStyle(context));
            itemBinding.executePendingBindings();
            // Added again only after the binding has run, so only user changes reach it.
            itemBinding.enabledSwitch.setOnCheckedChangeListener((button, isChecked) ->
                    onEnabledToggled(account, FolderPairsFragment.this, itemBinding, folderPair, button, isChecked));

            // highlight the item while it is being dragged
            int dragStateFlags = holder.getDragStateFlags();
            // The background is changed only when the drag state was updated: the dragging
            // background while the row is active, the normal one otherwise.
            if ((BaseViewHolder.STATE_FLAG_IS_UPDATED & dragStateFlags) != 0) {
                TypedValue value = new TypedValue();
                if ((dragStateFlags & BaseViewHolder.STATE_FLAG_IS_ACTIVE) != 0) {
                    itemBinding.itemLayout.getContext().getTheme().resolveAttribute(R.attr.draggingItemBackground, value, true);
                    itemBinding.itemLayout.setBackgroundColor(value.data);
                } else {
                    itemBinding.itemLayout.getContext().getTheme().resolveAttribute(R.attr.itemBackground, value, true);
                    itemBinding.itemLayout.setBackgroundColor(value.data);
                }
            }
        }

        /**
         * Enabling a pair whose account type the user's level does not allow is refused with an
         * upgrade dialog; any other change is stored and the whole list saved.
         */
        private static void onEnabledToggled(RemoteAccount account, final FolderPairsFragment fragment, FolderPairItemBinding itemBinding,
                FolderPair folderPair, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked && account != null) {
                String accountType = account.getAccountType();
                // SFTP accounts are checked under the FTP entitlement.
                if (TextUtils.equals(accountType, "SFTP")) {
                    accountType = "FTP";
                }
                if (!fragment.getSystemInfo().isAccountTypeEnabled(accountType)) {
                    // Unchecking fires this same listener with false, which disables the pair and
                    // saves the list before the dialog opens.
                    itemBinding.enabledSwitch.setChecked(false);
                    // A few account types are shown under a broader service name in the upgrade
                    // message.
                    if (TextUtils.equals(accountType, "Nextcloud")) {
                        accountType = "ownCloud/Nextcloud";
                    } else if (TextUtils.equals(accountType, "FTP")) {
                        accountType = "FTP/SFTP";
                    }
                    new AlertDialog.Builder(fragment.getHostActivity())
                            .setMessage(fragment.getSystemInfo().getUpgradeRequiredMessage(accountType))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.upgrade, (dialog, which) -> onSwitchUpgradeClicked(fragment, dialog, which))
                            .show();
                    return;
                }
            }
            folderPair.setEnabled(isChecked);
            FolderPair.Companion.save(fragment.folderPairs);
        }

        private static void onSwitchUpgradeClicked(FolderPairsFragment fragment, DialogInterface dialog, int which) {
            // Opens the upgrade screen from the injected host activity.
            AppDialogs.instance.openUpgradeScreen(fragment.getHostActivity());
        }

        private FolderPairViewHolder createHeaderHolder(ViewGroup parent) {
            HeaderItemBinding itemBinding = HeaderItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new FolderPairViewHolder(itemBinding);
        }

        private void bindHeader(FolderPairViewHolder holder) {
            HeaderItemBinding itemBinding = holder.getHeaderBinding();

            // Cleared for the same reason as on pair rows: setting the state from the stored value
            // must not call onHeaderToggled.
            itemBinding.autosyncSwitch.setOnCheckedChangeListener(null);

            itemBinding.autosyncSwitch.setChecked(SyncConditions.INSTANCE.isAutosyncEnabled());
            itemBinding.autosyncSwitch.setOnCheckedChangeListener((compoundButton, isChecked) ->
                    onHeaderToggled(FolderPairsFragment.this, compoundButton, isChecked));
        }

        private static void onHeaderToggled(final FolderPairsFragment fragment, CompoundButton compoundButton, boolean isChecked) {
            // change the setting without triggering onSharedPreferenceChanged
            fragment.getPrefs().unregisterOnSharedPreferenceChangeListener(fragment);
            // The switch already shows the new state, so the header is not rebound here.
            SyncConditions.INSTANCE.setAutosyncEnabled(isChecked);
            fragment.getPrefs().registerOnSharedPreferenceChangeListener(fragment);
            // Monitoring is rescheduled after each change so it matches the new autosync setting.
            SyncScheduler.INSTANCE.scheduleMonitoringCheck();
        }

        private FolderPairViewHolder createFooterHolder(ViewGroup parent) {
            FooterItemBinding itemBinding = FooterItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new FolderPairViewHolder(itemBinding);
        }

        private void bindFooter(FolderPairViewHolder holder) {
            FooterItemBinding itemBinding = holder.getFooterBinding();

            // The layout gets the pair count and the pro flag; how they affect the footer is
            // decided in the layout.
            int folderPairCount = folderPairs.size();
            itemBinding.setFolderPairCount(folderPairCount);
            SystemInfo systemInfo = SystemInfo.Companion.getInstance();
            boolean allowUnlimitedAccounts = systemInfo.isPro();
            itemBinding.setProVersion(allowUnlimitedAccounts);
            itemBinding.executePendingBindings();
        }

        private FolderPairViewHolder createFolderPairHolder(ViewGroup parent) {
            FolderPairItemBinding itemBinding = FolderPairItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

            FolderPairViewHolder holder = new FolderPairViewHolder(itemBinding);

            // A row click passes the holder's current pair and position to the fragment's click
            // listener.
            holder.getBinding().itemLayout.setClickable(true);
            holder.getBinding().itemLayout.setOnClickListener(v -> FolderPairsFragment.FolderPairsAdapter.onItemClicked(FolderPairsFragment.FolderPairsAdapter.this, holder, v));

            holder.getBinding().menuButton.setOnClickListener(v ->
                    FolderPairsFragment.FolderPairsAdapter.showItemMenu(FolderPairsFragment.FolderPairsAdapter.this, holder, FolderPairsFragment.this, v));

            return holder;
        }

        private static void onItemClicked(final FolderPairsAdapter adapter, final FolderPairViewHolder holder, View v) {
            if (adapter.itemClickListener != null) {
                // getBindingAdapterPosition gives the row's current position, which can differ
                // from the one it was created at after moves.
                adapter.itemClickListener.onItemClick(v, holder.getBindingAdapterPosition(), holder.getFolderPair());
            }
        }

        private static void showItemMenu(final FolderPairsAdapter adapter, final FolderPairViewHolder holder, final FolderPairsFragment fragment, View v) {
            // The popup is anchored to the clicked menu button and offers edit, delete and sync
            // for this row's pair.
            final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.folder_pair_item, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> FolderPairsAdapter.onItemMenuSelected(adapter, v, holder, fragment, item));
            popupMenu.show();
        }

        /**
         * Returns true for the items it handles, so the popup treats the click as consumed.
         */
        private static boolean onItemMenuSelected(final FolderPairsAdapter adapter, final View v, final FolderPairViewHolder holder, final FolderPairsFragment fragment, final MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.edit_folder_pair) {
                if (adapter.itemClickListener != null) {
                    adapter.itemClickListener.onItemClick(v, holder.getBindingAdapterPosition(), holder.getFolderPair());
                }
                return true;
            }

            if (itemId == R.id.delete_folder_pair) {
                FolderPairsFragment.requestRemoveFolderPair(fragment, holder.getFolderPair());
                return true;
            }

            if (itemId == R.id.sync_folder_pair) {
                FolderPair folderPair = holder.getFolderPair();
                RemoteAccount account = folderPair.getRemoteAccount();
                if (account != null) {
                    SystemInfo systemInfo = SystemInfo.Companion.getInstance();
                    String accountType = account.getAccountType();
                    if (TextUtils.equals(accountType, "SFTP")) {
                        accountType = "FTP";
                    }

                    if (systemInfo.isAccountTypeEnabled(accountType)) {
                        // A sync starts only when none is running, waiting to retry or cancelling;
                        // otherwise the user gets a toast.
                        if (!fragment.getSyncState().isRunning() &&
                                !fragment.getSyncState().isRetryPending() &&
                                !fragment.getSyncState().isCancelling()) {
                            Activity activity = fragment.getHostActivity();
                            // Syncs only this pair, passing its id as the one element of the
                            // array.
                            Utils.INSTANCE.syncNowWithConfirm(activity, new Long[]{folderPair.getId()}, null);
                        } else {
                            Toast.makeText(fragment.getActivity(), R.string.sync_in_progress, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        FolderPairItemBinding itemBinding = holder.getBinding();
                        // As in onEnabledToggled, unchecking fires the row's listener, which
                        // disables the pair and saves the list.
                        itemBinding.enabledSwitch.setChecked(false);
                        String serviceName = accountType;
                        if (TextUtils.equals(accountType, "Nextcloud")) {
                            serviceName = "ownCloud/Nextcloud";
                        } else if (TextUtils.equals(accountType, "FTP")) {
                            serviceName = "FTP/SFTP";
                        }
                        new AlertDialog.Builder(fragment.getHostActivity())
                                .setMessage(systemInfo.getUpgradeRequiredMessage(serviceName))
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.upgrade, (dialog, which) -> {
                                    onMenuUpgradeClicked(fragment, dialog, which);
                                })
                                .show();
                    }
                    return true;
                }
            }

            // Unknown items, and a sync request for a pair with no account, are left unhandled.
            return false;
        }

        private static void onMenuUpgradeClicked(FolderPairsFragment fragment, DialogInterface dialog, int which) {
            AppDialogs.instance.openUpgradeScreen(fragment.getHostActivity());
        }

        /**
         * Each holder is built for one row type; only the binding passed to its constructor is
         * set, and the other two stay null.
         */
        public final class FolderPairViewHolder extends BaseViewHolder {
            private FolderPair folderPair;
            private FolderPairItemBinding folderPairBinding;
            private HeaderItemBinding headerBinding;
            private FooterItemBinding footerBinding;

            public FolderPairViewHolder(FolderPairItemBinding itemBinding) {
                super(itemBinding.getRoot());
                this.folderPairBinding = itemBinding;
            }

            public final FolderPair getFolderPair() {
                return this.folderPair;
            }

            public final void setFolderPair(final FolderPair folderPair) {
                this.folderPair = folderPair;
            }

            public final FolderPairItemBinding getBinding() {
                return this.folderPairBinding;
            }

            public FolderPairViewHolder(HeaderItemBinding itemBinding) {
                super(itemBinding.getRoot());
                this.headerBinding = itemBinding;
            }

            public final HeaderItemBinding getHeaderBinding() {
                return this.headerBinding;
            }

            public FolderPairViewHolder(FooterItemBinding itemBinding) {
                super(itemBinding.getRoot());
                this.footerBinding = itemBinding;
                // The footer's buttons are wired once at creation, since what they do does not
                // depend on the position.
                this.footerBinding.addFolderPairButton.setOnClickListener(v -> onAddClicked(FolderPairsFragment.this, v));
                this.footerBinding.helpButton.setOnClickListener(v -> onHelpClicked(FolderPairsFragment.this, v));
            }

            public final FooterItemBinding getFooterBinding() {
                return this.footerBinding;
            }

            private static void onAddClicked(FolderPairsFragment fragment, View view) {
                FolderPairsFragment.requestAddFolderPair(fragment);
            }

            private static void onHelpClicked(FolderPairsFragment fragment, View view) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    AppDialogs.instance.showHelp(activity);
                }
            }
        }

        /**
         * Only pair rows can be dragged; the header and footer cannot.
         */
        public boolean canDragItem(FolderPairViewHolder holder, int position, int x, int y) {
            return position > 0 && position <= folderPairs.size();
        }

        public ItemMoveRange getDragRange(FolderPairViewHolder viewHolder, int position) {
            // Drops are limited to positions 1 through n, keeping pairs between the header and
            // footer.
            return new ItemMoveRange(1, folderPairs.size());
        }
    }

    /**
     * Carries the flag array from validateFolderExistence to the main-thread subscriber.
     */
    public static final class FolderErrorsEvent {
        private boolean[] folderErrors;

        public FolderErrorsEvent(boolean[] folderErrors) {
            this.folderErrors = folderErrors;
        }

        public final boolean[] getFolderErrors() {
            return this.folderErrors;
        }
    }

    /**
     * Carries no data; its subscriber starts the add flow.
     */
    public static final class AddFolderPairEvent {
    }

    /**
     * Receives the clicked row's view, its current adapter position and its pair.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, FolderPair folderPair);
    }
}
