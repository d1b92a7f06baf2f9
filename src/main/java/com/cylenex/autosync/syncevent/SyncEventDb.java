/*
 * Keeps one Room database of sync events for the process and turns logging calls into SyncEvent
 * rows. The log methods fill in account details and a timestamp through insertEvent, then write
 * through saveEvent. The Companion owns the cached instance: getDatabase builds it lazily at a
 * path that getDatabaseFile may first migrate from an older directory. deleteDatabaseFile closes
 * and removes it so the next call rebuilds it, and a failed insert triggers one delete-and-rebuild
 * before a retry.
 */
package com.cylenex.autosync.syncevent;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.google.firebase.crashlytics.ktx.FirebaseCrashlyticsKt;
import com.google.firebase.ktx.Firebase;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.util.Utils;

import java.io.File;


import app.ui.AppContextHolder;
import app.ui.Logger;
import app.ui.RemoteAccount;

public abstract class SyncEventDb extends RoomDatabase {
    /**
     * Shared cache used by the Companion under its lock; null means the next getDatabase call
     * opens a new database.
     */
    private static SyncEventDb instance = null;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        /**
         * Returns the no-backup path, but if that file is missing and the old one exists, copies
         * the old database over first.
         */
        private final File getDatabaseFile() {
            File dbFile = new File(
                    AppContextHolder.INSTANCE.getAppContext().getNoBackupFilesDir(),
                    "SyncEvents.db");  // new location
            Utils utils = Utils.INSTANCE;
            File oldDbFile = new File(utils.getSdCardTempDir(), "SyncEvents.db"); // old location
            if (!dbFile.exists() && oldDbFile.exists()) {
                // copy old one to new location
                try {
                    utils.copyFile(oldDbFile, dbFile);
                    // SQLite can keep data in these side files, so each one that exists is copied
                    // with the same suffix next to the new file.
                    File journalFile = new File(oldDbFile.getPath() + "-journal");
                    if (journalFile.exists()) {
                        utils.copyFile(journalFile, new File(dbFile.getPath() + "-journal"));
                    }
                    File shmFile = new File(oldDbFile.getPath() + "-shm");
                    if (shmFile.exists()) {
                        utils.copyFile(shmFile, new File(dbFile.getPath() + "-shm"));
                    }
                    File walFile = new File(oldDbFile.getPath() + "-wal");
                    if (walFile.exists()) {
                        utils.copyFile(walFile, new File(dbFile.getPath() + "-wal"));
                    }
                } catch (Exception e) {
                    Logger.warn("Cannot copy old SyncEventDb to {dataDir}/no_backup");
                    FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE).recordException(e);
                }
                // Runs whether or not the copy succeeded, removing the old file and its side files
                // so later calls normally skip this branch.
                SQLiteDatabase.deleteDatabase(oldDbFile);
            }
            return dbFile;
        }

        /**
         * Synchronized on the same Companion as getDatabase, so no new instance is built in the
         * middle of the close and delete.
         */
        private final synchronized void deleteDatabaseFile() {
            File dbFile = getDatabaseFile();
            RoomDatabase database = SyncEventDb.instance;
            if (database != null) {
                try {
                    Logger.error("Closing {}", dbFile.getPath());
                    if (database.isOpen()) {
                        database.close();
                    }
                } catch (Exception e) {
                    Logger.error("Could not close {}", dbFile.getPath(), e);
                }
                // Cleared even if close threw, so getDatabase builds a fresh instance on the
                // deleted path.
                SyncEventDb.instance = null;
            }
            Logger.error("Deleting {}", dbFile.getPath());
            if (!SQLiteDatabase.deleteDatabase(dbFile)) {
                Logger.warn("Could not delete {}", dbFile.getPath());
            }
        }

        /**
         * Builds the database with Room at the path from getDatabaseFile on first use; later calls
         * return the cached instance until deleteDatabaseFile clears it.
         */
        public final synchronized SyncEventDb getDatabase() {
            if (SyncEventDb.instance == null) {
                SyncEventDb.instance = Room.databaseBuilder(
                        AppContextHolder.INSTANCE.getAppContext(),
                        SyncEventDb.class,
                        getDatabaseFile().getPath()
                ).build();
            }
            return SyncEventDb.instance;
        }

        /**
         * Closes the database and deletes its files.
         */
        public static final void deleteDatabase(Companion companion) {
            companion.deleteDatabaseFile();
        }
    }

    /** The database, opened on first use. */
    public static final SyncEventDb getInstance() {
        return Companion.getDatabase();
    }

    /**
     * Replaces the cached instance directly; passing null makes the next getDatabase call build a
     * new one.
     */
    public static final void setInstance(SyncEventDb syncEventDb) {
        instance = syncEventDb;
    }

    public final void logFolderPairEvent(final FolderPair folderPair, final int eventType, String localPath, String remotePath, long fileSize, String message) {
        // The default timestamp of 0, which insertEvent replaces with the current time.
        logFolderPairEvent(folderPair, eventType, localPath, remotePath, fileSize, message, 0L);
    }

    /**
     * Writes through the shared instance from getDatabase, not through this object. On
     * SQLiteException the files are deleted and the insert is tried once more on a fresh database;
     * a second failure propagates to the caller.
     */
    private final void saveEvent(SyncEvent event) {
        try {
            Companion.getDatabase().getSyncEventDao().insert(event);
        } catch (SQLiteException e) {
            Logger.error("Could not insert a new record to event DB", e);
            FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE).recordException(e);
            Logger.error("Event DB may be corrupted, recreate it and try again...");
            Companion.deleteDatabase(Companion);
            Companion.getDatabase().getSyncEventDao().insert(event);
        }
    }

    public abstract SyncEventDao getSyncEventDao();

    public final void logEvent(String message) {
        // Type 102 is shared with logEventWithAccount; logMessageEvent uses 100 and
        // logWarningEvent 101, all with no paths and file size -1.
        logEventWithType(null, 102, message);
    }

    public final void logEventWithAccount(RemoteAccount remoteAccount, String message) {
        logEventWithType(remoteAccount, 102, message);
    }

    public final void logMessageEvent(String message) {
        logEventWithType(null, 100, message);
    }

    public final void logWarningEvent(String message) {
        logEventWithType(null, 101, message);
    }

    public final void logRecord(final int type, String message, long timestamp) {
        // Unlike insertEvent, the timestamp is stored as given, so 0 stays 0; account and path
        // fields are null and file size is -1.
        SyncEvent syncEvent = new SyncEvent(0, type, timestamp, null, null, null, null, null, -1L, message);
        saveEvent(syncEvent);
    }

    public final void logFolderPairEvent(final FolderPair folderPair, final int eventType, String localPath, String remotePath, long fileSize, String message, long timestamp) {
        // The account is looked up by the folder pair's remote account id so that its type, name
        // and id go into the row.
        insertEvent(RemoteAccount.Companion.getById(folderPair.getRemoteAccountId()), eventType, localPath, remotePath, fileSize, message, timestamp
        );
    }

    public final void logEventWithType(RemoteAccount remoteAccount, int eventType, String message) {
        insertEvent(remoteAccount, eventType, null, null, -1L, message, 0L
        );
    }

    public final void insertEvent(RemoteAccount remoteAccount, int eventType, String localPath, String remotePath, long fileSize, String message, long timestamp) {
        String type;
        String name;
        String accountId;
        SyncEvent syncEvent;

        if (remoteAccount != null) {
            type = remoteAccount.getType();
            name = remoteAccount.getName();
            accountId = remoteAccount.getId();
        } else {
            type = null;
            name = null;
            accountId = null;
        }
        // A timestamp of 0 or below becomes the current time, so the 0 passed by the shorter
        // overloads means now, while 5000 is stored as 5000.
        syncEvent = new SyncEvent(0,
                eventType,
                timestamp > 0 ? timestamp : System.currentTimeMillis(),
                type,
                name,
                accountId,
                remotePath,
                localPath,
                fileSize,
                message);
        saveEvent(syncEvent);

    }
}
