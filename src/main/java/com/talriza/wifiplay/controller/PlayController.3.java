package com.talriza.wifiplay.controller;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.PartyConfig;
import com.PartyDiscoveryManager;
import com.PartyStatistics;
import com.VolumeClientService;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.ApManager;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.CryptoUtils;
import com.talriza.wifiplay.utils.DeviceUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.Md5Utils;
import com.talriza.wifiplay.utils.NetUtils;
import com.talriza.wifiplay.utils.PlayListener;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.talriza.wifiplay.utils.ServerNetUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.UdpUnicastUtils;
import com.talriza.wifiplay.utils.VersionCheckUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayController {
    public static final String TAG = "PlayController";

    private static Context appContext;
    public static int roleTag;
    public static AtomicInteger messageIndex;
    public static Object sendLock;

    private String lastMessage;
    private MediaManager apController;
    private PartyDiscoveryManager playHandler;
    private WifiManager.MulticastLock multicastLock;
    private ServerNetUtils pcmPlayer;
    private ClientNetUtils clientNetUtils;
    private PlayListener apHelper;
    private boolean serviceStarted;
    private ClientMessenger.UdpListener clientListener;
    PhoneStateMonitor phoneStateListener;
    TelephonyManager telephonyManager;
    private VolumeClientService eventCallback;

    public int currentSongIndex = 0;
    public List<Song> playList = Collections.synchronizedList(new ArrayList<>());
    private boolean mIsACK_Send = false;
    // md5 of each song path, so a file is hashed only once
    private Map<String, String> clientParams = new HashMap<>();
    public boolean isServer = true;
    private String apSsid = null;
    private String apPassword = null;
    private String lastConvertKey = null;
    private String serverIp = null;
    private boolean hasPassword = true;
    private int apMode = 0;
    private int chooseSongCallback_LocalInfoChange_status = -1;
    private int chooseSongCallback_LocalInfoChange_progress = -1;
    private int chooseSongCallback_LocalInfoChange_idx = -1;
    private int chooseSongCallback_LocalInfoChange_focus_type = -1;
    private int chooseSongCallback_LocalInfoChange_status_real = -1;
    private String pendingPath = null;
    private String serverCurrMusicPath = null;
    public Map<String, Long> md5StrMapDuration = new HashMap<>();

    //循环模式（默认）、随机播放
    public final static int CYCLE_MODE = 21;
    public final static int RANDOM_MODE = 23;
    private int currMusicPlayMode = CYCLE_MODE;

    private long lastSyncTime = -1L;
    private String nextSongPath = null;
    private String pendingSongPath = null;
    private String lastFileName = null;
    private boolean haveCreate = false;
    private Boolean playShouldStart = null;
    private Boolean clientPlayFlag = null;
    private ScheduledExecutorService instantMsgTimer = null;
    private Boolean apHasCreate = null;
    Set<String> connectedIps = new HashSet<>();
    private boolean isPaused2 = false;
    private IPlayControl playControl = null;
    private long lastUpdateTime = 0L;
    private boolean ignoreFocusLoss = false;
    private boolean hasPendingStart = false;
    private boolean balancedChannel = false;
    Lock readLock;
    private Handler apHandler;
    int activeCount;

    private final AudioFocusManager serviceHelper;
    private final MediaSessionManager serviceCallback;
    private final PlaybackReporter songCallback;
    private final AudioFocusCallback boolStateCallback;
    private final ServerEventListener clientCallback;
    private final ApStateListener apCallback;
    final ProgressListener progressCallback;
    private final ConnectionCallback emojiCallback;
    private final ChooseSongListener chooseSongCallback;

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
        void onProgress(String taskId, float progressPercent, int transferredByte);
    }

    public interface ApStateListener {
        void onApStarted(int state, String ssid, String password, String ip, boolean isShell);

        void onApStartedNoIp(int state, String ssid, String password, boolean isShell);
    }

    //播放状态变化
    public interface PlaybackListener {
        void onStart();

        void onStop();
    }

    public interface ServerEventListener {
        void onClientEvent(String clientIp, String event);

        void onPlay();

        void onPause();

        void onClientPaused();

        void onClientResumed();
    }

    public interface AudioFocusCallback {
        void onStateChanged(boolean dataStatusMonitor);
    }

    public interface StateCallback {
        void onPcmState(boolean dataStatusMonitor, int flowType, int focusType);
    }

    public interface FileListener {
        void onFileEvent(@NonNull String playList, @NonNull String path, long searchNum);
    }

    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo songInfo);

        void onChooseSongRemoved(ChooseSongInfo songInfo);

        void onChooseSongAccepted(ChooseSongInfo songInfo);

        void onChooseSongCleared(ChooseSongInfo songInfo);
    }

    public String buildConnectionJson() {
        String connectionCode = null;
        if (!NetUtils.isWifiNetwork(appContext)) {
            return connectionCode;
        }
        // The cached result wins over the current field values. Once built, it is returned on
        // every later call, and nothing in this method clears it. It is checked after the Wi-Fi
        // test, so off Wi-Fi this still returns null.
        if (pendingPath != null) {
            return pendingPath;
        }
        if (TextUtils.isEmpty(apSsid)) {
            return connectionCode;
        }
        if (apPassword == null) {
            return connectionCode;
        }
        // Only the hash of the password goes into the JSON, never the plain text.
        String hashAp = CryptoUtils.getHashValue(this.apPassword);
        if (TextUtils.isEmpty(serverIp)) {
            return connectionCode;
        }
        // The ports string is built once and reused. It stays null, and this method returns null,
        // until all five values are positive.
        if (TextUtils.isEmpty(lastConvertKey)) {
            lastConvertKey = buildPortsString();
        }
        if (TextUtils.isEmpty(lastConvertKey)) {
            return connectionCode;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ssid", apSsid);
            json.put("preSharedKey", hashAp);
            json.put("serverIp", serverIp);
            json.put("Ports", lastConvertKey);
            json.put("cv", PartyConfig.hotspotState);
            json.put("deviceProduct", DeviceUtils.getDeviceName());
            json.put("hasPsd", hasPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = json.toString();
        pendingPath = jsonStr;
        return pendingPath;
    }

    /**
     * This joins the five values with ':' in a fixed order. For example 5001, 5002, 5003, 5004,
     * 5005 gives "5001:5002:5003:5004:5005". Any value still at its initial -1, or at zero, makes
     * the result null.
     */
    public String buildPortsString() {
        if (chooseSongCallback_LocalInfoChange_status <= 0
                || chooseSongCallback_LocalInfoChange_progress <= 0
                || chooseSongCallback_LocalInfoChange_idx <= 0
                || chooseSongCallback_LocalInfoChange_focus_type <= 0
                || chooseSongCallback_LocalInfoChange_status_real <= 0) {
            return null;
        }
        return chooseSongCallback_LocalInfoChange_status + ":"
                + chooseSongCallback_LocalInfoChange_progress + ":"
                + chooseSongCallback_LocalInfoChange_idx + ":"
                + chooseSongCallback_LocalInfoChange_focus_type + ":"
                + chooseSongCallback_LocalInfoChange_status_real;
    }

    public List<Song> getPlayList() {
        return playList;
    }

    /**
     * Marks the party as ended for statistics, then disconnects all clients. ignoreFocusLoss stays
     * true until clearStopFlag() is called.
     */
    public void stopAll() {
        PartyStatistics.getInstance().markEndPartyTime();
        PartyStatistics.getInstance().postVirtualPartyOverEvent();

        ignoreFocusLoss = true;
        if (pcmPlayer != null) {
            pcmPlayer.disconnectAllClients();
        }
    }

    public boolean isIdle() {
        return activeCount == 0;
    }

    public void clearStopFlag() {
        ignoreFocusLoss = false;
    }

    /**
     * Tears down whichever role is active. The server closes the AP unless apMode is 1; the client
     * only stops and releases. In both cases roleTag is reset to -1 and the multicast lock is
     * released.
     */
    public void quitMainProcess() {
        if (isServer) {
            releaseAll();
            Log.d(TAG, "mainProcessQuit closeAp()");
            if (apMode != 1) {
                closeAp2();
            }
        } else {
            stopAndRelease();
        }

        roleTag = -1;
        releaseMultiCastLock();

        ServerEventListener callback = clientCallback;
        if (callback != null) {
            callback.onClientResumed();
        }
    }

    /**
     * The telephony manager and the listener are created lazily and reused, so repeated calls
     * register the same listener object again.
     */
    public void registerPhoneStateMonitor() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Service.TELEPHONY_SERVICE);
        }
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateMonitor();
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * There are three paths. On Wi-Fi, message 2019 is posted. If the AP is already on and its
     * config is known, message 2018 is posted with that config so the existing hotspot is reused.
     * Otherwise a new AP is started, which reports back through apHandler. apHandler must be set
     * before this is called.
     */
    public void openAp() {
        LogUtils.logDebug("ServiceApTag", "openAp");
        try {
            if (NetUtils.isWifiNetwork(appContext)) {
                apHandler.obtainMessage(2019, null).sendToTarget();
            }
            // 热点已打开
            else if (ApManager.isApOn(appContext)) {
                LogUtils.logDebug(TAG, "openWifiTag 1");
                if (PartyConfig.hotspotConfig != null) {
                    LogUtils.logDebug("ServiceApTag", "openAp 1");
                    // 直接使用已有的热点信息
                    apHandler.obtainMessage(2018, PartyConfig.hotspotConfig).sendToTarget();
                } else {
                    LogUtils.logDebug("ServiceApTag", "openAp 2");
                    ApManager.openAp(appContext, "partyhost", "01234567890", apHandler);
                }
            } else {
                LogUtils.logDebug("ServiceApTag", "openAp 3");
                LogUtils.logDebug(TAG, "openWifiTag 2");
                try {
                    ApManager.openAp(appContext, "partyhost", "01234567890", apHandler);
                } catch (Exception e) {
                    LogUtils.logDebug("ServiceApTag", "openAp 3 err:" + e.getMessage());
                    if (clientCallback != null) {
                        clientCallback.onPlay();
                        releaseAll();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "openAp err:" + e.getMessage());
        }
    }

    /**
     * Clearing the field makes a second call a no-op instead of releasing the lock again.
     */
    public void releaseMultiCastLock() {
        LogUtils.logDebug(TAG, "udpTag releaseMultiCastLock start");
        if (multicastLock != null) {
            LogUtils.logDebug(TAG, "udpTag releaseMultiCastLock execute");
            multicastLock.release();
            multicastLock = null;
        } else {
            LogUtils.logDebug(TAG, "udpTag releaseMultiCastLock return");
        }
    }

    //定时向房间内所有成员发送自己的状态信息
    public void startSendTimer() {
        // Each call creates and stores a new single-thread executor. The first run comes after 500
        // ms, then one every 800 ms.
        instantMsgTimer = Executors.newScheduledThreadPool(1);
        instantMsgTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // sendLock is held for the whole tick, including the 10 ms pause per client, so
                // other senders on the same lock wait. sendLock must be initialized before the
                // timer starts.
                synchronized (sendLock) {
                    try {
                        if (apHelper != null) {
                            String currPath = apHelper.getCurrentPath();
                            if (currPath == null) {
                                LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer return 2-3");
                                return;
                            }
                            String currBytesAndTimestamp = apHelper.getProgressInfo();
                            // getProgressInfo() is read as "bytes:timestamp". For example
                            // "48000:3200" gives currentBytesCount 48000 and currentTimestamp
                            // 3200. A non-numeric part throws, and the tick is skipped.
                            if (currPath.length() != 0 && currBytesAndTimestamp.length() != 0) {
                                // The file name is the last path segment; "/sdcard/Music/a.mp3"
                                // gives "a.mp3".
                                String[] pathParts = currPath.split(File.separator);
                                String musicName = pathParts[pathParts.length - 1];
                                JSONObject json = new JSONObject();
                                json.put("fileName", musicName);
                                json.put("msgType", "msgTypeSeek");
                                if (clientParams.containsKey(currPath)) {
                                    json.put("md5Str", clientParams.get(currPath));
                                } else {
                                    String md5Str = Md5Utils.getFileMd5(new File(currPath));
                                    json.put("md5Str", md5Str);
                                    clientParams.put(currPath, md5Str);
                                }
                                String[] bytesAndTimestamp = currBytesAndTimestamp.split(":");
                                json.put("currentBytesCount", Long.parseLong(bytesAndTimestamp[0]));
                                json.put("currentTimestamp", Long.parseLong(bytesAndTimestamp[1]));
                                json.put("isPlaying", apHelper.isPlaying());
                                json.put("serverLatency", PlayPcmUtils.getLatencyByReflect());
                                // The index advances once per tick, so every client in the same
                                // tick gets the same currMsgIndex.
                                json.put("currMsgIndex", messageIndex.incrementAndGet());
                                HashSet<ClientInfo> clientInfos = getConnectedClients();
                                if (clientInfos != null && clientInfos.size() > 0) {
                                    // Clients whose version tag is zero are skipped and get no
                                    // seek messages.
                                    for (ClientInfo client : clientInfos) {
                                        if (VersionCheckUtils.isVersionTagZero(client)) {
                                            LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer execute continue client is YoParty1.0");
                                            continue;
                                        }
                                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer execute ip:" + client.getIp());
                                        // The same JSON object is reused across clients, so each
                                        // message also carries the uuid entries added for clients
                                        // earlier in the loop.
                                        json.put(client.getUuid(), PlayController.getHashValue(client.getUuid()));
                                        String jsonStr = json.toString();
                                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer jsonStr:" + jsonStr);
                                        UdpUnicastUtils.sendSingleMessage(client, jsonStr);
                                        // Spaces out the unicast sends by 10 ms per client.
                                        Thread.sleep(10);
                                    }
                                } else {
                                    LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer execute return no clients");
                                }
                            } else {
                                LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer return 3");
                            }
                        } else {
                            LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer return 2");
                        }
                    } catch (Exception e) {
                        // Every exception is caught here, because an exception escaping run()
                        // would cancel all later runs of scheduleAtFixedRate.
                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer err:" + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer finally");
                    }
                }
            }
        }, 500, 800, TimeUnit.MILLISECONDS);
    }

    public void serverCheckAndPause() {
        LogUtils.logDebug(TAG, "serverCheckAndPause");
        // 10: 正在播放, 15: 状态切换中
        if (getServerPlayState() == 10) {
            LogUtils.logDebug(TAG, "serverCheckAndPause execute");
            setPlayState(15);
            serverPause();
        }
    }

    public void clearNextSongPath() {
        nextSongPath = null;
    }

    public int getCurrentPlayCount() {
        // The field is read into a local, so a concurrent reset of pcmPlayer between the check and
        // the call cannot cause a NullPointerException.
        ServerNetUtils player = pcmPlayer;
        if (player != null) {
            return player.getClientCount();
        }
        return 0;
    }

    public String getNextSongPath() {
        return nextSongPath;
    }

    public void startUdp() {
        // Switches this controller to the client role. The volume receiver and the client net
        // utils are each created once and kept across calls.
        isServer = false;
        if (eventCallback == null) {
            eventCallback = new VolumeClientService(appContext);
            eventCallback.startReceiving();
        }
        if (clientNetUtils == null) {
            initClientListener();
            clientNetUtils = ClientNetUtils.getInstance();
            clientNetUtils.setContext(appContext);
            clientNetUtils.setListener(clientListener);
        }
    }

    /**
     * currentSongIndex must be a valid index into playList.
     */
    public void playCurrentSongFromStart() {
        LogUtils.logDebug(TAG, "serverPlayCurrSongFromStart");
        PlayPcmUtils.resetAndRelease();

        String currMusicPath = playList.get(currentSongIndex).path;

        try {
            serviceCallback.updateMetadataForPath(currMusicPath);
        } catch (Exception err) {}
        // A metadata failure is ignored, so focus and playback still start.
        serviceHelper.requestFocus();
        serviceCallback.updatePlaybackState();

        // 该歌曲对应的pcm缓存文件路径
        String oriPcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + currMusicPath.substring(currMusicPath.lastIndexOf(File.separator) + 1, currMusicPath.lastIndexOf(".")) + ".pcm";

        // The cached PCM path is the transfer directory, plus the song's file name without its
        // extension, plus ".pcm". For example "/music/a.mp3" becomes "<transfer dir>a.pcm". A file
        // name with no dot makes substring throw before playback starts.
        setKillAllowed(false);
        PlayPcmUtils.serverPlayPCM(oriPcmPath);
    }

    /**
     * Before stepping back, currentSongIndex is re-synced to serverCurrMusicPath when that song is
     * in the list, so this call can change currentSongIndex. It returns 0 for a one-song list and
     * -1 for an empty one. In cycle mode index 0 wraps to the last song; with size 5 that gives 4.
     */
    public int getPreSongIndex() {
        int preSongIndex = currentSongIndex;
        if (playList != null && playList.size() > 0) {
            if (playList.size() == 1) {
                LogUtils.logDebug(TAG, "serverGetPreSongIndex return 0");
                return 0;
            }
            if (serverCurrMusicPath != null) {
                int index = playList.indexOf(new Song(serverCurrMusicPath));
                if (index != -1) {
                    currentSongIndex = index;
                    preSongIndex = currentSongIndex;
                } else {
                    LogUtils.logDebug(TAG, "serverGetPreSongIndex gainIndex fail:" + index);
                }
            } else {
                LogUtils.logDebug(TAG, "serverGetPreSongIndex serverCurrMusicPath is null");
            }
            if (currMusicPlayMode != RANDOM_MODE) {
                if (preSongIndex == 0) {
                    //回到链表尾部
                    preSongIndex = playList.size() - 1;
                } else {
                    preSongIndex--;
                }
            } else {
                // With at least two songs this loop always ends, drawing until the index differs
                // from the current one.
                Random generator = new Random();
                while (preSongIndex == currentSongIndex) {
                    preSongIndex = generator.nextInt(playList.size());
                }
            }
            if (preSongIndex < -1) {
                preSongIndex = -1;
            }
            LogUtils.logDebug(TAG, "serverGetPreSongIndex return " + preSongIndex + " ; mCurrentSong:" + currentSongIndex + "\nnewPath:" + playList.get(preSongIndex).path + " ; oriPath:" + playList.get(currentSongIndex).path);
            return preSongIndex;
        }
        LogUtils.logDebug(TAG, "serverGetPreSongIndex return -1");
        return -1;
    }

    @SuppressLint("LongLogTag")
    public int getNextSongIndex() {
        int nextSongIndex = currentSongIndex;
        if (getNextSongPath() != null) {
            // 已指定下一首歌曲路径
            int hasNext = playList.indexOf(new Song(getNextSongPath()));
            Log.d(TAG, "serverGetNextSongIndex: hasNext "+hasNext);
            if (hasNext >= 0) {
                return hasNext;
            } else {
                clearNextSongPath();
                nextSongIndex = currentSongIndex;
            }
        }

        if (playList != null && playList.size() > 0) {
            if (playList.size() == 1) {
                LogUtils.logDebug(TAG, "serverGetNextSongIndex return 0");
                return 0;
            }

            if (currMusicPlayMode != RANDOM_MODE) {
                if (nextSongIndex == playList.size() - 1) {
                    //回到链表头部
                    nextSongIndex = 0;
                } else {
                    nextSongIndex++;
                }
            } else {
                Random generator = new Random();
                while (nextSongIndex == currentSongIndex) {
                    nextSongIndex = generator.nextInt(playList.size());
                }
            }
            if (nextSongIndex < -1) {
                nextSongIndex = -1;
            }
            LogUtils.logDebug(TAG, "serverGetNextSongIndex return " + nextSongIndex);
            return nextSongIndex;
        }
        LogUtils.logDebug(TAG, "serverGetNextSongIndex return -1");
        return -1;
    }

    /**
     * This stops the foreground service and allows the process to be killed. The internal state
     * becomes 13, while listeners and clients are told 14.
     */
    public void serverStop() {
        clearNextSongPath();
        // 停止前台服务
        if (PlayService.instance != null) {
            PlayService.instance.stopForeground(true);
        }
        setKillAllowed(true);
        serviceCallback.updatePlaybackState();
        pausePcm();
        // 13: 暂停, 14: 停止
        setPlayState(13);
        songCallback.onSongStatusChanged(getCurrentSong(), currentSongIndex, 14);
        // 通知客户端
        notifyClientPlayOrPause(apHelper.getCurrentPath(), 14);
    }

    /**
     * This sets the same local state and sends the same client notice as serverStop. It keeps the
     * foreground service, leaves any next path in place, and reports through statusChange. It
     * returns the state after pausing.
     */
    public int serverPause() {
        LogUtils.logDebug(TAG, "serverPause");
        serviceCallback.updatePlaybackState();
        pausePcm();
        setPlayState(13);
        statusChange(getCurrentSong(), currentSongIndex, 14);
        // 通知客户端
        notifyClientPlayOrPause(apHelper.getCurrentPath(), 14);

        return getServerPlayState();
    }

    /**
     * Each branch sets 15 before acting, so toggles arriving while a change is under way hit case
     * 15 and are dropped. A stopped player restarts from index 0.
     */
    public void serverPlayOrPause() {
        LogUtils.logDebug(TAG, "serverPlayOrPause");

        // 10: 正在播放, 13: 暂停, 14: 停止, 15: 状态切换中
        switch (getServerPlayState()) {
            case 10:
                isPaused2 = true;
                LogUtils.logDebug(TAG, "serverPlayOrPause STATUS_PLAYING serverPause");
                setPlayState(15);
                setKillAllowed(true);
                serverPause();
                break;
            case 13:
                isPaused2 = false;
                LogUtils.logDebug(TAG, "serverPlayOrPause STATUS_PAUSE serverResume");
                setPlayState(15);
                serverResume2();
                break;
            case 14:
                isPaused2 = false;
                LogUtils.logDebug(TAG, "serverPlayOrPause STATUS_STOP serverPlayFromStart");
                setPlayState(15);
                playFromStart(0, true, true);
                break;
            case 15:
                LogUtils.logDebug(TAG, "serverPlayOrPause STATUS_CHANGING break");
                break;
            default:
                break;
        }
    }
}
