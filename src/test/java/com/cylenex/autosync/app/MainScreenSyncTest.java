/*
 * Runs a real upload-only sync from MainActivity, using the folder, file and pair helpers of
 * SyncTestBase. It then checks the toolbar sync item's title, the storage used on the Status tab
 * and in AccountListActivity, and the last-sync text across a stop and restart. runStartedSync()
 * drives the sync the screen started, so its effects are read after it returns.
 */
package com.cylenex.autosync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.cylenex.autosync.settings.AccountListActivity;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncTestBase;
import com.cylenex.megasync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Syncs started from the main screen's start button, as the Status tab and the menu follow them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSyncTest extends SyncTestBase {

    /**
     * The sync item's title switches between the start and stop labels, which is how the tests
     * read whether a sync is under way.
     */
    private String syncItemTitle(MainActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return String.valueOf(menu.findItem(R.id.syncMenu).getTitle());
    }

    private void startSync(MainActivity activity) {
        activity.findViewById(R.id.start_sync_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusTabAndSyncItemFollowSyncs() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        SyncSettings.getInstance().setSetupNeeded(false);
        SyncSettings.getInstance().setAskBeforeCellularSync(false);
        // One file of 200,000 bytes is written, large enough to change the used-storage figure
        // checked below.
        write(local, "big.txt", "x".repeat(200_000));
        save(SyncMethod.UPLOAD_ONLY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        TextView lastSync = activity.findViewById(R.id.last_sync_text);
        TextView account = activity.findViewById(R.id.account_text);
        String before = account.getText().toString();
        // A first start with a folder pair and no sync yet starts one; the Status tab ends on screen.
        for (int tab : new int[] {2, 1, 0}) {
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
            ShadowLooper.idleMainLooper();
            assertEquals("tab " + tab, app.getString(R.string.menu_stop_sync), syncItemTitle(activity));
        }
        runStartedSync();
        ShadowLooper.idleMainLooper();
        // Once the sync has run, the item goes back to the start label.
        assertEquals(app.getString(R.string.menu_sync), syncItemTitle(activity));
        // The upload counts in the used storage of the Status tab and of the account list.
        String after = account.getText().toString();
        // The 200,000 uploaded bytes divided by 1024 give about 195.3, the figure that both the
        // Status tab and the account list must contain.
        assertTrue(after, !after.equals(before) && after.contains("195"));
        ViewGroup accounts = Robolectric.buildActivity(AccountListActivity.class).setup().get().findViewById(R.id.account_list);
        // A freshly built account list shows the same figure in its first row.
        assertTrue(((TextView) accounts.getChildAt(0).findViewById(R.id.account_details)).getText().toString().contains("195"));

        String previous = lastSync.getText().toString();
        // Settings opens over the main screen and closes again.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.menu_sync), syncItemTitle(activity));
        startSync(activity);
        assertEquals(app.getString(R.string.menu_stop_sync), syncItemTitle(activity));
        // Starting the second sync leaves the last-sync text as it was, and that text is not the
        // never-synced one because the first sync finished.
        assertEquals(previous, lastSync.getText().toString());
        assertTrue(previous, !previous.equals(app.getString(R.string.status_never_synced)));
        runStartedSync();
    }
}
