/*
 * Publishes the player's state to a MediaSessionCompat so system media controls can show and drive
 * it. The constructor creates and activates the session with mediaCallback, which turns session
 * commands into IPlayControl calls. updatePlaybackState reports playing or paused and a position
 * read from the player. updateMetadataForPath fills in title, artist, album, duration, cover art
 * and track count for a file, reading tags directly and, when that fails, asking the media scanner
 * and MediaManager for the song. Remote errors from the player are printed and replaced by
 * defaults rather than thrown.
 */
package com.talriza.wifiplay.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.io.File;

public class MediaSessionManager {
    private final Context context;

    private final IPlayControl player;
    private final MediaManager songManager;
    private MediaSessionCompat mediaSession;
    /**
     * Each session command maps to one IPlayControl call: pause to disconnect, play to saveState,
     * next to bindService and previous to reconnect; seek and stop are only logged.
     */
    private MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        public void onPause() {
            try {
                Log.d("MediaSessionManager", "onPause: ");
                player.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onPlay() {
            try {
                Log.d("MediaSessionManager", "onPlay: ");
                player.saveState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onSeekTo(long position) {
            Log.d("MediaSessionManager", "onSeekTo: ");
        }

        public void onSkipToNext() {
            try {
                Log.d("MediaSessionManager", "onSkipToNext: ");
                player.bindService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onSkipToPrevious() {
            try {
                Log.d("MediaSessionManager", "onSkipToPrevious: ");
                player.reconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onStop() {
            Log.d("MediaSessionManager", "onStop: ");
        }
    };

    private boolean isPlaying() {
        try {
            // Playing is reported only when getPlaybackLength returns exactly 10; a remote error
            // counts as not playing.
            return this.player.getPlaybackLength() == 10;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initMediaSession() {
        this.mediaSession = new MediaSessionCompat(this.context, "MediaSessionManager");
        this.mediaSession.setFlags(3);
        this.mediaSession.setCallback(this.mediaCallback);
        // The session is active at once, so it can take commands before any metadata has been set.
        this.mediaSession.setActive(true);
    }

    public MediaSessionManager(Context context, IPlayControl player) {
        this.context = context;
        this.player = player;
        this.songManager = MediaManager.getInstance();
        initMediaSession();
    }

    private void updateMetadata(SongInfo song) {
        // The cover bitmap is decoded on every call, from album_path or from the file's embedded
        // picture.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder().putString("android.media.metadata.TITLE", song.getTitle()).putString("android.media.metadata.ARTIST", song.getArtist()).putString("android.media.metadata.ALBUM", song.getAlbum()).putString("android.media.metadata.ALBUM_ARTIST", song.getArtist()).putLong("android.media.metadata.DURATION", song.getDuration()).putBitmap("android.media.metadata.ALBUM_ART", getCoverBitmap(song));
        // The track count is added only on API 21 and up.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.putLong("android.media.metadata.NUM_TRACKS", getTrackCount());
        }
        this.mediaSession.setMetadata(builder.build());
    }

    private long getPosition() {
        try {
            // getBufferPercent gives the play position in microseconds; the session takes
            // milliseconds. 0 on a remote error.
            return (long) this.player.getBufferPercent() / 1000;
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void updatePlaybackState() {
        try {
            // A new state is built on each call, so callers must call again whenever play state or
            // position changes. On any exception the error is logged and the previous state stays.
            this.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(823).setState(isPlaying() ? 3 : 2, getPosition(), 1.0f).build());
        } catch (Exception e) {
            LogUtils.logError("MediaSessionManager", "updatePlaybackState err:" + e.getMessage());
            e.printStackTrace();
        }
    }


    public void updateMetadataForPath(String path) {
        // A null or empty path clears the metadata, while a path to a missing file leaves the old
        // metadata in place.
        if (!StringUtils.isNotEmpty(path)) {
            this.mediaSession.setMetadata(null);
            return;
        }
        File curFile = new File(path);
        if (!curFile.exists()) {
            return;
        }
        // Tags are tried first; a scan starts only when readSongInfo returns null.
        SongInfo song = readSongInfo(path);
        if (song != null) {
            updateMetadata(song);
            return;
        } else if (!curFile.exists()) {
            return;
        } else {
            // Scanning is asynchronous. Metadata updates later in the scanner callback, or not at
            // all when the scan gives no uri or MediaManager finds no song.
            MediaScannerConnection.scanFile(this.context,
                    new String[]{new File(path).getAbsolutePath()
                    }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri == null) {
                                LogUtils.logDebug("MediaSessionManager", "updateMetaData onScanCompleted return uri=null");
                                return;
                            }
                            SongInfo scanSong = MediaSessionManager.this.songManager.getSpecificSongInfo(MediaSessionManager.this.context, uri);
                            if (scanSong != null) {
                                LogUtils.logDebug("MediaSessionManager", "updateMetaData onScanCompleted path:" + path);
                                MediaSessionManager.this.updateMetadata(scanSong);
                                return;
                            }
                            LogUtils.logDebug("MediaSessionManager", "updateMetaData onScanCompleted return path:" + path);
                        }
                    });
        }
    }

    private SongInfo readSongInfo(String musicPath) {
        try {
            String name;
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(musicPath);
            String musicTitle = mediaMetadataRetriever.extractMetadata(7);
            String singerName = mediaMetadataRetriever.extractMetadata(2);
            String ablumName = mediaMetadataRetriever.extractMetadata(1);
            String timeLong = mediaMetadataRetriever.extractMetadata(9);
            // Released before the parsing below; if setDataSource or an extract call throws, the
            // catch returns null without reaching this line.
            mediaMetadataRetriever.release();
            if (StringUtils.isBlank(musicTitle)) {
                // No title tag: fall back to the file name without extension
                int end = musicPath.lastIndexOf(".");
                // For example, /music/song.mp3 gives song. A path with no dot gives end -1, so
                // substring throws and the catch returns null.
                name = musicPath.substring(musicPath.lastIndexOf("/") + 1, end);
                // If the stripped name is blank, the blank title is kept.
                if (StringUtils.isBlank(name)) {
                    name = musicTitle;
                }
            } else {
                name = musicTitle;
            }
            if (StringUtils.isBlank(singerName)) {
                // A missing artist becomes <unknown>, while a missing album stays as returned.
                singerName = "<unknown>";
            }
            SongInfo songInfo = new SongInfo();
            songInfo.setData(musicPath);
            songInfo.setTitle(name);
            songInfo.setArtist(singerName);
            songInfo.setAlbum(ablumName);
            // A missing or non-numeric duration makes parseLong throw, so such files yield null
            // and go down the scanner path.
            songInfo.setDuration(Long.parseLong(timeLong));
            return songInfo;
        } catch (Exception e) {
            LogUtils.logDebug("MediaSessionManager", "gainSongInfo err. musicPath:" + musicPath + " ; err:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap getCoverBitmap(SongInfo song) {
        Bitmap coverBitmap = null;
        if (StringUtils.isNotEmpty(song.getAlbum_path())) {
            // A stored album_path always wins, even when decoding it fails and gives null.
            return BitmapFactory.decodeFile(song.getAlbum_path());
        }
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(song.getData());
            byte[] cover = mediaMetadataRetriever.getEmbeddedPicture();
            mediaMetadataRetriever.release();
            // An absent or empty picture leaves coverBitmap null.
            if (!(cover == null || cover.length <= 0)) {
                coverBitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
            }
        } catch (Exception e) {
            LogUtils.logDebug("MediaSessionManager", "getCoverBitmap err:" + e.getMessage());
            e.printStackTrace();
        }
        // Falls back to the bundled default image whenever no cover was decoded.
        return coverBitmap != null ? coverBitmap : BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_default);
    }

    private long getTrackCount() {
        try {
            // The count is the playlist size, or 0 on a remote error.
            return (long) this.player.getPlaylist().size();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
