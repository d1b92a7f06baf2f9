/*
 * Implements the Room-generated side of SyncEventDb for schema version 1 with one SyncEvent table.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates that
 * table and the identity row in room_master_table, then hands the callback to the configured
 * SQLite helper factory. The remaining overrides report no shadow tables, views or
 * auto-migrations, pass on the DAO's converter needs, and hand out one lazily built DAO.
 */
package com.cylenex.autosync.syncevent;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncEventDb_Impl extends SyncEventDb {
    // Volatile so the unlocked read in getSyncEventDao sees a fully built DAO published by another
    // thread.
    private volatile SyncEventDao _syncEventDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // 1 is the schema version; the first hash string is the same value that createAllTables
        // stores in room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Which columns are nullable TEXT and which are NOT NULL INTEGER must match the
                // flags checked in onValidateSchema, or validation reports a mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SyncEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `remoteAccountType` TEXT, `remoteAccountName` TEXT, `remoteAccountId` TEXT, `remotePath` TEXT, `localPath` TEXT, `fileSize` INTEGER NOT NULL, `message` TEXT)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_SyncEvent_type` ON `SyncEvent` (`type`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_SyncEvent_timestamp` ON `SyncEvent` (`timestamp`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps a single identity row even if this
                // runs again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd20d78865eb358f791d398c2811b465e')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Only SyncEvent is dropped and room_master_table stays; each registered callback
                // is then told about the destructive migration.
                db.execSQL("DROP TABLE IF EXISTS `SyncEvent`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // mDatabase is set and the invalidation tracker initialised before user callbacks
                // run, so their onOpen sees a ready database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
                // Removes any full-text-search sync triggers left after a migration; this schema
                // declares no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    final SupportSQLiteDatabase db) {
                // Builds the expected shape of SyncEvent: id is the only primary-key column
                // (position 1), and id, type, timestamp and fileSize are NOT NULL.
                final HashMap<String, TableInfo.Column> columnsSyncEvent = new HashMap<String, TableInfo.Column>(
                        10);
                columnsSyncEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("remoteAccountType",
                        new TableInfo.Column("remoteAccountType", "TEXT", false, 0, null,
                                TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("remoteAccountName",
                        new TableInfo.Column("remoteAccountName", "TEXT", false, 0, null,
                                TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("remoteAccountId",
                        new TableInfo.Column("remoteAccountId", "TEXT", false, 0, null,
                                TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("remotePath",
                        new TableInfo.Column("remotePath", "TEXT", false, 0, null,
                                TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("localPath",
                        new TableInfo.Column("localPath", "TEXT", false, 0, null,
                                TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY));
                columnsSyncEvent.put("message",
                        new TableInfo.Column("message", "TEXT", false, 0, null,
                                TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> foreignKeysSyncEvent = new HashSet<TableInfo.ForeignKey>(
                        0);
                // Both indexes are non-unique and ascending, matching the CREATE INDEX statements
                // in createAllTables.
                final HashSet<TableInfo.Index> indicesSyncEvent = new HashSet<TableInfo.Index>(2);
                indicesSyncEvent.add(new TableInfo.Index("index_SyncEvent_type", false,
                        Arrays.asList("type"), Arrays.asList("ASC")));
                indicesSyncEvent.add(new TableInfo.Index("index_SyncEvent_timestamp", false,
                        Arrays.asList("timestamp"), Arrays.asList("ASC")));
                final TableInfo _infoSyncEvent = new TableInfo("SyncEvent", columnsSyncEvent,
                        foreignKeysSyncEvent, indicesSyncEvent);
                // Reads the live table's columns, foreign keys and indexes from the open database
                // for comparison.
                final TableInfo _existingSyncEvent = TableInfo.read(db, "SyncEvent");
                // Any difference yields an invalid result whose message prints both the expected
                // and the found table descriptions.
                if (!_infoSyncEvent.equals(_existingSyncEvent)) {
                    return new RoomOpenHelper.ValidationResult(false, "SyncEvent(com.cylenex.autosync.syncevent.SyncEvent).\n"
                            + " Expected:\n" + _infoSyncEvent + "\n" + " Found:\n" + _existingSyncEvent);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "d20d78865eb358f791d398c2811b465e", "4e66b15db081c22644a71c523e0551c2");
        // The helper opens the configured database name, which for SyncEventDb is the full path
        // chosen by getDatabaseFile.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Must run off the main thread; takes the writable database and deletes every row inside a
        // Room transaction.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `SyncEvent`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even if the delete throws, and the full checkpoint then moves
            // WAL contents into the main file.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped, so only SyncEvent is watched for changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SyncEvent");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Passes on whatever type converters the DAO implementation reports it needs.
        _typeConvertersMap.put(SyncEventDao.class, SyncEventDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations exist for this single-version schema.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(
            final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public SyncEventDao getSyncEventDao() {
        // Fast path without locking; the null check is repeated under the lock so two threads
        // never each build a DAO.
        if (_syncEventDao != null) {
            return _syncEventDao;
        } else {
            synchronized(this) {
                if(_syncEventDao == null) {
                    _syncEventDao = new SyncEventDao_Impl(this);
                }
                return _syncEventDao;
            }
        }
    }
}
