package com.talriza.wifiplay.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.PartyConfig;
import com.PartyDiscoveryManager;
import com.PartyServer;
import com.PartyStatistics;
import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.DeviceInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.ApManager;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.ClientInfoList;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.PlayListener;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.ToastUtils;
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
import java.util.concurrent.locks.Lock;
import org.json.JSONObject;

public class PlayController {

    private static Context appContext;
    public static HashMap<String, Integer> uniqueIndexMap;
    private static ClientInfoList clientInfoList;
    private static Object clientInfoLock;
    public static Map<String, String> convertStatusMap;
    private String currentPath;
    private PartyServer partyServer;
    private PartyDiscoveryManager playHandler;
    private WifiManager.MulticastLock multicastLock;
    private com.talriza.wifiplay.utils.ServerNetUtils pcmPlayer;
    private com.talriza.wifiplay.utils.ClientNetUtils clientNetUtils;
    private PlayListener playListener;
    private boolean clientPaused;
    private JSONObject lastInstantMsg;
    ExecutorService executor;
    private ClientMessenger.UdpListener udpListener;
    public int currentSongIndex = 0;
    public List<Song> playList = Collections.synchronizedList(new ArrayList<>());
    private boolean autoResume = true;
    private boolean hasPendingStart = false;
    public boolean isServer = true;
    private boolean hotspotRunning = false;
    private int retryCount = 0;
    private String apSsid = null;
    private String lastConvertKey = null;
    private String apPassword = null;
    private boolean hasPassword = true;
    private int syncCount = 0;
    private int downloadProgress = -1;
    private int pendingIndex = -1;
    private String pendingPath = null;
    private int playMode = 21;
    com.talriza.wifiplay.manager.PlayNotificationManager notificationCutReceiver = null;
    private String nextSongPath = null;
    private String previousSongPath = null;
    private Boolean clientHasNoNetwork = null;
    private Boolean clientPlayFlag = null;
    boolean mRequestOpenAp = false;
    private ApInfo apInfo = null;
    Set<String> clientIpSet = new HashSet<>();
    private boolean initialized = false;
    private IPlayControl playControl = null;
    private long lastConvertTime = 0L;
    String convertStartAction = "convertStart";
    String convertProgressAction = "convertProgress";
    ThreadPoolExecutor pcmDispatchPool = null;
    ThreadPoolExecutor backFunExecutor = null;
    private boolean serverHotSpotWasClosed = false;
    private long clientPauseStart = 0L;
    private boolean clientPauseForServerMsg = false;
    private boolean clientPauseForSelfOpt = false;
    private boolean clientPauseForAudioFocusLoss = false;
    private boolean clientPauseForAudioFocusLossTransient = false;
    ThreadPoolExecutor relayPool = null;
    Lock playLock;
    private Handler callbackHandler;
    private boolean serverHotspotCreateFail;
    private final AudioFocusManager focusManager;
    private final MediaSessionManager sessionHandler;
    private int playState;

    class ApInfo {
        public String path;
        public String password;
        public String actionText;
        public String artist;
        public boolean hasPassword;

        public ApInfo(String path, String password, String actionText, String artist, boolean hasPassword) {
            this.path = path;
            this.password = password;
            this.actionText = actionText;
            this.artist = artist;
            this.hasPassword = hasPassword;
        }
    }

    public interface ProgressListener {
        void onProgress(String songPath, float speed, int progress);
    }

    public interface PositionListener {
        void onPosition(long currentPosMs, long totalMs);
    }

    public interface ApStateListener {
        void onApStarted(int apMode, String apName, String apPassword, String apIpAddress, boolean hasCreate);

        void onApStartedNoIp(int apMode, String apName, String apPassword, boolean hasPassword);
    }

    public interface PlaybackListener {
        void onStart();

        void onStop();
    }

    public interface ServerEventListener {
        void onClientEvent(String ip, String name);

        void onPlay();

        void onPause();

        void onClientPaused();

        void onClientResumed();
    }

    public interface ErrorListener {
        void onDeviceStatus(int code, String reason, boolean close);
    }

    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo chooseSongInfo);

        void onChooseSongRemoved(ChooseSongInfo chooseSongInfo);

        void onChooseSongAccepted(ChooseSongInfo chooseSongInfo);

        void onChooseSongCleared(ChooseSongInfo chooseSongInfo);
    }

    public interface EmojiListener {
        void onEmoji(EmojiCommand emojiCommand);
    }

    public void serverPlayNext() {
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNext. begin");
        LogUtils.logDebug("PlayController", "serverPlayNext");

        if (!isMultiClientActive()) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNext. return for can't cut song");
            LogUtils.logDebug("PlayController", "cutSongAble = false return");
            return;
        }

        int newIndex = getNextSongIndex();
        if (newIndex == -1) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNext. return for newIndex is -1");
            LogUtils.logDebug("PlayController", "serverPlayNext -1 return");
            return;
        }

        // The server pauses before the state becomes 15 and the new index starts from the
        // beginning.
        serverCheckAndPause();
        setPlayState(15);
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNext. serverPlayFromStart. newIndex:" + newIndex);
        // The third argument is true here and false in serverPlayPre.
        playFromStart(newIndex, true, true);
    }

    public void serverPlayPre() {
        LogUtils.logDebug("PlayController", "serverPlayPre");

        if (!isMultiClientActive()) {
            LogUtils.logDebug("PlayController", "cutSongAble = false return");
            return;
        }

        int newIndex = getPreSongIndex();
        if (newIndex == -1) {
            LogUtils.logDebug("PlayController", "serverPlayPre -1 return");
            return;
        }

        serverCheckAndPause();
        setPlayState(15);
        playFromStart(newIndex, true, false);
    }

    public void stopPcmPlayback() {
        // In state 10, serverTogglePlay runs first, before the state is set to 14 and resources
        // are released.
        if (getServerPlayState() == 10) {
            serverTogglePlay();
        }

        setPlayState(14);
        PlayService.instance.stopForeground(true);
        PlayPcmUtils.resetAndRelease();
        releaseResources();
    }

    public int serverStop2() {
        LogUtils.logDebug("PlayController", "serverStop");

        setPlayState(14);

        return getServerPlayState();
    }

    @SuppressLint("LongLogTag")
    public int serverResume2() {
        mRequestOpenAp = false;
        focusManager.requestFocus();
        sessionHandler.updatePlaybackState();

        // If currentSongIndex is out of range, index 0 is played and currentSongIndex is left
        // unchanged.
        if (null != playList && playList.size() > 0) {
            String songPath;
            if (playList.size() > currentSongIndex) {
                songPath = playList.get(currentSongIndex).path;
            } else {
                songPath = playList.get(0).path;
                Log.e("PlayController", "serverResume error: mPlayList.size() < mCurrentSong, set mCurrentSong = 0");
            }
            // The pcm file is named after the song file without its directory or extension. For
            // example, ".../Music/a.mp3" becomes the transfer directory path plus "a.pcm".
            String pcmPath = com.talriza.wifiplay.utils.TransferPaths.getTransferDirPath(appContext.getApplicationContext())
                    + songPath.substring(songPath.lastIndexOf(File.separator) + 1, songPath.lastIndexOf(".")) + ".pcm";
            LogUtils.logDebug("PlayController", "serverResume serverPlayPcm pcmPath:" + pcmPath);
            playPcmFile(songPath, pcmPath, true);
        } else {
            Log.e("PlayController", "serverResume error: mPlayList is null");
        }
        return getServerPlayState();
    }

    public void releaseAll() {
        // Shutdown order: party timing and event first, then the server and advertising, pcm
        // playback, the executors, the client stop message, and finally pcmPlayer.
        PartyStatistics.getInstance().markEndPartyTime();
        PartyStatistics.getInstance().postVirtualPartyOverEvent();
        if (null != partyServer) {
            partyServer.stop();
        }
        if (null != playHandler) {
            playHandler.stopAdvertising();
        }
        PlayPcmUtils.resetAndRelease();

        ExecutorUtils.shutdownAll(pcmDispatchPool, backFunExecutor, relayPool, executor);
        // 发送停止客户端
        sendStopPartyToClients();
        if (null != pcmPlayer) {
            pcmPlayer.notifyStopParty();
            pcmPlayer.shutdownExecutor();
            try {
                // Waits 100 ms after pcmPlayer shuts down its executor. An interrupt is printed
                // and not re-raised.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void togglePlayStatus() {
        // Pause reasons are checked in a fixed order. Transient focus loss blocks the toggle
        // silently. A server-requested pause blocks it with a toast. A focus-loss pause requests
        // focus again and clears itself without toggling.
        resetClientPauseFlag();
        if (clientPauseForAudioFocusLossTransient) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus return for clientPauseForAudioFocusLossTransient");
            return;
        }
        if (clientPauseForServerMsg) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus return for clientPauseForServerMsg");
            ToastUtils.postToast(appContext, 2131755185);
            return;
        }
        if (clientPauseForAudioFocusLoss) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus change clientPauseForAudioFocusLoss");
            focusManager.requestFocus();
            clientPauseForAudioFocusLoss = false;
            return;
        }
        // Only the switch into a self-requested pause sends a message; leaving that pause sends
        // nothing.
        clientPauseForSelfOpt = !clientPauseForSelfOpt;
        if (clientPauseForSelfOpt) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus change clientPauseForSelfOpt true");
            sendPauseForSelfOpt();
        } else {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus change clientPauseForSelfOpt false");
        }
    }

    public void initComponents() {
        PartyStatistics.getInstance().markStartPartyTime();
        // Each component is created only when it is still null, so repeated calls reuse the
        // existing ones.
        isServer = true;
        if (null == pcmPlayer) {
            initPlayCallback();
            pcmPlayer = com.talriza.wifiplay.utils.ServerNetUtils.getInstance();
            pcmPlayer.init(appContext);
            pcmPlayer.setListener(playListener);
        }
        if (null == partyServer) {
            partyServer = new PartyServer(appContext);
            partyServer.start();
        }
        // Discovery advertising starts only on a Wi-Fi network.
        if (com.talriza.wifiplay.utils.NetUtils.isWifiNetwork(appContext) && null == playHandler) {
            playHandler = new PartyDiscoveryManager(appContext);
            playHandler.startAdvertising();
        }
        // startAll runs on every call, including when pcmPlayer already existed.
        pcmPlayer.startAll();
    }

    public void unregisterNotificationReceiver() {
        if (null != notificationCutReceiver) {
            LogUtils.logDebug("PlayController", "unRegisterReceiverOfNotification unregisterReceiver");
            notificationCutReceiver.unregisterReceiver();
        } else {
            LogUtils.logDebug("PlayController", "unRegisterReceiverOfNotification else");
        }
    }

    public void refreshLatency() {
        Log.d("refreshLantency", "getLatencyByReflect: " + PlayPcmUtils.latencyMs);
        PlayPcmUtils.getLatencyByReflect();
    }

    /**
     * Plays the first song after position whose file exists, skipping position itself. Does
     * nothing when getNextIndexAfter returns -1 or when no other file exists.
     */
    private void playSpecificOrAnother(int position) {
        int specificIndex = getNextIndexAfter(position);
        if (specificIndex == -1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return specificIndex is -1-> true 1");
            return;
        }
        if (specificIndex != position && new File(playList.get(specificIndex).path).exists()) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. true. play1. newIndex:" + specificIndex);
            serverPlaySpecific(new Song(playList.get(specificIndex).path));
            return;
        }

        // look for the next song whose file exists
        int size = playList.size();
        // Indices are kept as strings so that remove() takes the Object overload and drops a
        // value. The int overload would drop by list index.
        List<String> existIndex = new ArrayList<>();
        for (int a = 0; a < size; a++) {
            existIndex.add("" + a);
        }
        existIndex.remove("" + position);
        int newIndex = specificIndex;
        // The loop stops once every other index has been seen missing, or once an existing file is
        // found.
        while (true) {
            if (existIndex.size() <= 0) {
                break;
            }
            newIndex = getNextIndexAfter(newIndex);

            if (newIndex == -1) {
                LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return newIndex is -1-> true 2");
                return;
            }
            if (newIndex == position) {
                continue;
            }

            if (new File(playList.get(newIndex).path).exists()) {
                break;
            } else {
                existIndex.remove("" + newIndex);
            }
        }

        // This is checked again because the loop can also end with newIndex still pointing at a
        // missing file.
        if (newIndex != position && new File(playList.get(newIndex).path).exists()) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. true. play2. newIndex:" + newIndex);
            serverPlaySpecific(new Song(playList.get(newIndex).path));
        }
    }

    private void showNotificationWhenConvert(String songPath) {
        // Only clients show this notification. It is skipped when apInfo refers to the same song
        // or when the song info cannot be read.
        if (!isServer) {
            if (null != apInfo && apInfo.path.equals(songPath)) {
                LogUtils.logDebug("PlayController", "clientShowNotificationWhenPcmConvert return");
                return;
            }
            SongInfo songInfo = readSongInfo(songPath);
            boolean isPlaying = isPlaying();
            if (null != songInfo) {
                clientSetForeground(false, isPlaying, songInfo);
            }
        }
    }

    private void pauseForNoPcmOrTooShort(String converterPath) {
        // Acts only in state 10; in any other state nothing happens.
        if (this.playState == 10) {
            realClientPause(new String[]{"clientPauseForNoPcmOrTooShort", converterPath});
        }
    }

    // PCM bytes per millisecond of the file, or -1 when its format is unknown
    final float getGainBytesPerMill(String filePath) {
        // Returns -1 when no conversion parameters are stored for this path, including for a path
        // that was never converted.
        String videoInfo = DecodeEngine.pcmConvertParams.get(filePath);
        if (StringUtils.isEmpty(videoInfo)) {
            LogUtils.logDebug("PlayController", "gainSpecMusicBytesPerMill -1");
            return -1.0F;
        }
        // The stored value has the form "sampleRate:bitsPerSample:channels". For example,
        // "44100:16:2" gives 44100 * 2 * 2 / 1000 = 176.4 bytes per millisecond.
        String[] kv = videoInfo.split(":");
        int sampleRate = Integer.parseInt(kv[0]);
        int bitsPerSample = Integer.parseInt(kv[1]);
        int channels = Integer.parseInt(kv[2]);
        // bitsPerSample / 8 is integer division and runs before the float conversion, so a depth
        // that is not a multiple of 8 is truncated. For example, 12 bits counts as 1 byte.
        return sampleRate * (bitsPerSample / 8) * 1.0F * channels / 1000.0F;
    }

    public static void removeIndexCache(String musicPath) {
        // Does nothing when the path has no cached index.
        if (null != uniqueIndexMap.get(musicPath)) {
            uniqueIndexMap.remove(musicPath);
        }
    }

    public static void removeClient(String ip) {
        // Clients are removed under clientInfoLock.
        synchronized (clientInfoLock) {
            clientInfoList.removeClientInfo(ip);
        }
    }

    private void notifyClientSongChanged(String newSongPath) {
        LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged");
        // Only the server with an existing pcmPlayer notifies clients, and a null path is ignored.
        if (isServer && pcmPlayer != null) {
            if (newSongPath != null) {
                LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged musicPath:" + newSongPath);
                // currentSongIndex is sent as it stands, so it has to be updated before this call.
                pcmPlayer.songChanged(newSongPath, currentSongIndex, autoResume);
            } else {
                LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged musicPath==null");
            }
        } else {
            LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged else");
        }
    }

    /**
     * Synchronized on this instance while the map is static.
     */
    private synchronized void removeConvertStatus(String path) {
        CollectionUtils.removeKey(convertStatusMap, path);
        LogUtils.logDebug("PlayController", "removeConvertStatus size:" + convertStatusMap.keySet().size());
    }

    public void closeAp2() {
        // Nothing is closed once the hotspot was closed or its creation failed.
        if (serverHotSpotWasClosed || serverHotspotCreateFail) {
            LogUtils.logDebug("PlayController", "closeAp return. serverHotSpotWasClosed:" + serverHotSpotWasClosed + " ; mServerHotspotCreateFail:" + serverHotspotCreateFail);
            return;
        }

        if (PartyConfig.hotspotReservation != null) {
            try {
                LogUtils.logDebug("ServiceApTag", "PlayController closeAp AppConstants.RESERVATION.close");
                PartyConfig.hotspotReservation.close();
            } catch (Exception e) {
                LogUtils.logDebug("ServiceApTag", "PlayController closeAp AppConstants.RESERVATION.close err:" + e.getMessage());
                e.printStackTrace();
            }
        }
        // Below API 26 the access point is also closed through ApManager.
        if (Build.VERSION.SDK_INT < 26) {
            ApManager.closeAp(appContext);
        }
    }

    public void startUdpSend() {
        // These three flags are cleared again by stopInstantMsgTimer.
        PartyConfig.isPrimaryEnabled = true;
        PartyConfig.isSecondaryEnabled = true;
        PartyConfig.hotspotEnabled = true;
        clientPlayFlag = true;

        LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp currDeviceChooseUdp");
        trySendInstantMsgTimerUdp();

        acquireMulticastLock();
    }

    public void stopInstantMsgTimer() {
        PartyConfig.isPrimaryEnabled = false;
        PartyConfig.isSecondaryEnabled = false;
        PartyConfig.hotspotEnabled = false;
        clientPlayFlag = true;
    }

    public void resetPlayer() {
        // Playback is paused and released before the executors stop and the leave messages go out.
        pausePcm();
        PlayPcmUtils.resetAndRelease();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ExecutorUtils.shutdownAll(backFunExecutor, relayPool, executor);
        if (null != clientNetUtils) {
            // The sync cancel message is sent before the leave message, followed by a 100 ms wait
            // before the server IP is reset.
            clientNetUtils.sendSyncCancelMsg();
            clientNetUtils.sendClientLeavePartyMsg();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            clientNetUtils.setServerIp(ClientMessenger.defaultServerIp);
            clientNetUtils = null;
        }
    }

    public void gesturePlayNext() {
        if (isServer) {
            if (null != playList && playList.size() > 0) {
                serverTogglePlay();
            }
        } else {
            togglePlayStatus();
        }
    }

    public void gesturePrevious() {
        // On a client, this gesture does nothing.
        if (isServer) {
            if (null != playList && playList.size() > 0) {
                // When nextSongPath is set, it is played if its file exists, and otherwise the
                // previous song is played. In both cases the path is cleared and the repeat-play
                // broadcast is sent with value 1.
                if (null != nextSongPath) {
                    if (new File(nextSongPath).exists()) {
                        LogUtils.logDebug("PlayController", "gesturePre nextMusicExist fileExist");
                        serverPlaySpecific(new Song(nextSongPath));
                    } else {
                        LogUtils.logDebug("PlayController", "gesturePre nextMusicExist fileNoExist");
                        serverPlayPre();
                    }
                    clearNextSongPath();
                    Intent intent = new Intent("action_curr_music_repeat_play");
                    intent.putExtra("name_curr_music_repeat_play", 1);
                    appContext.sendBroadcast(intent);
                } else {
                    LogUtils.logDebug("PlayController", "gesturePre nextMusicNoExist");
                    serverPlayPre();
                }
            }
        }
    }

    public List<DeviceInfo> getAliveClientList() {
        // The loop iterates over a copy of clientInfoList.
        List<ClientInfo> orderedClientInfoList = new ArrayList<>(clientInfoList);
        List<DeviceInfo> clientList = new ArrayList<DeviceInfo>();
        for (int a = 0; a < orderedClientInfoList.size(); a++) {
            Log.d("ClientVersionTag", "getAliveOrderedClientInfoList. item.versionTag:" + orderedClientInfoList.get(a).getVersionTag());
            long validateTime = 10000;
            // A client is listed if it has no timestamp yet, if its version tag is below 300, or
            // if it was seen within the last 10000 ms of elapsedRealtime.
            if (orderedClientInfoList.get(a).getLastOnlineTimeStamp() <= 0 ||
                    orderedClientInfoList.get(a).getVersionTag() < 300
                    ||
                    (SystemClock.elapsedRealtime() - orderedClientInfoList.get(a).getLastOnlineTimeStamp() <= validateTime)) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceName(orderedClientInfoList.get(a).getDeviceName());
                deviceInfo.setStereo(getHashValue(orderedClientInfoList.get(a).getUuid()));
                deviceInfo.setUuid(orderedClientInfoList.get(a).getUuid());
                deviceInfo.setVersionTag(orderedClientInfoList.get(a).getVersionTag());
                clientList.add(deviceInfo);
            }
        }

        return clientList;
    }

    public void gestureTogglePlay() {
        if (isServer) {
            if (null != playList && playList.size() > 0) {
                serverTogglePlay();
            }
        } else {
            togglePlayStatus();
        }
    }

    public int getAudioState() {
        return PlayPcmUtils.getAudioState();
    }

    public String getLocalIp() {
        if (null == clientNetUtils) {
            return "0.0.0.0";
        } else {
            return clientNetUtils.getServerIp();
        }
    }

    public int getCurrentIndex() {
        return currentSongIndex;
    }

    public boolean isPlayable() {
        return this.hasPassword;
    }
}
