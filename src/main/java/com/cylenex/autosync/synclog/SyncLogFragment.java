/*
 * Shows sync log entries in a RecyclerView through a cursor from SyncLogDatabase. The cursor is
 * queried again on start, on EventBus item-added events and when the exclusion filter in the menu
 * changes. When ads are enabled, up to two ad views are built and loaded one after the other. They
 * are resumed and paused with the fragment and destroyed with its view. Fields are injected in
 * onAttach, so systemInfo is set before onCreateView and the menu code read it.
 */
package com.cylenex.autosync.synclog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cylenex.autosync.app.SyncMenuHelper;
import com.cylenex.autosync.sync.SyncEvents;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.AdapterWithFooter;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.megasync.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AdHelper;
import tt.AppLog;
import tt.DividerDecoration;
import tt.Injector;
import tt.TaggedAdListener;

public class SyncLogFragment extends Fragment {

    /**
     * Assigned by Injector.inject in onAttach, which runs before onCreateView and
     * onCreateOptionsMenu.
     */
    SystemInfo systemInfo;

    /**
     * Fetched lazily by getSyncLogDatabase; stays null if opening fails, and the next call tries
     * again.
     */
    private SyncLogDatabase syncLogDatabase;
    private SyncLogAdapter logAdapter;
    private MenuItem syncMenuItem;
    /**
     * Parallel to adLoadTimes: index i in one list belongs to index i in the other.
     */
    private List<AdView> adViews = new ArrayList<>();
    /**
     * 0 means the ad at that index has not loaded, or its load was skipped; onAdLoaded stores the
     * current time.
     */
    private List<Long> adLoadTimes = new ArrayList<Long>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.sync_log_fragment, container, false);
        RecyclerView recyclerView = fragView.findViewById(R.id.syncLogRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        Context ctx = getContext();
        recyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(ctx, R.drawable.horizontal_divider), false));

        // A blank or whitespace-only unit id turns ads off; the rectangle is only considered when
        // the banner is enabled.
        String adUnitId = ctx.getString(R.string.admob_synclog_banner_id).trim();
        if (!adUnitId.isEmpty() && systemInfo.showAds()) {
            AdView adView = new AdView(ctx);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            // Hidden until onAdLoaded makes it visible.
            adView.setVisibility(View.GONE);
            adViews.add(adView);
            adLoadTimes.add(0L);

            adUnitId = ctx.getString(R.string.admob_synclog_rectangle_id).trim();
            if (!adUnitId.isEmpty()) {
                adView = new AdView(ctx);
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView.setAdUnitId(adUnitId);
                adView.setVisibility(View.GONE);
                adViews.add(adView);
                adLoadTimes.add(0L);
            }

            // Starts the chain: the banner loads first, then the rectangle once the banner has
            // loaded.
            loadAd(0, true);
        }
        logAdapter = new SyncLogAdapter(getContext(), recyclerView, adViews);
        // May be null when the database could not be opened.
        logAdapter.setCursor(getLogCursor());

        View footerView = inflater.inflate(R.layout.recycler_fab_space_footer, recyclerView, false);
        recyclerView.setAdapter(new AdapterWithFooter(logAdapter, null, footerView));

        return fragView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Injector.inject(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A second register call would fail in EventBus, so a repeat is recorded as an exception
        // instead.
        if (EventBus.getDefault().isRegistered(this)) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        }
        else {
            EventBus.getDefault().register(this);
        }

        // Entries added while stopped were missed because the fragment was unregistered, so the
        // query is run again.
        logAdapter.setCursor(getLogCursor());
        SyncMenuHelper.update(syncMenuItem);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        for (AdView adView : adViews) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The ad views belong to the view, so they go with it: a view made again (back from the
        // back stack) starts with empty lists and adds its own.
        for (AdView adView : adViews) {
            adView.destroy();
        }
        adViews.clear();
        adLoadTimes.clear();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only ads that never loaded and are not loading, without chaining. Example:
        // banner at 0 loaded and rectangle at 1 still at 0 and idle means only index 1 is loaded.
        for (int iAd = 0; iAd < adViews.size(); iAd++) {
            AdView adView = adViews.get(iAd);
            adView.resume();
            if (adLoadTimes.get(iAd) > 0 || adView.isLoading()) {
                continue;
            }
            loadAd(iAd, false);
        }
    }

    @Override
    public void onPause() {
        // Ads are paused before the fragment itself pauses.
        for (AdView adView : adViews) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.synclog_menu, menu);

        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuHelper.update(syncMenuItem);

        // Upgraded users get no upgrade entry.
        if (systemInfo.isUpgraded()) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The click is consumed even when the database is unavailable.
        if (itemId == R.id.purgeSyncLog) {
            SyncLogDatabase database = getSyncLogDatabase();
            if (database != null) {
                database.purgeLogs(-1L);
            }
            return true;
        } else if (itemId == R.id.sync_log_show_all_logs) {
            // The setting is stored and the list queried again, so the entries shown match the
            // filter; onPrepareOptionsMenu then swaps which filter item is offered.
            SyncSettings.getInstance().setSyncLogHideFileExclusions(false);
            logAdapter.setCursor(getLogCursor());
            return true;
        } else if (itemId == R.id.sync_log_hide_file_exclusions) {
            SyncSettings.getInstance().setSyncLogHideFileExclusions(true);
            logAdapter.setCursor(getLogCursor());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Exactly one of the two filter items is visible: "show all" while exclusions are hidden,
        // otherwise "hide".
        boolean hidingExclusions = SyncSettings.getInstance().isSyncLogHideFileExclusions();
        menu.findItem(R.id.sync_log_show_all_logs).setVisible(hidingExclusions);
        menu.findItem(R.id.sync_log_hide_file_exclusions).setVisible(!hidingExclusions);

        super.onPrepareOptionsMenu(menu);
    }

    @Nullable
    private Cursor getLogCursor() {
        // Null when no database is available, which setCursor receives as is.
        Cursor result = null;
        if (getSyncLogDatabase() != null) {
            result = getSyncLogDatabase().queryEntries();
        }
        return result;
    }

    @Nullable
    private SyncLogDatabase getSyncLogDatabase() {
        // Lazy open: on IOException the error is logged and null is returned, and the next call
        // tries again.
        if (syncLogDatabase == null) {
            try {
                syncLogDatabase = SyncLogDatabase.getInstance();
            } catch (IOException e) {
                AppLog.error("Exception: ", e);
            }
        }
        return syncLogDatabase;
    }

    /**
     * MAIN delivery keeps the adapter update on the UI thread whatever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemAdded(SyncLogDatabase.ItemAddedEvent event) {
        logAdapter.setCursor(getLogCursor());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncEvents.SyncStartStopEvent event) {
        SyncMenuHelper.update(syncMenuItem);
    }

    // Loads the ad at the given index; when chained, the next ad is loaded once this one has loaded.
    private void loadAd(int iAd, boolean chain) {
        AdView adView = adViews.get(iAd);
        // The listener is set before loading so the load result reaches it. It makes the view
        // visible and stamps the load time.
        adView.setAdListener(new TaggedAdListener("adsynclog") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adView.setVisibility(View.VISIBLE);
                adLoadTimes.set(iAd, System.currentTimeMillis());

                // With two ads, index 0 goes on to index 1, and index 1 stops because 1 < 1 is
                // false.
                if (chain && iAd < adViews.size() - 1) {
                    loadAd(iAd + 1, chain);
                }
            }
        });

        if (AdHelper.canLoadAds()) {
            adView.loadAd(AdHelper.newAdRequest());
        } else {
            adLoadTimes.set(iAd, 0L);
            adView.setVisibility(View.GONE);
        }
    }

}
