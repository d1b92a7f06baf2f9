/*
 * Robolectric tests of the upgrade tiers and of how results delivered to the billing purchase
 * listener change the edition. They also cover the change log's upgrade button and the update
 * prompt. purchaseFlowEnds hands a result code and a purchase list to
 * BillingManager.onPurchasesUpdated and idles the looper, and purchase() builds the JSON for one
 * product in a given state. row() scrolls UpgradeActivity's list until the tier's holder exists.
 * The update test points AppUpdateState at a properties file through a system property, then reads
 * the decline backoff from the app_update preferences.
 */
package com.cylenex.autosync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cylenex.autosync.TestCloud;
import com.cylenex.autosync.ads.InterstitialAds;
import com.cylenex.autosync.settings.ChangeLogActivity;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.LicenseManager;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.megasync.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.BillingManager;
import app.ui.Navigator;
import app.ui.Purchases;

/**
 * The upgrade screen and purchases through the billing stand-in, the change log's upgrade button,
 * the update that the server's configuration offers, and that with none no ad and no update is
 * offered.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(String productId, int state) throws Exception {
        // The JSON holds one product id, the given purchase state and acknowledged false, with an
        // empty signature.
        return new Purchase("{\"productIds\":[\"" + productId + "\"],\"purchaseState\":" + state + ",\"acknowledged\":false}", "");
    }

    /** The billing stand-in's test entry: the result of a purchase flow. */
    private static void purchaseFlowEnds(int code, List<Purchase> purchases) {
        // Each call stands for one ended flow, passed to the same BillingManager the app registers
        // with Navigator.
        Navigator.companion.getBillingManager().onPurchasesUpdated(result(code), purchases);
        ShadowLooper.idleMainLooper();
    }

    /** The row of the tier (0 no ads, 1 pro, 2 ultimate) under the list's header. */
    private static View row(UpgradeActivity activity, int tier) {
        // The fragment in android.R.id.content has the list itself as its root view.
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // The adapter position is tier + 1 because position 0 is the header; scrolling first lays
        // the row out, since findViewHolderForAdapterPosition returns null for rows that are not
        // laid out.
        list.scrollToPosition(tier + 1);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(tier + 1).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void upgradeScreenListsTiersAndAPurchaseAttemptEndsUnpaid() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        String[] titles = {app.getString(R.string.upgrade_noads_title), app.getString(R.string.upgrade_pro_title),
                app.getString(R.string.upgrade_ultimate_title)};
        for (int tier = 0; tier < 3; tier++) {
            View row = row(activity, tier);
            assertEquals(titles[tier], text(row, R.id.titleText));
            // A hidden image marks a tier as not owned.
            assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
            // The store gives no price.
            assertEquals("", text(row, R.id.statusText));
        }
        assertEquals(app.getString(R.string.upgrade_noads_description), text(row(activity, 0), R.id.detailText));
        // With no store price, tapping pro's button ends in the not-available toast and records no
        // purchase, so the app stays unpaid and the account type "other" stays disabled.
        row(activity, 1).findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.upgrade_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(Purchases.list().isEmpty());
        assertFalse(LicenseManager.getInstance().isPaid());
        assertFalse(Navigator.accountHolder.current().isAccountTypeEnabled("other"));
    }

    @Test
    public void onlyCompletedPurchasesOfAnEndedFlowChangeTheEdition() throws Exception {
        SystemInfo info = SystemInfo.Companion.getInstance();
        // Three flows that must change nothing: a cancel that carries a purchase, an unavailable
        // result with a null list, and an OK whose purchase has state 2.
        purchaseFlowEnds(BillingClient.BillingResponseCode.USER_CANCELED, Collections.singletonList(purchase("pro", 1)));
        purchaseFlowEnds(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, null);
        purchaseFlowEnds(BillingClient.BillingResponseCode.OK, Collections.singletonList(purchase("pro", 2)));
        assertTrue(Purchases.list().isEmpty());
        assertEquals("free", info.getEdition());

        // An OK flow with a state 1 noads purchase sets the edition to noads without making it
        // pro.
        purchaseFlowEnds(BillingClient.BillingResponseCode.OK, Collections.singletonList(purchase("noads", 1)));
        assertEquals("noads", info.getEdition());
        assertFalse(info.isPro());
        // A later flow adds to the products owned: the discounted ultimate for pro owners.
        purchaseFlowEnds(BillingClient.BillingResponseCode.OK, Collections.singletonList(purchase("ultimate_pro", 1)));
        // noAds stays true after the ultimate_pro purchase, showing that the earlier noads product
        // is kept.
        assertTrue(info.isNoAds());
        assertTrue(info.isUltimate());
        assertEquals("ultimate", info.getEdition());
    }

    @Test
    public void aPurchaseMarksTheTiersOwnedAndHidesTheChangeLogUpgradeButton() throws Exception {
        ActivityController<ChangeLogActivity> changeLog = Robolectric.buildActivity(ChangeLogActivity.class).setup();
        // Before any purchase, the change log shows its "What's new" text and the upgrade button;
        // tapping the button opens UpgradeActivity and finishes the change log.
        assertTrue(((TextView) changeLog.get().findViewById(R.id.textbox)).getText().toString().contains("What's new"));
        View upgradeButton = changeLog.get().findViewById(R.id.upgradeButton);
        assertEquals(View.VISIBLE, upgradeButton.getVisibility());
        upgradeButton.performClick();
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(changeLog.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(changeLog.get().isFinishing());

        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // A single ultimate purchase marks all three rows as purchased and shows their images.
        Navigator.companion.getBillingManager().onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("ultimate", 1)));
        ShadowLooper.idleMainLooper();
        for (int tier = 0; tier < 3; tier++) {
            View row = row(activity, tier);
            assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
            assertEquals(app.getString(R.string.upgrade_purchased), text(row, R.id.statusText));
        }
        assertTrue(LicenseManager.getInstance().isPaid());
        // A change log built after the purchase hides its upgrade button.
        changeLog = Robolectric.buildActivity(ChangeLogActivity.class).setup();
        assertEquals(View.GONE, changeLog.get().findViewById(R.id.upgradeButton).getVisibility());
    }

    @Test
    public void theServersConfigurationOffersTheUpdateUntilDeclinedThreeTimes() throws Exception {
        File config = File.createTempFile("app-config", ".properties");
        // The file declares an update as available with version 99.0, which the checks below take
        // to be newer than the installed app.
        Files.write(config.toPath(), "isAvailable=true\nversion=99.0\n".getBytes());
        System.setProperty("app.config.file", config.getPath());
        AppUpdateState.refresh(); // as at the app's start
        // The property is read by refresh() and cleared right after it, before the main screen is
        // built.
        System.clearProperty("app.config.file");
        MainActivity activity = mainScreen().get();
        assertTrue(AppUpdateChecker.instance.isUpdateAvailable());
        assertTrue(AppUpdateChecker.instance.isUpdateNewer());
        assertTrue(AppUpdateChecker.instance.isUpdatePromptDue());

        // Declining Play's update flow waits 1 day, then 5 days, then never asks again.
        SharedPreferences prefs = app.getSharedPreferences("app_update", Context.MODE_PRIVATE);
        // First decline: askAgainAfter is about now + 86,400,000 ms; second: about now +
        // 432,000,000 ms, each checked within 1000 ms of the expected time.
        long day = TimeUnit.DAYS.toMillis(1);
        for (long wait : new long[] {day, 5 * day}) {
            long now = System.currentTimeMillis();
            activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
            assertFalse(AppUpdateChecker.instance.isUpdatePromptDue());
            assertEquals(now + wait, prefs.getLong("askAgainAfter", 0), 1000);
        }
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // The third decline stores -1, after which the prompt is no longer due.
        assertEquals(-1, prefs.getLong("askAgainAfter", 0));
        assertFalse(AppUpdateChecker.instance.isUpdatePromptDue());
    }

    private ActivityController<MainActivity> mainScreen() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // Granting all-files access and signing an account in keeps the main screen from
        // redirecting to the permission or login screen.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SyncSettings.getInstance().setSetupNeeded(false);
        new TestCloud().signedIn("ann@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void mainScreenShowsNoAdAndOffersNoUpdate() throws Exception {
        MainActivity activity = mainScreen().get();
        InterstitialAds.Companion.getInstance().preloadIfNeeded();
        // No last_show_timestamp entry in the interstitial_ads preferences, checked below, shows
        // that the call displayed no ad.
        InterstitialAds.Companion.getInstance().showIfWanted(activity);
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup banner = activity.findViewById(R.id.ad_view);
        assertEquals(View.GONE, banner.getVisibility());
        // The banner is gone and has no ad view added to it.
        assertEquals(0, banner.getChildCount());
        assertFalse(app.getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE).contains("last_show_timestamp"));

        // No update is known: none is offered, and a decline records nothing.
        assertFalse(AppUpdateChecker.instance.isUpdateAvailable());
        assertFalse(AppUpdateChecker.instance.isUpdatePromptDue());
        // With no update known, a decline writes nothing to the app_update preferences.
        AppUpdateChecker.instance.recordUpdateDeclined();
        assertTrue(app.getSharedPreferences("app_update", Context.MODE_PRIVATE).getAll().isEmpty());
        // Nothing was started and the main screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
