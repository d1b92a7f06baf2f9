/*
 * Robolectric tests drive the main screen through its tab pager, toolbar menu and buttons, and
 * check which activity or service each action starts. They also cover the account list and the
 * redirects to the permission and login screens. setUp marks setup as done and signs in one
 * account through TestCloud, so each MainActivity built by start() stays open with four tabs.
 * After most actions the tests idle the main looper so that messages posted by the screen run
 * before the checks. await() polls for results that come from other threads. Helpers read state
 * back from the views, and tapMenu, confirmDialog and nextActivity perform and check the common
 * interactions.
 */
package com.cylenex.autosync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.folderpair.FolderPairEditActivity;
import com.cylenex.autosync.settings.AccountListActivity;
import com.cylenex.autosync.settings.ConnectAccountActivity;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.mega.MegaLoginActivity;
import com.cylenex.megasync.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.Navigator;
import app.ui.RemoteAccount;

/**
 * The main screen with its tabs, buttons and menu; the account list; the upgrade tab's edition
 * rule.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The current test's application, used for string resources and for the shadow's record of
     * started services.
     */
    private Application app;
    /**
     * Kept after setUp so that a later step can sign a second account in on the same cloud.
     */
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        SyncSettings.getInstance().setSetupNeeded(false);
        cloud = new TestCloud();
        // Without an account the main screen finishes and opens MegaLoginActivity, as the last
        // redirect test shows, so every test that expects a live main screen depends on this
        // sign-in.
        cloud.signedIn("ann@example.com");
    }

    private ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, and
        // the idle afterwards runs the messages queued during those steps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static List<String> tabTitles(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing, so the list
            // comparison fails with a readable message.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private static boolean shows(View view, String text) {
        // Only VISIBLE counts, so an INVISIBLE or GONE view hides its whole subtree even if a
        // child is marked visible; ancestors above the given view are not checked.
        if (view.getVisibility() != View.VISIBLE) return false;
        // A substring is enough, so a short name matches a text that shows the full account
        // address.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Waits (bounded) for background work whose result reaches the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 20 ms sleep, about four seconds in all, and each round idles the
        // main looper so results handed over from background threads reach the views.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle and then the assert, so a condition met only during the final sleep still
        // passes, while one that is never met fails the test.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static View page(Activity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Returns null when the fragment at that index has no view, which is the case for pages
        // the pager has not created.
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    @Test
    public void mainScreenShowsFourTabsWithTheirContent() {
        MainActivity activity = start().get();
        // A finishing activity would mean it redirected to the permission or login screen.
        assertFalse(activity.isFinishing());
        assertEquals(List.of(app.getString(R.string.label_status), app.getString(R.string.label_sync_history),
                app.getString(R.string.label_synced_folders), app.getString(R.string.label_upgrade)), tabTitles(activity));
        // Status: the connected account; Sync history: its list; Synced folders; Upgrade: the tiers.
        assertTrue(shows(page(activity, 0), "ann"));
        // Only the list's presence is checked here; its contents are checked by the sync history
        // test.
        assertNotNull(page(activity, 1).findViewById(R.id.recycler_view));
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // By default ViewPager keeps only the pages next to the current one, so pages 2 and 3 get
        // views only once the pager has moved to index 2.
        ShadowLooper.idleMainLooper();
        assertTrue(shows(page(activity, 2), app.getString(R.string.autosync)));
        assertTrue(shows(page(activity, 3), app.getString(R.string.upgrade_pro_title)));
    }

    /** Selects a tab and picks an item of the menu the screen then shows, as a tap does. */
    private void tapMenu(Activity activity, int tab, int itemId) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(itemId);
        // The failure message names the tab and the item's resource entry, so a missing item shows
        // which tab lacked it.
        assertNotNull("tab " + tab + " shows " + app.getResources().getResourceEntryName(itemId), item);
        assertTrue(item.isVisible());
        // performIdentifierAction returns false when no item with that id runs an action, so the
        // assert shows that the tap was handled.
        assertTrue(menu.performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String nextActivity(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // see starts in order and never see the same intent twice.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent().getClassName();
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertSyncServiceStarted() {
        // Like activities, the started service is taken off the shadow's queue, so each check
        // consumes one start.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void buttonsAndMenuItemsDoWhatTheySay() {
        MainActivity activity = start().get();
        // Clears the starts recorded while the screen was built, so the service found later can
        // only come from the button.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.start_sync_button).performClick();
        ShadowLooper.idleMainLooper();
        confirmDialog(); // sync over mobile data too
        assertSyncServiceStarted();
        View stop = activity.findViewById(R.id.stop_sync_button);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        // The stop button's effect is read from the SyncState singleton, which later tests reset
        // through TestSyncApp.
        assertTrue(SyncState.Companion.getInstance().isCancelling());

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        View add = activity.findViewById(R.id.add_sync_pair_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FolderPairEditActivity.class.getName(), nextActivity(activity));
        // The free edition has one folder pair: once there is one, the add button goes.
        FolderPair.Companion.savePairs(Collections.singletonList(new FolderPair(RemoteAccount.getDefault())));
        // idleFor moves the looper clock on by one second and runs delayed messages that fall due
        // in that time, so a delayed refresh of the tab takes effect before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, add.getVisibility());

        // tapMenu selects the tab first, so each item is checked on the menu that this tab's
        // toolbar shows.
        tapMenu(activity, 0, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), nextActivity(activity));
        tapMenu(activity, 2, R.id.upgrade);
        assertEquals(UpgradeActivity.class.getName(), nextActivity(activity));
        tapMenu(activity, 3, R.id.helpMenu);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens a VIEW intent whose data is exactly the URL that AppDialogs gives.
        assertEquals(AppDialogs.instance.getHelpUrl(), help.getDataString());
    }

    @Test
    public void syncDeclinedOverMobileDataLeavesMobileDataBarred() {
        MainActivity activity = start().get();
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.start_sync_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining the mobile data question starts no service and leaves cellular sync barred.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(SyncState.Companion.getInstance().getCellularAllowed());

        // The question comes back on the next start, so one decline does not suppress it;
        // accepting then starts the service and allows cellular sync.
        activity.findViewById(R.id.start_sync_button).performClick();
        ShadowLooper.idleMainLooper();
        confirmDialog();
        assertSyncServiceStarted();
        assertTrue(SyncState.Companion.getInstance().getCellularAllowed());
    }

    @Test
    public void syncMenuItemOfEachTabStartsAndStopsTheSync() {
        MainActivity activity = start().get();
        // With the question turned off, tapping sync starts the service directly without any
        // dialog to confirm.
        SyncSettings.getInstance().setAskBeforeCellularSync(false);
        SyncState state = SyncState.Companion.getInstance();
        // Indexes 0 to 3 cover the four tabs, and each must offer the same item id.
        for (int tab = 0; tab < 4; tab++) {
            shadowOf(app).clearStartedServices();
            tapMenu(activity, tab, R.id.syncMenu);
            assertSyncServiceStarted();
            // The second tap on the same item acts as stop and marks the sync as cancelling.
            tapMenu(activity, tab, R.id.syncMenu);
            assertTrue(state.isCancelling());
            // Without the reset and the cleared running flag, the next tab's first tap would find
            // a sync in progress and stop it instead of starting one.
            state.reset(); // the sync has ended
            state.setRunning(false);
        }
    }

    @Test
    public void syncHistoryListsEventsAndItsMenuFiltersAndClears() throws Exception {
        Thread logger = new Thread(() -> {
            SyncEventDb.getInstance().logEvent("first message");
            SyncEventDb.getInstance().logRecord(713, "skipped note", System.currentTimeMillis());
        });
        // The events are logged on their own thread, which is joined before the screen starts, so
        // both rows exist in SyncEventDb when the tab loads.
        logger.start();
        logger.join();
        MainActivity activity = start().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView list = page(activity, 1).findViewById(R.id.recycler_view);
        // The list is filled from background work, so the check polls rather than reading the list
        // once.
        await(() -> shows(list, "first message"));
        // The record logged through logRecord is hidden by the default recent view, and only the
        // show-all item reveals it.
        assertFalse(shows(list, "skipped note"));

        tapMenu(activity, 1, R.id.action_show_all_events);
        await(() -> shows(list, "skipped note"));
        tapMenu(activity, 1, R.id.action_show_recent_events);
        // Switching back to the recent view hides the record again.
        await(() -> !shows(list, "skipped note"));
        // A new event while the tab is shown appears at the top.
        logger = new Thread(() -> SyncEventDb.getInstance().logEvent("second message"));
        logger.start();
        logger.join();
        await(() -> shows(list, "second message"));

        tapMenu(activity, 1, R.id.action_clear_events);
        // Clearing must remove both messages, the one logged before the screen opened and the one
        // logged while it was shown.
        await(() -> !shows(list, "first message") && !shows(list, "second message"));
    }

    @Test
    public void upgradeTabGoesWhenAPurchaseMakesTheAppPaid() throws Exception {
        ActivityController<MainActivity> controller = start();
        // The free edition shows all four tabs, the upgrade tab included.
        assertEquals(4, tabTitles(controller.get()).size());
        // The billing stand-in's test entry: the app's purchase listener hears of a purchase.
        Purchase purchase = new Purchase("{\"productIds\":[\"pro\"],\"purchaseState\":1,\"acknowledged\":true}", "");
        Navigator.companion.getBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // The idle lets the purchase's effect reach the screen before its tabs are read again.
        ShadowLooper.idleMainLooper();
        List<String> titles = tabTitles(controller.get());
        // Exactly one tab goes, and it is the Upgrade tab.
        assertEquals(3, titles.size());
        assertFalse(titles.contains(app.getString(R.string.label_upgrade)));
    }

    @Test
    public void withoutStorageAccessOrAccountTheMainScreenLeadsToThem() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // With all-files access ignored for this app's uid, the main screen finishes at once and
        // opens RequestPermissionsActivity.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = start().get();
        assertTrue(main.isFinishing());
        assertEquals(RequestPermissionsActivity.class.getName(), nextActivity(main));
        ActivityController<RequestPermissionsActivity> ask = Robolectric.buildActivity(RequestPermissionsActivity.class).setup();
        // The positive button of the permission dialog sends the user to the system settings page
        // for all-files access.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", shadowOf(ask.get()).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After access is allowed, a pause and resume of the permission screen is enough for it to
        // notice and open MainActivity.
        ask.pause().resume();
        assertEquals(MainActivity.class.getName(), nextActivity(ask.get()));

        // With the default account removed, the main screen finishes again, now leading to
        // MegaLoginActivity.
        RemoteAccount.remove(RemoteAccount.getDefault());
        main = start().get();
        assertTrue(main.isFinishing());
        assertEquals(MegaLoginActivity.class.getName(), nextActivity(main));
    }

    @Test
    public void accountListListsAddsAndRemovesAccounts() throws Exception {
        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.account_list);
        // The only row is the account that setUp signed in.
        assertEquals(1, list.getChildCount());
        assertTrue(shows(list, "ann"));

        activity.findViewById(R.id.add_account_button).performClick();
        assertEquals(ConnectAccountActivity.class.getName(), nextActivity(activity));
        ConnectAccountActivity connect = Robolectric.buildActivity(ConnectAccountActivity.class).setup().get();
        ((ViewGroup) connect.findViewById(R.id.cloud_list)).getChildAt(1).performClick();
        assertEquals(MegaLoginActivity.class.getName(), nextActivity(connect));
        // Signing a second account in, then idling, finishes the connect screen and adds a second
        // row to the account list, which is still open.
        cloud.signedIn("bob@example.com");
        ShadowLooper.idleMainLooper();
        assertTrue(connect.isFinishing());
        assertEquals(2, list.getChildCount());

        // Removing the first row asks for confirmation first, and the list shrinks only after
        // that; await allows for the removal to be applied later.
        list.getChildAt(0).findViewById(R.id.remove_account_button).performClick();
        ShadowLooper.idleMainLooper();
        confirmDialog();
        await(() -> list.getChildCount() == 1);
        assertTrue(shows(list, "bob"));
        // The remaining account shows both in the list and in RemoteAccount's count.
        assertEquals(1, RemoteAccount.count());
    }
}
