/*
 * Stores and reads nullable long values, keyed by string, in a Preference table through Room. The
 * constructor builds an insertion adapter whose statement is INSERT OR REPLACE, so a new row that
 * clashes on a unique column replaces the old row. insert runs that adapter inside a transaction.
 * getLongValue runs a one-parameter SELECT and returns null both when no row matches and when the
 * stored column is NULL.
 */
package app.ui;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class PreferenceDaoImpl implements PreferenceDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<PreferenceEntity> insertAdapter;

    public PreferenceDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<PreferenceEntity>(database) {

                    @Override
                    public String createQuery() {
                        return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement statement,PreferenceEntity entity) {
                        // A null key or value is bound as SQL NULL. Indexes 1 and 2 follow the
                        // placeholder order in createQuery.
                        if (entity.getKey() == null) {
                            statement.bindNull(1);
                        } else {
                            statement.bindString(1, entity.getKey());
                        }
                        if (entity.getLongValue() == null) {
                            statement.bindNull(2);
                        } else {
                            statement.bindLong(2, entity.getLongValue());
                        }
                    }
        };
    }

    @Override
    public Long getLongValue(String key) {
        final String sql = "SELECT long_value FROM Preference where `key`=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }
        // Room rejects this blocking query if a suspending transaction is active.
        this.database.assertNotSuspendingTransaction();
        final Long _result;
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Only the first matching row is read. Any further rows with the same key are ignored.
            if(_cursor.moveToFirst()) {
                final Long _tmp;
                // The column is checked for NULL before getLong so that a stored NULL comes back
                // as null, not as a number.
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(PreferenceEntity language) {
        this.database.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the write
        // back.
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(language);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the shared immutable empty list, so callers cannot add to it.
     */
    public static List<Class<?>> emptyList() {
        return Collections.emptyList();
    }
}
