/*
 * WorkManager worker that asks AdManager to preload an interstitial. doWork posts the request to
 * the main looper and reports success at once, without waiting for the ad to load. The companion
 * cancels all work tagged "PreloadAdJob", which AdManager does after starting the Mobile Ads SDK.
 */
package com.cylenex.autosync.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ui.AppContextHolder;
import app.ui.Logger;

public final class PreloadAdJob extends Worker {
    public static final Companion Companion = new Companion();

    public PreloadAdJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger.info("{}.doWork", "PreloadAdJob");
        (new Handler(Looper.getMainLooper())).post(() -> preloadInterstitialAd());
        // The result does not depend on whether the preload later succeeds.
        return Result.success();
    }

    private static final void preloadInterstitialAd() {
        AdManager.INSTANCE.preloadInterstitial();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void unschedule() {
            Logger.info("{}.unscheduleSelf", "PreloadAdJob");
            WorkManager workManager = WorkManager.getInstance(AppContextHolder.INSTANCE.getAppContext());
            workManager.cancelAllWorkByTag("PreloadAdJob");
        }
    }
}
