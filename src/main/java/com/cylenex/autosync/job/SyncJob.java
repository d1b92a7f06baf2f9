/*
 * Runs a sync when WorkManager fires work scheduled under one of three tags, mapping the tag to a
 * SyncMode and starting SyncService with it.
 */
package com.cylenex.autosync.job;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ui.Logger;

import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.sync.SyncMode;

import java.util.Set;

public final class SyncJob extends Worker {
    public static final Companion companion = new Companion();

    public SyncJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger.info("SyncJob.doWork");
        // Tags are tested in a fixed order, so work carrying several gets the first match:
        // AutosyncJob, then RetrySyncJob, then InstantUploadJob.
        Set<String> tags = getTags();
        // The sync mode is chosen by the tag the job was scheduled with
        if (tags.contains("AutosyncJob")) {
            SyncService.Companion.startSync(SyncMode.NORMAL_SYNC);
        } else if (tags.contains("RetrySyncJob")) {
            // The retry case is the only one passing the extra argument -1.
            SyncService.Companion.startSync(SyncMode.MANUAL_SYNC, -1);
        } else if (tags.contains("InstantUploadJob")) {
            SyncService.Companion.startSync(SyncMode.INSTANT_UPLOAD_SYNC);
        }
        // Work with none of the three tags starts nothing but still reports success, so
        // WorkManager does not retry it.
        return ListenableWorker.Result.success();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
