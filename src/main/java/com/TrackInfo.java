/*
 * Describes a track by title, artist, cover bytes and QR text. gainServerPartyInfo builds one from
 * PlayController's current playing path and connection JSON. The constructor reads tag metadata
 * with MediaMetadataRetriever and falls back to defaults when data is missing or reading fails.
 */
package com;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.talriza.wifiplay.controller.PlayController;

import java.io.Serializable;

public class TrackInfo implements Serializable {
    private String title = "";
    private String artist = "";
    private String qrCode = "";
    private byte[] albumData;

    /**
     * Returns null when PlayController.instance is null or buildConnectionJson returns null. A
     * null playing path still gives a TrackInfo, with empty title and artist.
     */
    public static TrackInfo gainServerPartyInfo() {
        String path = null;
        if (PlayController.instance != null && PlayController.instance.getPlayingPath() != null) {
            path = PlayController.instance.getPlayingPath();
        }

        String linkContent = PlayController.instance != null ? PlayController.instance.buildConnectionJson() : null;
        if (linkContent == null) {
            return null;
        }

        TrackInfo info = new TrackInfo(path);
        info.setQrCode(linkContent);
        return info;
    }

    /**
     * An empty or null path leaves albumData null and sets title and artist to empty strings.
     */
    public TrackInfo(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);  //form file的方式
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);//标题
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);//艺术家
                byte[] bytes = retriever.getEmbeddedPicture();//专辑图片

                // Released before the fallbacks, since only the extracted values are needed after
                // this point.
                retriever.release();
                String shownTitle = title;
                if (title == null || title.length() <= 0) {
                    int point = path.lastIndexOf(".");
                    int last = path.lastIndexOf("/");
                    // With no title tag, the file name between the last slash and last dot is
                    // used, e.g. "/music/song.mp3" gives "song". A path with no dot after the last
                    // slash makes substring throw, which the catch turns into empty fields.
                    shownTitle = path.substring(last + 1, point);// get short name of current file.
                    if (shownTitle == null || shownTitle.length() <= 0) {
                        shownTitle = title;
                    }
                }

                // A missing artist tag becomes "<unknown>", unlike the empty strings used on
                // failure.
                if (artist == null || artist.length() <= 0) {
                    artist = "<unknown>";
                }

                setTitle(shownTitle);
                setArtist(artist);
                setAlbumData(bytes);
            } else {
                setTitle("");
                setArtist("");
                setArtist("");
            }
        } catch (Exception e) {
            // Any failure, including a bad data source, leaves title and artist empty.
            e.printStackTrace();
            setTitle("");
            setArtist("");
            setArtist("");
        }

    }

    public byte[] getAlbumData() {
        return albumData;
    }

    public String getArtist() {
        return artist;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbumData(byte[] albumData) {
        this.albumData = albumData;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
