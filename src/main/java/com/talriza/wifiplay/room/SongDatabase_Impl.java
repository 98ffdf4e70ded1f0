/*
 * Backs the song database with two tables, SongInfo and LocalSongsInfo, at schema version 1.
 * createOpenHelper builds a RoomOpenHelper delegate that creates, drops, opens and validates those
 * tables, and hands it to the helper factory from the configuration. createInvalidationTracker
 * names the same two tables so change observers hear of writes to either one. The DAO getters
 * build each DAO on first call and reuse it afterwards. Table names repeat in the DDL, DELETE,
 * DROP, tracker and validation code, and all of them must change together when the schema changes.
 */
package com.talriza.wifiplay.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SongDatabase_Impl extends SongDatabase {
  // Cached DAO. It is volatile so a thread that reads it outside the lock in getSongInfoDao sees a
  // fully built instance.
  private volatile SongInfoDao songInfoDao;

  // Cached DAO behind getPlaylistDao, held the same way as songInfoDao.
  private volatile LocalSongDao localSongsInfoDao;

  @Override
  public void clearAllTables() {
    // Wiping the tables does disk I/O, so the call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SongInfo`");
      _db.execSQL("DELETE FROM `LocalSongsInfo`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even when a DELETE throws; if setTransactionSuccessful was not
      // reached, the deletions roll back.
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main database file; the cursor is
      // closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the file is compacted only when no outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views; both real tables are tracked so that writes through
    // either DAO invalidate queries that read them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SongInfo","LocalSongsInfo");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate is the schema version; a stored database at any other version
    // goes through migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SongInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title_key` TEXT, `artist_key` TEXT, `album_key` TEXT, `duration` INTEGER NOT NULL, `artist` TEXT, `album` TEXT, `album_id` TEXT, `album_path` TEXT, `year` INTEGER NOT NULL, `data` TEXT, `size` INTEGER NOT NULL, `display_name` TEXT, `title` TEXT, `date_added` INTEGER NOT NULL, `date_modified` INTEGER NOT NULL, `mime_type` TEXT, `isSelect` INTEGER NOT NULL, `isLastPlayingTitle` INTEGER NOT NULL, `volume` INTEGER NOT NULL, `isChecked` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocalSongsInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `artist` TEXT, `data` TEXT, `title` TEXT, `volume` INTEGER NOT NULL)");
        // room_master_table holds one row with id 42. Its identity_hash is compared on open with
        // the first hash passed to RoomOpenHelper below; the two literals are identical and must
        // stay so.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '303f83fe612934575f37912e7de98901')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `SongInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `LocalSongsInfo`");
        // Callbacks hear of a destructive migration only after both tables are gone; mCallbacks is
        // null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the registered callbacks once createAllTables has built a fresh database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is started before user callbacks run, so a
        // callback that queries already has a tracked connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives name, SQL type, NOT NULL flag, primary-key position and default. For
        // example, id has position 1 and every other column 0, and duration is INTEGER NOT NULL in
        // the CREATE TABLE above and so true here; this map must mirror that DDL exactly.
        final HashMap<String, TableInfo.Column> _columnsSongInfo = new HashMap<String, TableInfo.Column>(21);
        _columnsSongInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("title_key", new TableInfo.Column("title_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("artist_key", new TableInfo.Column("artist_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("album_key", new TableInfo.Column("album_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("album", new TableInfo.Column("album", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("album_id", new TableInfo.Column("album_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("album_path", new TableInfo.Column("album_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("year", new TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("date_added", new TableInfo.Column("date_added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("date_modified", new TableInfo.Column("date_modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("isSelect", new TableInfo.Column("isSelect", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("isLastPlayingTitle", new TableInfo.Column("isLastPlayingTitle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSongInfo.put("isChecked", new TableInfo.Column("isChecked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSongInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSongInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSongInfo = new TableInfo("SongInfo", _columnsSongInfo, _foreignKeysSongInfo, _indicesSongInfo);
        // Reads the real table layout from the open database; equals compares it with the expected
        // one, including foreign keys and indices, which are both empty here.
        final TableInfo _existingSongInfo = TableInfo.read(_db, "SongInfo");
        // On a mismatch validation fails at once with both layouts in the message, so
        // LocalSongsInfo is never checked when SongInfo already differs.
        if (! _infoSongInfo.equals(_existingSongInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "SongInfo(com.talriza.wifiplay.model.SongInfo).\n"
                  + " Expected:\n" + _infoSongInfo + "\n"
                  + " Found:\n" + _existingSongInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsLocalSongsInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsLocalSongsInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSongsInfo.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSongsInfo.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSongsInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSongsInfo.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalSongsInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalSongsInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalSongsInfo = new TableInfo("LocalSongsInfo", _columnsLocalSongsInfo, _foreignKeysLocalSongsInfo, _indicesLocalSongsInfo);
        final TableInfo _existingLocalSongsInfo = TableInfo.read(_db, "LocalSongsInfo");
        if (! _infoLocalSongsInfo.equals(_existingLocalSongsInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "LocalSongsInfo(com.talriza.wifiplay.room.LocalSongsInfo).\n"
                  + " Expected:\n" + _infoLocalSongsInfo + "\n"
                  + " Found:\n" + _existingLocalSongsInfo);
        }
        // Reached only when both tables matched their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "303f83fe612934575f37912e7de98901", "85f478f89e29afc461e537636fa34023");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The concrete helper comes from the factory in the configuration; the database name and the
    // callback built above are what tie it to the file on disk.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public LocalSongDao getPlaylistDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // inside the lock stops two threads from each building a DAO.
    if (localSongsInfoDao != null) {
      return localSongsInfoDao;
    } else {
      synchronized(this) {
        if(localSongsInfoDao == null) {
          localSongsInfoDao = new LocalSongDaoImpl(this);
        }
        return localSongsInfoDao;
      }
    }
  }

  @Override
  public SongInfoDao getSongInfoDao() {
    // Uses the same lazy, locked creation as getPlaylistDao, so all callers share one
    // SongInfoDaoImpl per database instance.
    if (songInfoDao != null) {
      return songInfoDao;
    } else {
      synchronized(this) {
        if(songInfoDao == null) {
          songInfoDao = new SongInfoDaoImpl(this);
        }
        return songInfoDao;
      }
    }
  }
}
