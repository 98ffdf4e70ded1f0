/*
 * Room queries over the SongInfo table beyond the inherited insert and delete: filter by volume,
 * substring title search, update by primary key and lookup by data path.
 */
package com.talriza.wifiplay.room;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Update;

import com.talriza.wifiplay.model.SongInfo;

import java.util.List;

@Dao
public interface SongInfoDao extends BaseDao<SongInfo>{

    @Query("SELECT * FROM SongInfo WHERE volume=:volume")
    List<SongInfo> findByVolume(int volume);

    @Query("SELECT * FROM SongInfo WHERE title like '%' || :str || '%' ")
    List<SongInfo> searchByTitle(String str);

    @Update
    void update(SongInfo user);

    @Query("SELECT * FROM SongInfo WHERE data= :path ")
    SongInfo findByPath(String path);
}
