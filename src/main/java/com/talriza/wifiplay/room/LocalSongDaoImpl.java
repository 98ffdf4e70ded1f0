/*
 * Implements LocalSongDao on a RoomDatabase with prepared statements for each operation. The
 * constructor builds the adapters and a shared statement once. Each write method then runs inside
 * its own transaction, and searchByTitle maps cursor rows back into LocalSongInfo objects. Every
 * method runs on the calling thread and calls assertNotSuspendingTransaction before it touches the
 * database.
 */
package com.talriza.wifiplay.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalSongDaoImpl implements LocalSongDao {
    // All adapters and statements are bound to this database, and it also supplies the transaction
    // around each write.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LocalSongInfo> __insertionAdapterOfLocalSongInfo;

    private final EntityDeletionOrUpdateAdapter<LocalSongInfo> __deletionAdapterOfLocalSongInfo;

    private final SharedSQLiteStatement __preparedStmtOfClearAll;

    public LocalSongDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocalSongInfo = new EntityInsertionAdapter<LocalSongInfo>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a fresh LocalSongInfo with the
                // default id 0 gets a key chosen by SQLite, while a nonzero id is stored as given.
                // OR ABORT makes a clash with an existing id throw instead of replacing the row.
                return "INSERT OR ABORT INTO `LocalSongsInfo` (`id`,`artist`,`data`,`title`,`volume`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalSongInfo value) {
                // The bind order must follow the column list in createQuery: id, artist, data,
                // title, volume. Null strings are bound as SQL NULL rather than passed to
                // bindString.
                stmt.bindLong(1, value.getId());
                if (value.getArtist() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getArtist());
                }
                if (value.getData() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getData());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getTitle());
                }
                stmt.bindLong(5, value.getVolume());
            }
        };
        this.__deletionAdapterOfLocalSongInfo = new EntityDeletionOrUpdateAdapter<LocalSongInfo>(__db) {
            @Override
            public String createQuery() {
                // Only the primary key is bound, so a delete removes the row with that id whatever
                // the other fields hold.
                return "DELETE FROM `LocalSongsInfo` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalSongInfo value) {
                stmt.bindLong(1, value.getId());
            }
        };
        final EntityDeletionOrUpdateAdapter<LocalSongInfo> __updateAdapterOfLocalSongInfo = new EntityDeletionOrUpdateAdapter<LocalSongInfo>(__db) {
            @Override
            public String createQuery() {
                // The id is bound twice: as the new value at position 1 and as the WHERE key at
                // position 6, so the row is matched by its current id.
                return "UPDATE OR ABORT `LocalSongsInfo` SET `id` = ?,`artist` = ?,`data` = ?,`title` = ?,`volume` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalSongInfo value) {
                stmt.bindLong(1, value.getId());
                if (value.getArtist() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getArtist());
                }
                if (value.getData() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getData());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getTitle());
                }
                stmt.bindLong(5, value.getVolume());
                stmt.bindLong(6, value.getId());
            }
        };
        // One DELETE statement, reused by every clearAll call through acquire and release.
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM LocalSongsInfo";
                return _query;
            }
        };
    }

    @Override
    public void insert(final LocalSongInfo t) {
        __db.assertNotSuspendingTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the transaction back, so no partial write stays.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLocalSongInfo.insert(t);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<LocalSongInfo> list) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list goes in one transaction, so a failure on any row, such as a duplicate
            // id under OR ABORT, rolls back every row of the call.
            __insertionAdapterOfLocalSongInfo.insert(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final LocalSongInfo t) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfLocalSongInfo.handle(t);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll(final List<LocalSongInfo> list) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All deletions share one transaction: either every listed row is removed or, on an
            // exception, none are.
            __deletionAdapterOfLocalSongInfo.handleMultiple(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clearAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released last in the finally block,
        // so it goes back to the shared slot even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAll.release(_stmt);
        }
    }

    @Override
    public List<LocalSongInfo> searchByTitle(String str) {
        // The argument is wrapped in wildcards, so a key of "love" becomes the pattern '%love%'
        // and matches any title containing it. An empty key gives '%%', which matches every
        // non-null title.
        final String _sql = "SELECT * FROM LocalSongsInfo WHERE title like '%' || ? || '%' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (str == null) {
            // A null key makes the concatenated pattern NULL, and LIKE against NULL matches no
            // row, so the result is an empty list.
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, str);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
            final List<LocalSongInfo> _result = new ArrayList<LocalSongInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LocalSongInfo _item;
                _item = new LocalSongInfo();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpArtist;
                _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
                _item.setArtist(_tmpArtist);
                final String _tmpData;
                _tmpData = _cursor.getString(_cursorIndexOfData);
                _item.setData(_tmpData);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final int _tmpVolume;
                _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
                _item.setVolume(_tmpVolume);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally frees both even when a row
            // fails to map.
            _cursor.close();
            _statement.release();
        }
    }
}
