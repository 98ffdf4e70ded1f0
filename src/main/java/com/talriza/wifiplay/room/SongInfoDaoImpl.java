/*
 * Stores and reads SongInfo rows through the RoomDatabase given to the constructor. The
 * constructor prepares one insert adapter, one delete-by-id adapter and one full-row update
 * adapter. Each write method wraps a single adapter call in its own transaction. Each of the three
 * query methods binds one parameter, runs its SQL through DBUtil and copies every cursor row,
 * column by column, into a new SongInfo. The column order in the INSERT and UPDATE strings must
 * match the bind positions 1 to 21, and the query code must read the same column names, or fields
 * will land in the wrong columns.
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

import com.talriza.wifiplay.model.SongInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the database and the three adapters, the class keeps no state, so each call stands
 * alone and leaves nothing behind once it returns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SongInfoDaoImpl implements SongInfoDao {
  // Database that every statement and query here runs against; it also supplies the begin,
  // mark-successful and end transaction calls used by each write method.
  private final RoomDatabase __db;

  // Shared by insert and insertAll; the adapter binds each entity into its INSERT statement in
  // turn, so the bind order below must follow the column list in createQuery.
  private final EntityInsertionAdapter<SongInfo> __insertionAdapterOfSongInfo;

  // Used by delete and deleteAll; rows are matched on id alone, so the other fields of the passed
  // SongInfo have no effect on what is removed.
  private final EntityDeletionOrUpdateAdapter<SongInfo> __deletionAdapterOfSongInfo;

  // Used by update; it rewrites all 21 columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<SongInfo> __updateAdapterOfSongInfo;

  // Takes the database and creates the adapters that the write methods reuse for the life of this
  // object.
  public SongInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSongInfo = new EntityInsertionAdapter<SongInfo>(__db) {
      @Override
      public String createQuery() {
        // The id goes through nullif, so a SongInfo whose id is 0 inserts NULL for id instead of
        // 0, while any other id is inserted as given. OR ABORT makes a clash with an existing id
        // fail with an error instead of replacing the row. For example, id 0 stores NULL in the id
        // column, and id 7 fails when a row with id 7 already exists.
        return "INSERT OR ABORT INTO `SongInfo` (`id`,`title_key`,`artist_key`,`album_key`,`duration`,`artist`,`album`,`album_id`,`album_path`,`year`,`data`,`size`,`display_name`,`title`,`date_added`,`date_modified`,`mime_type`,`isSelect`,`isLastPlayingTitle`,`volume`,`isChecked`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SongInfo value) {
        // Position 1 is always bound as a number, even for 0; the nullif in the SQL is what turns
        // 0 into NULL.
        stmt.bindLong(1, value.getId());
        // Each String column is checked first, so that a null field is written as SQL NULL instead
        // of being passed to bindString; the same pattern repeats for positions 3 to 17.
        if (value.getTitle_key() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle_key());
        }
        if (value.getArtist_key() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getArtist_key());
        }
        if (value.getAlbum_key() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAlbum_key());
        }
        // Numeric fields such as duration, year, size and the two date fields are bound directly
        // as longs and never as NULL, so an unset field is stored as its Java default.
        stmt.bindLong(5, value.getDuration());
        if (value.getArtist() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getArtist());
        }
        if (value.getAlbum() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAlbum());
        }
        if (value.getAlbum_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAlbum_id());
        }
        if (value.getAlbum_path() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAlbum_path());
        }
        stmt.bindLong(10, value.getYear());
        if (value.getData() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getData());
        }
        stmt.bindLong(12, value.getSize());
        if (value.getDisplay_name() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getDisplay_name());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getTitle());
        }
        stmt.bindLong(15, value.getDate_added());
        stmt.bindLong(16, value.getDate_modified());
        if (value.getMime_type() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getMime_type());
        }
        // SQLite has no boolean type, so isSelect, isLastPlayingTitle and isChecked are stored as
        // 1 for true and 0 for false; the readers below map any nonzero value back to true.
        final int _tmp;
        _tmp = value.isSelect() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLastPlayingTitle() ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        // Volume is bound as a plain number at position 20; findByVolume filters on this column.
        stmt.bindLong(20, value.getVolume());
        final int _tmp_2;
        _tmp_2 = value.isChecked() ? 1 : 0;
        stmt.bindLong(21, _tmp_2);
      }
    };
    // Delete adapter; its single placeholder receives the entity's id.
    this.__deletionAdapterOfSongInfo = new EntityDeletionOrUpdateAdapter<SongInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SongInfo` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SongInfo value) {
        // If no row has this id, the statement deletes nothing and raises no error.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSongInfo = new EntityDeletionOrUpdateAdapter<SongInfo>(__db) {
      @Override
      public String createQuery() {
        // The SET list repeats every insert column in the same order, id included, and the extra
        // 22nd placeholder in the WHERE clause picks the row.
        return "UPDATE OR ABORT `SongInfo` SET `id` = ?,`title_key` = ?,`artist_key` = ?,`album_key` = ?,`duration` = ?,`artist` = ?,`album` = ?,`album_id` = ?,`album_path` = ?,`year` = ?,`data` = ?,`size` = ?,`display_name` = ?,`title` = ?,`date_added` = ?,`date_modified` = ?,`mime_type` = ?,`isSelect` = ?,`isLastPlayingTitle` = ?,`volume` = ?,`isChecked` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SongInfo value) {
        // Positions 1 to 21 are bound exactly as in the insert adapter; the only difference is
        // that id is bound raw here, without nullif.
        stmt.bindLong(1, value.getId());
        if (value.getTitle_key() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle_key());
        }
        if (value.getArtist_key() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getArtist_key());
        }
        if (value.getAlbum_key() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAlbum_key());
        }
        stmt.bindLong(5, value.getDuration());
        if (value.getArtist() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getArtist());
        }
        if (value.getAlbum() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAlbum());
        }
        if (value.getAlbum_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAlbum_id());
        }
        if (value.getAlbum_path() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAlbum_path());
        }
        stmt.bindLong(10, value.getYear());
        if (value.getData() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getData());
        }
        stmt.bindLong(12, value.getSize());
        if (value.getDisplay_name() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getDisplay_name());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getTitle());
        }
        stmt.bindLong(15, value.getDate_added());
        stmt.bindLong(16, value.getDate_modified());
        if (value.getMime_type() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getMime_type());
        }
        final int _tmp;
        _tmp = value.isSelect() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLastPlayingTitle() ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        stmt.bindLong(20, value.getVolume());
        final int _tmp_2;
        _tmp_2 = value.isChecked() ? 1 : 0;
        stmt.bindLong(21, _tmp_2);
        // The WHERE id receives the same value as position 1, so the id never changes. For
        // example, a SongInfo with id 5 rewrites row 5 only; if no row 5 exists, zero rows change
        // and no error is raised.
        stmt.bindLong(22, value.getId());
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SongInfo WHERE volume=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SongInfo task) {
    // Room's check that the caller is not inside a suspending transaction; it runs before the
    // transaction is opened.
    __db.assertNotSuspendingTransaction();
    // The steps must stay in this order: begin, run the statement, mark success, then end in the
    // finally block. If the adapter throws, setTransactionSuccessful is skipped and endTransaction
    // rolls the insert back, and the exception propagates to the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSongInfo.insert(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<SongInfo> tasks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every entity in the list is inserted inside one transaction. If any insert fails, for
      // example because an id already exists, the inserts done earlier in the list are rolled back
      // too. An empty list inserts nothing and commits.
      __insertionAdapterOfSongInfo.insert(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SongInfo task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, but that count is discarded, so the caller
      // cannot tell whether a row matched.
      __deletionAdapterOfSongInfo.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SongInfo task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded here as well; an entity whose id matches no row
      // leaves the table as it was.
      __updateAdapterOfSongInfo.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<SongInfo> tasks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is deleted by its id within a single transaction, so either all of the
      // matching rows are removed or, on failure, none are.
      __deletionAdapterOfSongInfo.handleMultiple(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SongInfo> findByVolume(int volume) {
    // Returns every row whose volume column equals the argument.
    final String _sql = "SELECT * FROM SongInfo WHERE volume=?";
    // Takes a query object with room for one argument; it must be released in the finally block,
    // and the binding below fills slot 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, volume);
    __db.assertNotSuspendingTransaction();
    // Runs outside any transaction, with no cancellation signal; the false flag asks DBUtil for
    // the cursor as it is.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once by name before the loop, so every row is read by
      // index. A missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "title_key");
      final int _cursorIndexOfArtistKey = CursorUtil.getColumnIndexOrThrow(_cursor, "artist_key");
      final int _cursorIndexOfAlbumKey = CursorUtil.getColumnIndexOrThrow(_cursor, "album_key");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfAlbumPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_path");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "date_added");
      final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "date_modified");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfIsSelect = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelect");
      final int _cursorIndexOfIsLastPlayingTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "isLastPlayingTitle");
      final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
      final int _cursorIndexOfIsChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "isChecked");
      // The list is sized to the row count, and a volume that matches nothing yields an empty
      // list, never null.
      final List<SongInfo> _result = new ArrayList<SongInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SongInfo _item;
        _item = new SongInfo();
        final int _tmpId;
        // The fields are copied into a new SongInfo in the same order as the table columns, and
        // each value is passed to its setter as read.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTitle_key;
        _tmpTitle_key = _cursor.getString(_cursorIndexOfTitleKey);
        _item.setTitle_key(_tmpTitle_key);
        final String _tmpArtist_key;
        _tmpArtist_key = _cursor.getString(_cursorIndexOfArtistKey);
        _item.setArtist_key(_tmpArtist_key);
        final String _tmpAlbum_key;
        _tmpAlbum_key = _cursor.getString(_cursorIndexOfAlbumKey);
        _item.setAlbum_key(_tmpAlbum_key);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        _item.setArtist(_tmpArtist);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        _item.setAlbum(_tmpAlbum);
        final String _tmpAlbum_id;
        _tmpAlbum_id = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbum_id(_tmpAlbum_id);
        final String _tmpAlbum_path;
        _tmpAlbum_path = _cursor.getString(_cursorIndexOfAlbumPath);
        _item.setAlbum_path(_tmpAlbum_path);
        final long _tmpYear;
        _tmpYear = _cursor.getLong(_cursorIndexOfYear);
        _item.setYear(_tmpYear);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpDisplay_name;
        _tmpDisplay_name = _cursor.getString(_cursorIndexOfDisplayName);
        _item.setDisplay_name(_tmpDisplay_name);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final long _tmpDate_added;
        _tmpDate_added = _cursor.getLong(_cursorIndexOfDateAdded);
        _item.setDate_added(_tmpDate_added);
        final long _tmpDate_modified;
        _tmpDate_modified = _cursor.getLong(_cursorIndexOfDateModified);
        _item.setDate_modified(_tmpDate_modified);
        final String _tmpMime_type;
        _tmpMime_type = _cursor.getString(_cursorIndexOfMimeType);
        _item.setMime_type(_tmpMime_type);
        final boolean _tmpIsSelect;
        final int _tmp;
        // Turns the stored integer back into a boolean; 0 gives false and any other value gives
        // true, so a stored 1 reads as true.
        _tmp = _cursor.getInt(_cursorIndexOfIsSelect);
        _tmpIsSelect = _tmp != 0;
        _item.setSelect(_tmpIsSelect);
        final boolean _tmpIsLastPlayingTitle;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsLastPlayingTitle);
        _tmpIsLastPlayingTitle = _tmp_1 != 0;
        _item.setLastPlayingTitle(_tmpIsLastPlayingTitle);
        final int _tmpVolume;
        _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
        _item.setVolume(_tmpVolume);
        final boolean _tmpIsChecked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsChecked);
        _tmpIsChecked = _tmp_2 != 0;
        _item.setChecked(_tmpIsChecked);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if mapping a row throws. After
      // release, the query object must not be used again.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SongInfo findByPath(String path) {
    // Matches the data column exactly; no wildcard or case folding is applied.
    final String _sql = "SELECT * FROM SongInfo WHERE data= ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path binds NULL, and because data = NULL is never true in SQL, a null argument always
    // returns null.
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "title_key");
      final int _cursorIndexOfArtistKey = CursorUtil.getColumnIndexOrThrow(_cursor, "artist_key");
      final int _cursorIndexOfAlbumKey = CursorUtil.getColumnIndexOrThrow(_cursor, "album_key");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfAlbumPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_path");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "date_added");
      final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "date_modified");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfIsSelect = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelect");
      final int _cursorIndexOfIsLastPlayingTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "isLastPlayingTitle");
      final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
      final int _cursorIndexOfIsChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "isChecked");
      final SongInfo _result;
      // Only the first row is read. If several rows share the same data value, the one SQLite
      // returns first wins, and if no row matches the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new SongInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpTitle_key;
        _tmpTitle_key = _cursor.getString(_cursorIndexOfTitleKey);
        _result.setTitle_key(_tmpTitle_key);
        final String _tmpArtist_key;
        _tmpArtist_key = _cursor.getString(_cursorIndexOfArtistKey);
        _result.setArtist_key(_tmpArtist_key);
        final String _tmpAlbum_key;
        _tmpAlbum_key = _cursor.getString(_cursorIndexOfAlbumKey);
        _result.setAlbum_key(_tmpAlbum_key);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        _result.setArtist(_tmpArtist);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        _result.setAlbum(_tmpAlbum);
        final String _tmpAlbum_id;
        _tmpAlbum_id = _cursor.getString(_cursorIndexOfAlbumId);
        _result.setAlbum_id(_tmpAlbum_id);
        final String _tmpAlbum_path;
        _tmpAlbum_path = _cursor.getString(_cursorIndexOfAlbumPath);
        _result.setAlbum_path(_tmpAlbum_path);
        final long _tmpYear;
        _tmpYear = _cursor.getLong(_cursorIndexOfYear);
        _result.setYear(_tmpYear);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _result.setData(_tmpData);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final String _tmpDisplay_name;
        _tmpDisplay_name = _cursor.getString(_cursorIndexOfDisplayName);
        _result.setDisplay_name(_tmpDisplay_name);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final long _tmpDate_added;
        _tmpDate_added = _cursor.getLong(_cursorIndexOfDateAdded);
        _result.setDate_added(_tmpDate_added);
        final long _tmpDate_modified;
        _tmpDate_modified = _cursor.getLong(_cursorIndexOfDateModified);
        _result.setDate_modified(_tmpDate_modified);
        final String _tmpMime_type;
        _tmpMime_type = _cursor.getString(_cursorIndexOfMimeType);
        _result.setMime_type(_tmpMime_type);
        final boolean _tmpIsSelect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelect);
        _tmpIsSelect = _tmp != 0;
        _result.setSelect(_tmpIsSelect);
        final boolean _tmpIsLastPlayingTitle;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsLastPlayingTitle);
        _tmpIsLastPlayingTitle = _tmp_1 != 0;
        _result.setLastPlayingTitle(_tmpIsLastPlayingTitle);
        final int _tmpVolume;
        _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
        _result.setVolume(_tmpVolume);
        final boolean _tmpIsChecked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsChecked);
        _tmpIsChecked = _tmp_2 != 0;
        _result.setChecked(_tmpIsChecked);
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
  public List<SongInfo> searchByTitle(String title) {
    // The argument is wrapped in % on both sides, so any title that contains it matches. For
    // example, "love" matches "Lovely Day", because SQLite's LIKE ignores case for ASCII letters
    // by default. A % or _ inside the argument acts as a wildcard. A null argument makes the
    // pattern NULL, so no rows match.
    final String _sql = "SELECT * FROM SongInfo WHERE title like '%' || ? || '%' ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds NULL or the string itself; the wildcards are added by the SQL, not by the Java code.
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "title_key");
      final int _cursorIndexOfArtistKey = CursorUtil.getColumnIndexOrThrow(_cursor, "artist_key");
      final int _cursorIndexOfAlbumKey = CursorUtil.getColumnIndexOrThrow(_cursor, "album_key");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfAlbumPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_path");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "date_added");
      final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "date_modified");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfIsSelect = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelect");
      final int _cursorIndexOfIsLastPlayingTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "isLastPlayingTitle");
      final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
      final int _cursorIndexOfIsChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "isChecked");
      // Returns an empty list when nothing matches, never null; the loop below copies every
      // matching row in cursor order.
      final List<SongInfo> _result = new ArrayList<SongInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SongInfo _item;
        _item = new SongInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTitle_key;
        _tmpTitle_key = _cursor.getString(_cursorIndexOfTitleKey);
        _item.setTitle_key(_tmpTitle_key);
        final String _tmpArtist_key;
        _tmpArtist_key = _cursor.getString(_cursorIndexOfArtistKey);
        _item.setArtist_key(_tmpArtist_key);
        final String _tmpAlbum_key;
        _tmpAlbum_key = _cursor.getString(_cursorIndexOfAlbumKey);
        _item.setAlbum_key(_tmpAlbum_key);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        _item.setArtist(_tmpArtist);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        _item.setAlbum(_tmpAlbum);
        final String _tmpAlbum_id;
        _tmpAlbum_id = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbum_id(_tmpAlbum_id);
        final String _tmpAlbum_path;
        _tmpAlbum_path = _cursor.getString(_cursorIndexOfAlbumPath);
        _item.setAlbum_path(_tmpAlbum_path);
        final long _tmpYear;
        _tmpYear = _cursor.getLong(_cursorIndexOfYear);
        _item.setYear(_tmpYear);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpDisplay_name;
        _tmpDisplay_name = _cursor.getString(_cursorIndexOfDisplayName);
        _item.setDisplay_name(_tmpDisplay_name);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final long _tmpDate_added;
        _tmpDate_added = _cursor.getLong(_cursorIndexOfDateAdded);
        _item.setDate_added(_tmpDate_added);
        final long _tmpDate_modified;
        _tmpDate_modified = _cursor.getLong(_cursorIndexOfDateModified);
        _item.setDate_modified(_tmpDate_modified);
        final String _tmpMime_type;
        _tmpMime_type = _cursor.getString(_cursorIndexOfMimeType);
        _item.setMime_type(_tmpMime_type);
        final boolean _tmpIsSelect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelect);
        _tmpIsSelect = _tmp != 0;
        _item.setSelect(_tmpIsSelect);
        final boolean _tmpIsLastPlayingTitle;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsLastPlayingTitle);
        _tmpIsLastPlayingTitle = _tmp_1 != 0;
        _item.setLastPlayingTitle(_tmpIsLastPlayingTitle);
        final int _tmpVolume;
        _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
        _item.setVolume(_tmpVolume);
        final boolean _tmpIsChecked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsChecked);
        _tmpIsChecked = _tmp_2 != 0;
        _item.setChecked(_tmpIsChecked);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup as in the other queries: the cursor is closed and the pooled query released
      // whether the mapping finished or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
