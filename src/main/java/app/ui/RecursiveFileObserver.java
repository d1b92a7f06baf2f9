package app.ui;

import android.os.FileObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * RecursiveFileObserver
 *
 * @param rootPath     Absolute path of a file or directory
 * @param eventMask    The event or events (added together) to watch for
 * @param fileFilter   Must return true if file is to be included in observing
 * @param recursive    If a directory is given inside path, should we also watch its subdirectories
 */
public abstract class RecursiveFileObserver extends FileObserver {

    private final String rootPath;
    private final int eventMask;
    private final @Nullable FileFilter fileFilter;
    private final boolean recursive;
    /**
     * startWatching fills this list and stopWatching empties it. Both are synchronized on this
     * observer.
     */
    private final List<DirectoryObserver> watchers;
    /**
     * Watches finished writes, moves in and out, creation, deletion, and the watched directory
     * itself being deleted or moved.
     */
    private static int defaultMask = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
            | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;
    public static final Companion Companion = new Companion();

    @Override
    public abstract void onEvent(int event, String path);

    private final class DirectoryObserver extends FileObserver {
        private final String dirPath;

        public DirectoryObserver(@NonNull String path, int eventMask) {
            super(path, eventMask);
            dirPath = path;
        }

        @Override
        public void onEvent(int event, @Nullable String path) {
            // Events on the watched directory itself (DELETE_SELF, MOVE_SELF) carry no child name;
            // they are reported with the directory's own path.
            // For example, dirPath "/data/x" and path "a.txt" give "/data/x/a.txt".
            String fullPath = path == null ? dirPath : dirPath + '/' + path;
            RecursiveFileObserver.this.onEvent(event, fullPath);
        }

        @Override
        public void startWatching() {
            super.startWatching();
        }

        @Override
        public void stopWatching() {
            super.stopWatching();
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Short description for event mask
         *
         * @param eventMask FileObserver event mask
         * @return Short description of event mask
         */
        public @NonNull String describeEvent(int eventMask) {
            // Only exact single flags match. A combined mask such as CREATE|MODIFY falls through
            // to UNKNOWN.
            switch(eventMask) {
                case FileObserver.ACCESS:
                    return "ACCESS(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.MODIFY:
                    return "MODIFY(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.ATTRIB:
                    return "ATTRIB(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.CLOSE_WRITE:
                    return "CLOSE_WRITE(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.CLOSE_NOWRITE:
                    return "CLOSE_NOWRITE(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.OPEN:
                    return "OPEN(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.MOVED_FROM:
                    return "MOVED_FROM(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.MOVED_TO:
                    return "MOVED_TO(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.CREATE:
                    return "CREATE(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.DELETE:
                    return "DELETE(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.DELETE_SELF:
                    return "DELETE_SELF(0x" + Integer.toHexString(eventMask) + ")";
                case FileObserver.MOVE_SELF:
                    return "MOVE_SELF(0x" + Integer.toHexString(eventMask) + ")";
            }
            return "UNKNOWN(0x" + Integer.toHexString(eventMask) + ")";
        }

        public int getDefaultMask() {
            return RecursiveFileObserver.getDefaultMask();
        }
    }

    public static int getDefaultMask() { return defaultMask; }

    /**
     *  RecursiveFileObserver constructor
     *
     * @param rootPath     Absolute path of a file or directory
     * @param eventMask    The event or events (added together) to watch for
     * @param fileFilter   Must return true if file is to be included in observing
     * @param recursive    If a directory is given inside path, should we also watch its subdirectories
     */
    public RecursiveFileObserver(@NonNull String rootPath, int eventMask, @Nullable FileFilter fileFilter, boolean recursive) {
        // This observer's own watch is never started, because startWatching is overridden without
        // calling super. Events arrive only through the per-directory observers.
        super(rootPath, eventMask);
        this.rootPath = rootPath;
        this.eventMask = eventMask;
        this.fileFilter = fileFilter;
        this.recursive = recursive;
        this.watchers = new ArrayList<>();
    }

    /**
     * Start watching for events. The monitored file is determined by the path and mask
     * specified when you created the watcher.
     *
     * Creates a watcher for the root path and, if recursive, for each subdirectory, then starts them all
     */
    @Override
    public synchronized void startWatching() {
        Logger.e("RecursiveFileObserver.startWatching: {} {}", recursive ? "recursive" : "non-recursive", rootPath);

        // Do depth first recursive list directories and create observers
        Stack<String> directoryStack = new Stack<>();
        directoryStack.push(this.rootPath);
        while (!directoryStack.isEmpty()) {
            String dirName = directoryStack.pop();
            // The root always gets an observer, even when not recursive or when the root is not a
            // directory.
            watchers.add(new DirectoryObserver(dirName, eventMask));
            if (recursive) {
                // The filter only prunes the walk. A rejected directory is not descended into, but
                // events are not filtered.
                File[] files = new File(dirName).listFiles(this.fileFilter);
                // listFiles returns null for a non-directory or an I/O error. That branch is then
                // skipped.
                if (files == null) continue;

                for (File file: files) {
                    // Skipping "." and ".." keeps the walk from pushing the same directory
                    // forever.
                    if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
                        directoryStack.push(file.getPath());
                    }
                }
            }
        }

        // Observers start only after the whole tree has been walked.
        for(DirectoryObserver observer: watchers) {
            observer.startWatching();
        }
    }

    /**
     * Stop watching for events. Any pending events will be discarded.
     */
    @Override
    public synchronized void stopWatching() {
        Logger.e("RecursiveFileObserver.stopWatching: {}", rootPath);

        for (DirectoryObserver observer: watchers) {
            observer.stopWatching();
        }
        // Clearing lets a later startWatching rebuild the list. Calling startWatching twice
        // without stopWatching would add a second observer per directory.
        watchers.clear();
    }

}
