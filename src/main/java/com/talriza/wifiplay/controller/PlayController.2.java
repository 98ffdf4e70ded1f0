package com.talriza.wifiplay.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.PartyConfig;
import com.PartyStatistics;
import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.PlayListener;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.UdpUnicastUtils;
import com.talriza.wifiplay.utils.VersionCheckUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.json.JSONObject;

public class PlayController {
    private static final String TAG = "PlayController";
    
    public Bundle bundle;
    public boolean isServer = true;
    // Long.MAX_VALUE while the time sync has not finished
    public static long deltaTimeCs; 

    private String serverIp = null;
    private String apName;
    private String apSsid = null;
    private boolean apEnabled = false;

    /**
     * Tri-state flags: null means not decided yet. trySendInstantMsgTimerUdp does nothing until
     * all three have been set.
     */
    private Boolean apHasCreate = null;
    private Boolean apHasEnabled = null;
    private Boolean clientPlayFlag = null;
    private boolean hasPendingStart = false;

    private String currentSongPath = null;
    private boolean isPaused = false;
    private boolean isPaused2;
    private boolean apReady;
    private Handler apHandler;
    
    private boolean autoResume = true;
    private ClientNetUtils clientNetUtils;

    private MediaManager mediaManager;
    
    private PlayListener apHelper;
    
    public static Map<String, String> convertStatusMap;

    public static Object sendLock;

    public int currentSongIndex = 0; 
    /**
     * Single calls are synchronized, but iterating the list still needs a lock on the list itself.
     */
    public List<Song> playList = Collections.synchronizedList(new ArrayList<Song>());
    
    
    private boolean isClientPaused = false; 
    private static Context appContext; 
    
    private boolean balancedChannel = false; 
    
    
    private ReentrantReadWriteLock rwLock; 
    ThreadPoolExecutor convertExecutor = null; 
    
    
    private boolean apStateListening = false;
    
    
    ThreadPoolExecutor clientPcmPool = null;
    ExecutorService executor;

    
    private ClientMessenger.UdpListener clientListener;
    
    
    private JSONObject lastInstantMsg;
    
    String clientInfoText = "";
    
    public AudioManager audioManager; 
    
    private int chooseStatus = -1; 
    
    private int downloadProgress = -1; 
    
    private int pendingIndex = -1; 
    
    private int focusState = -1; 
    
    private int dataState = -1; 
    

    
    private final ServerEventListener clientCallback;
    private final StateCallback mediaCallback;
    private final PlaybackListener playEventListener;
    
    private final ChooseSongListener chooseSongCallback;
    private final EmojiListener emojiCallback;
    private final SongProgressListener songCallback;
    private final PositionListener byteCallback;
    private final AudioFocusCallback boolStateCallback;
    
    private final FileListener convertDataCallback;

    private int playState;
    
    private final AudioFocusManager serviceHelper;
    private final MediaSessionManager serviceCallback;
    
    private Object lock;
    
    
    Lock readLock;
    
    
    public interface ServerEventListener {
        void onClientEvent(String clientId, String action);

        void onPause();

        void onPlay();

        
        void onClientPaused();

        
        void onClientResumed();

    }

    public interface AudioFocusCallback {
        void onStateChanged(boolean focus);
    }

    public interface PlaybackListener {
        
        void onPlaybackStarted();

        void onPlaybackStopped();

    }

    public interface PositionListener {
        void onPositionChanged(long current, long total);
    }

    public interface FileListener {
        
        void onFileEvent(
                @NonNull String filename,
                @NonNull String hash,
                long current
        );
    }

    
    class ApInfo {

        public String path; 
        public String password; 
        public String artist;
        public String actionText;
        public boolean hasPassword;

        public ApInfo(String path, String password, String artist, String actionText, boolean hasPassword) {
            this.path = path;
            this.password = password;
            this.artist = artist;
            this.actionText = actionText;
            this.hasPassword = hasPassword;
        }
    }

    
    private void initClientListener() {
        // The listener is built once. Later calls keep the first instance.
        if (this.clientListener == null) {
            this.clientListener = new ClientMessenger.UdpListener() {
                @Override
                public void onFileHash(String str, String message) {
                    
                    saveFileHash(str, message);
                }

                @Override
                public void onJsonMessage(JSONObject jsonObject) {

                }

                @Override
                public void onTextMessage(String msg) {
                    
                }

                @Override
                public void onPcmPath(String pcmPath) {
                    
                }

                @Override
                public void onMusicPath(String musicPath) {
                    
                }

                @Override
                public void onConvertMusicToPcmByCycle(String musicPath) {
                    
                    // Conversion errors are caught and logged here, so they never reach the
                    // messenger that invoked the listener.
                    try {
                        LogUtils.logDebug(TAG, "listener convertMusicToPcmByCycle path:" + musicPath);
                        convertMusicToPcmByCycle(musicPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        
                        LogUtils.logError(TAG, "initClientThreadPoolListener convertMusicToPcmByCycle err:" + e.getMessage() + ";musicPath:" + musicPath);
                    }
                }

                @Override
                public void onFileTransferInfo(String text) {
                    LogUtils.logDebug(TAG, "showFileTransferInfo:" + text);
                }

                

                @Override
                public void onClearFileHash() {
                    clearFileHashStrs();
                }

                @Override
                public void onDeltaTime(long deltaTime) {
                    saveDeltaTime(deltaTime);
                }

                @Override
                public void onPartyStoppedByServer() {
                    
                    LogUtils.logDebug(TAG, "initClientThreadPoolListener partyHasStoppedByServer");
                    // Set once the server has stopped the party, just before the process is
                    // killed.
                    isPaused2 = true;
                    
                    if (clientNetUtils != null) {
                        clientNetUtils.shutdownClientThreadPools();
                        clientNetUtils = null;
                    }

                    if (clientCallback != null) {
                        clientCallback.onPause();
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The process is killed right after the pause callback. The 100 ms sleep gives
                    // that callback a moment to run, and nothing after this line executes.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                @Override
                public void onInstantMessage(String msg) {
                    
                    // Instant messages are dropped until the time sync has stored a real delta.
                    // Their timing would be meaningless against the Long.MAX_VALUE placeholder.
                    if (deltaTimeCs == Long.MAX_VALUE) {
                        LogUtils.logDebug("ServerMsgTag", "dealWithInstantMsg return timeSyncNotFinished");
                        return;
                    }
                    LogUtils.logDebug("ServerMsgTag", "PlayController this.dealWithInstantMsg Msg:" + msg);
                    dealWithInstantMsg(msg);
                }

                @Override
                public void onPlaybackStarted() {
                    if (playEventListener != null) {
                        playEventListener.onPlaybackStarted();
                    }
                }

                @Override
                public void onPlaybackStopped() {
                    if (playEventListener != null) {
                        playEventListener.onPlaybackStopped();
                    }
                }

                @Override
                public void onStateChanged(boolean state) {
                    if (state) {
                        if (clientNetUtils != null) {
                            clientNetUtils.shutdownClientThreadPools();
                            clientNetUtils = null;
                        }
                        if (boolStateCallback != null) {
                            boolStateCallback.onStateChanged(state);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A true state ends the process here, so the assignment to isClientPaused
                        // below only ever runs with false.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else if (boolStateCallback != null) {
                        boolStateCallback.onStateChanged(state);
                    }
                    isClientPaused = state;
                }

                @Override
                public void onRequestMusicResult(boolean success) {
                    
                    // The request flags are copied from the controller's own bundle, which must be
                    // set before this callback fires. getBoolean yields false for a key the bundle
                    // does not hold.
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("request", true);
                    bundle.putBoolean("search", PlayController.this.bundle.getBoolean("search"));
                    bundle.putBoolean("choose", PlayController.this.bundle.getBoolean("choose"));
                    bundle.putBoolean("add", PlayController.this.bundle.getBoolean("add"));
                    bundle.putBoolean("confirm", PlayController.this.bundle.getBoolean("confirm"));
                    bundle.putBoolean("accept", success);
                    PartyStatistics.getInstance().postVirtualClientRequestMusicOperationEvent(bundle);
                }

                @Override
                public void onStatusMessage(String msg) {
                }

                @Override
                public void onInfoMessage(String msg) {
                    
                }

                @Override
                public void onNotice(String msg) {
                    
                }

                @Override
                public void onPathJson(String pathJson) {
                }

                @Override
                public void onServerMessage(String msg) {
                }

                @Override
                public void onConvertMusicToPcm(String songPath) {
                    
                    try {
                        // An empty array is passed as the third argument to the conversion call.
                        convertMusicToPcm(false, songPath, new long[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        
                        LogUtils.logError(TAG, "initClientThreadPoolListener convertMusicToPcm err:" + e.getMessage() + ";path:" + songPath);
                    }
                }

                @Override
                public void onPositionChanged(final long current, final long total) {
                    if (byteCallback != null) {
                        byteCallback.onPositionChanged(current, total);
                    }
                }

                @Override
                public void onEmoji(final EmojiCommand emojiCommand) {
                    if (emojiCallback != null) {
                        Log.d("ClientEmojiTag", "PlayController.initClientThreadPoolListener mNotifyPlayEmoji.notify");
                        emojiCallback.onEmoji(emojiCommand);
                    } else {
                        Log.d("ClientEmojiTag", "PlayController.initClientThreadPoolListener return for mNotifyPlayEmoji is null");
                    }
                }

                @Override
                public void onChooseSongReply(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "PlayController.initClientThreadPoolListener mNotifyChooseSong.onClientReceiveServerReply");
                        chooseSongCallback.onClientReceiveServerReply(chooseSongInfo);
                    } else {
                        Log.d("ChooseSongTag", "PlayController.initClientThreadPoolListener return for mNotifyChooseSong is null");
                    }
                }

                @Override
                public void onFileEvent(final @NonNull String filename, final @NonNull String hash, final long current) {
                    if (convertDataCallback != null) {
                        convertDataCallback.onFileEvent(filename, hash, current);
                    }
                }
            };
        }
    }

    
    private void initPlayCallback() {
        // Created once. Each state callback below stores the latest value and then forwards it to
        // mediaCallback with its own code (31 to 35). The receiver tells the kinds apart by that
        // code, so the codes must stay distinct.
        if (this.apHelper == null) {
            this.apHelper = new PlayListener() {
                @Override
                public boolean isPlaying() {

                    // Must use the same state comparison as isPlaying() in the controller, so both
                    // report the same answer.
                    return PlayController.this.getAudioState() == 3;
                }

                @Override
                public String getCurrentSongPath() {
                    return PlayController.this.currentSongPath;
                }

                @Override
                public String getBytesCountAndTimeStamp() {
                    return PlayController.this.getBytesCountAndTimeStamp();
                }

                @Override
                public void onFocusStateChanged(int focusState) {

                    PlayController.this.focusState = focusState;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 34, focusState);
                }

                @Override
                public void onClientLeave(String uuid, String ip) {
                    
                    LogUtils.logDebug(TAG, "client has leave party. uuid:" + uuid + ";ip:" + ip);
                    
                    if (clientCallback != null) {
                        clientCallback.onClientEvent(ip, uuid);
                    }
                }

                @Override
                public void onDataStateChanged(int dataState) {

                    PlayController.this.dataState = dataState;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 35, dataState);
                }

                @Override
                public void onPendingIndexChanged(int pendingIndex) {

                    PlayController.this.pendingIndex = pendingIndex;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 33, pendingIndex);
                }

                @Override
                public void onChooseStatusChanged(int chooseStatus) {

                    PlayController.this.chooseStatus = chooseStatus;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 31, chooseStatus);
                }

                @Override
                public void onDownloadProgressChanged(int progress) {

                    PlayController.this.downloadProgress = progress;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 32, progress);
                }

                @Override
                public void onServerReceiveFileProgress(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "currPlayInfo mNotifyChooseSong.onServerReceiveFileProgress");
                        chooseSongCallback.onServerReceiveFileProgress(chooseSongInfo);
                    }
                }

                @Override
                public void onServerReceiveFileComplete(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "currPlayInfo mNotifyChooseSong.onServerReceiveFileComplete");
                        chooseSongCallback.onServerReceiveFileComplete(chooseSongInfo);
                    }
                }

                @Override
                public void onServerReceiveRequest(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "currPlayInfo mNotifyChooseSong.onServerReceiveRequest");
                        chooseSongCallback.onServerReceiveRequest(chooseSongInfo);
                    }
                }

                @Override
                public void onPlayEmoji(final EmojiCommand emojiCommand) {
                    if (emojiCallback != null) {
                        Log.d("ServerEmojiTag", "currPlayInfo playCurrEmoji. emojiCommand:" + emojiCommand);
                        emojiCallback.onEmoji(emojiCommand);
                    }
                }
            };
        }
    }

    private boolean isPlaying() {
        return getAudioState() == 3;
    }

    
    private synchronized void stopServerThreadPool() {

        // shutdownNow interrupts conversions still running. A fresh executor is then ensured, so
        // the pool is never left null after this call.
        if (this.convertExecutor != null) {
            convertExecutor.shutdownNow();
            convertExecutor = null;
        }
        ensurePcmConvertExecutor();
    }

    private void registerApStateReceiver() {
        // Listens for the platform's Wi-Fi hotspot state broadcasts.
        apStateReceiver.register(appContext, "android.net.wifi.WIFI_AP_STATE_CHANGED");
    }

    private void retryTimeSync() {
        // On the server, or after the client pools were shut down, clientNetUtils is null and no
        // retry happens.
        if (this.clientNetUtils != null) {
            LogUtils.logDebug(TAG, "retryTimeSync clientNetUtils!=null execute");
            this.clientNetUtils.retryTimeSync();
        } else {
            LogUtils.logDebug(TAG, "retryTimeSync clientNetUtils=null return");
        }
    }

    private void sendStopPartyToClients() {
        final HashSet<ClientInfo> clients = getConnectedClients();
        if (clients != null && clients.size() > 0) {
            // Sending runs on its own thread so the caller is not held up by the per-client
            // delays.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Holding sendLock keeps these messages from interleaving with other sends
                    // that lock on the same object. sendLock must be assigned before this runs,
                    // because synchronizing on null throws.
                    synchronized (PlayController.sendLock) {
                        for (ClientInfo client : clients) {
                            try {
                                // Clients with a zero version tag are skipped and get no stop
                                // message.
                                if (VersionCheckUtils.isVersionTagZero(client)) {
                                    LogUtils.logDebug(TAG, "sendServerStopPartyMsgByUdp continue client is YoParty1.0");
                                    continue;
                                }
                                LogUtils.logDebug(TAG, "sendServerStopPartyMsgByUdp execute ip:" + client.getIp());
                                
                                // The message is newline-terminated. Sends are 10 ms apart, and a
                                // failure for one client is caught so the rest still receive it.
                                UdpUnicastUtils.sendSingleMessage(client, "serverStopParty" + "\n");
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                LogUtils.logError(TAG, "sendServerStopPartyMsgByUdp ip:" + client.getIp() + "; err:" + e.getMessage());
                                e.printStackTrace();
                                
                            }

                        }
                    }
                }
            }).start();
        } else {
            LogUtils.logDebug(TAG, "sendServerStopPartyMsgByUdp return no clients");
        }
    }

    private int getServerPlayState() {
        
        LogUtils.logDebug(TAG, "serverGetPlayState");
        readLock.lock();
        try {
            LogUtils.logDebug(TAG, "serverGetPlayState return mPlayState");
        } catch (Exception e) {
            LogUtils.logError(TAG, "getServerPlayState err:" + e.getMessage());
        } finally {
            readLock.unlock();
        }
        
        return this.playState;
    }

    private synchronized int serverChangeSong2() {
        LogUtils.logDebug(TAG, "serverChangeSong()");
        int playState = this.playState;
        // An empty playlist resets the index to 0 and reports "no song" (null path, index -1)
        // before returning -4. No metadata update or state change happens in that case.
        if (playList.size() == 0) {
            LogUtils.logDebug(TAG, "serverChangeSong() mPlayList.size() == 0");
            currentSongIndex = 0;
            songChanged(null, -1, autoResume);
            return -4;
        }

        // currentSongIndex must be within playList here, because get() throws for an out-of-range
        // index.
        String songPath = playList.get(currentSongIndex).path; 
        try {
            serviceCallback.updateMetadataForPath(songPath);
            if (!apEnabled) {
                apEnabled = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }

        
        // When a song is already playing, the new song's PCM playback starts right away. Otherwise
        // only the stored state changes below, and playback waits for a later start.
        if (this.playState == 10) {
            
            this.serviceHelper.requestFocus();
            
            this.serviceCallback.updatePlaybackState();

            
            String playingSongPath = this.playList.get(currentSongIndex).path;
            // The PCM file lives in the transfer directory and takes the song's file name with its
            // extension swapped. For example, "/music/a.b/song.mp3" becomes transferDir +
            // "song.pcm". The name must contain a dot after the last separator, or substring
            // throws.
            String convertPcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) +
                    playingSongPath.substring(playingSongPath.lastIndexOf(File.separator) + 1, playingSongPath.lastIndexOf(".")) +
                    ".pcm";
            LogUtils.logDebug(TAG, "serverChangeSong() mPlayState == STATUS_PLAYING serverPlayPcm pcmPath:" + convertPcmPath);
            playPcmFile(this.playList.get(currentSongIndex).path, convertPcmPath, false);
        } else {
            LogUtils.logDebug(TAG, "serverChangeSong() mPlayState != STATUS_PLAYING");

        }
        LogUtils.logDebug(TAG, "serverChangeSong() end");
        // Every path that gets this far leaves the state at 10 and returns 1, whatever the state
        // was on entry.
        this.playState = 10;
        return 1;
    }

    private void releaseResources() {
        // Converter threads and the executor are stopped before the transfer directory is deleted.
        // That way no conversion keeps writing into a directory being removed.
        DecodeEngine.getInstance().stopOtherConvertThreads(new String[0]);
        if (this.convertExecutor != null) {
            this.convertExecutor.shutdownNow();
            this.convertExecutor = null;
        }
        CollectionUtils.retainKeys(PlayController.convertStatusMap, new Object[0]);
        File file = new File(TransferPaths.getTransferDirPath(appContext.getApplicationContext()));
        // This deletes every converted PCM file, including the one the current song plays from.
        FileUtils.deleteDirectory(file);

    }

    private void trySendInstantMsgTimerUdp() {
        if (this.isServer) {
            // Only the server sends. It waits until the AP creation and protocol choice are known
            // (non-null) and the AP is actually enabled.
            if (this.apHasCreate == null || this.apHasEnabled == null || !this.apHasEnabled || this.clientPlayFlag == null) {
                LogUtils.logDebug(TAG, "udpTag trySendInstantMsgTimerUdp server return; mApHasCreate:" + this.apHasCreate + ";mApHasEnabled:" + this.apHasEnabled + ";mProtocolHasChoose:" + this.clientPlayFlag);
                return;
            }


            if (isUdpReady()) {
                initUdpMulticast(true);
                // isPaused doubles as "send timer already started", so repeated calls start the
                // timer only once.
                if (isServer && !this.isPaused) {
                    LogUtils.logDebug(TAG, "udpTag trySendInstantMsgTimerUdp currDeviceChooseUdp sendInstantMsgTimer");
                    this.isPaused = true;
                    startSendTimer();
                }
            } else {
                LogUtils.logDebug(TAG, "udpTag trySendInstantMsgTimerUdp return 1");
            }
        } else {
            LogUtils.logDebug(TAG, "udpTag trySendInstantMsgTimerUdp client return");
        }
    }

    
    /**
     * Both flags must be on, otherwise nothing is set up or sent over UDP.
     */
    public static boolean isUdpReady() {
        
        return PartyConfig.isPrimaryEnabled &&
                PartyConfig.isSecondaryEnabled;
    }

    
    public String getPlayingPath() {
        return this.currentSongPath;
    }

    public String getBytesCountAndTimeStamp() {
        return PlayPcmUtils.getServerBytesCountAndCurrTimeStamp();
    }

    public String getCurrentSongName2() {
        return this.serverIp;
    }

}
