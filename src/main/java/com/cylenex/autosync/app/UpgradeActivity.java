/*
 * Shows UpgradeFragment as the whole content, with an up arrow that just finishes the activity.
 */
package com.cylenex.autosync.app;

import android.os.Bundle;

import com.cylenex.megasync.R;

/**
 * The upgrade screen opened from menus and dialogs: the upgrade list without its menu.
 */
public class UpgradeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_upgrade);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new UpgradeFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
