/*
 * Lists the persisted URI permissions from SdCardPermissions.getPersistedUris, one row per URI
 * string, and releases one after a confirmation. The permissions list and the adapter rows are
 * filled in the same order, so a clicked row position indexes straight into permissions. After a
 * release, refresh reloads both, and the released entry drops out.
 */
package com.cylenex.autosync.settings;

import android.content.Intent;
import android.content.UriPermission;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.SdCardPermissions;
import com.cylenex.megasync.R;

import java.util.List;

/**
 * Lists the folders (on SD cards) the app was given lasting write access to; tapping one gives
 * that access up.
 */
public class SdCardAccessActivity extends BaseActivity {
    private ArrayAdapter<String> adapter;
    /**
     * Replaced by each refresh; it must stay in step with the adapter for the click handler's
     * position lookup.
     */
    private List<UriPermission> permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_title_sd_card_access);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> confirmRelease(permissions.get(position)));
        setContentView(listView);
        refresh();
    }

    private void refresh() {
        permissions = SdCardPermissions.getPersistedUris();
        // Cleared before refilling; otherwise every URI would be listed again below the old rows.
        adapter.clear();
        for (UriPermission permission : permissions) {
            adapter.add(permission.getUri().toString());
        }
    }

    private void confirmRelease(UriPermission permission) {
        new AlertDialog.Builder(this)
                .setTitle(permission.getUri().toString())
                .setMessage(R.string.sd_card_release_access)
                .setPositiveButton(R.string.okLabel, (dialog, which) -> {
                    // Rebuilds the access flags this permission holds. Read and write give both
                    // flags ORed together, and read only gives just the read flag, so the release
                    // covers the access that was held.
                    int flags = (permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                            | (permission.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
                    getContentResolver().releasePersistableUriPermission(permission.getUri(), flags);
                    refresh();
                })
                .setNegativeButton(R.string.cancelLabel, null)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes this screen.
        finish();
        return true;
    }
}
