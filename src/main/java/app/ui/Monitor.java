package app.ui;

import android.os.FileObserver;

import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Instant upload: watches the local folders of the folder pairs that upload instantly and queues
 * each file written or moved into them for upload, then lets the scheduler start the
 * instant-upload run. Owned by the monitoring service, which starts and stops it.
 */
public final class Monitor {
    /**
     * inotify's IN_ISDIR: the event concerns a directory.
     */
    private static final int IS_DIR = 0x40000000;

    private final List<RecursiveFileObserver> observers = new ArrayList<>();
    private boolean started;

    /**
     * Posted when the folder pairs changed, so the watched folders are set up again.
     */
    public static final class UpdateWatchersEvent {
    }

    public synchronized void start() {
        Logger.debug("Monitor.start");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        started = true;
        startWatchers();
    }

    public synchronized void stop() {
        Logger.debug("Monitor.stop");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        started = false;
        stopWatchers();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void updateWatchers(UpdateWatchersEvent event) {
        restartWatchers();
    }

    private synchronized void restartWatchers() {
        // An event that arrives after stop() sets up nothing.
        if (!started) return;
        stopWatchers();
        startWatchers();
    }

    /**
     * One watcher per enabled pair with autosync and instant upload on and an uploading sync
     * method; subfolders are watched unless the pair excludes them.
     */
    private void startWatchers() {
        for (FolderPair pair : FolderPair.Companion.getPairsWithAccount()) {
            if (!pair.isEnabled() || !pair.isAutosyncEnabled() || !pair.isInstantUploadEnabled()
                    || !pair.getSyncMethod().canUpload()) {
                continue;
            }
            RecursiveFileObserver observer = new RecursiveFileObserver(pair.getLocalFolder(),
                    RecursiveFileObserver.getDefaultMask(), File::isDirectory, !pair.isExcludeSubdirs()) {
                @Override
                public void onEvent(int event, String path) {
                    onFileEvent(event, path);
                }
            };
            observers.add(observer);
            observer.startWatching();
        }
        Logger.info("Monitor: watching {} folder(s)", observers.size());
    }

    private void stopWatchers() {
        for (RecursiveFileObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
    }

    private void onFileEvent(int event, String path) {
        int type = event & FileObserver.ALL_EVENTS;
        Logger.e("Monitor.onEvent: {} {}", RecursiveFileObserver.Companion.describeEvent(type), path);
        if ((event & IS_DIR) != 0 || new File(path).isDirectory()) {
            // A new subfolder has no watcher yet.
            if (type == FileObserver.CREATE || type == FileObserver.MOVED_TO) {
                restartWatchers();
            }
            return;
        }
        // A new file, a finished write, or a file moved in.
        if ((type == FileObserver.CREATE || type == FileObserver.CLOSE_WRITE || type == FileObserver.MOVED_TO)
                && FolderPair.Companion.canUploadFile(new UnifiedFile(path))) {
            SyncState.Companion.getInstance().enqueueInstantUpload(path);
            SyncScheduler.INSTANCE.scheduleAutosyncUpdate();
        }
    }
}
