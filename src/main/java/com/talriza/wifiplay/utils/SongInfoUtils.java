package com.talriza.wifiplay.utils;

import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.model.SongInfo;

/**
 * Conversions and comparisons of songs.
 */
public class SongInfoUtils {

    private static final SongInfoUtils instance = new SongInfoUtils();

    public static SongInfoUtils getInstance() {
        return instance;
    }

    private SongInfoUtils() {
    }

    /**
     * The same song under another path: equal duration and equal file size, as MediaManager
     * keys untagged songs.
     */
    public boolean isSameSong(SongInfo song, SongInfo other) {
        return song.getDuration() == other.getDuration() && song.getSize() == other.getSize();
    }

    /**
     * A song a guest chose, as a library song with volume 0. A missing title falls back to the
     * file name, a missing artist to "<unknown>".
     */
    public SongInfo toSongInfo(ChooseSongInfo chooseSong) {
        SongInfo songInfo = new SongInfo();
        songInfo.setVolume(0);
        songInfo.setData(chooseSong.getPath());
        songInfo.setDisplay_name(chooseSong.getName());
        songInfo.setTitle(chooseSong.isTitleValid() ? chooseSong.getTitle() : chooseSong.getName());
        songInfo.setArtist(chooseSong.isArtistValid() ? chooseSong.getArtist() : "<unknown>");
        songInfo.setDuration(chooseSong.getDuration());
        songInfo.setSize(chooseSong.getLength());
        return songInfo;
    }
}
