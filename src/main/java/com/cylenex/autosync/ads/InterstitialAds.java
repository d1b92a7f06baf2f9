/*
 * Keeps at most one preloaded interstitial ad and shows it once enough time has passed since the
 * last showing. A lazily created singleton holds the ad and its load time; reloadAd fills both
 * from the load callback, and the full-screen callbacks clear them after a dismissal or a failed
 * show. Ads count as allowed only with a positive interval, AdManager.canLoadAds and a SystemInfo
 * check. The interval and the last show time persist in the "interstitial_ads" preferences, and an
 * ad older than MAX_AD_AGE_MILLIS is reloaded instead of shown.
 */
package com.cylenex.autosync.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cylenex.megasync.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cylenex.autosync.app.AppUpdateState;
import com.cylenex.autosync.app.SyncApp;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.autosync.util.Utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ui.AppContextHolder;
import app.ui.Logger;

public final class InterstitialAds {
    /**
     * Null when no ad has loaded, and set back to null after a failed load, a dismissal or a
     * failed show.
     */
    private InterstitialAd interstitialAd;
    public static final Companion Companion = new Companion();
    private static InterstitialAds instance;
    /**
     * Wall-clock time at which the current ad loaded; 0 means nothing is loaded or a load is
     * pending.
     */
    private long loadedAtMillis = 0L;
    private static final long MAX_AD_AGE_MILLIS;

    private InterstitialAds() {
    }

    public static final void setLoadedAtMillis(InterstitialAds ads, long loadedAtMillis) {
        ads.loadedAtMillis = loadedAtMillis;
    }

    public static final void setInterstitialAd(InterstitialAds ads, InterstitialAd interstitialAd) {
        ads.interstitialAd = interstitialAd;
    }

    /**
     * Fails fast on a zero or negative interval, which includes the -1 default used before any
     * interval has been stored.
     */
    private final boolean isAdsAllowed() {
        if (this.getSecondsBetweenAds() <= 0L)
            return false;
        if (!(AdManager.INSTANCE.canLoadAds()))
            return false;
        return SystemInfo.Companion.getInstance().hasPrimaryString();
    }

    private final long getLastShowTimestamp() {
        Context ctx = AppContextHolder.INSTANCE.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE);
        return prefs.getLong("last_show_timestamp", 0L);
    }

    /**
     * Returns the interval saved in preferences (default -1), replaced and saved again whenever
     * AppUpdateState exists and reports a different value.
     */
    private final long getSecondsBetweenAds() {
        Context ctx = AppContextHolder.INSTANCE.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE);
        long secondsBetweenAds = prefs.getLong("seconds_between_ads", -1L);

        AppUpdateState state;
        state = AppUpdateState.Companion.getInstance();
        if (state != null) {
            if (secondsBetweenAds != state.getSecondsBetweenAds()) {
                secondsBetweenAds = state.getSecondsBetweenAds();
                prefs.edit().putLong("seconds_between_ads", secondsBetweenAds).apply();
            }
        }

        return secondsBetweenAds;
    }

    /**
     * loadedAtMillis is reset before the load, so while the load is pending any old ad reference
     * counts as loaded at time 0 and showIfWanted treats it as too old.
     */
    private final void reloadAd() {
        Logger.info("InterstitialAds: reloadAd, previous ad loaded at {}", new Date(this.loadedAtMillis));
        this.loadedAtMillis = 0L;

        Context context = AppContextHolder.INSTANCE.getAppContext();
        InterstitialAd.load(context, context.getString(R.string.adUnitId), AdManager.INSTANCE.buildAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
                loadedAtMillis = 0L;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                InterstitialAds.this.interstitialAd = ad;
                loadedAtMillis = System.currentTimeMillis();
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        loadedAtMillis = 0L;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                        loadedAtMillis = 0L;
                    }
                });
            }
        });
    }

    private final void saveLastShowTimestamp(long timestamp) {
        Context ctx = AppContextHolder.INSTANCE.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE);
        prefs.edit().putLong("last_show_timestamp", timestamp).apply();
    }

    /**
     * For example, with an interval of 600 seconds the limit is 600000 ms; a last show timestamp
     * of 0 (never shown) passes at once, while a show 5 minutes ago fails.
     */
    private final boolean shouldShowInterstitial() {
        if (!(this.isAdsAllowed()))
            return false;

        long secondsBetweenAds = this.getSecondsBetweenAds();
        if (secondsBetweenAds <= 0L)
            return false;

        long lastShowTimestamp = getLastShowTimestamp();
        long timeSinceLastShow = System.currentTimeMillis() - lastShowTimestamp;
        return timeSinceLastShow > (secondsBetweenAds * 1000L);
    }

    public final void showIfWanted(Activity activity) {
        if (!(this.shouldShowInterstitial()))
            return;
        if (!(SyncApp.Companion.canShowAds()))
            return;
        
        if (interstitialAd != null) {
        // For example, an ad loaded 100 minutes ago exceeds the 90-minute limit and triggers a
        // reload instead of being shown.
        if (System.currentTimeMillis() - this.loadedAtMillis > MAX_AD_AGE_MILLIS) {
            Logger.info("InterstitialAds: interstitial-wanted-but-ad-too-old, loaded at {}", new Date(this.loadedAtMillis));
            this.reloadAd();
            Utils.logEvent("interstitial-wanted-but-ad-too-old");
        } else {
            // The timestamp is saved before show is called, so the interval starts counting even
            // if showing then fails.
            this.saveLastShowTimestamp(System.currentTimeMillis());
            
            InterstitialAd ad = this.interstitialAd;
            ad.show(activity);
            Utils.logEvent("interstitial-wanted-and-shown");
        }
        } else {
            Logger.info("InterstitialAds: interstitial-wanted-but-noad");
            Utils.logEvent("interstitial-wanted-but-noad");
        }
    }

    /**
     * Loads when no ad is held or the held one is past MAX_AD_AGE_MILLIS; a fresh ad is kept as it
     * is.
     */
    public final void preloadIfNeeded() {
        if (!(this.isAdsAllowed()))
            return;
        
        if (this.interstitialAd == null)
            this.reloadAd();
        else if (System.currentTimeMillis() - this.loadedAtMillis > MAX_AD_AGE_MILLIS) {
            this.reloadAd();
        }
    }

    public final static class Companion {
        private Companion() {
        }

        /**
         * Synchronized so concurrent first calls cannot create two instances.
         */
        public final synchronized InterstitialAds getInstance() {
            if (instance == null) {
                instance = new InterstitialAds();
            }

            return instance;
        }
    }

    static {
        // The age limit is 90 minutes, which is 5400000 ms.
        MAX_AD_AGE_MILLIS = TimeUnit.MINUTES.toMillis(90L);
    }
}
