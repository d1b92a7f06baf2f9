/*
 * Keeps one SQLite store per folder pair that records each paired local and remote file (names,
 * sizes, times, hash, revision) plus a single Meta row with account id, roots and folder id.
 * Instances are shared through a static map: forPair goes through Companion.acquire, which returns
 * the mapped instance or builds and opens a new one, and raises its reference count; close lowers
 * the count and, at zero, drops the map entry and closes the database. Opening creates the newest
 * schema or upgrades an older one, backfilling NFC-normalized name columns. Data methods need an
 * open database, so they belong between forPair and the matching last close.
 */
package com.cylenex.autosync.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylenex.autosync.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import kotlin.text.StringsKt;

import kotlin.io.CloseableKt;
import app.ui.Logger;
import app.ui.PathNormalizer;
import app.ui.RemoteFile;
import app.ui.SyncItem;
import app.ui.UnifiedFile;

public final class SyncItemDb {
    /**
     * Static flag read and written only through the accessors below and the Companion; nothing
     * else in this class consults it.
     */
    private static boolean initialized;
    public static final Companion Companion = new Companion();
    /**
     * Marker file name, readable and replaceable through the static and Companion accessors.
     */
    private static String folderFileName = ".ttxfolder";
    // Open databases keyed by folder pair id
    private static final HashMap<Long, SyncItemDb> instances = new HashMap<>();
    /**
     * Null until openDatabase runs; close sets it back to null when the last reference is
     * released.
     */
    private SQLiteDatabase database;
    /**
     * Number of acquire calls not yet matched by close. It is raised only in Companion.acquire and
     * lowered only in close, both under the Companion lock.
     */
    private int refCount;
    private final FolderPair folderPair;
    /**
     * The order is load-bearing: readItem reads by position 0 to 13 in exactly this order. The NFC
     * columns are left out, so readItem never reads them.
     */
    private final String[] columns;
    private final File dbFile;

    /**
     * The constructor only fixes the file path and makes its folder; acquire opens the database
     * right after construction and before mapping the instance.
     */
    private SyncItemDb(FolderPair folderPair) {
        this.columns = new String[]{"_id", "localParentFolder", "localFilename", "localLastModified", "localSize", "localIsDir", "remoteParentFolder", "remoteFilename", "remoteLastModified", "remoteSize", "remoteIsDir", "remoteHash", "remoteRev", "syncTime"};
        this.folderPair = folderPair;
        // Resolves to <sdcard files dir>/syncitemdb/syncitems_<pair id>.db, so a pair with id 7
        // uses syncitems_7.db.
        this.dbFile = Companion.dbFileOf(Companion, this.folderPair);
        File parentFile = this.dbFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
    }

    public static final String getFolderFileName() {
        return folderFileName;
    }

    /**
     * Each call adds one reference, so each must be balanced by one close or the database stays
     * open and mapped.
     */
    public static SyncItemDb forPair(FolderPair folderPair) {
        return Companion.acquire(folderPair);
    }

    /** True while the running sync is being cancelled. */
    public static boolean isSyncAborted() {
        return SyncState.Companion.getInstance().isCancelling();
    }

    /**
     * Returns at once when the handle is already open, so calling it again is harmless.
     */
    private void openDatabase() {
        SQLiteDatabase db = this.database;
        if ((db != null) && db.isOpen()) {
            return;
        }
        Logger.debug("Opening {}", this.dbFile.getPath());
        File file = this.dbFile.getParentFile();
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!this.dbFile.exists()) {
            Logger.debug("SyncItemDb file doesn't exist, create one: {}", this.dbFile.getPath());
        }
        // CREATE_IF_NECESSARY makes a missing file appear with user version 0, which steers into
        // createSchema below. NO_LOCALIZED_COLLATORS skips the locale collators; the queries here
        // use only NOCASE.
        this.database = SQLiteDatabase.openDatabase(this.dbFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        this.database.enableWriteAheadLogging();
        int version = this.database.getVersion();
        // A fresh database gets the newest layout straight from createSchema, so it is stamped
        // with the newest version and no upgrade step runs.
        if (version == 0) {
            createSchema();
            this.database.setVersion(231107);
        } else {
            // Upgrade older schemas step by step
            if (version < 180106) {
                Logger.info("Upgrading db {} to version {}", this.dbFile.getPath(), 180106);
                this.database.execSQL("CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteSize ON SyncItems ( remoteSize );");
                this.database.execSQL("CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteHash ON SyncItems ( remoteHash COLLATE NOCASE );");
                // Dropping and then creating without IF NOT EXISTS rebuilds the remote index with
                // the NOCASE collations that the remote lookups query with.
                this.database.execSQL("DROP INDEX IF EXISTS idx_SyncItems_remote;");
                this.database.execSQL("CREATE INDEX idx_SyncItems_remote ON SyncItems ( remoteParentFolder COLLATE NOCASE, remoteFilename COLLATE NOCASE );");
                this.database.setVersion(180106);
            }
            // Both checks compare against the original version, so a database below 180106 runs
            // both steps in order and ends at 231107.
            if (version < 231107) {
                // Everything from the added columns to the version bump is one transaction, so a
                // half-done upgrade never stays behind.
                this.database.beginTransaction();
                try {
                    Logger.info("Upgrading db {} to version {}", this.dbFile.getPath(), 231107);
                    // These columns are added as plain nullable TEXT because SQLite refuses ADD
                    // COLUMN with NOT NULL and no default; createSchema declares them NOT NULL for
                    // new files.
                    this.database.execSQL("ALTER TABLE SyncItems ADD COLUMN localParentFolderNfc TEXT;");
                    this.database.execSQL("ALTER TABLE SyncItems ADD COLUMN localFilenameNfc TEXT;");
                    this.database.execSQL("ALTER TABLE SyncItems ADD COLUMN remoteParentFolderNfc TEXT;");
                    this.database.execSQL("ALTER TABLE SyncItems ADD COLUMN remoteFilenameNfc TEXT;");
                    this.database.execSQL("CREATE INDEX IF NOT EXISTS idx_SyncItems_localNfc ON SyncItems ( localParentFolderNfc COLLATE NOCASE, localFilenameNfc COLLATE NOCASE );");
                    this.database.execSQL("CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteNfc ON SyncItems ( remoteParentFolderNfc COLLATE NOCASE, remoteFilenameNfc COLLATE NOCASE );");
                    // Fill the new NFC columns of the existing rows
                    Cursor cursor = this.database.query("SyncItems", this.columns, null, null, null, null, "_id", null);
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                SyncItem syncItem = readItem(cursor);
                                String localParentFolder = syncItem.getLocalParentFolder();
                                // A null source name stays null in its NFC column instead of being
                                // normalized.
                                String localParentFolderNfc = localParentFolder != null ? PathNormalizer.INSTANCE.normalize(localParentFolder) : null;
                                String localFilename = syncItem.getLocalFilename();
                                String localFilenameNfc = localFilename != null ? PathNormalizer.INSTANCE.normalize(localFilename) : null;
                                String remoteParentFolder = syncItem.getRemoteParentFolder();
                                String remoteParentFolderNfc = remoteParentFolder != null ? PathNormalizer.INSTANCE.normalize(remoteParentFolder) : null;
                                String remoteFilename = syncItem.getRemoteFilename();
                                String remoteFilenameNfc = remoteFilename != null ? PathNormalizer.INSTANCE.normalize(remoteFilename) : null;
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("localParentFolderNfc", localParentFolderNfc);
                                contentValues.put("localFilenameNfc", localFilenameNfc);
                                contentValues.put("remoteParentFolderNfc", remoteParentFolderNfc);
                                contentValues.put("remoteFilenameNfc", remoteFilenameNfc);
                                this.database.update("SyncItems", contentValues, "_id=" + syncItem.getId(), null);
                            } while (cursor.moveToNext());
                        }
                    } catch (Throwable throwable) {
                        try {
                            throw throwable;
                        } finally {
                            CloseableKt.closeFinally(cursor, throwable);
                        }
                    }
                    CloseableKt.closeFinally(cursor, null);
                    // The version is raised only after every row is backfilled. An exception in
                    // this step, or a kill, rolls the whole step back (the added columns too), and
                    // it runs again on the next open.
                    this.database.setVersion(231107);
                    this.database.setTransactionSuccessful();
                } finally {
                    this.database.endTransaction();
                }
            }
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so rerunning it on an existing file changes nothing. The
     * NFC columns are NOT NULL here, so every insert has to supply them, as saveItem does.
     */
    private final void createSchema() {
        String CREATE_TABLE_META = "CREATE TABLE IF NOT EXISTS Meta (_id integer primary key autoincrement, accountId text, remoteRoot text, localRoot text, folderId text);";
        String CREATE_TABLE_SYNCITEMS = "CREATE TABLE IF NOT EXISTS SyncItems (_id integer primary key autoincrement, localParentFolder text not null, localParentFolderNfc text not null, localFilename text not null, localFilenameNfc text not null, localLastModified integer, localSize integer, localIsDir integer, remoteParentFolder text not null, remoteParentFolderNfc text not null, remoteFilename text not null, remoteFilenameNfc text not null, remoteLastModified integer, remoteSize integer, remoteIsDir integer, remoteHash text, remoteRev text default null, syncTime integer);";
        String CREATE_INDEX_LOCAL = "CREATE INDEX IF NOT EXISTS idx_SyncItems_local ON SyncItems ( localParentFolder COLLATE NOCASE, localFilename COLLATE NOCASE );";
        String CREATE_INDEX_LOCAL_NFC = "CREATE INDEX IF NOT EXISTS idx_SyncItems_localNfc ON SyncItems ( localParentFolderNfc COLLATE NOCASE, localFilenameNfc COLLATE NOCASE );";
        String CREATE_INDEX_REMOTE = "CREATE INDEX IF NOT EXISTS idx_SyncItems_remote ON SyncItems ( remoteParentFolder COLLATE NOCASE, remoteFilename COLLATE NOCASE );";
        String CREATE_INDEX_REMOTE_NFC = "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteNfc ON SyncItems ( remoteParentFolderNfc COLLATE NOCASE, remoteFilenameNfc COLLATE NOCASE );";
        String CREATE_INDEX_REMOTE_SIZE = "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteSize ON SyncItems ( remoteSize );";
        String CREATE_INDEX_REMOTE_HASH = "CREATE INDEX IF NOT EXISTS idx_SyncItems_remoteHash ON SyncItems ( remoteHash COLLATE NOCASE );";
        this.database.execSQL(CREATE_TABLE_META);
        this.database.execSQL(CREATE_TABLE_SYNCITEMS);
        this.database.execSQL(CREATE_INDEX_LOCAL);
        this.database.execSQL(CREATE_INDEX_LOCAL_NFC);
        this.database.execSQL(CREATE_INDEX_REMOTE);
        this.database.execSQL(CREATE_INDEX_REMOTE_NFC);
        this.database.execSQL(CREATE_INDEX_REMOTE_SIZE);
        this.database.execSQL(CREATE_INDEX_REMOTE_HASH);
    }

    /**
     * Maps one cursor row, in columns order, to a SyncItem. The id is read as an int, and the two
     * isDir flags are stored as integers where any nonzero value becomes true.
     */
    private final SyncItem readItem(Cursor cursor) {
        SyncItem syncItem = new SyncItem();
        syncItem.setId(cursor.getInt(0));
        syncItem.setLocalParentFolder(cursor.getString(1));
        syncItem.setLocalFilename(cursor.getString(2));
        syncItem.setLocalLastModified(cursor.getLong(3));
        syncItem.setLocalSize(cursor.getLong(4));
        syncItem.setLocalIsDir(cursor.getInt(5) != 0);
        syncItem.setRemoteParentFolder(cursor.getString(6));
        syncItem.setRemoteFilename(cursor.getString(7));
        syncItem.setRemoteLastModified(cursor.getLong(8));
        syncItem.setRemoteSize(cursor.getLong(9));
        syncItem.setRemoteIsDir(cursor.getInt(10) != 0);
        syncItem.setRemoteHash(cursor.getString(11));
        syncItem.setRemoteRev(cursor.getString(12));
        syncItem.setSyncTime(cursor.getLong(13));
        return syncItem;
    }

    // Reads the folder id from the marker file in the local root, creating the file when it has none
    private final String loadOrCreateFolderId(String localRoot) {
        UnifiedFile unifiedFile = new UnifiedFile(new File(localRoot, ".ttxfolder"));
        Properties properties = new Properties();
        String folderId = null;
        if (unifiedFile.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = unifiedFile.openInputStream();
                properties.load(inputStream);
            } catch (Exception exception) {
                Logger.error("Failed to load folderid file {}", unifiedFile.getFullPath(), exception);
                // A failed read discards any partly loaded keys, so the method falls through to
                // making a new id and overwriting the file.
                properties.clear();
            } finally {
                Utils.INSTANCE.closeQuietly(inputStream);
            }
            folderId = properties.getProperty("folderid");
        }
        if (folderId == null) {
            folderId = Long.toString(System.currentTimeMillis(), 16).toLowerCase(Locale.ROOT);
            Properties newProperties = new Properties();
            newProperties.setProperty("folderid", folderId);
            OutputStream outputStream = null;
            try {
                outputStream = unifiedFile.openOutputStream();
                newProperties.store(outputStream, "Folder properties -- MetaCtrl");
                // Closing inside the try means a failed flush takes the error path and returns
                // null, instead of reporting an id that was never saved.
                outputStream.close();
            } catch (Exception exception) {
                Logger.debug("Failed to save folderid property file {}", unifiedFile.getFullPath(), exception);
                return null;
            } finally {
                Utils.INSTANCE.closeQuietly(outputStream);
            }
        }
        return folderId;
    }

    /**
     * Reads the folder id from the first Meta row, or returns null when the table is empty or the
     * column was never set.
     */
    private final String readFolderId() {
        Cursor cursor = this.database.query("Meta", new String[]{"folderId"}, null, null, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * There are three cases. If the store has no id and the marker yields one, that id is adopted
     * and the result is true. If the marker yields none, the result is false. If the store has an
     * id, the result is true only on an exact match. Reading the marker may create it, so a root
     * without one while the store holds an id gets a fresh id and returns false.
     */
    public final synchronized boolean verifyFolderId(String localRoot) {
        String folderId = readFolderId();
        String localFolderId = loadOrCreateFolderId(localRoot);
        boolean matches;
        if (folderId == null) {
            if (localFolderId != null) {
                this.setFolderId(localFolderId);
            }
            matches = localFolderId != null;
        } else {
            matches = folderId.equals(localFolderId);
        }
        return matches;
    }

    /**
     * The update touches every Meta row, and the insert happens only when none exist. With only
     * these setters writing, the table holds at most one row, and each setter fills its own
     * column.
     */
    private final void setFolderId(String folderId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("folderId", folderId);
        if (this.database.update("Meta", contentValues, null, null) < 1) {
            this.database.insert("Meta", null, contentValues);
        }
    }

    /**
     * An id of 0 inserts a new row; any other id overwrites that row. The new row id is not copied
     * back into syncItem, so saving the same object again with id 0 inserts a second row. The find
     * methods later prune such duplicates.
     */
    public final synchronized void saveItem(SyncItem syncItem) {
        // A parent of exactly "/" is allowed to end in a slash. Longer parents with a trailing
        // slash are only logged and are stored unchanged.
        if (StringsKt.endsWith(syncItem.getLocalParentFolder(), "/", false)) {
            if (syncItem.getLocalParentFolder().length() > 1) {
                Logger.warn("SyncItemDb.saveItem: localParentFolder should not have trailing slash: {}", syncItem.getLocalParentFolder());
            }
        }
        if (StringsKt.endsWith(syncItem.getRemoteParentFolder(), "/", false)) {
            if (syncItem.getRemoteParentFolder().length() > 1) {
                Logger.warn("SyncItemDb.saveItem: remoteParentFolder should not have trailing slash: {}", syncItem.getRemoteParentFolder());
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("localParentFolder", syncItem.getLocalParentFolder());
        contentValues.put("localFilename", syncItem.getLocalFilename());
        contentValues.put("localLastModified", syncItem.getLocalLastModified());
        contentValues.put("localSize", syncItem.getLocalSize());
        // ContentValues stores booleans as integer 1 or 0, which readItem turns back into
        // booleans.
        contentValues.put("localIsDir", syncItem.getLocalIsDir());
        contentValues.put("remoteParentFolder", syncItem.getRemoteParentFolder());
        contentValues.put("remoteFilename", syncItem.getRemoteFilename());
        contentValues.put("remoteLastModified", syncItem.getRemoteLastModified());
        contentValues.put("remoteSize", syncItem.getRemoteSize());
        contentValues.put("remoteIsDir", syncItem.getRemoteIsDir());
        contentValues.put("remoteHash", syncItem.getRemoteHash());
        contentValues.put("remoteRev", syncItem.getRemoteRev());
        contentValues.put("syncTime", syncItem.getSyncTime());
        String localParentFolder = syncItem.getLocalParentFolder();
        // The NFC forms are recomputed on every save, so they always follow the current names; the
        // second lookup pass in findByLocal and findByRemote depends on them.
        String localParentFolderNfc = localParentFolder != null ? PathNormalizer.INSTANCE.normalize(localParentFolder) : null;
        String localFilename = syncItem.getLocalFilename();
        String localFilenameNfc = localFilename != null ? PathNormalizer.INSTANCE.normalize(localFilename) : null;
        String remoteParentFolder = syncItem.getRemoteParentFolder();
        String remoteParentFolderNfc = remoteParentFolder != null ? PathNormalizer.INSTANCE.normalize(remoteParentFolder) : null;
        String remoteFilename = syncItem.getRemoteFilename();
        String remoteFilenameNfc = remoteFilename != null ? PathNormalizer.INSTANCE.normalize(remoteFilename) : null;
        contentValues.put("localParentFolderNfc", localParentFolderNfc);
        contentValues.put("localFilenameNfc", localFilenameNfc);
        contentValues.put("remoteParentFolderNfc", remoteParentFolderNfc);
        contentValues.put("remoteFilenameNfc", remoteFilenameNfc);
        if (syncItem.getId() == 0) {
            this.database.insert("SyncItems", null, contentValues);
        } else {
            // The WHERE clause already selects the row by id; putting _id in the values just
            // writes back the same key.
            contentValues.put("_id", syncItem.getId());
            this.database.update("SyncItems", contentValues, "_id=" + syncItem.getId(), null);
        }
    }

    /**
     * The same update-then-insert pattern as setFolderId, so the account id shares the one Meta
     * row with the roots and the folder id.
     */
    public final synchronized void setAccountId(String accountId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("accountId", accountId);
        if (this.database.update("Meta", contentValues, null, null) < 1) {
            this.database.insert("Meta", null, contentValues);
        }
    }

    /**
     * Stores the local root in the shared Meta row; getLocalRoot reads it back.
     */
    public final synchronized void setLocalRoot(String localRoot) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("localRoot", localRoot);
        if (this.database.update("Meta", contentValues, null, null) < 1) {
            this.database.insert("Meta", null, contentValues);
        }
    }

    /**
     * Stores the remote root in the shared Meta row; getRemoteRoot reads it back.
     */
    public final synchronized void setRemoteRoot(String remoteRoot) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("remoteRoot", remoteRoot);
        if (this.database.update("Meta", contentValues, null, null) < 1) {
            this.database.insert("Meta", null, contentValues);
        }
    }

    @Override
    protected final void finalize() {
        // An instance its holders closed is not closed again: its count would go below zero and
        // a newer instance of the same pair would be dropped from the map.
        if (this.refCount > 0) {
            close();
        }
    }

    /**
     * Takes this instance's lock and then the Companion lock. acquire raises the count under that
     * same Companion lock, so it cannot hand out an instance between the final decrement and its
     * removal from the map.
     */
    public final synchronized void close() {
        synchronized (Companion) {
            // The shared instance is released and closed with its last reference
            if (--this.refCount <= 0) {
                Companion.releaseDbOf(Companion, this.folderPair);
                SQLiteDatabase db = this.database;
                if (db != null) {
                    if (db.isOpen()) {
                        Logger.debug("Closing {}", this.dbFile.getPath());
                        this.database.close();
                        this.database = null;
                    }
                }
            }
        }
    }

    /**
     * close releases only this caller's reference. The file is deleted either way.
     * SQLiteDatabase.deleteDatabase also removes the journal and WAL side files, and returns false
     * only when nothing could be deleted.
     */
    public final synchronized void deleteDatabase() {
        this.close();
        Logger.debug("Deleting {}", this.dbFile.getPath());
        if (!SQLiteDatabase.deleteDatabase(this.dbFile)) {
            Logger.error("Could not delete {}", this.dbFile.getPath());
        }
    }

    /**
     * Deletes by primary key; an id of 0 matches no stored row.
     */
    public final synchronized void deleteItem(SyncItem syncItem) {
        this.database.delete("SyncItems", "_id=" + syncItem.getId(), null);
    }

    /**
     * Deletes rows in this local folder whose local name is missing from the local listing and
     * whose remote name is missing from the remote listing. Names are matched by exact string. For
     * a deleted directory row, every row below that directory goes too.
     */
    public final synchronized void deleteOrphans(String localFolder, String remoteFolder, List localFiles, List remoteFiles) {
        SyncItem syncItem;
        HashSet localNames = new HashSet();
        for (UnifiedFile unifiedFile : (List<UnifiedFile>) localFiles) {
            localNames.add(unifiedFile.getName());
        }
        HashSet remoteNames = new HashSet();
        for (RemoteFile remoteFile : (List<RemoteFile>) remoteFiles) {
            remoteNames.add(remoteFile.getName());
        }
        String parent = localFolder;
        // Trailing slashes are stripped so the query matches stored parents: "/docs//" becomes
        // "/docs", while "/" stays as is.
        while (parent.length() > 1 && StringsKt.endsWith(parent, "/", false)) {
            parent = parent.substring(0, parent.length() - 1);
        }
        Cursor cursor = this.database.query("SyncItems", this.columns, "localParentFolder COLLATE NOCASE = ?", new String[]{parent}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    syncItem = this.readItem(cursor);
                    // Items still present locally or remotely are kept
                    if (localNames.contains(syncItem.getLocalFilename()) || remoteNames.contains(syncItem.getRemoteFilename())) continue;
                    Logger.debug("DELETE orphaned SyncItem: {}/{} <=> {}/{}", syncItem.getLocalParentFolder(), syncItem.getLocalFilename(), syncItem.getRemoteParentFolder(), syncItem.getRemoteFilename());
                    this.deleteItem(syncItem);
                    if (!syncItem.getLocalIsDir()) continue;
                    // Joins the parent and name into the folder's own path: "/docs" and "sub" give
                    // "/docs/sub", and "/" and "x" give "/x".
                    String dir = new File(syncItem.getLocalParentFolder(), syncItem.getLocalFilename()).getPath();
                    // First deletes the folder's direct children, whose parent equals its path
                    // exactly.
                    Logger.debug("DELETE {} SyncItems WHERE localParentFolder COLLATE NOCASE = '{}'", this.database.delete("SyncItems", "localParentFolder collate nocase = ?", new String[]{dir}), dir);
                    // Escape LIKE wildcards so only the folder's own descendants match
                    String escapedDir = dir.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                    // The pattern gives "/docs/my_dir" as "/docs/my\_dir/%", which matches
                    // "/docs/my_dir/a/b" but not "/docs/myXdir/a".
                    Logger.debug("DELETE {} SyncItems WHERE localParentFolder COLLATE NOCASE LIKE '{}/%'", this.database.delete("SyncItems", "localParentFolder COLLATE NOCASE LIKE ? ESCAPE '\\'", new String[]{escapedDir + "/%"}), dir);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Keeps only rows whose parent equals the given folder (ignoring case) and deletes the rest,
     * subfolders included. Given "/docs/", the parent becomes "/docs", and a row under "/docs/sub"
     * is deleted.
     */
    public final synchronized void deleteItemsNotIn(String localParent) {
        String parent = localParent;
        while (parent.length() > 1 && StringsKt.endsWith(parent, "/", false)) {
            parent = parent.substring(0, parent.length() - 1);
        }
        // The start time only feeds the elapsed milliseconds written to the trace log.
        long startTime = System.currentTimeMillis();
        this.database.delete("SyncItems", "localParentFolder collate nocase != ?", new String[]{parent});
        Logger.trace("({}) DELETE localParentFolder collate nocase != {}", System.currentTimeMillis() - startTime, parent);
    }

    /**
     * The newest exact match (ignoring case) wins. A second pass runs only when the first finds
     * nothing, comparing the NFC forms. When a match has duplicates, all rows but the newest are
     * deleted: with ids 5 and 9 on "/docs"/"a.txt", it returns 9 and deletes 5.
     */
    public final synchronized SyncItem findByLocal(String localParent, String filename) {
        SyncItem syncItem = null;
        String parent = localParent;
        while (parent.length() > 1 && StringsKt.endsWith(parent, "/", false)) {
            parent = parent.substring(0, parent.length() - 1);
        }
        // Newest first, with limit 2. The second row only signals that duplicates exist; the
        // delete below then removes every older match, not just that one.
        Cursor cursor = this.database.query("SyncItems", this.columns, "localParentFolder collate nocase = ? and localFilename collate nocase = ?", new String[]{parent, filename}, null, null, "_id desc", "2");
        try {
            if (cursor.moveToFirst()) {
                syncItem = this.readItem(cursor);
                if (cursor.moveToNext()) {
                    Logger.warn("SyncItemDb.findByRemote: {} duplicate items found and deleted: localParentFolder={}, localFilename={}", this.database.delete("SyncItems", "_id <> ? and localParentFolder collate nocase = ? and localFilename collate nocase = ?", new String[]{String.valueOf(syncItem.getId()), parent, filename}), parent, filename);
                }
            }
        }
        finally {
            cursor.close();
        }
        // An exact-name match returns here, so the normalized lookup and its pruning run only as a
        // fallback.
        if (syncItem != null) {
            return syncItem;
        }
        // Retry with the NFC-normalized names
        String[] normalizedArgs = new String[]{PathNormalizer.INSTANCE.normalize(parent), PathNormalizer.INSTANCE.normalize(filename)};
        cursor = this.database.query("SyncItems", this.columns, "localParentFolderNfc collate nocase = ? and localFilenameNfc collate nocase = ?", normalizedArgs, null, null, "_id desc", "2");
        try {
            if (cursor.moveToFirst()) {
                syncItem = this.readItem(cursor);
                if (cursor.moveToNext()) {
                    Logger.warn("SyncItemDb.findByRemote: {} duplicate items found and deleted: localParentFolderNfc={}, localFilenameNfc={}", this.database.delete("SyncItems", "_id <> ? and localParentFolderNfc collate nocase = ? and localFilenameNfc collate nocase = ?", new String[]{String.valueOf(syncItem.getId()), normalizedArgs[0], normalizedArgs[1]}), normalizedArgs[0], normalizedArgs[1]);
                }
            }
        }
        finally {
            cursor.close();
        }
        return syncItem;
    }

    /**
     * Mirrors findByLocal on the remote columns: an exact match first, then NFC forms, keeping the
     * newest row and deleting the other matches.
     */
    public final synchronized SyncItem findByRemote(String remoteParent, String filename) {
        SyncItem syncItem = null;
        String parent = remoteParent;
        while (parent.length() > 1 && StringsKt.endsWith(parent, "/", false)) {
            parent = parent.substring(0, parent.length() - 1);
        }
        // Stripping trailing slashes keeps "/" intact, so items at the remote root are found with
        // parent "/".
        Cursor cursor = this.database.query("SyncItems", this.columns, "remoteParentFolder collate nocase = ? and remoteFilename collate nocase = ?", new String[]{parent, filename}, null, null, "_id desc", "2");
        try {
            if (cursor.moveToFirst()) {
                syncItem = this.readItem(cursor);
                if (cursor.moveToNext()) {
                    Logger.warn("SyncItemDb.findByRemote: {} duplicate items found and deleted: remoteParentFolder={}, remoteFilename={}", this.database.delete("SyncItems", "_id <> ? and remoteParentFolder collate nocase = ? and remoteFilename collate nocase = ?", new String[]{String.valueOf(syncItem.getId()), parent, filename}), parent, filename);
                }
            }
        }
        finally {
            cursor.close();
        }
        if (syncItem != null) {
            return syncItem;
        }
        // Retry with the NFC-normalized names
        String[] normalizedArgs = new String[]{PathNormalizer.INSTANCE.normalize(parent), PathNormalizer.INSTANCE.normalize(filename)};
        cursor = this.database.query("SyncItems", this.columns, "remoteParentFolderNfc collate nocase = ? and remoteFilenameNfc collate nocase = ?", normalizedArgs, null, null, "_id desc", "2");
        try {
            if (cursor.moveToFirst()) {
                syncItem = this.readItem(cursor);
                if (cursor.moveToNext()) {
                    Logger.warn("SyncItemDb.findByRemote: {} duplicate items found and deleted: remoteParentFolderNfc={}, remoteFilenameNfc={}", this.database.delete("SyncItems", "_id <> ? and remoteParentFolderNfc collate nocase = ? and remoteFilenameNfc collate nocase = ?", new String[]{String.valueOf(syncItem.getId()), normalizedArgs[0], normalizedArgs[1]}), normalizedArgs[0], normalizedArgs[1]);
                }
            }
        }
        finally {
            cursor.close();
        }
        return syncItem;
    }

    /**
     * Unsynchronized alias; the locking comes from findByLocal.
     */
    public final SyncItem local(String localParent, String filename) {
        return findByLocal(localParent, filename);
    }

    /**
     * Unsynchronized alias; the locking comes from findByRemote.
     */
    public final SyncItem remote(String remoteParent, String filename) {
        return findByRemote(remoteParent, filename);
    }

    /**
     * Returns the newest row whose remote hash matches, ignoring case, or null. Unlike the name
     * lookups, it deletes no duplicates.
     */
    public final synchronized SyncItem findByContentHash(String contentHash) {
        SyncItem syncItem;
        Cursor cursor = this.database.query("SyncItems", this.columns, "remoteHash collate nocase = ?", new String[]{contentHash}, null, null, "_id desc", "1");
        try {
            if (cursor.moveToFirst()) {
                syncItem = this.readItem(cursor);
            } else {
                syncItem = null;
            }
        }
        finally {
            cursor.close();
        }
        return syncItem;
    }

    /**
     * Splits a full remote path into parent and name: "/docs/a.txt" gives "/docs" and "a.txt".
     * "/a.txt" and a bare "a.txt" both look in "/".
     */
    public final synchronized SyncItem findByRemotePath(String folder) {
        File file = new File(folder);
        folder = file.getParent();
        if (folder == null || folder.length() == 0) {
            folder = "/";
        }
        return this.findByRemote(folder, file.getName());
    }

    /**
     * Returns the first row with this remote size, or null. With no ORDER BY, which of several
     * equal-size rows comes back is not fixed.
     */
    public final synchronized SyncItem findBySize(long size) {
        SyncItem syncItem;
        // The size is bound as text. The INTEGER affinity of remoteSize makes SQLite compare it as
        // a number.
        Cursor cursor = this.database.query("SyncItems", this.columns, "remoteSize = ?", new String[]{String.valueOf(size)}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                syncItem = this.readItem(cursor);
            } else {
                syncItem = null;
            }
        }
        finally {
            cursor.close();
        }
        return syncItem;
    }

    /**
     * Unlike verifyFolderId, this never compares. It makes sure the marker exists and copies its
     * id into Meta, replacing any stored id; if the marker cannot be written, Meta is left alone.
     */
    public final synchronized void updateFolderId(String localRoot) {
        localRoot = this.loadOrCreateFolderId(localRoot);
        if (localRoot != null) {
            this.setFolderId(localRoot);
        }
    }

    /**
     * Like the other Meta getters, returns null when there is no Meta row or the column was never
     * set.
     */
    public final synchronized String getAccountId() {
        Cursor cursor = this.database.query("Meta", new String[]{"accountId"}, null, null, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            cursor.close();
        }
    }

    public final synchronized String getLocalRoot() {
        Cursor cursor = this.database.query("Meta", new String[]{"localRoot"}, null, null, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            cursor.close();
        }
    }

    public final synchronized String getRemoteRoot() {
        Cursor cursor = this.database.query("Meta", new String[]{"remoteRoot"}, null, null, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            cursor.close();
        }
    }

    public static final void setFolderFileName(String fileName) {
        folderFileName = fileName;
    }

    /**
     * These static accessors are how the Companion reads and changes the private count and the
     * shared map.
     */
    public static final int getRefCount(SyncItemDb syncItemDb) {
        return syncItemDb.refCount;
    }

    public static final HashMap<Long, SyncItemDb> getInstances() {
        return instances;
    }

    public static final boolean isInitialized() {
        return initialized;
    }

    public static final void setRefCount(SyncItemDb syncItemDb, int count) {
        syncItemDb.refCount = count;
    }

    /**
     * acquire opens through this accessor before the instance goes into the map.
     */
    public static final void openDatabaseOf(SyncItemDb syncItemDb) {
        syncItemDb.openDatabase();
    }

    public static final void setInitialized(boolean value) {
        initialized = value;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * These static wrappers take the Companion explicitly and forward to its private methods.
         */
        public static final File dbFileOf(Companion companion, FolderPair folderPair) {
            return companion.getDbFile(folderPair);
        }

        public static final void releaseDbOf(Companion companion, FolderPair folderPair) {
            companion.releaseDb(folderPair);
        }

        /**
         * The map is a plain HashMap; its puts, gets and removes here all run under the Companion
         * lock.
         */
        private final synchronized void putInstance(FolderPair folderPair, SyncItemDb syncItemDb) {
            SyncItemDb.getInstances().put(folderPair.getId(), syncItemDb);
        }

        private final File getDbFile(FolderPair folderPair) {
            File file = new File(Utils.INSTANCE.getSdCardFilesDir().toString() + "/syncitemdb");
            return new File(file, "syncitems_" + folderPair.getId() + ".db");
        }

        private final synchronized SyncItemDb getInstance(FolderPair folderPair) {
            return SyncItemDb.getInstances().get(folderPair.getId());
        }

        /**
         * Removes whatever instance is mapped under this pair id, not necessarily the caller's
         * own.
         */
        private final synchronized void releaseDb(FolderPair folderPair) {
            SyncItemDb.getInstances().remove(Long.valueOf(folderPair.getId()));
        }

        public final boolean isInitialized() {
            return SyncItemDb.isInitialized();
        }

        public final String getFolderFileName() {
            return SyncItemDb.getFolderFileName();
        }

        /**
         * A new instance is opened before it is mapped, so an exception while opening or upgrading
         * leaves no map entry and no reference. Its count goes from 0 to 1 here, and each later
         * call for the same pair adds one.
         */
        public final synchronized SyncItemDb acquire(FolderPair folderPair) {
            SyncItemDb syncItemDb = this.getInstance(folderPair);
            if (syncItemDb == null) {
                syncItemDb = new SyncItemDb(folderPair);
                SyncItemDb.openDatabaseOf(syncItemDb);
                this.putInstance(folderPair, syncItemDb);
            }
            SyncItemDb.setRefCount(syncItemDb, SyncItemDb.getRefCount(syncItemDb) + 1);
            return syncItemDb;
        }

        public final void setInitialized(boolean value) {
            SyncItemDb.setInitialized(value);
        }

        public final void setFolderFileName(String fileName) {
            SyncItemDb.setFolderFileName(fileName);
        }
    }
}
