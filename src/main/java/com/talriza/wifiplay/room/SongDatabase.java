package com.talriza.wifiplay.room;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.talriza.wifiplay.activity.MyApp;
import com.talriza.wifiplay.model.SongInfo;

/**
 * Room database class for the app
 */
@Database(entities = {SongInfo.class,LocalSongInfo.class} ,exportSchema = false,version = 1 )
public abstract class SongDatabase extends RoomDatabase {


    public abstract SongInfoDao getSongInfoDao();
    public abstract LocalSongDao getPlaylistDao();

    // Only a single, global instance of the database
    private static volatile SongDatabase instance;

    // Returns the single, global instance of the database
    public static SongDatabase getInstance() {
        // Double-checked locking so only one database object is created.
        if (instance == null) {
            synchronized (SongDatabase.class) {
                if (instance == null) {
                    // With the volatile field, threads that skip the lock see the instance only
                    // after buildDatabase has returned it.
                    instance = buildDatabase();
                }
            }
        }
        return instance;
    }


    // Builds the database
    private static SongDatabase buildDatabase() {
        // Runs on the first getInstance call, so MyApp.getInstance() must already return a context
        // then. Schema version is 1 and no migrations are added.
        return Room.databaseBuilder(MyApp.getInstance() , SongDatabase.class ,
                        "SongDatabase.db"  )
                .allowMainThreadQueries() // Queries may run on the main thread.
                .build();
    }

}
