/*
 * Runs the app's main screen: a tabbed pager with status, sync history and folder pair pages, an
 * extra upgrade page on non-pro installs, floating buttons and a banner ad. onStart checks, in
 * order, that setup is done, permissions are granted and an account is connected, and may start an
 * in-app update check through the Play Core library. onResume runs one-time and recurring checks,
 * then takes one branch: a sync confirmation, or else the first of a pending announcement, a
 * battery warning or a review request. EventBus delivers sync state changes between onStart and
 * onStop, and these refresh the buttons and the menu. Update install progress arrives through the
 * registered InstallStateUpdatedListener and ends in completeUpdate or an install snackbar.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.tasks.Task;
import com.cylenex.autosync.ads.AdManager;
import com.cylenex.autosync.folderpair.FolderPairsFragment;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.setup.SetupActivity;
import com.cylenex.autosync.status.StatusFragment;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventFragment;
import com.cylenex.autosync.util.BatteryOptimizer;
import com.cylenex.autosync.util.DeviceUtils;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;
import com.cylenex.megasync.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.AppContextHolder;
import app.ui.BillingManager;
import app.ui.ConnectivityChecker;
import app.ui.Logger;
import app.ui.LoggingAdListener;
import app.ui.MainActivityBinding;
import app.ui.MenuController;
import app.ui.NotificationHelper;
import app.ui.RemoteAccount;
import tt.Announcements;
import tt.DeviceCheck;
import tt.LaunchCheck;
import tt.RatingHelper;
import tt.ReminderCheck;

/**
 * The app's main activity.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        InstallStateUpdatedListener {

    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult matches on it to tell the
     * update flow's result apart from other results.
     */
    private static int updateRequestCode = 1;

    SharedPreferences prefs;

    /**
     * Assigned nowhere in this class, yet read from onCreate onward for the ad, rating and pro
     * checks, so it must already be set when onCreate runs.
     */
    SystemInfo systemInfo;

    /**
     * Also assigned nowhere in this class; updateFabVisibility reads it during onCreate, so it
     * must already be set by then.
     */
    SyncState syncState;

    /**
     * Time the last in-app review flow completed.
     */
    private long reviewRequestTime;

    /**
     * Set by the ad listener once a banner arrives and cleared when loadAd cannot load;
     * onPageSelected shows the ad view only while it is true.
     */
    private boolean adLoaded = false;
    /**
     * Set by checkBatteryKill in onCreate and cleared by maybeShowBatteryWarning when it shows the
     * snackbar, so the warning appears on at most one resume per activity instance.
     */
    private boolean showBatteryWarning = false;

    private boolean adsEnabled;
    private RatingHelper ratingHelper;
    private MainActivityBinding binding;

    /**
     * Wall-clock time of the last successful ad load. It starts at 0, and onResume reloads only
     * when more than 30 000 ms have passed since it.
     */
    private long lastAdLoadTime;
    /**
     * Stays null below Lollipop, which turns off both the update check in onStart and the listener
     * unregistration in onDestroy.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * These two flags make LaunchCheck and DeviceCheck run once per activity instance rather than
     * on every resume.
     */
    private boolean firstResumeDone = false;
    private boolean secondaryCheckDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window and the views created
        // afterwards use it.
        SyncApp.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Runs before any view exists; it only sets a flag that onResume acts on later.
        checkBatteryKill();

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
        }
        // Nearly every later method reads binding, so nothing that touches it may run before this
        // assignment.
        binding = (MainActivityBinding) setContentViewBinding(R.layout.main_activity);
        setSupportActionBar(binding.toolbar);

        // The pager is filled first, since the tab layout set up below takes its page titles from
        // this adapter.
        setupViewPager(binding.viewPager);
        updateFabVisibility();

        binding.startSyncButton.setOnClickListener(this::onSyncActionClicked);
        binding.stopSyncButton.setOnClickListener(this::onSyncActionAltClicked);
        // Adding a folder pair is handed off over EventBus rather than called directly; the button
        // itself is visible only on the folder pairs page.
        binding.addSyncPairButton.setOnClickListener((v) ->
                EventBus.getDefault().post(new FolderPairsFragment.AddFolderPairEvent()));

        binding.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The floating buttons depend on the page index, so every page switch recomputes
                // them.
                updateFabVisibility();

                // An ad that has not finished loading stays hidden even when ads are enabled.
                if (adsEnabled && systemInfo.shouldShowAds() && adLoaded) {
                    binding.adView.setVisibility(View.VISIBLE);
                } else {
                    binding.adView.setVisibility(View.GONE);
                }
                if (systemInfo.isRatingEnabled()) {
                    ratingHelper.maybeShowPrompt(MainActivity.this);
                }
                if (binding.viewPager.getAdapter() != null) {
                    // The analytics screen name is the fragment's simple class name, e.g.
                    // StatusFragment for page 0. It is sent only once the app context holder is
                    // initialized.
                    if (AppContextHolder.INSTANCE.isInitialized()) {
                        Fragment fragment = ((TabsAdapter) binding.viewPager.getAdapter()).getItem(position);
                        AppContextHolder.INSTANCE.getApp().getFirebaseAnalytics().setCurrentScreen(
                                MainActivity.this, fragment.getClass().getSimpleName(),
                                fragment.getClass().getSimpleName());
                    }
                }
            }
        });

        // Paired with the unregister call in onDestroy; the listener reacts only to the folder
        // pairs key.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        TabLayout tabs = binding.tabs;
        tabs.setupWithViewPager(binding.viewPager);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Check whether the admob id is present.
        this.adsEnabled = !getString(R.string.admob_banner_id).trim().isEmpty();

        AdManager.INSTANCE.initialize(this);

        if (adsEnabled && systemInfo.shouldShowAds()) {
            // The listener records the load time used by onResume's 30-second reload throttle and
            // makes the banner visible.
            binding.adView.setAdListener(new LoggingAdListener("admain") {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                    lastAdLoadTime = System.currentTimeMillis();
                    binding.adView.setVisibility(View.VISIBLE);
                }
            });
            loadAd();
        } else {
            binding.adView.setVisibility(View.GONE);
        }
        ratingHelper = RatingHelper.getInstance();

        if (systemInfo.isRatingEnabled()) {
            ratingHelper.refresh();
        }

        // The in-app update manager is created and listened to only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            appUpdateManager.registerListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The screen's menu, for the status tab; the other tabs put their own in its place.
        getMenuInflater().inflate(R.menu.folder_pairs, menu);
        // The sync item is set from the current state each time the menu is rebuilt.
        // invalidateOptionsMenu triggers a rebuild in onStart and on each sync state change.
        MenuController.INSTANCE.updateSyncMenuItem(menu.findItem(R.id.syncMenu));
        return true;
    }

    @Override
    protected void onDestroy() {
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(this);
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        binding.adView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.helpMenu:
                Utils.INSTANCE.openUrl(this, AppDialogs.instance.getHelpUrl());
                return true;
            case R.id.syncMenu:
                // The menu item and both floating sync buttons all go through toggleSync.
                toggleSync();
                return true;
            case R.id.upgrade:
                AppDialogs.instance.openUpgradeScreen(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Pause Ad.
        binding.adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume Ad.
        binding.adView.resume();

        // A pro install that still has four pages is still holding the upgrade page that
        // setupViewPager adds only for non-pro installs. The rest of onResume is skipped while the
        // confirmation shows.
        if (systemInfo.isPro()) {
            Objects.requireNonNull(binding.viewPager.getAdapter());
            if (binding.viewPager.getAdapter().getCount() == 4) {
                // The upgrade tab is still shown although the app has been upgraded
                AppDialogs.instance.showUpgradeConfirmation(this, getString(R.string.message_upgrade_confirmation));
                return;
            }
        }

        NotificationHelper.clearNotifications();

        syncState.setSeen(true);
        // Refreshes whether a sync is running before the later checks and the button logic read
        // that state.
        syncState.checkRunningState();

        // A damaged installation ends the resume here with a dialog that cannot be dismissed; its
        // only button leads to uninstalling this app.
        if (syncState.getInstallationDamaged()) {
            // Prompt user to uninstall the damaged installation
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialog.setTitle(R.string.label_damaged_app_installation);
            dialog.setMessage(R.string.message_damaged_app_installation);
            dialog.setPositiveButton(R.string.label_ok, this::requestUninstall);
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        if (!firstResumeDone) {
            LaunchCheck.check(this);

            firstResumeDone = true;
        }

        // DeviceCheck is skipped while the device is restricted and retried on later resumes until
        // it has run once.
        if (!DeviceUtils.isRestricted() && !secondaryCheckDone) {
            DeviceCheck.check(this);

            secondaryCheckDone = true;
        }

        setTitle(systemInfo.getAppName());

        if (adsEnabled && systemInfo.shouldShowAds()) {
            // A reload happens only when no load is in progress and more than 30 s have passed
            // since the last success. Example: with a load at 0 s, a resume at 20 s skips the
            // reload and a resume at 45 s reloads.
            if (!binding.adView.isLoading() &&
                    System.currentTimeMillis() - lastAdLoadTime > 30 * 1000) {
                loadAd();
            }
        }

        if (systemInfo.isRatingEnabled()) {
            ratingHelper.refresh();
        }

        // Page 2 is the folder pairs page; whether its add button may show can change while the
        // activity is away, for example with connectivity.
        if (binding.viewPager.getCurrentItem() == 2) {
            updateSyncPairsFab();
        }

        Announcements.refresh(this);
        ReminderCheck.check(this);

        NotificationHelper.cancelNotification(213);
        SyncScheduler.INSTANCE.scheduleAutosyncUpdate();

        // With a start time of 0 and at least one folder pair, a sync confirmation is shown and
        // the remaining prompts wait for a later resume.
        if (syncState.getStartTime() == 0 && FolderPair.Companion.getAll().size() > 0) {
            Utils.INSTANCE.syncNowWithConfirm(this, null, null);
        } else {
            // Announcements, the battery warning and the review request are tried in that order,
            // and the first one that shows ends the resume, so only one appears at a time.
            if (Announcements.showIfPending(this)) {
                return;
            } else if (maybeShowBatteryWarning()) {
                return;
            }
            requestReviewIfEligible();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A change to the folder pairs can change whether another pair may be added, so the add
        // button is refreshed while page 2 is on screen.
        if (key.equals("PREF_SYNC_FOLDERS") && binding.viewPager.getCurrentItem() == 2) {
            updateSyncPairsFab();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so subscriber methods receive events only
        // while the activity is started.
        EventBus.getDefault().register(this);
        invalidateOptionsMenu(); // a sync may have started or ended while stopped
        // Each failed check opens the screen that resolves it and finishes this activity. The rest
        // of onStart therefore runs only with setup done, permissions granted and at least one
        // connected account.
        if (settings.isSetupNeeded()) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        } else {
            if (!PermissionHelper.companion.hasAllPermissions()) {
                startActivity(new Intent(this, RequestPermissionsActivity.class));
                finish();
            } else {
                boolean isAccountAttached = false;
                // The loop continues after a match; one connected account is enough to set the
                // flag.
                for (RemoteAccount rc : RemoteAccount.getAccounts()) {
                    if (rc.isConnected()) isAccountAttached = true;
                }

                if (!isAccountAttached) {
                    AppDialogs.instance.showConnectAccount(this);
                    finish();
                } else {
                    updateFabVisibility();

                    if (appUpdateManager != null && AppUpdateChecker.instance.isUpdateAvailable()) {
                        // Required (immediate) updates are always checked. Other (flexible)
                        // updates are checked only when the prompt is due.
                        boolean allow = false;

                        if (AppUpdateChecker.instance.isUpdateRequired()) {
                            allow = true;
                        } else {
                            allow = AppUpdateChecker.instance.isUpdatePromptDue();
                        }

                        if (allow) {
                            // The update info is fetched asynchronously. onUpdateStatus acts on it
                            // when the fetch succeeds; no failure listener is attached.
                            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onUpdateStatus);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The fragments and titles lists are filled in step by addFragment, so the same index always
     * picks a page and its title. Only the tab on screen is resumed, so only its menu is shown.
     */
    private static class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabsAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance every time, which lets onPageSelected read the
            // class of the fragment on screen.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel is reported through recordUpdateDeclined, any other non-OK result is only
        // logged, and RESULT_OK needs no action here.
        if (requestCode == updateRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Logger.info("User declined to update app");
                AppUpdateChecker.instance.recordUpdateDeclined();    // Remember the user declined the update

            } else if (resultCode != Activity.RESULT_OK) {
                Logger.error("Update flow failed! Result code: " + resultCode);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadAd() {
        // When ads cannot be loaded the loaded flag is cleared as well, so page switches keep the
        // banner hidden.
        if (AdManager.INSTANCE.canLoadAds()) {
            binding.adView.loadAd(AdManager.INSTANCE.buildAdRequest());
        } else {
            adLoaded = false;
            binding.adView.setVisibility(View.GONE);
        }
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType) {
        try {
            // The request code routes the flow's result to onActivityResult; a failure to launch
            // is only logged.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, this, updateRequestCode);

        } catch (IntentSender.SendIntentException e) {
            Logger.error("Failed to start app update flow", e);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // A limit of 4 keeps every page alive when off screen, since there are at most four.
        viewPager.setOffscreenPageLimit(4);

        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        // The order here fixes the indices used elsewhere: 0 status, 1 history, 2 folder pairs,
        // and 3 upgrade when present.
        adapter.addFragment(new StatusFragment(), getString(R.string.label_status));
        adapter.addFragment(new SyncEventFragment(), getString(R.string.label_sync_history));
        adapter.addFragment(new FolderPairsFragment(), getString(R.string.label_synced_folders));

        if (!systemInfo.isPro()) {
            Fragment fragment = new UpgradeFragment();
            Bundle args = new Bundle();
            args.putBoolean("showMenu", true);
            fragment.setArguments(args);
            adapter.addFragment(fragment, getString(R.string.label_upgrade));
        }
        viewPager.setAdapter(adapter);
    }

    // Detect whether the app process was probably killed by battery optimization
    private void checkBatteryKill() {
        // Runs only while autosync is on. Example: a process last alive 3 s ago, a last open 30 h
        // ago and no battery optimization exemption set the flag; a last alive time 6 s old does
        // not.
        if (SyncConditions.INSTANCE.isAutosyncEnabled()) {
            long now = System.currentTimeMillis();

            if (now - AppContextHolder.INSTANCE.getApp().getLastAliveTime() < 5000L
                    && now - settings.getLastOpenTime() > 24 * 60 * 60 * 1000L
                    && !BatteryOptimizer.INSTANCE.isIgnoringBatteryOptimizations()) {
                Logger.warn("App was killed by battery optimization?");
                this.showBatteryWarning = true;
            }
        }
    }

    private boolean maybeShowBatteryWarning() {
        if (showBatteryWarning) {
            showBatteryWarning = false;
            // The snackbar is indefinite, so it stays until it is dismissed or its action is used;
            // up to five text lines let the long message fit.
            Snackbar snackbar = Snackbar
                    .make(binding.mainContent, R.string.message_battery_saving_kills_autosync, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.label_more_info, this::openBatterySavingHelp);
            snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_text_color));
            TextView txt = snackbar.getView().findViewById(R.id.snackbar_text);
            if (txt != null) {
                txt.setMaxLines(5);
            }
            snackbar.show();
            return true;
        }
        return false;
    }

    private void onSyncConfirmed(DialogInterface dialog, int which) {
        // Runs after the user confirms a manual sync, as a chance to show the rating prompt.
        ratingHelper.maybeShowPrompt(this);
    }

    void requestReviewIfEligible() {
        AppUpdateState appConfig = AppUpdateState.getInstance();
        // Returns quietly when no config exists yet or when the config has in-app review turned
        // off.
        if (appConfig == null || !appConfig.inAppReviewEnabled) {
            // Review flow not enabled
            return;
        }

        long now = System.currentTimeMillis();
        // Allows at most one request per 604 800 000 ms (7 days) after the last completed flow.
        // The time is kept only in this field, so a new activity instance starts from 0 and passes
        // this check.
        if (now - reviewRequestTime < 7 * 24 * 60 * 60 * 1000L) {
            return;
        }

        // Reviews are requested only when the last full sync has not failed (status 1).
        if (SyncState.Companion.getInstance().getLastFullSyncStatus() == 1) {
            return;
        }

        Logger.info("Request review flow...");
        Utils.INSTANCE.logAnalyticsEvent("review-flow-requested", null);

        com.google.android.play.core.review.ReviewManager reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);
        Task<ReviewInfo> infoRequest = reviewManager.requestReviewFlow();
        // The review runs in two asynchronous steps: fetch the review info here, then launch the
        // flow from onReviewInfoReceived.
        infoRequest.addOnCompleteListener(task -> onReviewInfoReceived(reviewManager, task));
    }

    private void onReviewInfoReceived(com.google.android.play.core.review.ReviewManager reviewManager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            Logger.info("ReviewInfo: {}", reviewInfo);
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(this::onReviewCompleted);
        } else {
            Logger.info("Cannot get ReviewInfo", task.getException());
        }
    }

    private void onReviewCompleted(Task<Void> task) {
        Logger.info("Review flow completed");
        Utils.INSTANCE.logAnalyticsEvent("review-flow-completed", null);
        // The 7-day wait counts from completion, so a flow that never completes leaves the next
        // resume free to ask again.
        reviewRequestTime = System.currentTimeMillis();
    }

    private void openBatterySavingHelp(View view) {
        Utils.INSTANCE.openUrl(this, getString(R.string.battery_saving_warning_snackbar_url));
    }

    private void toggleSync() {
        // checkRunningState decides the direction: a running sync is cancelled, otherwise a new
        // run is prepared and confirmed.
        if (syncState.checkRunningState()) {
            syncState.cancel();
            syncState.notifyChanged();
        } else {
            syncState.setSeen(true);
            // The run counters are reset and a nonzero startTime is recorded before the dialog.
            // onResume shows its own sync-started dialog only while this value is 0.
            syncState.setStartTime(System.currentTimeMillis());
            // The counters are zeroed and listeners notified before the dialog, so the status
            // views start the run from empty.
            syncState.setUploadFiles(0);
            syncState.setDownloadFiles(0);
            syncState.setUploadSize(0);
            syncState.setDownloadSize(0);
            syncState.notifyChanged();

            Utils.INSTANCE.syncNowWithConfirm(this, null, this::onSyncConfirmed);
        }
    }

    private void onSyncActionClicked(View v) {
        toggleSync();
    }

    private void onSyncActionAltClicked(View v) {
        toggleSync();
    }

    private void updateFabVisibility() {
        // The page index picks the buttons: pages 0 and 1 show start or stop depending on the sync
        // state, page 2 shows only the add button when allowed, and any other page hides all
        // three.
        switch (binding.viewPager.getCurrentItem()) {
            case 0: // status page
            case 1:
                // Whether a sync is running decides which sync button is shown.
                if (syncState.checkRunningState()) {
                    binding.startSyncButton.hide();
                    binding.stopSyncButton.show();
                } else {
                    binding.startSyncButton.show();
                    binding.stopSyncButton.hide();
                }
                binding.addSyncPairButton.hide();
                break;

            case 2: // Sync pairs
                binding.startSyncButton.hide();
                binding.stopSyncButton.hide();
                updateSyncPairsFab();
                break;

            default:
                binding.startSyncButton.hide();
                binding.stopSyncButton.hide();
                binding.addSyncPairButton.hide();
                break;
        }
    }

    private void updateSyncPairsFab() {
        // The condition reads as (not pro and at least one pair) or offline. A free install with 1
        // pair hides the button, and so does a pro install with no connectivity.
        if (!systemInfo.isPro() && FolderPair.Companion.getAll().size() >= 1 || !ConnectivityChecker.INSTANCE.isAvailable()) {
            binding.addSyncPairButton.hide();
        } else {
            binding.addSyncPairButton.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppConfigUpdated(AppUpdateState.AppConfigUpdatedEvent event) {
        // The rating helper is refreshed each time the app config is updated.
        ratingHelper.refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncState.StateChangedEvent event) {
        updateFabVisibility();
        // The menu's sync item follows the state (MenuController), on every tab.
        invalidateOptionsMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpgradeDetectedEvent(BillingManager.UpgradeDetectedEvent event) {
        // The same confirmation that onResume shows when pro is detected while the upgrade page is
        // still present.
        AppDialogs.instance.showUpgradeConfirmation(this, getString(R.string.message_upgrade_confirmation));
    }

    private void onUpdateStatus(AppUpdateInfo appUpdateInfo) {
        // An update downloaded earlier is offered for install before any new flow is started
        // below.
        if (appUpdateInfo.installStatus() == 11) {
            // Update has already been downloaded
            showUpdateReadySnackbar();
        }

        // A required update passes type 1 and any other update passes 0. The flow starts only when
        // the reported availability value is 2 and that type is allowed.
        int updateType = AppUpdateChecker.instance.isUpdateRequired() ? 1 : 0;
        if (appUpdateInfo.updateAvailability() == 2) {
            if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                startUpdateFlow(appUpdateInfo, updateType);
            }
        }
    }

    private void requestUninstall(DialogInterface dialog, int which) {
        Intent uninstall = new Intent(Intent.ACTION_DELETE);
        // A package: URI naming this app makes the delete intent target this app's own uninstall.
        uninstall.setData(Uri.parse("package:" + getPackageName()));
        startActivity(uninstall);
        finish();
    }

    private void showUpdateReadySnackbar() {
        if (AppUpdateChecker.instance.isUpdateRequired()) {
            // A required update is installed at once without asking; otherwise the user starts the
            // install from the snackbar's action.
            appUpdateManager.completeUpdate();

        } else {
            Snackbar snackbar = Snackbar
                    .make(binding.mainContent, R.string.notification_new_app_version_downloaded, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.label_install, this::completeUpdate);
            snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_text_color));
            TextView txt = snackbar.getView().findViewById(R.id.snackbar_text);
            if (txt != null) {
                txt.setMaxLines(5);
            }
            snackbar.show();
        }
    }

    private void completeUpdate(View view) {
        appUpdateManager.completeUpdate();
    }

    @Override
    public void onStateUpdate(InstallState installState) {
        // Uses the same downloaded status as onUpdateStatus, so a download that finishes while the
        // listener is registered also ends up offering the install.
        if (installState.installStatus() == 11) {
            showUpdateReadySnackbar();
        }
    }
}
