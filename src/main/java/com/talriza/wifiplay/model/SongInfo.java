package com.talriza.wifiplay.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * A song of the device's library, and a row of the SongInfo table. volume 1 marks a song of the
 * party playlist, volume 0 a song that was only scanned. Two SongInfos are equal when they hold
 * the same file path (data), so a probe that carries only the path finds its song in a list.
 */
@Entity(tableName = "SongInfo")
public class SongInfo {

    /**
     * An id of 0 means unassigned. On insert, 0 becomes NULL, and SQLite assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String title_key;
    private String artist_key;
    private String album_key;
    private long duration;
    private String artist;
    private String album;
    private String album_id;
    private String album_path;
    private long year;
    private String data;
    private long size;
    private String display_name;
    private String title;
    private long date_added;
    private long date_modified;
    private String mime_type;
    private boolean isSelect;
    private boolean isLastPlayingTitle;
    private int volume;
    private boolean isChecked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle_key() {
        return title_key;
    }

    public void setTitle_key(String title_key) {
        this.title_key = title_key;
    }

    public String getArtist_key() {
        return artist_key;
    }

    public void setArtist_key(String artist_key) {
        this.artist_key = artist_key;
    }

    public String getAlbum_key() {
        return album_key;
    }

    public void setAlbum_key(String album_key) {
        this.album_key = album_key;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getAlbum_path() {
        return album_path;
    }

    public void setAlbum_path(String album_path) {
        this.album_path = album_path;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDate_added() {
        return date_added;
    }

    public void setDate_added(long date_added) {
        this.date_added = date_added;
    }

    public long getDate_modified() {
        return date_modified;
    }

    public void setDate_modified(long date_modified) {
        this.date_modified = date_modified;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        this.isSelect = select;
    }

    public boolean isLastPlayingTitle() {
        return isLastPlayingTitle;
    }

    public void setLastPlayingTitle(boolean lastPlayingTitle) {
        this.isLastPlayingTitle = lastPlayingTitle;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SongInfo)) return false;
        return Objects.equals(data, ((SongInfo) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }
}
