/*
 * Shows either the mounted storages (currentDir null) or one folder's subfolders, as rows for
 * DirListAdapter. A row's target is a path to open, or null to return to the storages. open climbs
 * to the nearest existing folder before listing it. currentDir is both what select returns and
 * where new folders go, so both buttons are off while the storages are shown.
 */
package com.cylenex.autosync.dirchooser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.megasync.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.Codes;
import app.ui.StorageEntry;
import app.ui.UnifiedFile;

/**
 * Picks a folder on the device's storages. Extras in: "currentDir" (the folder chosen before, ""
 * when none), "currentDirExist" (false when that folder is missing), "defaultNewFolderName"
 * (offered for a new folder). Result RESULT_OK with "selectedDir", the folder's absolute path.
 */
public final class LocalDirChooser extends BaseActivity {
    /**
     * The adapter wraps this same list. Each screen clears and refills it, then calls
     * notifyDataSetChanged.
     */
    private final List<DirListAdapter.Row> rows = new ArrayList<>();
    private DirListAdapter adapter;
    private TextView currentPath;
    private TextView message;
    private Button newFolderButton;
    private Button selectButton;
    /**
     * This is null while the storages are listed; otherwise it is the listed folder's absolute
     * path.
     */
    private String currentDir;
    private String defaultNewFolderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.selectLocalFolder);
        setContentView(R.layout.dir_chooser_activity);
        currentPath = findViewById(R.id.currentPath);
        message = findViewById(R.id.message);
        newFolderButton = findViewById(R.id.newFolderButton);
        selectButton = findViewById(R.id.selectButton);
        adapter = new DirListAdapter(this, rows);
        ListView dirList = findViewById(R.id.dirList);
        dirList.setAdapter(adapter);
        // The position indexes rows directly, since the adapter holds this list.
        dirList.setOnItemClickListener((parent, view, position, id) -> onRowClicked(rows.get(position)));
        newFolderButton.setOnClickListener(v ->
                DirListAdapter.askNewFolderName(this, defaultNewFolderName, this::createFolder));
        selectButton.setOnClickListener(v -> select());

        Intent intent = getIntent();
        defaultNewFolderName = intent.getStringExtra("defaultNewFolderName");
        String dir = intent.getStringExtra("currentDir");
        // Both a missing and an empty currentDir start at the storages.
        if (TextUtils.isEmpty(dir)) {
            showStorages();
        } else {
            // currentDirExist defaults to true. When it is false, the not-found note is shown from
            // the start; open also sets that note if it has to climb.
            open(dir, intent.getBooleanExtra("currentDirExist", true) ? null : getString(R.string.folder_not_found));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    private void showStorages() {
        currentDir = null;
        currentPath.setText(R.string.storages);
        showMessage(null);
        newFolderButton.setEnabled(false);
        selectButton.setEnabled(false);
        rows.clear();
        for (StorageEntry storage : StorageUtils.INSTANCE.getStorages()) {
            // Unmounted storages and those without a path are left out. A storage's path serves as
            // both its detail line and its target.
            if (storage.isMounted() && storage.path() != null) {
                rows.add(new DirListAdapter.Row(R.layout.dir_chooser_storage_item, storageIcon(storage),
                        storage.label(), storage.path(), storage.path()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static int storageIcon(StorageEntry storage) {
        // Any type other than SD card or USB gets the internal storage icon.
        switch (storage.storageType()) {
            case Codes.SD_CARD_TYPE:
                return Codes.SD_CARD_ICON;
            case Codes.USB_TYPE:
                return Codes.USB_ICON;
            default:
                return Codes.INTERNAL_STORAGE_ICON;
        }
    }

    /**
     * Lists the folders of dir, going up to the nearest folder that exists; the storages when none
     * does. The message is shown above the list.
     */
    private void open(String dir, String note) {
        UnifiedFile folder = new UnifiedFile(dir);
        // The loop climbs through parent paths. If "/storage/emulated/0/A/B" is missing but A
        // exists, A is listed with the not-found note. If no parent is left, the storages are
        // shown instead.
        while (!folder.isDirectory()) {
            String parent = new File(folder.getFullPath()).getParent();
            if (parent == null) {
                showStorages();
                showMessage(getString(R.string.folder_not_found));
                return;
            }
            folder = new UnifiedFile(parent);
            // The caller's note is replaced as soon as one step up is taken.
            note = getString(R.string.folder_not_found);
        }
        currentDir = folder.getFullPath();
        currentPath.setText(StorageUtils.abbreviatePath(currentDir));
        showMessage(note);
        newFolderButton.setEnabled(true);
        selectButton.setEnabled(true);
        rows.clear();
        // The storage's top folder leads back to the list of storages.
        StorageEntry storage = StorageUtils.INSTANCE.findVolumeByPath(currentDir);
        // A folder with no matching storage also counts as a root, so its ".." leads back to the
        // storages.
        boolean storageRoot = storage == null || new File(currentDir).equals(new File(storage.path()));
        // A null target at a root makes onRowClicked show the storages.
        rows.add(new DirListAdapter.Row(R.layout.dir_chooser_item, R.drawable.ic_folder_up, "..", null,
                storageRoot ? null : new File(currentDir).getParent()));
        List<UnifiedFile> folders = new ArrayList<>();
        // When listFiles returns null, only the ".." row is shown.
        UnifiedFile[] files = folder.listFiles();
        if (files != null) {
            for (UnifiedFile file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                }
            }
        }
        // Folders are sorted by name without regard to case.
        folders.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (UnifiedFile file : folders) {
            rows.add(new DirListAdapter.Row(R.layout.dir_chooser_item, R.drawable.ic_folder, file.getName(),
                    null, file.getFullPath()));
        }
        adapter.notifyDataSetChanged();
    }

    private void onRowClicked(DirListAdapter.Row row) {
        // A null target comes only from ".." at a root; storage rows carry their path.
        if (row.target == null) {
            showStorages();
        } else {
            open((String) row.target, null);
        }
    }

    private void createFolder(String name) {
        UnifiedFile folder = new UnifiedFile(new File(currentDir, name));
        // On success the new folder is opened; on failure a toast appears and the list stays as it
        // was.
        if (folder.mkdirs()) {
            open(folder.getFullPath(), null);
        } else {
            Toast.makeText(this, R.string.createFolderFailed, Toast.LENGTH_LONG).show();
        }
    }

    private void select() {
        // currentDir is null while the storages are shown, and then nothing is returned.
        if (currentDir == null) {
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("selectedDir", currentDir));
        finish();
    }
}
