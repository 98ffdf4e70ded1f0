/*
 * Single and list insert and delete operations that the DAOs here inherit; Room's deletes match
 * rows by primary key.
 */
package com.talriza.wifiplay.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;

import java.util.List;

@Dao
public interface BaseDao<T> {



    @Insert
    void insert(T t);

    @Insert
    void insertAll(List<T> list);

    @Delete
    void delete(T t);

    @Delete
    void deleteAll(List<T> list);

}
