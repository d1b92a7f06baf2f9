/*
 * Implements SyncEventDao against a RoomDatabase. The constructor prepares an insertion adapter
 * and two reusable delete statements, and each write method runs its statement inside a
 * transaction. Both paging methods hand a fixed SELECT to LimitOffsetPagingSource, with readEvents
 * as the row mapper. The two queries differ only in the NOT BETWEEN filter that leaves out types
 * 700-799. Both order by timestamp and then id, descending, so events with equal timestamps keep a
 * stable order across pages.
 */
package com.cylenex.autosync.syncevent;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.paging.PagingSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncEventDao_Impl implements SyncEventDao {
    // The database every statement runs against; its transaction calls wrap each write.
    private final RoomDatabase __db;

    // Builds and binds the INSERT for one SyncEvent; the adapter reuses its compiled statement
    // across calls.
    private final EntityInsertionAdapter<SyncEvent> __insertionAdapterOfSyncEvent;

    // Shared statements are acquired and released around each call, so the compiled SQL is reused
    // rather than prepared again.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

    public SyncEventDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSyncEvent = new EntityInsertionAdapter<SyncEvent>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // nullif(?, 0) turns the default id 0 into NULL, which makes SQLite assign the
                // next rowid; a non-zero id is inserted as given, and OR ABORT fails the insert
                // when that id already exists.
                return "INSERT OR ABORT INTO `SyncEvent` (`id`,`type`,`timestamp`,`remoteAccountType`,`remoteAccountName`,`remoteAccountId`,`remotePath`,`localPath`,`fileSize`,`message`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final SyncEvent entity) {
                // The binding order must match the column list above; a shift would store values
                // in the wrong columns.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getType());
                statement.bindLong(3, entity.getTimestamp());
                bindStringOrNull(statement, 4, entity.getRemoteAccountType());
                bindStringOrNull(statement, 5, entity.getRemoteAccountName());
                bindStringOrNull(statement, 6, entity.getRemoteAccountId());
                bindStringOrNull(statement, 7, entity.getRemotePath());
                bindStringOrNull(statement, 8, entity.getLocalPath());
                // fileSize is bound as it is, so the -1 of events about no file is stored and read
                // back unchanged.
                statement.bindLong(9, entity.getFileSize());
                bindStringOrNull(statement, 10, entity.getMessage());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM SyncEvent";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM SyncEvent WHERE timestamp < ?";
                return _query;
            }
        };
    }

    // Nullable strings bind as SQL NULL and non-null ones as text.
    private static void bindStringOrNull(final SupportSQLiteStatement statement, final int index, final String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public void insert(final SyncEvent event) {
        // Throws when called from inside a suspending transaction, since these methods block the
        // calling thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Only a call that reaches setTransactionSuccessful commits; an exception skips it,
            // and endTransaction rolls the insert back.
            __insertionAdapterOfSyncEvent.insert(event);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is released in the outer finally, so it goes back to the shared slot even
        // when the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteOlderThan(final long cutoff) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        // The cut-off is bound before the transaction starts; rows whose timestamp equals it stay,
        // because the comparison is strict.
        _stmt.bindLong(1, cutoff);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
    }

    @Override
    public PagingSource<Integer, SyncEvent> allEventsPagingSource() {
        final String _sql = "SELECT * FROM SyncEvent ORDER BY timestamp DESC, id DESC";
        // This query has no arguments; the paging source wraps this SQL in its own COUNT and
        // LIMIT/OFFSET queries.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watching the SyncEvent table means any insert or delete invalidates the pages shown, and
        // Paging then loads from a fresh source.
        return new LimitOffsetPagingSource<SyncEvent>(_statement, __db, "SyncEvent") {
            @Override
            @NonNull
            protected List<SyncEvent> convertRows(@NonNull final Cursor cursor) {
                return readEvents(cursor);
            }
        };
    }

    @Override
    public PagingSource<Integer, SyncEvent> recentEventsPagingSource() {
        final String _sql = "SELECT * FROM SyncEvent WHERE type NOT BETWEEN ? AND ? ORDER BY timestamp DESC, id DESC";
        // The bounds 700 and 799 are bound as arguments; BETWEEN is inclusive, so both end codes
        // are left out too.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, 700);
        _statement.bindLong(2, 799);
        return new LimitOffsetPagingSource<SyncEvent>(_statement, __db, "SyncEvent") {
            @Override
            @NonNull
            protected List<SyncEvent> convertRows(@NonNull final Cursor cursor) {
                return readEvents(cursor);
            }
        };
    }

    // Columns are looked up by name, so the mapping doesn't depend on the column order of SELECT *
    // over the subquery; a missing column throws.
    private static List<SyncEvent> readEvents(final Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
        final int _cursorIndexOfRemoteAccountType = CursorUtil.getColumnIndexOrThrow(cursor, "remoteAccountType");
        final int _cursorIndexOfRemoteAccountName = CursorUtil.getColumnIndexOrThrow(cursor, "remoteAccountName");
        final int _cursorIndexOfRemoteAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "remoteAccountId");
        final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(cursor, "remotePath");
        final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
        final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
        final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(cursor, "message");
        // The page cursor's row count sizes the list up front; SQL NULL in an optional text column
        // becomes null in the event.
        final List<SyncEvent> _result = new ArrayList<SyncEvent>(cursor.getCount());
        // moveToNext starts before the first row, so this expects a cursor that hasn't been moved
        // yet, as each paging query passes in.
        while (cursor.moveToNext()) {
            _result.add(new SyncEvent(
                    cursor.getLong(_cursorIndexOfId),
                    cursor.getInt(_cursorIndexOfType),
                    cursor.getLong(_cursorIndexOfTimestamp),
                    cursor.isNull(_cursorIndexOfRemoteAccountType) ? null : cursor.getString(_cursorIndexOfRemoteAccountType),
                    cursor.isNull(_cursorIndexOfRemoteAccountName) ? null : cursor.getString(_cursorIndexOfRemoteAccountName),
                    cursor.isNull(_cursorIndexOfRemoteAccountId) ? null : cursor.getString(_cursorIndexOfRemoteAccountId),
                    cursor.isNull(_cursorIndexOfRemotePath) ? null : cursor.getString(_cursorIndexOfRemotePath),
                    cursor.isNull(_cursorIndexOfLocalPath) ? null : cursor.getString(_cursorIndexOfLocalPath),
                    cursor.getLong(_cursorIndexOfFileSize),
                    cursor.isNull(_cursorIndexOfMessage) ? null : cursor.getString(_cursorIndexOfMessage)));
        }
        return _result;
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed, because every SyncEvent field maps to a plain SQLite
        // type.
        return Collections.emptyList();
    }
}
