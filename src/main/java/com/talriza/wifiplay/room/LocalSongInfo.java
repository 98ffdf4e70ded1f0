/*
 * Row of the LocalSongsInfo table holding a song's artist, title, data string, volume number and
 * generated id. The DAO binds and rebuilds rows through these getters and setters.
 */
package com.talriza.wifiplay.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "LocalSongsInfo")
public class LocalSongInfo {
    private String artist;

    /**
     * An id left at 0 is replaced on insert by a key SQLite chooses, through the nullif in the
     * insert statement.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private int volume;

    private String title;
    private String data;

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return this.data;
    }

    public String getTitle() {
        return this.title;
    }

    public int getId() {
        return this.id;
    }

    public int getVolume() {
        return this.volume;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setData(String str) {
        this.data = str;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setArtist(String str) {
        this.artist = str;
    }

    public void setVolume(int i) {
        this.volume = i;
    }
}
