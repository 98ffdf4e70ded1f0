package com.talriza.wifiplay.controller;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import com.PartyDiscoveryManager;
import com.VolumeClientService;
import com.PlaybackListener;
import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.DeviceInfo;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.MediaLibraryManager;
import com.talriza.wifiplay.manager.PlayNotificationManager;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.ClientInfoList;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.service.PlayServiceCallback;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.PlayPcmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

// Controls server and client playback: song selection, what happens when a song completes,
// notification refresh and stereo channel setup.
public class PlayController {
    public static boolean isSameNameSong = false;
    public static Map<String, String> convertStatusMap = null;
    ExecutorService executor;
    private static ClientInfoList clientInfoList = null;
    private static Object clientInfoLock;
    private static Context appContext;
    // 会话角色标志：0=客户端，1=服务端
    public static int roleTag;

    public int currentSongIndex = 0;
    /**
     * Each single call on this list is synchronized, but size()/get(i) loops elsewhere are not
     * atomic as a whole.
     */
    public List<Song> playList = Collections.synchronizedList(new ArrayList<Song>());
    private PartyDiscoveryManager partyDiscoveryManager;
    private boolean autoResume = true;
    private boolean hasPendingStart = false;
    public AudioManager audioManager;
    private String pendingText;
    private PlaybackListener playbackListener;
    public Bundle bundle;
    private MediaLibraryManager apController;
    private ClientNetUtils clientNetUtils;
    private boolean released;
    private VolumeClientService eventCallback;
    private boolean apEnabled = false;
    private int retryCount = 0;
    private String serverIp = null;
    private String serverPort = null;
    private String serverName = null;
    private int apMode = 0;
    private int savedIndex = -1;
    private int pendingIndex = -1;
    private int targetIndex = -1;
    public Boolean isBusy = false;
    private String currentSongPath = null;
    public Map<String, Long> timestampMap = new HashMap<>();
    private int playMode = 21;
    PlayNotificationManager notificationManager = null;
    private long lastPlayTimestamp = -1L;
    private String nextSongPath = null;
    private String lastSongPath = null;
    private Boolean lastPlayingState = null;
    Set<String> pathSet = new HashSet<>();
    private IPlayControl playControl = null;
    private long lastActionTime = 0L;
    String convertCompleteAction = "convertComplete";
    ThreadPoolExecutor pcmExecutor = null;
    ThreadPoolExecutor convertExecutor = null;
    private boolean ignoreFocusLoss = false;
    private boolean resumePending = false;
    ThreadPoolExecutor clientPcmPool = null;
    private ReentrantReadWriteLock rwLock;
    private final PlayServiceCallback serviceCallback;
    private final ServerEventListener clientCallback;
    private int playState;

    public List<DeviceInfo> getClientDeviceList() {
        // Iterates a copy of the shared list, so later changes to clientInfoList do not affect
        // this loop.
        List<ClientInfo> clients = new ArrayList<>(clientInfoList);
        List<DeviceInfo> stringList = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            DeviceInfo clientInfo = new DeviceInfo();
            clientInfo.setDeviceName(clients.get(i).getDeviceName());
            clientInfo.setStereo(PlayController.getHashValue(clients.get(i).getUuid()));
            clientInfo.setUuid(clients.get(i).getUuid());
            stringList.add(clientInfo);
        }
        return stringList;
    }

    public boolean isServer = true;

    public long getSongStartTimeMs() {
        return lastPlayTimestamp;
    }

    public int getPlayMode() {
        return playMode;
    }

    public int getPlayState() {
        return PlayController.this.playState;
    }

    public int getAudioPlayTimeMs() {
        // Any exception yields 0. The value comes from the ...AudioPlayTimeUs calls unchanged. The
        // debug log divides it by 1,000,000 to show seconds, e.g. 2,500,000 shows as 2.5 s. Values
        // above Integer.MAX_VALUE (about 2147 s of microseconds) wrap when cast to int.
        int playTime = 0;

        try {
            if (isServer) {
                playTime = (int) PlayPcmUtils.serverGetAudioPlayTimeUs();
            } else {
                playTime = (int) PlayPcmUtils.clientGetAudioPlayTimeUs();
                LogUtils.logDebug("PlayController", "testClientTS:" + playTime + ";s:" + playTime / 1000000f);
            }
        } catch (Exception e) {
            playTime = 0;
        }

        return playTime;
    }

    public String getServerAddress() {
        if (serverIp != null && serverPort != null) {
            return serverIp + ":" + serverPort;
        }
        return null;
    }

    public int getChannelMode() {
        return apMode;
    }

    public List<DeviceInfo> getOnlineDeviceList() {
        List<ClientInfo> clients = new ArrayList<>(PlayController.getConnectedClients());
        List<DeviceInfo> stringList = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            DeviceInfo clientInfo = new DeviceInfo();
            clientInfo.setDeviceName(clients.get(i).getDeviceName());
            clientInfo.setStereo(PlayController.getHashValue(clients.get(i).getUuid()));
            clientInfo.setUuid(clients.get(i).getUuid());
            stringList.add(clientInfo);
        }
        return stringList;
    }

    public Song getCurrentSong() {
        // Returns null for an empty list and for any index outside 0..size-1. For example, size 3
        // with index 3 fails the size < index + 1 test.
        if (playList == null || playList.size() <= 0 || playList.size() < currentSongIndex + 1
                || currentSongIndex < 0) {
            return null;
        }
        // The stored path takes precedence over the index. When the path is found,
        // currentSongIndex is resynced to its position and a fresh Song built from the path is
        // returned. When it is not found, the entry at currentSongIndex is returned.
        if (PlayController.this.currentSongPath != null) {
            for (int i = 0; i < playList.size(); i++) {
                if (playList.get(i).path.equals(PlayController.this.currentSongPath)) {
                    LogUtils.logDebug("PlayController", "getCurrentSong mCurrentSong:" + i + ";path:" + PlayController.this.currentSongPath);
                    PlayController.this.currentSongIndex = i;
                    return new Song(PlayController.this.currentSongPath);
                }
            }
        }
        return playList.get(currentSongIndex);
    }

    /**
     * Starts from the song before specificIndex and keeps stepping back with previousSongIndex,
     * skipping specificIndex itself and any entry whose file is missing. It plays the first
     * playable one found. It stops silently when previousSongIndex returns -1.
     */
    private void playSpecificOrNeighbor(int specificIndex) {
        int index = previousSongIndex(specificIndex);
        if (index == -1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return specificIndex is -1-> false 1");
            return;
        }
        if (index == specificIndex || !(new File(playList.get(index).path).exists())) {
            List<String> indexList = new ArrayList<>();
            for (int i = 0; i < playList.size(); i++) {
                // Indices are stored as strings so that remove(...) takes the Object overload and
                // removes by value, not by position; an int argument would remove the element at
                // that position instead.
                indexList.add(i + "");
            }
            indexList.remove(specificIndex+"");

            // Each step removes the visited index from the candidate set, so the walk ends once
            // every other entry has been tried.
            while (indexList.size() > 0) {
                index = previousSongIndex(index);
                if (index == -1) {
                    LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return newIndex is -1-> false 2");
                    return;
                }
                if (index != specificIndex && new File(playList.get(index).path).exists()) {
                    break;
                }
                indexList.remove(index+"");
            }
            // Checked again because the loop can also end with the candidate set exhausted; in
            // that case nothing is played.
            if ((index != specificIndex) && (new File(playList.get(index).path).exists())) {
                LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. false. play2. newIndex:" + index);
                serverPlaySpecific(new Song(playList.get(index).path));
            }
        } else {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. false. play1. newIndex:" + index);
            serverPlaySpecific(new Song(playList.get(index).path));
        }
    }


    public void selectSongByPath(String path) {
        if (CollectionUtils.isEmpty(playList)) {
            Log.d("ServerSelectMusicTag", "serverSelectSpecific. return for empty songList");
            return;
        }

        // currentSongIndex is assigned before the check. On no match it is left at -1, so
        // getCurrentSong returns null until another song is selected.
        PlayController.this.currentSongIndex = playList.indexOf(new Song(path));
        if (PlayController.this.currentSongIndex < 0) {
            Log.d("ServerSelectMusicTag", "serverSelectSpecific. return for path no match");
            return;
        }
        PlayController.this.currentSongPath = path;
        Log.d("ServerSelectMusicTag", "serverSelectSpecific. mCurrentSong:" + currentSongIndex + " ; serverCurrMusicPath:" + PlayController.this.currentSongPath);
        SongInfo songInfo = readSongInfo(PlayController.this.currentSongPath);
        serverSetForeground(songInfo);

        // Without metadata, the file is handed to the media scanner, and the foreground is
        // refreshed again from the scan callback. That callback can arrive after this method has
        // returned.
        if (songInfo == null) {
            LogUtils.logDebug("ServerSelectMusicTag", "serverSelectSpecific. currentSong is null. scanFile.");
            MediaScannerConnection.scanFile(appContext,
                    new String[]{new File(PlayController.this.currentSongPath).getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            SongInfo songInfo = PlayController.this.apController.getSpecificSongInfo(appContext, uri);
                            if (songInfo != null) {
                                LogUtils.logDebug("ServerSelectMusicTag", "serverSelectSpecific. onScanCompleted. currentSong exist.");
                                serverSetForeground(songInfo);
                            } else {
                                LogUtils.logDebug("ServerSelectMusicTag", "serverSelectSpecific. onScanCompleted. currentSong is null.");
                            }
                        }
                    }
            );
        }

        // Failures in the metadata or playback-state update are swallowed, so the selection above
        // stays in effect.
        try {
            serviceCallback.updateMetadataForPath(path);
            serviceCallback.updatePlaybackState();
        } catch (Exception ignored) {
        }
    }

    public boolean isPcmPlayerReady() {
        if (clientNetUtils != null) {
            return clientNetUtils.isClientConnected();
        }
        return false;
    }

    /**
     * Returns -4 for index -1. Returns 1 without any action when the index is already current and
     * the state is 10. Otherwise it resumes the current song or changes song and returns that
     * result.
     */
    public int playSongAtIndex(int index) {
        int res;

        if (index != -1) {
            LogUtils.logDebug("PlayController", "serverPlay(int index) index != -1");
            int currentSong = PlayController.this.currentSongIndex;
            if (currentSong == index) {
                if (PlayController.this.playState == 10) {
                    LogUtils.logDebug("PlayController", "serverPlay(int index) index != -1 return 1");
                    return 1;
                } else {
                    PlayController.this.playState = 13;
                    if (PlayController.this.isServer) {
                        // lastActionTime is recorded only in the server role.
                        PlayController.this.lastActionTime = SystemClock.elapsedRealtime();
                    }
                    LogUtils.logDebug("PlayController", "serverPlay(int index) index != -1 result = serverResume()");
                    res = PlayController.this.serverResume2();
                }
            } else {
                // autoResume is true only when moving forward in the list.
                PlayController.this.autoResume = currentSong < index;
                PlayController.this.currentSongIndex = index;
                PlayController.this.playState = 10;
                if (PlayController.this.isServer) {
                    PlayController.this.lastActionTime = SystemClock.elapsedRealtime();
                }
                LogUtils.logDebug("PlayController", "serverPlay(int index) index != -1 mCurrentSong != index result = serverChangeSong()");
                res = serverChangeSong2();
            }
        } else {
            LogUtils.logDebug("PlayController", "serverPlay(int index) index == -1");
            res = -4;
        }
        return res;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    /**
     * Returns the first entry whose path matches, or -1 for a null or empty list.
     */
    public int indexOfSongPath(String path) {
        if (playList != null && playList.size() > 0) {
            for (int i = 0; i < playList.size(); i++) {
                if (playList.get(i).path.equals(path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The server checks in this order: ignoreFocusLoss, single loop, empty list, then next song.
     * The first branch that applies returns early, except the next-song branch, which falls
     * through to clear the queued next path.
     */
    public void onSongCompleted() {
        broadcastPlayCompleted(false);
        if (isServer) {
            if (ignoreFocusLoss) {
                if (clientCallback != null) {
                    clientCallback.onClientResumed();
                    serverPause();
                }
                return;
            }
            // 22: single song loop
            if (playMode == 22) {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely server MODE_SINGLE_LOOP serverPlayCurrSongFromStart");
                playCurrentSongFromStart();
                return;
            }

            if (PlayController.this.isSongListEmpty()) {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely, DbManager queryAllSongsSelected get size is 0");
                broadcastPlayCompleted(true);
                PlayController.this.serverCheckAndPause();
                return;
            }

            int nextSongIndex = getNextSongIndex();
            Log.d("PlayController", "currSongHasPlayedCompletely: nextIndex = " + nextSongIndex + "mCurrentSong = " + currentSongIndex);

            if (nextSongIndex == PlayController.this.currentSongIndex) {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely server nextIndex == mCurrentSong serverPlayCurrSongFromStart");
                playCurrentSongFromStart();
            } else {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely server nextIndex != mCurrentSong serverPlayFromStart");
                // The current song is paused and the state set before the next song starts from
                // the beginning.
                PlayController.this.serverCheckAndPause();
                setPlayState(15);
                playFromStart(nextSongIndex, true, true);
            }

            String currPCMPath = playList.get(PlayController.this.currentSongIndex).path;
            // A queued next path is consumed once: it is cleared and a repeat-play broadcast with
            // extra value 1 is sent.
            if (PlayController.this.nextSongPath != null) {
                PlayController.this.nextSongPath = null;
                Intent broadcastIntent = new Intent("action_curr_music_repeat_play");
                broadcastIntent.putExtra("name_curr_music_repeat_play", 1);
                appContext.sendBroadcast(broadcastIntent);
            }
        } else if (this.apEnabled) {
            LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely client serverOffLine clientQuitAsSongPlayCompleteAfterServerOffLine");
            if (PlayController.this.clientCallback != null) {
                PlayController.this.clientCallback.onClientPaused();
            }
            PlayController.this.stopAndRelease();
        } else if (playMode == 22) {
            LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely client MODE_SINGLE_LOOP serverPlayCurrSongFromStart");
            String currPath = playList.get(PlayController.this.currentSongIndex).path;
            String transferDirPath = TransferPaths.getTransferDirPath(PlayController.appContext.getApplicationContext());
            // The PCM path is the transfer directory plus the song's file name with its extension
            // swapped for ".pcm". For example, "/music/a.b.mp3" gives "a.b.pcm". The file name
            // must contain a dot after the last separator, or substring throws
            // StringIndexOutOfBoundsException.
            String currPCMPath = transferDirPath + currPath.substring(currPath.lastIndexOf(File.separator) + 1, currPath.lastIndexOf(".")) + ".pcm";
            // In single-loop mode a client restarts only once conversion of that PCM file has been
            // recorded as complete. Otherwise this completion does nothing.
            if (convertStatusMap.get(currPCMPath) != null && convertStatusMap.get(currPCMPath).equalsIgnoreCase(convertCompleteAction)) {
                playCurrentSongFromStart();
            } else {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely client pcm is converting");
            }
        } else {
            LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely client pausePcm");
            pausePcm();
        }
    }

    public void refreshNotification() {
        Log.d("TagNotification", "PlayController deviceRefreshNotificationDirection");
        if (notificationManager == null) {
            return;
        }
        notificationManager.setServerMode(isServer);
        Notification note = notificationManager.getNotification();
        LogUtils.logDebug("TagNotification", "PlayController deviceRefreshNotificationDirection 1");
        if (note != null) {
            LogUtils.logDebug("TagNotification", "PlayController deviceRefreshNotificationDirection 2");
            // Reusing the same notification id makes repeated calls replace the one foreground
            // notification instead of adding another.
            PlayService.instance.startForeground(4627, note);
        } else {
            LogUtils.logDebug("TagNotification", "PlayController deviceRefreshNotificationDirection null!!");
        }
    }

    public static void setClientLastOnlineTime(@NonNull String deviceName, long time) {
        // clientInfoLock must be non-null here; synchronizing on null throws NullPointerException.
        synchronized (clientInfoLock) {
            clientInfoList.setClientLastOnlineTime(deviceName, time);
        }
    }

    /**
     * In the same-name case, all other conversions are stopped, every convert status is cleared
     * with "all_remove", and deleteFiles receives an empty list. Otherwise only this song's PCM
     * path is targeted.
     */
    private void deleteSongFiles(String songPath, String pcmPath) {
        //停止对同一文件进行的转换，并且删除相关文件。

        LogUtils.logDebug("PlayController", "mIsSameNameSong = " + isSameNameSong);
        if (!isSameNameSong) {
            DecodeEngine.getInstance().calculateBytesPerMic(pcmPath);
        } else {
            DecodeEngine.getInstance().stopOtherConvertThreads(new String[0]);
        }
        PlayController.this.stopServerThreadPool();

        if (!isSameNameSong) {
            removeConvertStatus(pcmPath);
        } else {
            removeConvertStatus("all_remove");
        }

        String transferDir = TransferPaths.getTransferDirPath(appContext.getApplicationContext());

        List<String> checkedFileNames = new ArrayList<>();
        if (!isSameNameSong) {
            checkedFileNames.add(songPath);
            checkedFileNames.add(pcmPath);
        }

        FileUtils.deleteFiles(new File(transferDir), checkedFileNames);
    }

    /**
     * Returns null when the JSON is malformed or lacks "fileName", because getString throws
     * JSONException for a missing key.
     */
    private String getPcmPathFromJson(String songList) {
        try {
            JSONObject jsonObject = new JSONObject(songList);
            String pcmFileName = jsonObject.getString("fileName");
            String transferDir = TransferPaths.getTransferDirPath(appContext.getApplicationContext());
            return transferDir + pcmFileName;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Switching to the client role empties the playlist. roleTag mirrors the role: 1 for server, 0
     * for client.
     */
    public void setServerRole(boolean b) {
        PlayController.this.isServer = b;
        if (!b && PlayController.this.playList.size() > 0) {
            PlayController.this.playList.clear();
        }
        if (PlayController.this.isServer) {
            roleTag = 1;
        } else {
            roleTag = 0;
        }
        LogUtils.logDebug("PlayController", "setServer roleTag:" + roleTag);
    }

    /**
     * 1 selects the left channel, 2 the right channel, and any other value turns the party channel
     * off. AudioManager is fetched lazily on first use.
     */
    public void setStereoChannel(int stereoChannelMode) {
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (stereoChannelMode == 1) {
            LogUtils.logDebug("PlayController", "server stereo trun to left");
            audioManager.setParameters("party_channel=left");
        } else if (stereoChannelMode == 2) {
            LogUtils.logDebug("PlayController", "server stereo trun to right");
            audioManager.setParameters("party_channel=right");
        } else {
            LogUtils.logDebug("PlayController", "server stereo trun to banance");
            audioManager.setParameters("party_channel=off");
        }
    }

    /**
     * Local playback and worker pools are stopped first. Then the cancel and leave messages are
     * sent, and a 100 ms sleep runs before the server IP is reset. An interrupt during the sleep
     * is only logged.
     */
    public void stopAndRelease() {
        pausePcm();
        if (this.eventCallback != null) {
            this.eventCallback.stop();
        }
        PlayPcmUtils.resetAndRelease();
        ExecutorUtils.shutdownAll(new ExecutorService[]{pcmExecutor, convertExecutor, clientPcmPool});
        if (this.clientNetUtils != null) {
            this.clientNetUtils.sendSyncCancelMsg();
            this.clientNetUtils.sendClientLeavePartyMsg();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.clientNetUtils.setServerIp(ClientMessenger.DEFAULT_SERVER_IP);
            // Dropping clientNetUtils makes isPcmPlayerReady return false from here on.
            this.clientNetUtils = null;
        }
    }

    /**
     * Acts only as server with a non-empty list. A queued next path is played if its file exists,
     * otherwise the normal next song is played. Either way the queued path is then cleared and the
     * repeat-play broadcast is sent.
     */
    public void onGestureNext() {
        if (isServer && (playList != null) && (playList.size() > 0)) {
            if (nextSongPath != null) {
                if (new File(nextSongPath).exists()) {
                    LogUtils.logDebug("PlayController", "gestureNext nextMusicExist fileExist");
                    serverPlaySpecific(new Song(nextSongPath));
                } else {
                    LogUtils.logDebug("PlayController", "gestureNext nextMusicExist fileNoExist");
                    serverPlayNext();
                }
                clearNextSongPath();
                Intent broadcastIntent = new Intent("action_curr_music_repeat_play");
                broadcastIntent.putExtra("name_curr_music_repeat_play", 1);
                appContext.sendBroadcast(broadcastIntent);
            } else {
                LogUtils.logDebug("PlayController", "gestureNext nextMusicNoExist");
                serverPlayNext();
            }
        }
    }

    public interface ServerEventListener {
        void onClientEvent(String event, String clientMac);

        void onClientResumed();

        void onPlay();

        void onClientPaused();

        void onPause();
    }

    public interface FileListener {
        void onFileEvent(@NonNull String type, @NonNull String filePath, long timeout);
    }

    public interface SongProgressListener {
        void onSongProgress(Song song, int playTime, int duration);
    }

    public interface SongChangeListener {
        void onSongChanged(Song song, int duration, boolean isAutoPlay);
    }

    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo songInfo);

        void onChooseSongRemoved(ChooseSongInfo songInfo);

        void onChooseSongAccepted(ChooseSongInfo songInfo);

        void onChooseSongCleared(ChooseSongInfo songInfo);
    }

    public interface StateCallback {
        void onPcmState(boolean isPlay, int virstual, int curPlayingIndex);
    }

    public interface AudioFocusCallback {
        void onStateChanged(boolean hasFocus);
    }

    public interface ErrorListener {
        void onDeviceStatus(int tag, String mac, boolean isOnline);
    }
}
