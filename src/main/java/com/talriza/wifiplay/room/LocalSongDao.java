/*
 * Room DAO for LocalSongsInfo that adds a substring title search and a whole-table delete to the
 * inherited insert and delete.
 */
package com.talriza.wifiplay.room;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocalSongDao extends BaseDao<LocalSongInfo>{


    @Query("SELECT * FROM LocalSongsInfo WHERE title like '%' || :str || '%' ")
    List<LocalSongInfo> searchByTitle(String str);



    @Query("DELETE FROM LocalSongsInfo")
    void clearAll();
}
