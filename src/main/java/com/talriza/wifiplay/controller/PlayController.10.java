package com.talriza.wifiplay.controller;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ServerHelper;
import com.VolumeClientService;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.EmojiInfo;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.manager.PlayNotificationManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.DeviceUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.talriza.wifiplay.utils.ServerNetUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.TransferPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayController {
    private static Context appContext;
    public static Integer pcmVersion;
    public AudioManager audioManager;
    private String serverMusicPath;
    private ServerHelper serverHelper;
    private MediaManager apController;
    private ServerNetUtils pcmPlayer;
    private ClientNetUtils clientNetUtils;
    private VolumeClientService eventCallback;
    public int currentSongIndex = 0;
    public List<Song> playList = Collections.synchronizedList(new ArrayList<>());
    private boolean hasPendingStart = false;
    public boolean isServer = true;
    private boolean hotspotRunning = false;
    private String serverIp = null;
    private boolean hasPassword = true;
    private int apMode = 0;
    private int downloadProgress = -1;
    private int pendingIndex = -1;
    private int focusState = -1;
    private int dataState = -1;
    private String pendingPath = null;
    public Boolean headsetInside = false;
    public Map<String, Long> cachedLengths = new HashMap<>();
    PlayNotificationManager focusManager = null;
    private String previousSongPath = null;
    private String currentSongName = null;
    boolean apStarting = false;
    private ApInfo apInfo = null;
    private IPlayControl aidlCallback = null;
    private boolean balancedChannel = false;
    private boolean apStateListening = false;
    private Object lock;
    int activeCount;
    private final AudioFocusManager serviceHelper;
    private final MediaSessionManager serviceCallback;
    private final StatusChangeListener statusChangeListener;
    private final SongChangeListener songChangeListener;

    public void setPreviousSongPath(String path) {
        previousSongPath = path;
    }

    public void setPcmVersion(int version) {
        pcmVersion = version;
    }

    private void serverSetPlayServiceForeground(SongInfo info) {
        LogUtils.logDebug("TagNotification", "PlayController serverSetPlayServiceForeground");
        Notification notification = info != null
                ? serverCreateNotification(isServer, info.getData(), info.getTitle(), info.getArtist(), info.getAlbum_path())
                : serverCreateNotification(isServer);
        LogUtils.logDebug("TagNotification", "PlayController serverSetPlayServiceForeground execute");
        // Both server and client use the same notification id, so each call replaces the one
        // foreground notification instead of adding another.
        PlayService.instance.startForeground(4627, notification);
    }

    /**
     * Receivers get the is_clear flag as a Boolean extra.
     */
    private void sendPlayCompletelyBroadcast(Boolean isClear) {
        Intent intent = new Intent("action_curr_music_play_completely");
        intent.putExtra("is_clear", isClear);
        appContext.sendBroadcast(intent);
    }

    private void clientShowAndSaveNotification(final String data, final String title, final String artist,
                                               final String albumPath, final boolean playing) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. Creating the notification manager under the lock keeps
                // two concurrent calls from each building one.
                synchronized (PlayController.this.lock) {
                    if (PlayController.this.focusManager == null) {
                        LogUtils.logDebug("TestNotification", "clientShowAndSaveNotification create PlayNotifyManager");
                        PlayController.this.focusManager = new PlayNotificationManager(PlayController.appContext,
                                PlayController.this.aidlCallback, PlayController.this.isServer);
                        PlayController.this.focusManager.init();
                    } else {
                        PlayController.this.focusManager.setIsServer(PlayController.this.isServer);
                    }
                }
                Notification notification = PlayController.this.clientCreateNotification(playing, title, artist, albumPath, data);
                LogUtils.logDebug("TagNotification", "PlayController clientShowAndSaveNotification 1");
                if (notification != null) {
                    LogUtils.logDebug("TagNotification", "PlayController clientShowAndSaveNotification 2");
                    PlayService.instance.startForeground(4627, notification);
                    PlayController controller = PlayController.this;
                    // Remember what is shown so the notification can be rebuilt on a play state change
                    controller.apInfo = controller.new ApInfo(data, title, artist, albumPath,
                            controller.focusManager.isPlaying());
                } else {
                    LogUtils.logDebug("TagNotification", "PlayController clientShowAndSaveNotification null!!");
                }
            }
        }).start();
    }

    public void updateSpecificMusicPath(String musicPath, String path) {
        // A path not in the play list leaves the list unchanged.
        int index = indexOfSong(musicPath);
        if (index >= 0) {
            playList.get(index).path = path;
            Log.d("QueryLinkedMusicTag", "updateSpecificMusicPath. setNewPath:" + path);
        }
    }

    /**
     * With useSaved, the info argument is ignored. Without it, a null info shows nothing.
     */
    private void clientSetPlayServiceForeground(boolean useSaved, boolean playing, @Nullable SongInfo info) {
        LogUtils.logDebug("TagNotification", "PlayController clientSetPlayServiceForeground  " + useSaved + "  " + playing);
        if (useSaved) {
            ApInfo saved = apInfo;
            // The saved notification is rebuilt only when its play state differs from the
            // requested one, so repeated pauses cause no redraw. With nothing saved, nothing is
            // shown.
            if (saved != null && saved.playing != playing) {
                clientShowAndSaveNotification(saved.data, saved.title, saved.artist, saved.albumPath, playing);
            }
            return;
        }
        if (info == null) {
            return;
        }
        clientShowAndSaveNotification(info.getData(), info.getTitle(), info.getArtist(), info.getAlbum_path(), playing);
    }

    /**
     * Builds the notification manager on first use and keeps its server flag in step with this
     * controller.
     */
    public Notification clientCreateNotification(boolean playing, String title, String artist, @Nullable String albumPath, @NonNull String data) {
        Log.d("TagNotification", "PlayController clientCreateNotification");
        PlayNotificationManager manager = focusManager;
        if (manager == null) {
            LogUtils.logDebug("TestNotification", "clientCreateNotification create PlayNotifyManager");
            focusManager = new PlayNotificationManager(appContext, aidlCallback, isServer);
            focusManager.init();
        } else {
            manager.setIsServer(isServer);
        }
        return focusManager.createNotification(playing, title, artist, albumPath, data);
    }

    private void refreshNotification(Song song, String... pauseTypes) {
        LogUtils.logDebug("TagNotification", "PlayController refreshNotification");
        // Pause types are honoured only on a client, and only the first element picks the branch.
        // Each of the four known types returns here, even when nothing is saved, so it never
        // reaches the song-based path below. Unknown types fall through.
        if (pauseTypes != null && pauseTypes.length > 0 && !isServer) {
            String pauseType = pauseTypes[0];
            if (pauseType.equalsIgnoreCase("clientPauseForAudioFocusLoss")) {
                if (apInfo != null) {
                    LogUtils.logDebug("TagNotification", "clientNotificationBean");
                    clientSetPlayServiceForeground(true, false, null);
                }
                return;
            }
            // This type carries the affected song in the second element. If it maps to the shown
            // song, the saved notification is redrawn as paused. Another song whose pcm can play
            // is shown paused with its own info. Otherwise the saved one is redrawn paused.
            if (pauseType.equalsIgnoreCase("clientPauseForServerMsg")) {
                if (apInfo != null) {
                    String musicPath = getMusicPath(pauseTypes[1]);
                    if (musicPath.equalsIgnoreCase(apInfo.data)) {
                        LogUtils.logDebug("TagNotification", "musicPath");
                        clientSetPlayServiceForeground(true, false, null);
                    } else if (isPcmCanPlay(pauseTypes[1])) {
                        SongInfo info = readSongInfo(musicPath);
                        if (info != null) {
                            LogUtils.logDebug("TagNotification", "pcmCanPlay");
                            clientSetPlayServiceForeground(false, false, info);
                        }
                    } else {
                        LogUtils.logDebug("TagNotification", "!pcmCanPlay");
                        clientSetPlayServiceForeground(true, false, null);
                    }
                }
                return;
            }
            if (pauseType.equalsIgnoreCase("clientPauseForSelfOpt")) {
                if (apInfo != null) {
                    LogUtils.logDebug("TagNotification", "clientPauseTypeSelfOpt");
                    clientSetPlayServiceForeground(true, false, null);
                }
                return;
            }
            if (pauseType.equalsIgnoreCase("clientPauseForNoPcmOrTooShort")) {
                if (apInfo != null) {
                    LogUtils.logDebug("TagNotification", "clientPauseTypeNoPcmOrTooShort");
                    clientSetPlayServiceForeground(true, false, null);
                }
                return;
            }
        }
        if (song == null) {
            LogUtils.logDebug("TagNotification", "refreshNotification return 1 isServer:" + isServer);
            return;
        }
        // Any failure while building the notification is logged and swallowed. A status or song
        // change therefore never fails because of the notification.
        try {
            // Without a running service nothing is shown.
            if (PlayService.instance != null) {
                if (apController == null) {
                    apController = MediaManager.getInstance();
                }
                if (isServer) {
                    SongInfo info = readSongInfo(song.path);
                    // With no media store entry, a notification without song details goes up
                    // first, then a scan fills in the details if the file is found. If the scan
                    // still yields no info, the first notification stays.
                    serverSetPlayServiceForeground(info);
                    if (info == null) {
                        LogUtils.logDebug("PlayController",
                                "refreshNotification serverSetPlayServiceForeground isServer:" + isServer);
                        // Unknown to the media store yet: scan the file and show its info once found
                        MediaScannerConnection.scanFile(appContext, new String[]{new File(song.path).getAbsolutePath()},
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                SongInfo info = PlayController.this.apController.querySongInfo(PlayController.appContext, uri);
                                if (info != null) {
                                    LogUtils.logDebug("PlayController",
                                            "refreshNotification onScanCompleted serverSetPlayServiceForeground isServer:"
                                            + PlayController.this.isServer);
                                    PlayController.this.serverSetPlayServiceForeground(info);
                                } else {
                                    LogUtils.logDebug("PlayController",
                                            "refreshNotification return 22 isServer:" + PlayController.this.isServer);
                                }
                            }
                        });
                    }
                } else {
                    SongInfo info = readSongInfo(song.path);
                    if (info != null) {
                        LogUtils.logDebug("TagNotification",
                                "refreshNotification onScanCompleted serverSetPlayServiceForeground isServer:"
                                + isServer);
                        LogUtils.logDebug("TagNotification", "clientSetPlayServiceForeground");
                        clientSetPlayServiceForeground(false, true, info);
                    } else {
                        LogUtils.logDebug("TagNotification", "refreshNotification return 22 isServer:" + isServer);
                    }
                }
            } else {
                LogUtils.logDebug("TagNotification", "refreshNotification return 3 isServer:" + isServer);
            }
        } catch (Exception e) {
            LogUtils.logDebug("TagNotification",
                    "refreshNotification return err:\n" + e.getMessage() + ";\nisServer:" + isServer);
        }
    }

    private void statusChange(Song song, int index, int state, String... pauseTypes) {
        LogUtils.logDebug("TagNotification", "PlayController statusChange");
        // On a client, a length cached for the path replaces the song's duration before any
        // listener sees it. Paths missing from the cache keep their own duration.
        if (!isServer && song != null && cachedLengths.containsKey(song.path)) {
            song.duration = cachedLengths.get(song.path);
            LogUtils.logDebug("PlayController", "statusChange path:" + song.path + ";duration:" + song.duration);
        }
        // Listeners hear of the change before the notification is refreshed.
        statusChangeListener.onStatusChanged(song, index, state);
        refreshNotification(song, pauseTypes);
        // On a client, only state 12 records the path as the current song.
        if (!isServer && state == 12) {
            currentSongName = song.path;
        }
    }

    private void songChanged(Song song, int index, boolean changed) {
        LogUtils.logDebug("TagNotification", "PlayController songChanged; index:" + index);
        if (!isServer && cachedLengths.containsKey(song.path)) {
            song.duration = cachedLengths.get(song.path);
            LogUtils.logDebug("PlayController", "songChanged path:" + song.path + ";duration:" + song.duration);
        }
        songChangeListener.onSongChanged(song, index, changed);
        // An empty pause list always takes the song-based path in refreshNotification. On a client
        // every song change records the path as the current song.
        refreshNotification(song, new String[0]);
        if (!isServer) {
            currentSongName = song.path;
        }
    }

    public void serverSeek(String musicPath, long mills) {
        LogUtils.logDebug("PlayController", "ServerSeek start musicPath:" + musicPath + ";mills:" + mills);
        // The pcm name is the file name between the last separator and the last dot.
        // "/sdcard/Music/a.mp3" maps to the transfer directory plus "a.pcm".
        String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext())
                + musicPath.substring(musicPath.lastIndexOf(File.separator) + 1, musicPath.lastIndexOf(".")) + ".pcm";
        // A seek acts only on the pcm already being played. For any other song it is only logged.
        if (pcmPath.equals(PlayPcmUtils.currPcmPath)) {
            serviceHelper.requestFocus();
            serviceCallback.updatePlaybackState();
            // Bytes to skip are the pcm rate times the offset. At 176.4 bytes per millisecond, a
            // 10,000 ms seek gives 1,764,000 bytes; the cast to long drops any fraction.
            long bytesCount = (long) (getBytesPerMill(pcmPath) * mills);
            long pcmLength = FileUtils.getFileLength(PlayPcmUtils.currPcmPath);
            // When the pcm already holds the whole offset, playback restarts at that byte.
            if (pcmLength >= bytesCount) {
                LogUtils.logDebug("PlayController",
                        "ServerSeek execute musicPath:" + musicPath + ";mills:" + mills + ";bytesCount:" + bytesCount);
                PlayPcmUtils.serverPlayPCM(PlayPcmUtils.currPcmPath, bytesCount);
                setPlayState(10);
                statusChange(new Song(musicPath), currentSongIndex, 12, new String[0]);
            } else {
                // A pcm that covers nearly the whole offset is played from its end
                float percent = pcmLength * 1.0F / bytesCount;
                if (percent >= 0.999F) {
                    LogUtils.logDebug("PlayController", "ServerSeek pcm too short percent:" + percent + "; >= 0.99900 play");
                    PlayPcmUtils.serverPlayPCM(PlayPcmUtils.currPcmPath, pcmLength);
                    setPlayState(10);
                    statusChange(new Song(musicPath), currentSongIndex, 12, new String[0]);
                } else {
                    LogUtils.logDebug("PlayController", "ServerSeek pcm too short percent:" + percent + "; < 0.99900 return");
                }
            }
        } else {
            LogUtils.logDebug("PlayController", "ServerSeek else musicPath:" + musicPath + ";mills:" + mills);
        }
    }

    public boolean setHeadsetInside(Boolean inside) {
        LogUtils.logDebug("PlayController", "isHeadsetInside:" + inside + " ;serverPauseForAudioFocusLoss:" + apStarting);
        headsetInside = inside;
        // The toast appears only when a headset is plugged in, apStarting is false and the current
        // device has a non-zero saved channel. The argument is returned unchanged.
        if (inside && !apStarting && getStereoChannel(DeviceUtils.getCurrentDevice(appContext)) != 0) {
            ToastUtils.postToast(appContext, 2131755229);
        }
        return inside;
    }

    public void changeStereoChannel(String device, int channel) {
        // The audio manager is fetched on first use. "audio" is the value of
        // Context.AUDIO_SERVICE.
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService("audio");
        }
        // Per-device channels apply only while neither flag is set, and only when the requested
        // channel differs from the one saved for the device. Otherwise the device is forced back
        // to channel 0 and the party channel is switched off, once, while its saved channel is not
        // yet 0.
        if (!balancedChannel && !apStateListening) {
            if (getStereoChannel(device) == channel) {
                return;
            }
            saveStereoChannel(device, channel);
            applyStereoChannel(channel);
        } else if (getStereoChannel(device) != 0) {
            saveStereoChannel(device, 0);
            audioManager.setParameters("party_channel=off");
            LogUtils.logDebug("PlayController",
                    "\u7126\u70b9\u4e22\u5931\u4e14\u4e0d\u662f\u5e73\u8861\u58f0\u9053\uff0cstereo trun to BANANCE");
        }
    }

    public void clientNotifyServerPlayEmoji(EmojiInfo info) {
        if (clientNetUtils != null) {
            Log.d("ClientEmojiTag", "PlayController clientNetUtils.clientNotifyServerPlayEmoji");
            clientNetUtils.clientNotifyServerPlayEmoji(info);
        } else {
            Log.d("ClientEmojiTag", "PlayController clientNetUtils.clientNotifyServerPlayEmoji return for no utils");
        }
    }

    public void clientChooseSong(String musicPath, String title, String artist, long duration) {
        if (clientNetUtils != null) {
            Log.d("ChooseSongTag", "PlayController clientNetUtils.clientChooseSong");
            clientNetUtils.clientChooseSong(musicPath, title, artist, duration);
        } else {
            Log.d("ChooseSongTag", "PlayController clientNetUtils.clientChooseSong return for no utils");
        }
    }

    public void serverReplyClientChooseSong(ChooseSongInfo info) {
        if (pcmPlayer != null) {
            Log.d("ChooseSongTag", "PlayController serverNetUtils.serverReplyClientChooseSong");
            pcmPlayer.serverReplyClientChooseSong(info);
        } else {
            Log.d("ChooseSongTag", "PlayController serverNetUtils.serverReplyClientChooseSong return for no utils");
        }
    }

    public void playSong(Song song) {}

    public int getPlayMode(int mode) {
        return 1;
    }

    public void seekTo(long mills) {}

    public void reset() {}

    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            // Idle, ringing and off-hook are 0, 1 and 2 in TelephonyManager and map to activeCount
            // 0, 1 and 2. Only idle clears apStateListening, which lets changeStereoChannel save
            // per-device channels again. Other states are only logged.
            if (state != 0) {
                if (state != 1) {
                    if (state != 2) {
                        LogUtils.logDebug("ShowPhoneState", "state : " + state);
                    } else {
                        LogUtils.logDebug("ShowPhoneState", "state : TelephonyManager.CALL_STATE_OFFHOOK");
                        PlayController.this.activeCount = 2;
                    }
                } else {
                    LogUtils.logDebug("ShowPhoneState", "state : TelephonyManager.CALL_STATE_RINGING");
                    PlayController.this.activeCount = 1;
                }
            } else {
                LogUtils.logDebug("ShowPhoneState", "state : TelephonyManager.CALL_STATE_IDLE");
                PlayController controller = PlayController.this;
                controller.activeCount = 0;
                controller.apStateListening = false;
            }
        }
    }

    /**
     * Content of the last client notification shown, kept so it can be redrawn with another play
     * state without reading the song again.
     */
    class ApInfo {
        public String data;
        public String title;
        public String artist;
        public String albumPath;
        public boolean playing;

        public ApInfo(String data, String title, String artist, String albumPath, boolean playing) {
            this.data = data;
            this.title = title;
            this.artist = artist;
            this.albumPath = albumPath;
            this.playing = playing;
        }
    }

    public interface ConvertProgressListener {
        void onConvertProgress(String path, float percent, int state);
    }

    public interface PositionListener {
        void onPositionChanged(long position, long duration);
    }

    public interface ApStateListener {
        void onApStateChanged(int mode, String name, String password, String ip, boolean hasPassword);

        void onApStateChanged(int mode, String name, String password, boolean hasPassword);
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    public interface ClientEventListener {
        void onMessage(String type, String content);

        void onStart();

        void onStop();

        void onPause();

        void onResume();
    }

    public interface PlayingStateListener {
        void onPlayingChanged(boolean playing);
    }

    public interface ChannelChangeListener {
        void onChannelChanged(boolean changed, int channel, int previousChannel);
    }

    public interface ItemStateListener {
        void onItemStateChanged(int index, String path, boolean state);
    }

    public interface SongChangeListener {
        void onSongChanged(Song song, int index, boolean changed);
    }

    public interface StatusChangeListener {
        void onStatusChanged(Song song, int index, int state);
    }

    public interface FileReceiveListener {
        void onFileReceived(@NonNull String path, @NonNull String name, long length);
    }

    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo info);

        void onChooseSongAccepted(ChooseSongInfo info);

        void onChooseSongRejected(ChooseSongInfo info);

        void onChooseSongCanceled(ChooseSongInfo info);
    }

    public interface EmojiListener {
        void onEmojiCommand(EmojiCommand command);
    }
}
