/*
 * Builds and rebuilds an ongoing notification for playback, filling a compact and an expanded
 * custom layout with the current song's title, artist line, album art and play/pause icon, and it
 * handles taps on the layout buttons. The create and update methods store song details in songInfo
 * and call buildNotification. That method assembles both layouts through updateSongViews and
 * bindButtons, and the caller caches the result so refreshNotification can rebuild it later.
 * Button taps arrive as "play_notify" broadcasts at the inner receiver, which must be registered
 * through registerReceiver; it debounces taps, checks the remote playlist and forwards commands to
 * the IPlayControl binder.
 */
package com.talriza.wifiplay.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.PartyClientActivity;
import com.talriza.wifiplay.activity.PartyServerNoNewNewServiceActivity;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PlayNotificationManager {

    private final Context context;
    private String logTag = "PlayNotifyManager";
    private SongInfo songInfo;
    /**
     * Selects server behaviour: it decides which activity the notification opens, whether the
     * second button is wired and visible, whether the main button plays or resets, and whether
     * commands need a non-empty playlist.
     */
    private boolean isServerPlayer;
    /**
     * Album art kept between rebuilds; buildNotification clears it when the song path differs from
     * lastDataPath, so art is decoded again only for a new song.
     */
    private Bitmap albumBitmap;
    private boolean showButtons = true;
    private final IPlayControl playControl;
    private boolean showPauseIcon = false;
    /**
     * Path of the song whose art was last loaded; loadAlbumBitmap sets it only when a bitmap was
     * actually produced.
     */
    private String lastDataPath = null;
    private Notification notification = null;
    /**
     * Elapsed-realtime time of the last accepted button tap, or -1 before the first tap.
     */
    private long lastClickTime = -1;
    /**
     * Static, so the last mode read from playControl is shared by all instances of this class.
     */
    private static int playStatus = 10;
    /**
     * Last notification built by a create or update call; refreshNotification does nothing until
     * this is set.
     */
    private Notification cachedNotification = null;

    /**
     * When non-null, this value picks the play-button icon in place of the remote mode; every
     * create and update method resets it to null.
     */
    private Boolean clientIsPlaying = null;

    private final NotifyActionReceiver actionReceiver;

    public PlayNotificationManager(Context context, IPlayControl playControl, boolean isServerPlayer) {
        this.context = context;
        this.playControl = playControl;
        NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver is only created here; button broadcasts are not delivered until
        // registerReceiver is called.
        actionReceiver = new NotifyActionReceiver();
        this.isServerPlayer = isServerPlayer;
    }

    private RemoteViews buildCompactViews() throws IOException {
        // Song views are filled before the button intents are bound; the expanded builder uses the
        // same order.
        RemoteViews compactViews = new RemoteViews(context.getPackageName(), R.layout.notify_simple);
        updateSongViews(compactViews);
        bindButtons(compactViews);
        return compactViews;
    }

    /**
     * Debounces taps: a tap is accepted only when at least 300 ms have passed since the last
     * accepted tap. Rejected taps do not move lastClickTime, so taps at 1000, 1200 and 1350 ms are
     * accepted, rejected (200 ms apart) and accepted (350 ms after 1000).
     */
    private boolean isClickAllowed() {
        if (lastClickTime < 0) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }

        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 300) {
            return false;
        }

        lastClickTime = now;
        return true;
    }


    private void playOrReset() {
        try {
            // A server player starts playback, while a client resets instead; a RemoteException is
            // only printed.
            if(isServerPlayer){
                playControl.play();
            }else{
                playControl.reset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, including IOException from metadata or art loading, is logged and yields
     * null, and callers then keep their previously cached notification.
     */
    private synchronized Notification buildNotification() {
        LogUtils.logDebug("TagNotification","PlayNotifyManager initView");
        LogUtils.logDebug(logTag, "initView");
        try {

            Intent notificationIntent;
            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(isServerPlayer){
              notificationIntent = new Intent(context, PartyServerNoNewNewServiceActivity.class);

            }else{
                notificationIntent = new Intent(context, PartyClientActivity.class);
                notificationIntent.putExtra("intentExtraClientScanSuccess", true);
            }

            // FLAG_UPDATE_CURRENT with request code 0 makes each rebuild replace the extras of the
            // existing pending intent for the activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Drops cached art when the song path changed, so updateSongViews loads art for the
            // new song.
            if (albumBitmap == null || !lastDataPath.equals(songInfo.getData())) {
                albumBitmap = null;
            }

            // The silent channel is created on every build on Android O and later; the builder's
            // vibrate, sound and priority settings cover older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", "Notify", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setVibrationPattern(new long[]{0L});
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(1);
                notMgr.createNotificationChannel(notificationChannel);
            }
            notification = new NotificationCompat.Builder(context).setChannelId("my_channel_01").setContentIntent(contentIntent).setTicker(context.getString(R.string.show_toast_client_thank)).setWhen(System.currentTimeMillis()).setOngoing(true).setSmallIcon(R.mipmap.app_icon).setVibrate(new long[]{0L}).setSound(null).setPriority(0).setVisibility(1).build();
            // The custom layouts are assigned directly to the built notification's content fields,
            // replacing any default template.
            notification.contentView = buildCompactViews();
            notification.bigContentView = buildExpandedViews();
            LogUtils.logDebug("TagNotification","PlayNotifyManager initView return mNotification:"+notification);
            return notification;
        } catch (Exception e) {
            LogUtils.logDebug("TagNotification","PlayNotifyManager initView err");
            LogUtils.logError(logTag, "initView err:" + e.getMessage());
            return null;
        }
    }


    /**
     * Returns true only when the binder exists and reports a non-empty playlist; a RemoteException
     * counts as no playlist.
     */
    private boolean hasPlaylist() {
        try {
            if (playControl == null) {
                return false;
            }
            List<Song> playlist = playControl.getPlaylist();
            return playlist != null && playlist.size() > 0;
        } catch (RemoteException ignored) {
        }
        return false;
    }


    // Button codes: 0 play/pause, 1 replay current song, 4 close
    private void bindButtons(RemoteViews remoteViews) {
        // Every button sends the same "play_notify" action limited to this package, and only the
        // code extra differs. The distinct request codes 0, 1 and 4 keep three separate
        // PendingIntents, because intents that differ only in extras would share one PendingIntent
        // and the last extras would win.
        if (showButtons) {

            Intent intent = new Intent("play_notify");
            intent.setPackage("com.talriza.wifiplay");
            intent.putExtra("play_notify_code", 0);
            PendingIntent togglePlayIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.bt_notify_play, togglePlayIntent);

            // Only the server wires the second button; updateSongViews hides it for clients.
            if (isServerPlayer) {
                Intent intentRepeatPlay = new Intent("play_notify");
                intentRepeatPlay.setPackage("com.talriza.wifiplay");
                intentRepeatPlay.putExtra("play_notify_code", 1);
                PendingIntent toggleRepeatIntent = PendingIntent.getBroadcast(context, 1, intentRepeatPlay, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.bt_notify_next, toggleRepeatIntent);
            }

            Intent intent1 = new Intent("play_notify");
            intent1.setPackage("com.talriza.wifiplay");
            intent1.putExtra("play_notify_code", 4);
            PendingIntent closeNottificationIntent = PendingIntent.getBroadcast(context, 4, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.bt_notify_close, closeNottificationIntent);

        }
    }


    /**
     * Any missing title or artist is read from the song file's metadata, art is loaded at most
     * once per song, and the play icon comes from the remote mode or from clientIsPlaying.
     */
    private void updateSongViews(RemoteViews remoteViews) throws IOException {
        String albumName = null;
        String title = songInfo.getTitle();
        String artist = songInfo.getArtist();
        // An empty artist is read from file metadata; a found value also becomes albumName, and
        // otherwise the text "<unknown>" is shown.
        if (StringUtils.isEmpty(artist)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(songInfo.getData());
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (!StringUtils.isEmpty(artist)) {
                albumName = artist;
            } else {
                artist = "<unknown>";
            }
            mmr.release();
        }

        // Title fallback order: metadata title first, then the file name without its extension.
        if (StringUtils.isEmpty(title)) {
            MediaMetadataRetriever mMediaMetadataRetriever = new MediaMetadataRetriever();
            String mTitle = null;
            if (!StringUtils.isEmpty(songInfo.getData())) {
                mMediaMetadataRetriever.setDataSource(songInfo.getData());
            }

            mTitle = mMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mMediaMetadataRetriever.release();
            if (!StringUtils.isEmpty(mTitle)) {
                title = mTitle;
            } else {
                // Fall back to the file name without extension
                int comma = songInfo.getData().lastIndexOf(".");
                // For "/music/song.mp3" the last "/" is at 6, so the start is 7; the last "." is
                // at 11, so substring(7, 11) gives "song".
                int comma1 = songInfo.getData().lastIndexOf("/") + 1;
                mTitle = songInfo.getData().substring(comma1, comma);
                if (!StringUtils.isEmpty(mTitle)) {
                    title = mTitle;
                }
            }
        }

        // Art is loaded only when none is cached and the song file exists on disk.
        if (albumBitmap == null && !StringUtils.isEmpty(songInfo.getData())) {
            File f = new File(songInfo.getData());
            if (f.exists()) {
                albumBitmap = loadAlbumBitmap(songInfo.getAlbum_path());
            }
        }
        if (!isServerPlayer) {
            remoteViews.setViewVisibility(R.id.bt_notify_next, View.GONE);
        }
        try {
            // The pause icon is chosen only when the remote mode equals 3; a RemoteException falls
            // back to the play icon.
            playStatus = playControl.getMode();
            LogUtils.logDebug(logTag, "ICON:mPlayStatus" + playStatus);
            if (playStatus == 3) {
                showPauseIcon = true;
            } else {
                showPauseIcon = false;
            }
        } catch (RemoteException e) {
            showPauseIcon = false;
            LogUtils.logError(logTag, "updateSong err2:" + e.getMessage());
        }
        if (albumBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.iv_notify_icon, albumBitmap);
        } else {
            remoteViews.setImageViewResource(R.id.iv_notify_icon, 2131230925);
        }
        remoteViews.setImageViewResource(R.id.bt_notify_next, 2131230950);
        remoteViews.setTextViewText(R.id.tv_notify_song_name, title);
        // albumName is set only when the artist came from metadata, so for artist "A" and title
        // "T" both branches show "A - T".
        if (!StringUtils.isEmpty(albumName)) {
            remoteViews.setTextViewText(R.id.tv_notify_singer_name, (albumName + " - " + title));
        } else {
            remoteViews.setTextViewText(R.id.tv_notify_singer_name, artist + " - " + title);
        }

        LogUtils.logDebug(logTag, "mShowPauseIcon:" + showPauseIcon);
        // With no override, the remote mode decides the icon; otherwise true shows the pause icon
        // and false shows the play icon.
        if (clientIsPlaying == null) {
            if (showPauseIcon) {
                LogUtils.logDebug(logTag, "mShowPauseIcon:" + showPauseIcon + ";show pause icon");
                remoteViews.setImageViewResource(R.id.bt_notify_play, 2131230962);
            } else {
                LogUtils.logDebug(logTag, "mShowPauseIcon:" + showPauseIcon + ";show play icon");
                remoteViews.setImageViewResource(R.id.bt_notify_play, 2131230968);
            }
        } else {
            LogUtils.logDebug(logTag, "clientIsPlaying:" + clientIsPlaying);
            remoteViews.setImageViewResource(R.id.bt_notify_play, !clientIsPlaying ? 2131230968 : 2131230962);
        }


    }

    /**
     * Shutdown order: leave foreground, unregister the receiver, ask the binder to finish, wait
     * 100 ms and then kill this process.
     */
    private void closeApp() {
        Service service = PlayService.instance;
        if (service != null) {
            service.stopForeground(true);
        }

        unregisterReceiver();
        if (playControl != null) {
            try {
                playControl.finish();
            } catch (Exception e) {
                LogUtils.logError(logTag, "closeApp err:" + e.getMessage() + ";isServerPlayer:" + isServerPlayer);
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Process.killProcess(Process.myPid());
    }


    private class NotifyActionReceiver extends BaseBroadcastReceiver {
        // Codes: 0 play/pause, 1 replay current song, 2 next, 4 close
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Broadcasts without the code extra read as -1 and are ignored.
            int notifyCode = intent.getIntExtra("play_notify_code", -1);
            if (notifyCode == -1)
                return;
            try {
                // Every code except close (4) is dropped when playControl exists and isShuffle
                // returns false; a RemoteException here lets the tap go on.
                if (notifyCode != 4 && playControl != null && !playControl.isShuffle()) {
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Close skips the debounce, so it works even right after another tap.
            if ((notifyCode == 0 || notifyCode == 1 || notifyCode == 2) && !isClickAllowed()) {
                LogUtils.logDebug(logTag, "ifClickCanExecute return");
                return;
            }
            // A server ignores playback codes while its playlist is empty.
            if (isServerPlayer && (notifyCode == 0 || notifyCode == 1 || notifyCode == 2)) {
                if (!hasPlaylist()) {
                    LogUtils.logDebug(logTag, "!serverCanOperate return code:" + notifyCode);
                    return;
                }
            }
            switch (notifyCode) {
                case 0:
                    playOrReset();
                    break;
                case 1:

                    try {
                        // With a current title, the song is replayed by title, release is called
                        // and "action_curr_music_repeat_play" is broadcast with extra 1; without a
                        // title, skipNext is called.
                        if (playControl.getTitle() != null) {
                            playControl.playSong(new Song(playControl.getTitle()), true);
                            playControl.release();
                            Intent repeatPlayingIntent = new Intent("action_curr_music_repeat_play");
                            repeatPlayingIntent.putExtra("name_curr_music_repeat_play", 1);
                            context.sendBroadcast(repeatPlayingIntent);
                        } else {
                            playControl.skipNext();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;
                // No button bound in bindButtons sends code 2.
                case 2:
                    try {
                        playControl.skipPrevious();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    LogUtils.logDebug(logTag, "playNotifyManager hide PLAY_NOTIFY_CLOSE");
                    closeApp();
                    break;
            }

        }
    }

    /**
     * Same steps as buildCompactViews, using the expanded layout.
     */
    private RemoteViews buildExpandedViews() throws IOException {

        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notify_expanded);
        updateSongViews(expandedView);
        bindButtons(expandedView);
        return expandedView;

    }

    public Notification refreshNotification() {
        // A rebuild happens only after a create or update call cached a notification. A failed
        // rebuild returns null but leaves the older cached notification in place.
        if (cachedNotification != null) {
            Notification noti = buildNotification();
            if (noti != null)
                cachedNotification = noti;
            return noti;
        }
        return null;
    }

    public boolean isShowPauseIcon() {
        return showPauseIcon;
    }

    public void registerReceiver() {
        Log.d(logTag, "initBroadcastReceivers");
        actionReceiver.registerAction(context, "play_notify");
    }

    public void unregisterReceiver() {
        Log.d(logTag, "unregisterReceiver");
        actionReceiver.unregister(context);
    }

    @Nullable
    public Bitmap loadAlbumBitmap(String albumPath) throws IOException {
        // Tries the image file at albumPath first, then the picture embedded in the song file. The
        // result is stored in albumBitmap and returned; it is null when neither source gives an
        // image.
        if (albumPath == null || "".equals(albumPath) || !FileUtils.isFileExists(albumPath)) {
            albumBitmap = null;
        } else {
            albumBitmap = BitmapFactory.decodeFile(albumPath);
        }

        if (albumBitmap == null) {
            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
            mRetriever.setDataSource(songInfo.getData());
            byte[] imageBytes = mRetriever.getEmbeddedPicture();
            mRetriever.release();
            if (imageBytes != null && imageBytes.length > 0)
                albumBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        if (albumBitmap != null) {
            lastDataPath = songInfo.getData();
        }
        return albumBitmap;
    }


    public void setServerPlayer(boolean serverPlayer) {
        // Takes effect on the next build; notifications already built keep their old intents and
        // buttons.
        isServerPlayer = serverPlayer;
    }


    public Notification createNotification(@NonNull String data,
                                           String title,
                                           String artist,
                                           String album_path) {
        // Clears the clientIsPlaying override so the remote mode picks the icon again, and
        // replaces songInfo with the given details.
        clientIsPlaying = null;
      songInfo = new SongInfo();
      songInfo.setData(data);
      songInfo.setTitle(title);
      songInfo.setArtist(artist);
      songInfo.setAlbum_path(album_path);

          Notification notification = buildNotification();
          LogUtils.logDebug("TagNotification","PlayNotifyManager createNotification notification:"+notification);
          if (notification != null)
              cachedNotification = notification;
          return notification;

    }

    public Notification updateNotification() {
        clientIsPlaying = null;
        // Rebuilds for the current song; an empty SongInfo is used when no song was set yet.
        if (songInfo == null) {
            songInfo = new SongInfo();
        }
        Notification notification = buildNotification();
        if (notification != null)
            cachedNotification = notification;
        return notification;
    }



    public Notification createNotificationForServer(boolean ifServerPlay,
                                                    String songName,
                                                    String singerName,
                                                    @Nullable String albumPathName,
                                                    @NonNull String songPathName) {
        // Same flow as createNotification, taking the song path as its last argument.
        clientIsPlaying = null;
        songInfo = new SongInfo();
        songInfo.setData(songPathName);
        songInfo.setTitle(songName);
        songInfo.setArtist(singerName);
        songInfo.setAlbum_path(albumPathName);
        Notification notification = buildNotification();
        if (notification != null)
            cachedNotification = notification;
        return notification;

    }
}
