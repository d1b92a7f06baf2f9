/*
 * Lets the user pick an account and then walk its folders. Each row's target is an account, a
 * folder path, or null for the account list. Listing and folder creation run on a single
 * background executor and post results back with runOnUiThread; showFolder drops a result if the
 * activity is finishing or another account, or the account list, was opened meanwhile.
 * DirChooserModel holds what is shown, and update pushes it to the bound layout and refreshes the
 * adapter over the shared rows list.
 */
package com.cylenex.autosync.dirchooser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.megasync.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.Logger;
import app.ui.RemoteAccount;
import app.ui.RemoteDirChooserBinding;
import app.ui.RemoteFile;

/**
 * Picks a folder in a cloud account, and the account when there are several. Extras in:
 * "currentAccountId" and "currentDir" (the folder chosen before), "currentDirExist" (false when
 * that folder is known to be missing), "defaultNewFolderName" (offered for a new folder). Result
 * RESULT_OK with "selectedDir" (the folder's path) and "currentAccountId". The account's folders
 * are listed and created off the main thread.
 */
public final class RemoteDirChooser extends BaseActivity {
    /**
     * With one thread, listings and creations run one after another in the order they were
     * requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<DirListAdapter.Row> rows = new ArrayList<>();
    private final DirChooserModel model = new DirChooserModel();
    private RemoteDirChooserBinding binding;
    private DirListAdapter adapter;
    private String defaultNewFolderName;

    /**
     * What the chooser shows: the account and folder (no account: the list of accounts), whether
     * a folder is loading, and a message.
     */
    public static final class DirChooserModel {
        /**
         * The model's fields are written only on the main thread; background tasks work on copies
         * they captured.
         */
        private RemoteAccount account;
        /**
         * This stays null until a listing succeeds, so canSelect is false while loading and after
         * a failed listing.
         */
        private String currentDir;
        private boolean loading;
        private String message;

        public RemoteAccount getAccount() {
            return account;
        }

        public boolean isLoading() {
            return loading;
        }

        public String getMessage() {
            return message;
        }

        /** The account's name and the listed folder as the account shows paths; empty for the account list. */
        public String getDisplayPath() {
            if (account == null) {
                return "";
            }
            String name = account.getDisplayName();
            // For an account shown as "Work" listing "/Photos", the result is "Work: " followed by
            // the connection's display form of "/Photos".
            return currentDir == null ? name : name + ": " + account.getRemoteConnection().toDisplayPath(currentDir);
        }

        /** A folder may be chosen or created once it has been listed from a connected account. */
        public boolean canSelect() {
            return account != null && account.isConnected() && !loading && currentDir != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.selectRemoteFolder);
        binding = RemoteDirChooserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        adapter = new DirListAdapter(this, rows);
        binding.dirList.setAdapter(adapter);
        binding.dirList.setOnItemClickListener((parent, view, position, id) -> onRowClicked(rows.get(position)));
        binding.newFolderButton.setOnClickListener(v ->
                DirListAdapter.askNewFolderName(this, defaultNewFolderName, this::createFolder));
        binding.selectButton.setOnClickListener(v -> select());

        Intent intent = getIntent();
        defaultNewFolderName = intent.getStringExtra("defaultNewFolderName");
        RemoteAccount account = RemoteAccount.findById(intent.getStringExtra("currentAccountId"));
        // With exactly one account, a missing or unknown id still opens that account. With
        // several, the account list is shown.
        if (account == null && RemoteAccount.count() == 1) {
            account = RemoteAccount.getDefault();
        }
        String dir = intent.getStringExtra("currentDir");
        if (account == null) {
            showAccounts();
        } else if (dir == null || dir.isEmpty()) {
            open(account, "/", null);
        } else if (!intent.getBooleanExtra("currentDirExist", true)) {
            // The folder chosen before is missing: its parent is shown.
            open(account, parentOf(dir), getString(R.string.folder_not_found));
        } else {
            open(account, dir, null);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the one that is running.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private static String parentOf(String path) {
        // "/a/b" gives "/a", "/a" gives "/", and "/", which has no parent, stays "/".
        String parent = new File(path).getParent();
        return parent == null ? "/" : parent;
    }

    private static String childOf(String path, String name) {
        // "/" with "x" gives "/x"; "/a" with "x" gives "/a/x".
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    private void update() {
        // Handing the same model to the binding again makes the layout read its getters anew.
        binding.setDirChooser(model);
        adapter.notifyDataSetChanged();
    }

    private void showAccounts() {
        model.account = null;
        model.currentDir = null;
        model.loading = false;
        model.message = null;
        setTitle(R.string.selectAccount);
        rows.clear();
        for (RemoteAccount account : RemoteAccount.getRemoteAccounts()) {
            rows.add(new DirListAdapter.Row(R.layout.dir_chooser_account_item, account.getIconResId(),
                    account.getDisplayName(), account.getCloudName(), account));
        }
        update();
    }

    /**
     * Lists the folders of dir, going up to the nearest folder that exists. The message is shown
     * above the list.
     */
    private void open(RemoteAccount account, String dir, String message) {
        setTitle(R.string.selectRemoteFolder);
        model.account = account;
        // Clearing currentDir first keeps select and folder creation off until the listing
        // arrives.
        model.currentDir = null;
        model.message = message;
        rows.clear();
        // A disconnected account is not listed. Only the root ".." row is offered, which leads to
        // the accounts when there are several.
        if (!account.isConnected()) {
            model.loading = false;
            model.message = getString(R.string.account_not_connected);
            addParentRow(account, "/");
            update();
            return;
        }
        // While loading is true, row clicks and select are ignored until showFolder clears it.
        model.loading = true;
        update();
        executor.execute(() -> {
            // Local copies are used because the climb below changes path and note, and a lambda
            // can use only effectively final locals.
            String path = dir;
            String note = message;
            List<RemoteFile> entries = null;
            try {
                entries = account.getRemoteConnection().listFolder(path, false);
                // A null listing is taken as a missing folder, so the loop climbs, for example
                // from "/a/b" to "/a" with the not-found note. It stops at "/", where a null
                // listing leaves entries null.
                while (entries == null && !"/".equals(path)) {
                    path = parentOf(path);
                    note = getString(R.string.folder_not_found);
                    entries = account.getRemoteConnection().listFolder(path, false);
                }
            } catch (Exception e) {
                Logger.error("Cannot list remote folder {}", path, e);
                note = getString(R.string.listFolderFailed);
            }
            String shownPath = path;
            String shownNote = note;
            List<RemoteFile> shownEntries = entries;
            // These final copies carry the result into the main-thread lambda.
            runOnUiThread(() -> showFolder(account, shownPath, shownEntries, shownNote));
        });
    }

    private void showFolder(RemoteAccount account, String path, List<RemoteFile> entries, String message) {
        // A result is dropped if the activity is finishing or the model now holds another account,
        // or none.
        if (isFinishing() || model.account != account) {
            return;
        }
        model.loading = false;
        model.message = message;
        rows.clear();
        addParentRow(account, path);
        // A failed listing shows only the ".." row and leaves currentDir null, so nothing can be
        // chosen.
        if (entries != null) {
            model.currentDir = path;
            List<RemoteFile> folders = new ArrayList<>();
            for (RemoteFile entry : entries) {
                if (entry.isFolder()) {
                    folders.add(entry);
                }
            }
            folders.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (RemoteFile folder : folders) {
                rows.add(new DirListAdapter.Row(R.layout.dir_chooser_item, R.drawable.ic_folder,
                        folder.getName(), null, childOf(path, folder.getName())));
            }
        }
        update();
    }

    /** The ".." row: the parent folder, or from the top folder the list of accounts if there are several. */
    private void addParentRow(RemoteAccount account, String path) {
        if (!"/".equals(path)) {
            rows.add(new DirListAdapter.Row(R.layout.dir_chooser_item, R.drawable.ic_folder_up,
                    "..", null, parentOf(path)));
        } else if (RemoteAccount.count() > 1) {
            rows.add(new DirListAdapter.Row(R.layout.dir_chooser_item, R.drawable.ic_folder_up,
                    "..", null, null));
        }
    }

    private void onRowClicked(DirListAdapter.Row row) {
        // Clicks are ignored while a listing or a creation is running.
        if (model.loading) {
            return;
        }
        if (row.target instanceof RemoteAccount) {
            open((RemoteAccount) row.target, "/", null);
        } else if (row.target instanceof String) {
            open(model.account, (String) row.target, null);
        } else {
            showAccounts();
        }
    }

    private void createFolder(String name) {
        RemoteAccount account = model.account;
        // The path is built from the folder listed at the moment of the click, before the work
        // moves to the background.
        String path = childOf(model.currentDir, name);
        model.loading = true;
        update();
        executor.execute(() -> {
            boolean created;
            try {
                // A non-null result from createFolder counts as success.
                created = account.getRemoteConnection().createFolder(path) != null;
            } catch (Exception e) {
                Logger.error("Cannot create remote folder {}", path, e);
                created = false;
            }
            boolean done = created;
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                if (done) {
                    open(account, path, null);
                } else {
                    Toast.makeText(this, R.string.createFolderFailed, Toast.LENGTH_LONG).show();
                    // Listing the current folder again also clears the loading state that was set
                    // above.
                    open(account, model.currentDir, null);
                }
            });
        });
    }

    private void select() {
        // Does nothing unless a folder of a connected account is listed and no task is running.
        if (!model.canSelect()) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("selectedDir", model.currentDir);
        result.putExtra("currentAccountId", model.account.getAccountId());
        setResult(RESULT_OK, result);
        finish();
    }
}
