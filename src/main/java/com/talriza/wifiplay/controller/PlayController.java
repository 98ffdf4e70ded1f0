/*
 * Runs a party session where one device, the server, plays songs from a shared playlist as PCM and
 * guest devices, the clients, play the same file in step with it. One instance, built by
 * getInstance, holds the state for both roles and branches on isServer. On the server, openAp and
 * initComponents set up the network. playFromStart and playPcmFile then queue each song's
 * conversion into a .pcm file in the transfer directory and play it on pcmExecutor, while a timer
 * sends the current byte count and timestamp to the guests. On a client, startUdp connects
 * ClientNetUtils to a listener whose server messages go one at a time through dealWithInstantMsg
 * to clientPlayPcm or clientPlayPcm2, which start, switch or re-seek local playback to match the
 * server. Both roles share playState (10 playing, 13 paused, 14 stopped, 15 changing),
 * convertStatusMap, lastPcmPath/apName and the static guest list, and the listeners given to the
 * constructor report song, state and notification changes.
 */
package com.talriza.wifiplay.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.PartyConfig;
import com.PartyDiscoveryManager;
import com.PartyServer;
import com.PartyStatistics;
import com.VolumeClientService;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.DeviceInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.EmojiInfo;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.ApManager;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.manager.PlayNotificationManager;
import com.talriza.wifiplay.manager.WifiLManager;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.ClientInfoList;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.model.TimeSyncMessage;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.CryptoUtils;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.DeviceUtils;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.Md5Utils;
import com.talriza.wifiplay.utils.MulticastHelper;
import com.talriza.wifiplay.utils.NetUtils;
import com.talriza.wifiplay.utils.PlayListener;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.talriza.wifiplay.utils.PreferenceHelper;
import com.talriza.wifiplay.utils.ServerNetUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.UdpUnicastUtils;
import com.talriza.wifiplay.utils.VersionCheckUtils;
import com.teltator.audioedit.util.DecodeEngine;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayController {

    /**
     * Snapshot of what the client's foreground notification shows: source path, title, artist, art
     * path and the pause-icon flag. clientShowAndSaveNotification saves it so that
     * clientSetPlayServiceForeground can rebuild the notification with a different play flag
     * without reading the file's metadata again.
     */
    class ApInfo {
        public String data;
        public String title;
        public String artist;
        public String albumPath;
        /**
         * Holds focusManager.isShowPauseIcon() at the time of saving.
         * clientSetPlayServiceForeground(true, ...) rebuilds the notification only when the
         * requested flag differs from this value, so repeated pauses don't post the same
         * notification again.
         */
        public boolean playing;

        public ApInfo(String data, String title, String artist, String albumPath, boolean playing) {
            this.data = data;
            this.title = title;
            this.artist = artist;
            this.albumPath = albumPath;
            this.playing = playing;
        }
    }

    /**
     * Called by playFromStart, serverPlaySpecific and playNewPath when a song can't be played.
     * code is the requested index (0 for the queued-next fallback), reason is the missing path or
     * null for a bad index, and close is the caller's report flag (true from serverPlayNext, false
     * from serverPlayPre).
     */
    public interface ErrorListener {
        void onDeviceStatus(int code, String reason, boolean close);
    }

    public interface PositionListener {
        void onPosition(long current, long total);
    }

    /**
     * Receives onPcmState(isServer, what, value) from the server listener each time a port value
     * is reported. what tells which one: 31 exception, 32 file sender, 33 instant message, 34 time
     * sync, 35 heartbeat, matching the PlayListener callback that fired.
     */
    public interface StateCallback {
        void onPcmState(boolean success, int what, int param);
    }

    /**
     * onStateChanged carries the flag from the client's onPartyLeft. When the flag is true, the
     * call comes right before the process is killed, so the listener gets no later events.
     */
    public interface AudioFocusCallback {
        void onStateChanged(boolean state);
    }

    /**
     * onSongProgress gets the song, its playlist index and a state code. statusChange passes 12
     * when playback starts and 14 when it pauses; serverStop calls it directly with 14.
     */
    public interface SongProgressListener {
        void onSongProgress(Song song, int first, int second);
    }

    /**
     * onSongChanged gets the new song, its index and autoResume, which playSongAtIndex sets true
     * when the new index is above the old one. serverChangeSong2 calls it with a null song and
     * index -1 for an empty playlist.
     */
    public interface SongChangeListener {
        void onSongChanged(Song song, int index, boolean flag);
    }

    /**
     * Called from apHandler once the network guests should join is known. Mode 2 means a hotspot
     * opened on this device (the password is known). Mode 1 means the Wi-Fi the device was already
     * on (the password is left empty and hasPassword comes from the network's security).
     */
    public interface ApStateListener {
        /**
         * AP đã khởi tạo xong/đang mở.
         *
         * @param mode        AP mode
         * @param ssid        SSID
         * @param password    mật khẩu (có thể null/empty)
         * @param ip          IP của server
         * @param hasPassword true nếu mạng có mật khẩu
         */
        void onApStarted(int mode, String ssid, String password, String ip, boolean hasPassword);

        /**
         * AP khởi tạo nhưng chưa có IP.
         *
         * @param mode        AP mode
         * @param ssid        SSID
         * @param password    mật khẩu
         * @param hasPassword true nếu mạng có mật khẩu
         */
        void onApStartedNoIp(int mode, String ssid, String password, boolean hasPassword);
    }

    /**
     * Calls reach it on these events: onPlay when opening the hotspot throws, onPause when the
     * server ends the party on a client, onClientResumed after quitMainProcess or when a song ends
     * after stopAll, onClientPaused before a client quits at song end, and onClientEvent with a
     * leaving guest's ip first and uuid second.
     */
    public interface ServerEventListener {
        void onPlay();

        void onPause();

        void onClientResumed();

        void onClientPaused();

        void onClientEvent(String connUuid, String rawJsonOrText);
    }

    public interface PlaybackListener {
        void onStart();

        void onStop();
    }

    public interface EmojiListener {
        void onEmoji(EmojiCommand item);
    }

    /**
     * Calls reach it as follows: onChooseSong from a server reply on the client,
     * onChooseSongAccepted from file progress on the server, onChooseSongRemoved when the file has
     * been received, and onChooseSongCleared when the server receives a request.
     */
    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo item);
        void onChooseSongRemoved(ChooseSongInfo item);
        void onChooseSongAccepted(ChooseSongInfo item);
        void onChooseSongCleared(ChooseSongInfo item);
    }

    /**
     * onFileEvent receives the file name, the hash and the current count passed to the client
     * listener's onMusicDownloadStart.
     */
    public interface FileListener {
        void onFileEvent(@NonNull String owner, @NonNull String name, long size);
    }

    public interface ProgressListener {
        void onProgress(String eventParam, float eventValue, int emsg);
    }

    /**
     * Static so that static helpers such as initUdpMulticast can reach it. It holds null until the
     * constructor has run, so those helpers rely on getInstance having been called.
     */
    private static Context appContext;

    private static String returnTag = "TagReturn";

    /**
     * Singleton filled by getInstance with double-checked locking. It is volatile so another
     * thread never sees a partly built controller; it is also read by the PlayPcmUtils completion
     * listener.
     */
    public static volatile PlayController instance;

    /**
     * Device uuid to stereo channel (1 left, 2 right, anything else balanced). putSongIndex fills
     * it from server messages. getHashValue reads it for the timer messages and device lists, and
     * returns 0 for an unknown uuid.
     */
    public static HashMap<String, Integer> hashIntMap = new HashMap<>();

    /**
     * Recomputed before each play: true when the new PCM path equals lastPcmPath but the source
     * path differs from apName. Example: "a.flac" after "a.mp3", since both map to "a.pcm". When
     * true, the whole conversion state and transfer folder are reset instead of keeping this
     * song's files.
     */
    public static boolean isSameNameSong = false;

    /**
     * Long.MAX_VALUE means no time sync has finished. Both dealWithInstantMsg and the client
     * listener drop server messages until saveDeltaTime stores the measured value.
     */
    public static long deltaTimeCs = Long.MAX_VALUE;

    /**
     * -1 before a role is chosen and again after quitMainProcess; setServerRole sets 1 for the
     * server and 0 for a client.
     */
    public static int roleTag = -1;

    /**
     * Null or 1 sends play and seek messages to clientPlayPcm. Any other value sends them to
     * clientPlayPcm2, which also uses the "-another.pcm" file.
     */
    public static Integer pcmVersion = null;

    static Toast statusToast = null;

    /**
     * Incremented once per timer tick, before the guest loop, so every guest in one tick gets the
     * same currMsgIndex and the next tick's value is one higher.
     */
    public static AtomicInteger messageIndex = new AtomicInteger(0);

    /**
     * Created in the constructor when both UDP flags are already on; otherwise initUdpMulticast
     * creates it on first use.
     */
    public static MulticastHelper apCallbackStatic = null;

    /**
     * Guests known to the server. The static helpers change or copy it only under clientInfoLock;
     * getClientInfos hands out a copy so callers can iterate it while guests join or leave.
     */
    private static ClientInfoList clientInfoList = new ClientInfoList();

    private static Object clientInfoLock = new Object();

    /**
     * PCM path to conversion status, compared against convertStartAction, convertProgressAction
     * and convertCompleteAction. A path without an entry has not been converted. An entry still at
     * convertStart counts as too short to play on a client and gets no play call on the server.
     */
    public static Map<String, String> convertStatusMap = new HashMap<>();

    /**
     * Drift tolerance in milliseconds used by the client seek logic. It starts at 40 and is set to
     * 90 on each first play or song switch in clientPlayPcm and clientPlayPcm2.
     */
    private static int offsetTimeBound = 40;

    /**
     * Held for a whole timer tick and by sendStopPartyToClients. A stop-party round therefore
     * never interleaves with a tick's sends to the guests.
     */
    public static Object sendLock = new Object();

    public AudioManager audioManager;

    private String apName;

    public Bundle bundle;

    private WifiManager.MulticastLock multicastLock;

    private ClientNetUtils clientNetUtils;

    CallStateListener phoneStateListener;

    TelephonyManager telephonyManager;

    public int currentSongIndex = 0;

    /**
     * Starts as a synchronized wrapper. setPlayList replaces it with the caller's list as given,
     * and updateSpecificMusicPath edits entries in place.
     */
    public List<Song> playList = Collections.synchronizedList(new ArrayList<Song>());

    /**
     * True when the last index change in playSongAtIndex moved forward. It is passed to the
     * song-change listener and, through notifyClientSongChanged, to the guests.
     */
    private boolean autoResume = true;

    /**
     * Path to hash string. On the server it caches the MD5 of each song named in timer messages,
     * so a file is hashed only once. On a client it stores hashes from onFileVerified. Client
     * plays trim it to the current song, and clearFileHashStrs empties it.
     */
    private Map<String, String> clientParams = new HashMap<>();

    public boolean isServer = true;

    private boolean apEnabled = false;

    private boolean hotspotRunning = false;

    private int retryCount = 0;

    private String apSsid = null;

    private String apPassword = null;

    private String lastConvertKey = null;

    private String serverIp = null;

    private boolean hasPassword = true;

    private int apMode = 0;
 // 1: connected to an existing wifi; 2: hotspot opened by this app

    private int chooseStatus = -1;

    /**
     * The five values reported by the server listener (see initPlayCallback) are stored in
     * chooseStatus and the next four fields. Each stays -1 until reported, and buildPortsString
     * needs all five above zero.
     */
    private int downloadProgress = -1;

    private int pendingIndex = -1;

    private int focusState = -1;

    private int dataState = -1;

    /**
     * Connection JSON cached by buildConnectionJson. Once set, it is returned unchanged until
     * setPendingPath replaces it.
     */
    private String pendingPath = null;

    String currentMusicPath = null;

    public Boolean headsetInside = false;

    /**
     * Source path of the song the server last started in playPcmAfterDelay. It is used to find
     * currentSongIndex again after list changes, by the timer for fileName, and by
     * convertMusicToPcm to decide which way to skip.
     */
    private String currentSongPath = null;

    /**
     * Durations by path. On a client, statusChange and songChanged copy the stored entry into the
     * song before notifying the listeners.
     */
    public Map<String, Long> cachedLengths = new HashMap<String, Long>();

    /**
     * 21 cycles through the list, 22 repeats one song (handled in onSongCompleted), and 23 picks a
     * random other song.
     */
    private int playMode = 21;

    PlayNotificationManager focusManager = null;

    /**
     * Set by setPendingSeek and returned by getSongStartTimeMs; nothing else in this class reads
     * it.
     */
    private long lastPlayTimestamp = -1;

    /**
     * A song queued to play next. While it is in the list, getNextSongIndex returns its index. The
     * gesture and missing-file paths play it, clear it and broadcast
     * action_curr_music_repeat_play.
     */
    private String nextSongPath = null;

    private String previousSongPath = null;

    private String currentSongName = null;

    /**
     * On the server this is true once trySendInstantMsgTimerUdp has started the timer, so later
     * calls don't start it again. releaseAll clears it.
     */
    private boolean isPaused = false;

    /**
     * These three Boolean flags are null until known. trySendInstantMsgTimerUdp needs a created
     * hotspot (apHandler), an enabled hotspot (apStateReceiver) and a protocol choice
     * (startUdpSend or stopInstantMsgTimer) before it starts multicast and the timer.
     */
    private Boolean apHasCreate = null;

    private Boolean clientPlayFlag = null;

    private ScheduledExecutorService instantMsgTimer = null;

    private Boolean apHasEnabled = null;

    /**
     * Listens for WIFI_AP_STATE_CHANGED. The extra value 11 is logged as closed and 13 as opened.
     * On open it records apHasEnabled and retries the timer start, which may be the last of the
     * three conditions to arrive.
     */
    private BaseBroadcastReceiver apStateReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int stateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            if (stateExtra == 11) {
                LogUtils.logDebug("PlayController", "udpTag onReceive ap was closed");
                apHasEnabled = false;
            } else if (stateExtra == 13) {
                LogUtils.logDebug("PlayController", "udpTag onReceive ap was opened");
                apHasEnabled = true;
                LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp onReceive");
                trySendInstantMsgTimerUdp();
            }
        }
    };

    /**
     * Set by the server's audioFocusLoss. It is cleared on focus gain, on a play from start and on
     * resume; setHeadsetInside shows no toast while it is true.
     */
    boolean apStarting = false;

    /**
     * Last client notification content; showNotificationWhenConvert skips a song whose path
     * matches it.
     */
    private ApInfo apInfo = null;

    /**
     * Source paths for which convertMusicToPcm, on the server, skips conversion and moves to a
     * neighbouring song.
     */
    Set<String> convertingPaths = new HashSet<String>();

    private boolean isFocusRequested = false;

    private IPlayControl aidlCallback = null;

    /**
     * Time of the last server play request; only the timing logs in playPcmAfterDelay read it.
     */
    private long lastActionTime = 0;

    private long playTimeStamp = 0;

    String convertStartAction = "convertStart";

    String convertProgressAction = "convertProgress";

    String convertCompleteAction = "convertComplete";

    /**
     * Both executors are created lazily by checkPcmExecutor and checkPcmConvertExecutor. The
     * shutdown helpers leave convertExecutor null, while pcmExecutor stays set after shutdown and
     * is then refused by ExecutorUtils.isAlive.
     */
    ThreadPoolExecutor pcmExecutor = null;

    ThreadPoolExecutor convertExecutor = null;

    /**
     * Set by stopAll. onSongCompleted then notifies and pauses instead of moving to the next song.
     * clearStopFlag resets it.
     */
    private boolean ignoreFocusLoss = false;

    /**
     * Set by realClientPause so pausePcm can log how long the client pause took.
     */
    private long clientPauseStart = 0;

    /**
     * Last flag received by onPartyLeft.
     */
    private boolean isClientPaused = false;

    /**
     * The client's own pause toggle from togglePlayStatus. While it is true, play and seek
     * messages from the server are ignored.
     */
    private boolean apRunning = false;

    /**
     * Client paused after a non-transient focus loss. togglePlayStatus asks for focus again and
     * clears it, and changeStereoChannel falls back to balanced while it is set.
     */
    private boolean balancedChannel = false;

    /**
     * Client paused after a transient focus loss or during a call. It is cleared on focus gain,
     * when the call state returns to idle, and by resetClientPauseFlag.
     */
    private boolean apStateListening = false;

    ThreadPoolExecutor clientPcmPool = null;

    /**
     * This device's uuid, filled lazily on the message thread. The server message contains a key
     * equal to it whose value is this device's stereo channel.
     */
    String clientInfoText = "";

    private ReentrantReadWriteLock rwLock;

    Lock readLock;

    /**
     * Uses the Looper of the thread that built the controller. what 2018 carries the hotspot's
     * WifiConfiguration, 2019 means the existing Wi-Fi is used, and 2020 sets apReady.
     */
    private Handler apHandler;

    private boolean apReady = false;

    /**
     * Guards creation of focusManager in clientShowAndSaveNotification, which runs on its own
     * thread.
     */
    private Object lock = new Object();

    /**
     * Call state from CallStateListener: 0 idle, 1 ringing, 2 off-hook. isIdle, playPcmAfterDelay
     * and dealWithInstantMsg check it.
     */
    int activeCount = 0;

    private final AudioFocusCallback boolStateCallback;

    // Truyền vào từ service
    private final AudioFocusManager serviceHelper;

    /// ================= Callback =================
    private final SongProgressListener songCallback;

    private final SongChangeListener songChangeListener;

    private final PlayController.ErrorListener fileCallback;

    private final MediaSessionManager serviceCallback;

    private final StateCallback mediaCallback;

    /**
     * 10 playing, 13 paused, 14 stopped, 15 changing; the constructor starts it at 14. 12 never
     * goes here; it is only passed to listeners as "started".
     */
    private int playState;

    private final ServerEventListener clientCallback;

    private final ApStateListener apCallback;

    private final PlaybackListener playEventListener;

    private final PositionListener byteCallback;

    final ProgressListener progressCallback;

    private final EmojiListener emojiCallback;

    private final ChooseSongListener chooseSongCallback;

    private final FileListener convertDataCallback;

    /**
     * True until the first playPcmAfterDelay run. That first resume is reported as a song change
     * instead of a status change.
     */
    private boolean autoPlay;

    /**
     * PlayListener handed to ServerNetUtils; it answers the network layer's questions and receives
     * the reported ports.
     */
    private PlayListener apHelper;

    /**
     * Single-thread executor, created on the first message, so server messages are handled one at
     * a time in arrival order.
     */
    ExecutorService executor;

    
    /**
     * Client-side network listener, created once by initClientListener and given to ClientNetUtils
     * in startUdp.
     */
    private ClientMessenger.UdpListener clientListener;

    public static final String TAG = "PlayController";

    /**
     * MediaManager used to read song info once a media scan finishes; created lazily in
     * refreshNotification.
     */
    private MediaManager apController;

    /**
     * Advertising helper, started by initComponents only when the device is on Wi-Fi.
     */
    private PartyDiscoveryManager playHandler;

    /**
     * ServerNetUtils singleton on the server. getCurrentPlayCount, the client notifications and
     * replies go through it, and release sets it back to null.
     */
    private ServerNetUtils pcmPlayer;

    /**
     * Created and started once by startUdp on a client; stopAndRelease stops its receiving.
     */
    private VolumeClientService eventCallback;

    //循环模式（默认）、随机播放
    public final static int CYCLE_MODE = 21;

    public final static int RANDOM_MODE = 23;

    /**
     * The pause comes from the server: set by pause messages, by server stop and by
     * serverPlayOrPause; play messages clear it. togglePlayStatus refuses to act while it is set.
     */
    private boolean isPaused2 = false;

    private PartyServer partyServer;

    /**
     * closeAp2 returns at once when either of these two flags is set.
     */
    private boolean serverHotSpotWasClosed = false;

    private boolean serverHotspotCreateFail;

    private String serverPort = null;

    /**
     * PCM path of the last play; apName holds the source path. Together with the next play's paths
     * they decide isSameNameSong.
     */
    String lastPcmPath;

  //record file path
  String transferMusicPath = null;

  /**
   * Last server message handled. sendFocusLossPause uses it to pause with the song the server was
   * playing.
   */
  private JSONObject currMessage;

    static {
        new HashSet<>();
    }

    /**
     * Private, so the only instance comes from getInstance. It stores the callbacks, starts in
     * state 14 with autoPlay on, creates the multicast helper when both UDP flags are on, and
     * starts listening for hotspot state.
     */
    private PlayController(Context context ,AudioFocusManager aidlService, MediaSessionManager cb, SongProgressListener songCallback,
                           SongChangeListener songChangeListener, PlayController.ErrorListener fileCallback, StateCallback stateCallback,
                           AudioFocusCallback boolCallback,
                           ServerEventListener clientCallback, PlayController.PlaybackListener playCallback,
                           PlayController.PositionListener byteCallback, PlayController.ApStateListener apCallback,
                           PlayController.ProgressListener progressCallback, PlayController.EmojiListener emojiCallback,
                           PlayController.ChooseSongListener chooseCallback, PlayController.FileListener convertCallback) {
        new ThreadPoolExecutor(0, Integer.MAX_VALUE, 2000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        rwLock.writeLock();
        apHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final int handlerCreateMsg = 2018;
                final int handlerDestoryMsg = 2019;
                final int handlerMp3DurationMsg = 2020;
                final String tag = "ServiceApTag";
                super.handleMessage(msg);
                LogUtils.logDebug(tag, "openAp handlerTest handleMessage");
                // 2018: a hotspot opened on this device. Its SSID and key go to the listener
                // together with the ap0 address, or through onApStartedNoIp when no address is
                // found yet.
                if (msg.what == handlerCreateMsg) {
                    serverIp = getLocalIp2();
                    LogUtils.logDebug(tag, "openAp handlerTest serverIp:" + serverIp);
                    WifiConfiguration config = (WifiConfiguration) msg.obj;
                    apMode = 2;
                    apSsid = config.SSID;
                    apPassword = config.preSharedKey;
                    LogUtils.logDebug(tag, "openAp handlerTest SSID:" + apSsid + ";preSharedKey:"
                            + (TextUtils.isEmpty(apPassword) ? "" : "***"));
                    if (apCallback != null) {
                        if (serverIp != null)
                            apCallback.onApStarted(apMode, apSsid, apPassword, serverIp, true);
                        else
                            apCallback.onApStartedNoIp(apMode, apSsid, apPassword, true);
                    }
                    // Marks the hotspot created. The timer starts only once created, enabled and
                    // protocol choice are all known, so this may or may not start it.
                    apHasCreate = true;
                    LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp handleMessage");
                    trySendInstantMsgTimerUdp();
                    // Shows a string resource; the id is the code's own.
                    ToastUtils.showToast(2131755161);
                    // Cached so that a later openAp, with the hotspot still on, reuses this
                    // configuration instead of opening a new one.
                    PartyConfig.hotspotConfig = config;
                } else if (msg.what == handlerDestoryMsg) {
                    serverIp = WifiLManager.getLocalIpAddress(appContext);
                    apSsid = WifiLManager.getConnectedSSID(appContext);
                    hasPassword = NetUtils.isSecuredWifi(appContext);
                    apPassword = "";
                    apMode = 1;
                    LogUtils.logDebug(tag, "openAp handlerTest SSID:" + apSsid + ";preSharedKey:" + apPassword + ":haspsd:" + hasPassword);
                    apCallback.onApStarted(apMode, apSsid, apPassword, serverIp, hasPassword);
                    ToastUtils.showToast(2131755162);
                    startSendTimer();
                }

                // Checked separately from the if/else above; only sets apReady.
                if (msg.what == handlerMp3DurationMsg) {
                    apReady = true;
                }
            }
        };
        apReady = false;
        lock = new Object();
        activeCount = 0;
        appContext =  context;
        this.serviceHelper = aidlService;
        this.serviceCallback = cb;
        this.songCallback = songCallback;
        this.songChangeListener = songChangeListener;
        this.fileCallback = fileCallback;
        this.mediaCallback = stateCallback;
        this.boolStateCallback = boolCallback;
        this.clientCallback = clientCallback;
        this.playEventListener = playCallback;
        this.byteCallback = byteCallback;
        this.apCallback = apCallback;
        this.progressCallback = progressCallback;
        this.emojiCallback = emojiCallback;
        this.chooseSongCallback = chooseCallback;
        this.convertDataCallback = convertCallback;
        this.playState = 14;
        this.autoPlay = true;
        // The multicast helper is made here only when both UDP flags are already on; otherwise
        // initUdpMulticast makes it later.
        if(isUdpReady())
            apCallbackStatic = new MulticastHelper(context);
        // Registered last, after all fields it touches are set.
        registerApStateReceiver();
    }

    /**
     * Clears the transient-focus-loss pause only when no call is active. During a ringing or
     * off-hook call, togglePlayStatus keeps refusing.
     */
    private void resetClientPauseFlag() {
        if (!apStateListening || activeCount != 0)
            return;
        apStateListening = false;
        LogUtils.logDebug("PlayController", "checkPhoneState clientPauseForAudioFocusLossTransient = false");
    }

    /**
     * A Wi-Fi multicast lock lets the device receive multicast packets. startUdpSend acquires it
     * after the timer attempt, and releaseMultiCastLock releases it.
     */
    private void acquireMulticastLock() {
        LogUtils.logDebug("PlayController", "udpTag acquireMultiCastLock");
        WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("YoPartyMultiLock");
        multicastLock.acquire();
    }

    /**
     * True when the song store's list is empty; onSongCompleted and hasEnoughSongs test it.
     */
    private Boolean isSongListEmpty() {
        return SongRepository.getVolumeOneSongs().size() == 0;
    }

    /**
     * Pauses with the last server message, so the notification can keep the song the server was
     * on. Nothing happens before the first message arrives.
     */
    private void sendFocusLossPause() {
        JSONObject info = currMessage;
        if (info != null) {
            realClientPause(new String[]{"clientPauseForAudioFocusLoss", info.toString()});
        }
    }

    /**
     * Switching songs needs at least two playlist entries and a non-empty song store;
     * serverPlayNext and serverPlayPre return early otherwise.
     */
    private boolean hasEnoughSongs() {
        return getPlayList().size() >= 2 && !isSongListEmpty();
    }

    private void sendSelfPause() {
        realClientPause(new String[]{"clientPauseForSelfOpt"});
    }

    /**
     * 11 characters drawn with SecureRandom from a 56-symbol set that leaves out l, o, I, O, 0 and
     * 1. openAp calls it only when it opens a new hotspot.
     */
    private static String newApPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Returns a copy made under clientInfoLock, so the timer and the stop sender can loop over it
     * while guests join or leave. The result is an empty set, never null, when there are no
     * guests.
     */
    public static HashSet<ClientInfo> getClientInfos() {
        synchronized (clientInfoLock) {
            if (clientInfoList.size() <= 0) {
                return new HashSet<>();
            }
            HashSet<ClientInfo> set = new HashSet<>();
            Iterator<ClientInfo> iterator = clientInfoList.iterator();
            while (iterator.hasNext()) {
                set.add(iterator.next());
            }
            return set;
        }
    }

    // Returns the IPv4 address of the hotspot interface (ap0), or null
    @Nullable
    private String getLocalIp2() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                String name = ni.getName();
                LogUtils.logDebug("GetIp", "intf.getName:" + name);
                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4 && name != null
                            && name.contains("ap0")) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress != null && !hostAddress.equalsIgnoreCase("0.0.0.0")) {
                            LogUtils.logDebug("GetIp", "return ip:" + hostAddress);
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {}
        // A SocketException also ends here with null, which apHandler reports through
        // onApStartedNoIp.
        return null;
    }

    /**
     * The PCM pause is queued on pcmExecutor. If the executor can't take work, PCM keeps
     * playing.
     */
    private void pausePcm() {
        LogUtils.logDebug("PlayController", "pausePcm");
        if (!ExecutorUtils.isAlive(pcmExecutor)) {
            LogUtils.logDebug("PlayController", "pausePcm return can't execute");
            return;
        }
        try {
            // The pause runs on the pool thread, so a caller on the message thread doesn't wait
            // for the audio layer.
            pcmExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The logged cost is measured from clientPauseStart (set in realClientPause)
                    // on a client, and from playTimeStamp on the server.
                    PlayPcmUtils.pausePCM();
                    if (!isServer) {
                        LogUtils.logDebug("PlayController",
                                "client pause cost:" + (SystemClock.elapsedRealtime() - clientPauseStart) + "ms");
                    } else {
                        LogUtils.logDebug("PlayController",
                                "server pause cost:" + (SystemClock.elapsedRealtime() - playTimeStamp) + "ms");
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.logError("PlayController", "pausePcm err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    
    /**
     * Built once; startUdp passes it to ClientNetUtils, whose network events come back through
     * these methods.
     */
    private void initClientListener() {
        if (this.clientListener == null) {
            this.clientListener = new ClientMessenger.UdpListener() {
                @Override
                public void onFileVerified(String str, String message) {
                    
                    // File hashes from the server are stored in clientParams by path, overwriting
                    // any earlier value.
                    saveFileHash(str, message);
                }

                @Override
                public void onJsonMessage(JSONObject jsonObject) {

                }

                @Override
                public void onSendSuccess(String msg) {
                    
                }

                @Override
                public void onRetrySuccess(String pcmPath) {
                    
                }

                @Override
                public void onSendFailed(String musicPath) {
                    
                }

                @Override
                public void onConvertToPcm(String musicPath) {
                    
                    try {
                        LogUtils.logDebug(TAG, "listener convertMusicToPcmByCycle path:" + musicPath);
                        // A transferred file is queued for ConvertByCycleTask; errors are only
                        // logged, so the receive path continues.
                        convertMusicToPcmByCycle(musicPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        
                        LogUtils.logError(TAG, "initClientThreadPoolListener convertMusicToPcmByCycle err:" + e.getMessage() + ";musicPath:" + musicPath);
                    }
                }

                @Override
                public void onFileTransferStart(String text) {
                    LogUtils.logDebug(TAG, "showFileTransferInfo:" + text);
                }

                

                @Override
                public void onFileReceiveReset() {
                    clearFileHashStrs();
                }

                @Override
                public void onTimeSyncDelay(long deltaTime) {
                    saveDeltaTime(deltaTime);
                }

                // The server ended the party: client pools stop, the listener is told, and the
                // process ends.
                @Override
                public void onServerStopParty() {
                    
                    LogUtils.logDebug(TAG, "initClientThreadPoolListener partyHasStoppedByServer");
                    // Marks the pause as the server's, so togglePlayStatus won't resume.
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
                    // Ends the whole process after a 100 ms pause for the listener call; nothing
                    // after this runs.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                @Override
                public void onMessageReceived(String msg) {
                    
                    // Messages before the first time sync are dropped here as well as in
                    // dealWithInstantMsg.
                    if (deltaTimeCs == Long.MAX_VALUE) {
                        LogUtils.logDebug("ServerMsgTag", "dealWithInstantMsg return timeSyncNotFinished");
                        return;
                    }
                    LogUtils.logDebug("ServerMsgTag", "PlayController this.dealWithInstantMsg Msg:" + msg);
                    dealWithInstantMsg(msg);
                }

                @Override
                public void onReady() {
                    // Joined (first time sync done): onStop reaches the guest screen as
                    // onStopPlayback, its "join allowed"; onStart reaches it as onPrevRequested,
                    // its "party full".
                    if (playEventListener != null) {
                        playEventListener.onStop();
                    }
                }

                @Override
                public void onTimeout() {
                    // The host answered that the party is full.
                    if (playEventListener != null) {
                        playEventListener.onStart();
                    }
                }

                // true: release the client pools, notify, and end the process after 100 ms, so
                // isClientPaused is only ever stored as false. false: only notify.
                @Override
                public void onPartyLeft(boolean state) {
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
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else if (boolStateCallback != null) {
                        boolStateCallback.onStateChanged(state);
                    }
                    isClientPaused = state;
                }

                // Copies the search, choose, add and confirm flags from the bundle given to
                // setBundle, so setBundle must have run before a reply arrives, and posts them
                // with the accept result.
                @Override
                public void onChooseSongDecided(boolean success) {
                    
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
                public void onError(String msg) {
                }

                @Override
                public void onServerError(String msg) {
                    
                }

                @Override
                public void onExceptionCategory(String msg) {
                    
                }

                @Override
                public void onHotspotIp(String pathJson) {
                }

                @Override
                public void onMessageLogged(String msg) {
                }

                @Override
                public void onMusicConverted(String songPath) {
                    
                    try {
                        // A converted file is queued for conversion with canDelete false and no
                        // timestamps.
                        convertMusicToPcm(false, songPath, new long[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        
                        LogUtils.logError(TAG, "initClientThreadPoolListener convertMusicToPcm err:" + e.getMessage() + ";path:" + songPath);
                    }
                }

                @Override
                public void onTransferProgress(final long current, final long total) {
                    if (byteCallback != null) {
                        // Byte progress of a transfer goes straight to the position listener as
                        // current and total.
                        byteCallback.onPosition(current, total);
                    }
                }

                @Override
                public void onEmojiCommand(final EmojiCommand emojiCommand) {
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
                        chooseSongCallback.onChooseSong(chooseSongInfo);
                    } else {
                        Log.d("ChooseSongTag", "PlayController.initClientThreadPoolListener return for mNotifyChooseSong is null");
                    }
                }

                @Override
                public void onMusicDownloadStart(final @NonNull String filename, final @NonNull String hash, final long current) {
                    if (convertDataCallback != null) {
                        convertDataCallback.onFileEvent(filename, hash, current);
                    }
                }
            };
        }
    }

    
    /**
     * Built once and passed to ServerNetUtils in initComponents. It answers the network layer's
     * questions from this controller's fields, and stores and forwards the five port values the
     * layer reports.
     */
    private void initPlayCallback() {
        if (this.apHelper == null) {
            this.apHelper = new PlayListener() {
                @Override
                public boolean isPlaying() {

                    // Same test as isPlaying(): the PlayPcmUtils audio state compared with 3.
                    return PlayController.this.getAudioState() == 3;
                }

                @Override
                public String getCurrentSongPath() {
                    return PlayController.this.currentSongPath;
                }

                @Override
                public String getTimestampInfo() {
                    // Returns "bytes:timestamp", which the timer splits.
                    return PlayController.this.getBytesCountAndTimeStamp();
                }

                @Override
                public void onTimeSyncPortReady(int focusState) {

                    PlayController.this.focusState = focusState;
                    
                    // Each port value is stored for buildPortsString and passed on with its own
                    // code, 31 to 35.
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 34, focusState);
                }

                @Override
                public void onClientLeaveParty(String uuid, String ip) {
                    
                    LogUtils.logDebug(TAG, "client has leave party. uuid:" + uuid + ";ip:" + ip);
                    
                    if (clientCallback != null) {
                        clientCallback.onClientEvent(ip, uuid);
                    }
                }

                @Override
                public void onHeartBeatPortReady(int dataState) {

                    PlayController.this.dataState = dataState;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 35, dataState);
                }

                @Override
                public void onInstantMsgPortReady(int pendingIndex) {

                    PlayController.this.pendingIndex = pendingIndex;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 33, pendingIndex);
                }

                @Override
                public void onExceptionPortReady(int chooseStatus) {

                    PlayController.this.chooseStatus = chooseStatus;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 31, chooseStatus);
                }

                @Override
                public void onFileSenderPortReady(int progress) {

                    PlayController.this.downloadProgress = progress;
                    
                    PlayController.this.mediaCallback.onPcmState(PlayController.this.isServer, 32, progress);
                }

                // Each choose-song event goes to a differently named listener method; see
                // ChooseSongListener.
                @Override
                public void onChooseSongFileProgress(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "currPlayInfo mNotifyChooseSong.onServerReceiveFileProgress");
                        chooseSongCallback.onChooseSongAccepted(chooseSongInfo);
                    }
                }

                @Override
                public void onChooseSongFileReceived(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "currPlayInfo mNotifyChooseSong.onServerReceiveFileComplete");
                        chooseSongCallback.onChooseSongRemoved(chooseSongInfo);
                    }
                }

                @Override
                public void onServerReceiveRequest(final ChooseSongInfo chooseSongInfo) {
                    if (chooseSongCallback != null) {
                        Log.d("ChooseSongTag", "currPlayInfo mNotifyChooseSong.onServerReceiveRequest");
                        chooseSongCallback.onChooseSongCleared(chooseSongInfo);
                    }
                }

                @Override
                public void playCurrEmoji(final EmojiCommand emojiCommand) {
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

    
    /**
     * shutdownNow interrupts any conversion task still running. A new executor is made right away,
     * so later conversions can still be queued. Synchronized with the executor checks.
     */
    private synchronized void stopServerThreadPool() {

        if (this.convertExecutor != null) {
            convertExecutor.shutdownNow();
            convertExecutor = null;
        }
        checkPcmConvertExecutor();
    }

    /**
     * The receiver needs this action to see the hotspot open and close.
     */
    private void registerApStateReceiver() {
        apStateReceiver.registerAction(appContext, "android.net.wifi.WIFI_AP_STATE_CHANGED");
    }

    /**
     * Asks ClientNetUtils to sync time again. It does nothing before startUdp or after the client
     * has left.
     */
    private void retryTimeSync() {
        if (this.clientNetUtils != null) {
            LogUtils.logDebug(TAG, "retryTimeSync clientNetUtils!=null execute");
            this.clientNetUtils.retryTimeSync();
        } else {
            LogUtils.logDebug(TAG, "retryTimeSync clientNetUtils=null return");
        }
    }

    /**
     * Sends "serverStopParty" to each guest from a snapshot, on a new thread, 10 ms apart, under
     * sendLock. Guests for which the version check returns true are skipped. A failure for one
     * guest is logged and the loop goes on.
     */
    private void sendStopPartyToClients() {
        final HashSet<ClientInfo> clients = getClientInfos();
        if (clients != null && clients.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (PlayController.sendLock) {
                        for (ClientInfo client : clients) {
                            try {
                                // Guests whose version tag check is true get neither this message
                                // nor the timer messages.
                                if (VersionCheckUtils.isVersionTagZero(client)) {
                                    LogUtils.logDebug(TAG, "sendServerStopPartyMsgByUdp continue client is YoParty1.0");
                                    continue;
                                }
                                LogUtils.logDebug(TAG, "sendServerStopPartyMsgByUdp execute ip:" + client.getIp());
                                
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

    /**
     * Plays currentSongIndex only when playState is already 10, which playSongAtIndex sets before
     * calling. Returns -4 for an empty list (index reset to 0, listener told with null), -3 when
     * the metadata update throws, and 1 otherwise. It leaves playState at 10.
     */
    private synchronized int serverChangeSong2() {
        LogUtils.logDebug(TAG, "serverChangeSong()");
        int playState = this.playState;
        // With an empty list the index goes back to 0 and the listener hears of the change with a
        // null song and index -1.
        if (playList.size() == 0) {
            LogUtils.logDebug(TAG, "serverChangeSong() mPlayList.size() == 0");
            currentSongIndex = 0;
            songChanged(null, -1, autoResume);
            return -4;
        }

        // Assumes currentSongIndex is inside the list; callers set it from a valid index.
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

        
        if (this.playState == 10) {
            
            this.serviceHelper.requestFocus();
            
            this.serviceCallback.updatePlaybackState();

            
            String playingSongPath = this.playList.get(currentSongIndex).path;
            // Example: "/sdcard/Music/a.mp3" gives transferDir + "a.pcm". The file name must have
            // a dot after the last separator, or substring throws.
            String convertPcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) +
                    playingSongPath.substring(playingSongPath.lastIndexOf(File.separator) + 1, playingSongPath.lastIndexOf(".")) +
                    ".pcm";
            LogUtils.logDebug(TAG, "serverChangeSong() mPlayState == STATUS_PLAYING serverPlayPcm pcmPath:" + convertPcmPath);
            playPcmFile(this.playList.get(currentSongIndex).path, convertPcmPath, false);
        } else {
            LogUtils.logDebug(TAG, "serverChangeSong() mPlayState != STATUS_PLAYING");

        }
        LogUtils.logDebug(TAG, "serverChangeSong() end");
        // Set after the work above, so a caller can't start a second change while this one runs on
        // the same path.
        this.playState = 10;
        return 1;
    }

    /**
     * Stops all conversions, drops the convert executor, calls retainKeys with no keys to keep on
     * the status map, and deletes the transfer directory, so each song will be converted again.
     */
    private void releaseResources() {
        DecodeEngine.getInstance().stopOtherConvertThreads(new String[0]);
        if (this.convertExecutor != null) {
            this.convertExecutor.shutdownNow();
            this.convertExecutor = null;
        }
        CollectionUtils.retainKeys(PlayController.convertStatusMap, new Object[0]);
        File file = new File(TransferPaths.getTransferDirPath(appContext.getApplicationContext()));
        FileUtils.deleteDirectory(file);

    }

    /**
     * Server only. It is called from the hotspot broadcast, from handler message 2018 and from
     * startUdpSend, so whichever of them comes last starts multicast and the timer. isPaused keeps
     * later calls from starting the timer a second time.
     */
    private void trySendInstantMsgTimerUdp() {
        if (this.isServer) {
            // apHasEnabled must be true, not just known; a closed hotspot stops here.
            if (this.apHasCreate == null || this.apHasEnabled == null || !this.apHasEnabled || this.clientPlayFlag == null) {
                LogUtils.logDebug(TAG, "udpTag trySendInstantMsgTimerUdp server return; mApHasCreate:" + this.apHasCreate + ";mApHasEnabled:" + this.apHasEnabled + ";mProtocolHasChoose:" + this.clientPlayFlag);
                return;
            }

            if (isUdpReady()) {
                initUdpMulticast(true);
                if (isServer && !this.isPaused) {
                    LogUtils.logDebug(TAG, "udpTag trySendInstantMsgTimerUdp currDeviceChooseUdp sendInstantMsgTimer");
                    // Set before startSendTimer so a call racing in sees the timer as started.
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
     * Both flags are set together by startUdpSend and cleared together by stopInstantMsgTimer.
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

    /**
     * Returns null unless the device is on Wi-Fi and the SSID, password, server ip and all five
     * ports are known. The first full result is cached in pendingPath (and the ports in
     * lastConvertKey), so later calls return it without rebuilding.
     */
    public String buildConnectionJson() {
        String connectionCode = null;
        if (!NetUtils.isWifiNetwork(appContext)) {
            return connectionCode;
        }
        // The cache is returned even if the network has changed since; setPendingPath(null) forces
        // a rebuild.
        if (pendingPath != null) {
            return pendingPath;
        }
        if (TextUtils.isEmpty(apSsid)) {
            return connectionCode;
        }
        // An empty password (existing Wi-Fi, mode 1) passes; only null, before any network result,
        // stops here.
        if (apPassword == null) {
            return connectionCode;
        }
        // The password goes into the JSON in CryptoUtils' reversible form; the guest decodes it.
        String hashAp = CryptoUtils.encodeString(this.apPassword);
        if (TextUtils.isEmpty(serverIp)) {
            return connectionCode;
        }
        // Port string is built once; a missing port keeps it empty and the method returns null.
        if (TextUtils.isEmpty(lastConvertKey)) {
            lastConvertKey = buildPortsString();
        }
        if (TextUtils.isEmpty(lastConvertKey)) {
            return connectionCode;
        }
        // Keys read by the guest: ssid, preSharedKey, serverIp, Ports, cv, deviceProduct and
        // hasPsd.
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
     * Joins the five reported values in the order
     * exception:fileSender:instantMsg:timeSync:heartbeat, e.g. "5001:5002:5003:5004:5005". Returns
     * null while any of them is still -1 or 0.
     */
    public String buildPortsString() {
        if (chooseStatus <= 0
                || downloadProgress <= 0
                || pendingIndex <= 0
                || focusState <= 0
                || dataState <= 0) {
            return null;
        }
        return chooseStatus + ":"
                + downloadProgress + ":"
                + pendingIndex + ":"
                + focusState + ":"
                + dataState;
    }

    public List<Song> getPlayList() {
        return playList;
    }

    /**
     * Marks the party end for statistics, makes the next song completion pause instead of moving
     * on, and disconnects the guests.
     */
    public void stopAll() {
        PartyStatistics.getInstance().markEndPartyTime();
        PartyStatistics.getInstance().postVirtualPartyOverEvent();

        ignoreFocusLoss = true;
        if (pcmPlayer != null) {
            pcmPlayer.disconnectAllClients();
        }
    }

    /**
     * True when CallStateListener last reported idle (0); before any report activeCount is also 0.
     */
    public boolean isIdle() {
        return activeCount == 0;
    }

    public void clearStopFlag() {
        ignoreFocusLoss = false;
    }

    /**
     * Server: release everything and close the hotspot. Client: leave and release. Both then reset
     * the role, release the multicast lock and notify the listener.
     */
    public void quitMainProcess() {
        if (isServer) {
            releaseAll();
            Log.d(TAG, "mainProcessQuit closeAp()");
            // Mode 1 plays over the Wi-Fi the device was already on, so there is no hotspot to
            // close.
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
     * Reuses the manager and listener, so repeated calls re-register the same listener. Call state
     * lands in activeCount.
     */
    public void registerPhoneStateMonitor() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Service.TELEPHONY_SERVICE);
        }
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener();
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Picks one of three ways: on Wi-Fi, report the existing network (message 2019); hotspot
     * already on with a cached config, report that (2018); otherwise open a hotspot named
     * partyhost with a new password, passing apHandler for the result.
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
                    // The hotspot is on but no configuration is cached, so it is opened again with
                    // a new password.
                    ApManager.openAp(appContext, "partyhost", newApPassword(), apHandler);
                }
            } else {
                LogUtils.logDebug("ServiceApTag", "openAp 3");
                LogUtils.logDebug(TAG, "openWifiTag 2");
                try {
                    ApManager.openAp(appContext, "partyhost", newApPassword(), apHandler);
                } catch (Exception e) {
                    LogUtils.logDebug("ServiceApTag", "openAp 3 err:" + e.getMessage());
                    // When opening throws, onPlay tells the screen and the server side is
                    // released; without a listener only the log remains.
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
     * Safe to call repeatedly: the lock is released once and set to null.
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
        // Replaces any running timer. The new one ticks first after 500 ms, then every 800 ms, on
        // a single thread.
        if (instantMsgTimer != null) {
            instantMsgTimer.shutdown();
        }
        instantMsgTimer = Executors.newScheduledThreadPool(1);
        instantMsgTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized (sendLock) {
                    try {
                        if (apHelper != null) {
                            String currPath = apHelper.getCurrentSongPath();
                            // Nothing has played yet on the server, so this tick sends nothing.
                            if (currPath == null) {
                                LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer return 2-3");
                                return;
                            }
                            String currBytesAndTimestamp = apHelper.getTimestampInfo();
                            // Empty path or empty timestamp string also skips the tick.
                            if (currPath.length() != 0 && currBytesAndTimestamp.length() != 0) {
                                String[] pathParts = currPath.split(File.separator);
                                String musicName = pathParts[pathParts.length - 1];
                                JSONObject json = new JSONObject();
                                json.put("fileName", musicName);
                                json.put("msgType", "msgTypeSeek");
                                // Each song's MD5 is computed once and cached in clientParams, so
                                // only the first tick for a song reads the whole file.
                                if (clientParams.containsKey(currPath)) {
                                    json.put("md5Str", clientParams.get(currPath));
                                } else {
                                    String md5Str = Md5Utils.getMd5(new File(currPath));
                                    json.put("md5Str", md5Str);
                                    clientParams.put(currPath, md5Str);
                                }
                                // getTimestampInfo gives "bytes:timestamp". For example
                                // "352800:123456" sends currentBytesCount 352800 and
                                // currentTimestamp 123456.
                                String[] bytesAndTimestamp = currBytesAndTimestamp.split(":");
                                json.put("currentBytesCount", Long.parseLong(bytesAndTimestamp[0]));
                                json.put("currentTimestamp", Long.parseLong(bytesAndTimestamp[1]));
                                json.put("isPlaying", apHelper.isPlaying());
                                json.put("serverLatency", PlayPcmUtils.getLatencyByReflect());
                                // One index per tick, shared by all guests in it.
                                json.put("currMsgIndex", messageIndex.incrementAndGet());
                                HashSet<ClientInfo> clientInfos = getClientInfos();
                                if (clientInfos != null && clientInfos.size() > 0) {
                                    for (ClientInfo client : clientInfos) {
                                        if (VersionCheckUtils.isVersionTagZero(client)) {
                                            LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer execute continue client is YoParty1.0");
                                            continue;
                                        }
                                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer execute ip:" + client.getIp());
                                        // Each guest's uuid key carries its stereo channel, which
                                        // the guest reads under its own uuid. Keys added for
                                        // earlier guests stay in the object, so later guests in
                                        // the same tick receive them too.
                                        json.put(client.getUuid(), PlayController.getHashValue(client.getUuid()));
                                        String jsonStr = json.toString();
                                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer jsonStr:" + jsonStr);
                                        UdpUnicastUtils.sendSingleMessage(client, jsonStr);
                                        // 10 ms gap between guests.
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
                        // The exception is caught inside the task, so one failing tick doesn't
                        // stop later ticks.
                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer err:" + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        LogUtils.logDebug(TAG, "udpTag sendInstantMsgTimer finally");
                    }
                }
            }
        }, 500, 800, TimeUnit.MILLISECONDS);
    }

    /**
     * Pauses only when playing; in other states nothing changes.
     */
    public void serverCheckAndPause() {
        LogUtils.logDebug(TAG, "serverCheckAndPause");
        // 10: 正在播放, 15: 状态切换中
        if (getServerPlayState() == 10) {
            LogUtils.logDebug(TAG, "serverCheckAndPause execute");
            // State 15 is set first, so serverPlayOrPause ignores taps until serverPause sets 13.
            setPlayState(15);
            serverPause();
        }
    }

    public void clearNextSongPath() {
        nextSongPath = null;
    }

    /**
     * Number of guests connected to ServerNetUtils; 0 before initComponents or after release.
     */
    public int getCurrentPlayCount() {
        ServerNetUtils player = pcmPlayer;
        if (player != null) {
            return player.getClientCount();
        }
        return 0;
    }

    public String getNextSongPath() {
        return nextSongPath;
    }

    public void setNextSongPath(String path) {
        nextSongPath = path;
    }

    /**
     * Switches this instance to the client role. It starts the volume receiver and the client
     * network helper, each once, and makes sure pcmExecutor exists.
     */
    public void startUdp() {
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
        // The guest's pauses (its own and the host's) run on pcmExecutor, as the host's do.
        checkPcmExecutor();
    }

    /**
     * Restarts the current song's PCM from byte 0 without checking its conversion status. Used for
     * single-song loop and when the next index equals the current one.
     */
    public void playCurrentSongFromStart() {
        LogUtils.logDebug(TAG, "serverPlayCurrSongFromStart");
        // Releases the old audio output before the new play.
        PlayPcmUtils.resetAndRelease();

        String currMusicPath = playList.get(currentSongIndex).path;

        try {
            serviceCallback.updateMetadataForPath(currMusicPath);
        } catch (Exception err) {}
        serviceHelper.requestFocus();
        serviceCallback.updatePlaybackState();

        // 该歌曲对应的pcm缓存文件路径
        String oriPcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + currMusicPath.substring(currMusicPath.lastIndexOf(File.separator) + 1, currMusicPath.lastIndexOf(".")) + ".pcm";

        // Broadcasts state 1 while playing, only if the last broadcast was 0.
        setKillAllowed(false);
        PlayPcmUtils.serverPlayPCM(oriPcmPath);
    }

    /**
     * First re-finds currentSongIndex from currentSongPath. It then steps back with wrap-around
     * (index 0 of 5 gives 4) or, in random mode, draws any other index. A one-song list gives 0
     * and an empty list -1.
     */
    public int getPreSongIndex() {
        int preSongIndex = currentSongIndex;
        if (playList != null && playList.size() > 0) {
            if (playList.size() == 1) {
                LogUtils.logDebug(TAG, "serverGetPreSongIndex return 0");
                return 0;
            }
            // The song may have moved in the list since it started; indexOf by path finds it
            // again.
            if (currentSongPath != null) {
                int index = playList.indexOf(new Song(currentSongPath));
                if (index != -1) {
                    currentSongIndex = index;
                    preSongIndex = currentSongIndex;
                } else {
                    LogUtils.logDebug(TAG, "serverGetPreSongIndex gainIndex fail:" + index);
                }
            } else {
                LogUtils.logDebug(TAG, "serverGetPreSongIndex serverCurrMusicPath is null");
            }
            if (playMode != RANDOM_MODE) {
                if (preSongIndex == 0) {
                    //回到链表尾部
                    preSongIndex = playList.size() - 1;
                } else {
                    preSongIndex--;
                }
            } else {
                // Draws until the index differs from the current one; the list has at least two
                // entries here, so the loop ends.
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

    /**
     * nextSongPath wins when it is in the list; otherwise it is cleared. Cycle mode steps forward
     * with wrap-around (index 4 of 5 gives 0), and random mode draws any other index. One song
     * gives 0 and an empty list -1.
     */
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

            if (playMode != RANDOM_MODE) {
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
     * Stops the server: the foreground service goes to the background, the process may be killed,
     * playback pauses, and the guests are told to stop.
     */
    public void serverStop() {
        clearNextSongPath();
        // 停止前台服务
        if (PlayService.instance != null) {
            PlayService.instance.stopForeground(true);
        }
        // Broadcasts state 0 so the process may be killed while stopped.
        setKillAllowed(true);
        serviceCallback.updatePlaybackState();
        // playState becomes 13 like a pause, even though the reported code is 14.
        pausePcm();
        // 13: 暂停, 14: 停止
        setPlayState(13);
        // Reports 14 straight to the listener without refreshing the notification, unlike
        // serverPause.
        songCallback.onSongProgress(getCurrentSong(), currentSongIndex, 14);
        // 通知客户端
        notifyClientPlayOrPause(apHelper.getCurrentSongPath(), 14);
    }

    /**
     * Pauses the server, refreshes the notification through statusChange and tells the guests to
     * stop. Returns the state, 13.
     */
    public int serverPause() {
        LogUtils.logDebug(TAG, "serverPause");
        serviceCallback.updatePlaybackState();
        pausePcm();
        setPlayState(13);
        statusChange(getCurrentSong(), currentSongIndex, 14);
        // 通知客户端
        notifyClientPlayOrPause(apHelper.getCurrentSongPath(), 14);

        return getServerPlayState();
    }

    /**
     * Acts on the current state: playing pauses, paused resumes, stopped starts the first song,
     * and changing (15) is ignored. Each action first sets 15.
     */
    public void serverPlayOrPause() {
        LogUtils.logDebug(TAG, "serverPlayOrPause");

        // 10: 正在播放, 13: 暂停, 14: 停止, 15: 状态切换中
        switch (getServerPlayState()) {
            // Marks the pause as the server's and allows the process to be killed while paused.
            case 10:
                isPaused2 = true;
                LogUtils.logDebug(TAG, "serverPlayOrPause STATUS_PLAYING serverPause");
                setPlayState(15);
                setKillAllowed(true);
                serverPause();
                break;
            // Paused: resume the current song from its PCM.
            case 13:
                isPaused2 = false;
                LogUtils.logDebug(TAG, "serverPlayOrPause STATUS_PAUSE serverResume");
                setPlayState(15);
                serverResume2();
                break;
            // Stopped: start the first song, reporting problems with report true.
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

    /**
     * Moves to the next song unless fewer than two songs are available or no index is found; a
     * playing song is paused first.
     */
    public void serverPlayNext() {
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNext. begin");
        LogUtils.logDebug("PlayController", "serverPlayNext");

        if (!hasEnoughSongs()) {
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

        // Pauses first if playing, then marks 15 so other toggles wait for the switch.
        serverCheckAndPause();
        setPlayState(15);
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNext. serverPlayFromStart. newIndex:" + newIndex);
        playFromStart(newIndex, true, true);
    }

    /**
     * Same as serverPlayNext but steps backwards, and reports a missing song with close false.
     */
    public void serverPlayPre() {
        LogUtils.logDebug("PlayController", "serverPlayPre");

        if (!hasEnoughSongs()) {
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

    /**
     * Pauses a playing server, marks it stopped, takes the service out of the foreground, releases
     * PCM and deletes all converted files. PlayService.instance must exist here.
     */
    public void stopPcmPlayback() {
        if (getServerPlayState() == 10) {
            serverPlayOrPause();
        }

        setPlayState(14);
        PlayService.instance.stopForeground(true);
        PlayPcmUtils.resetAndRelease();
        releaseResources();
    }

    /**
     * Only sets state 14; nothing else is stopped.
     */
    public int serverStop2() {
        LogUtils.logDebug("PlayController", "serverStop");

        setPlayState(14);

        return getServerPlayState();
    }

    /**
     * Plays the current song's PCM with resume true. playPcmAfterDelay then reports a status
     * change, or a song change on the very first play, and tells the guests to start.
     */
    @SuppressLint("LongLogTag")
    public int serverResume2() {
        apStarting = false;
        serviceHelper.requestFocus();
        serviceCallback.updatePlaybackState();

        if (null != playList && playList.size() > 0) {
            String songPath;
            // If the index is past the end, the first song's file is used while currentSongIndex
            // keeps its value.
            if (playList.size() > currentSongIndex) {
                songPath = playList.get(currentSongIndex).path;
            } else {
                songPath = playList.get(0).path;
                Log.e("PlayController", "serverResume error: mPlayList.size() < mCurrentSong, set mCurrentSong = 0");
            }
            String pcmPath = com.talriza.wifiplay.utils.TransferPaths.getTransferDirPath(appContext.getApplicationContext())
                    + songPath.substring(songPath.lastIndexOf(File.separator) + 1, songPath.lastIndexOf(".")) + ".pcm";
            LogUtils.logDebug("PlayController", "serverResume serverPlayPcm pcmPath:" + pcmPath);
            playPcmFile(songPath, pcmPath, true);
        } else {
            Log.e("PlayController", "serverResume error: mPlayList is null");
        }
        return getServerPlayState();
    }

    /**
     * Server shutdown order: statistics, party server, advertising, PCM release, all executors,
     * timer, then stop messages to the guests and the ServerNetUtils stop.
     */
    public void releaseAll() {
        PartyStatistics.getInstance().markEndPartyTime();
        PartyStatistics.getInstance().postVirtualPartyOverEvent();
        if (null != partyServer) {
            partyServer.stop();
        }
        if (null != playHandler) {
            playHandler.stopAdvertising();
        }
        PlayPcmUtils.resetAndRelease();

        // The executors stop before the stop messages, which send on their own thread.
        ExecutorUtils.shutdownAll(pcmExecutor, convertExecutor, clientPcmPool, executor);
        if (instantMsgTimer != null) {
            instantMsgTimer.shutdown();
            instantMsgTimer = null;
        }
        // Allows a later trySendInstantMsgTimerUdp to start the timer again.
        isPaused = false;
        // 发送停止客户端
        sendStopPartyToClients();
        // ServerNetUtils is told to stop and its executor shut down; the 100 ms sleep lets the
        // last sends go out.
        if (null != pcmPlayer) {
            pcmPlayer.notifyStopParty();
            pcmPlayer.shutdownExecutor();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Client play/pause button. Pauses caused by focus loss or by the server block it; after a
     * permanent focus loss it only asks for focus again. Otherwise it flips the client's own
     * pause.
     */
    public void togglePlayStatus() {
        // A transient-loss pause left over after a call has ended is cleared first, so the check
        // below doesn't block.
        resetClientPauseFlag();
        if (apStateListening) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus return for clientPauseForAudioFocusLossTransient");
            return;
        }
        // Server-caused pause: a toast (string resource) is shown and nothing changes.
        if (isPaused2) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus return for clientPauseForServerMsg");
            ToastUtils.postToast(appContext, 2131755185);
            return;
        }
        if (balancedChannel) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus change clientPauseForAudioFocusLoss");
            serviceHelper.requestFocus();
            balancedChannel = false;
            return;
        }
        // Turning the own pause off sends nothing; playback resumes with the next play or seek
        // message from the server.
        apRunning = !apRunning;
        if (apRunning) {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus change clientPauseForSelfOpt true");
            sendSelfPause();
        } else {
            LogUtils.logDebug("PlayController", "PlayController togglePlayStatus change clientPauseForSelfOpt false");
        }
    }

    /**
     * Server start: marks the role, creates ServerNetUtils with apHelper, starts the party server,
     * advertises on Wi-Fi, then starts all network services.
     */
    public void initComponents() {
        PartyStatistics.getInstance().markStartPartyTime();
        isServer = true;
        if (null == pcmPlayer) {
            initPlayCallback();
            pcmPlayer = com.talriza.wifiplay.utils.ServerNetUtils.getInstance();
            pcmPlayer.init(appContext);
            pcmPlayer.setListener(apHelper);
        }
        if (null == partyServer) {
            partyServer = new PartyServer(appContext);
            partyServer.start();
        }
        // Advertising starts only on Wi-Fi.
        if (com.talriza.wifiplay.utils.NetUtils.isWifiNetwork(appContext) && null == playHandler) {
            playHandler = new PartyDiscoveryManager(appContext);
            playHandler.startAdvertising();
        }
        pcmPlayer.startAll();
    }

    public void unregisterNotificationReceiver() {
        if (null != focusManager) {
            LogUtils.logDebug("PlayController", "unRegisterReceiverOfNotification unregisterReceiver");
            focusManager.unregisterReceiver();
        } else {
            LogUtils.logDebug("PlayController", "unRegisterReceiverOfNotification else");
        }
    }

    /**
     * Logs the current latency, then refreshes it through PlayPcmUtils.
     */
    public void refreshLatency() {
        Log.d("refreshLantency", "getLatencyByReflect: " + PlayPcmUtils.latencyMs);
        PlayPcmUtils.getLatencyByReflect();
    }

    /**
     * Called when the song at position has no file. It tries the next index, then keeps stepping
     * forward, dropping each missing one, until a file exists or no candidate remains. Example: 4
     * songs, position 1, song 2 missing and song 3 present: 2 fails, the loop reaches 3 and plays
     * it.
     */
    private void playSpecificOrAnother(int position) {
        int specificIndex = getNextSongIndex(position);
        if (specificIndex == -1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return specificIndex is -1-> true 1");
            return;
        }
        // The neighbour exists and isn't the missing song: play it at once.
        if (specificIndex != position && new File(playList.get(specificIndex).path).exists()) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. true. play1. newIndex:" + specificIndex);
            serverPlaySpecific(new Song(playList.get(specificIndex).path));
            return;
        }

        // look for the next song whose file exists
        int size = playList.size();
        // Candidate indices as strings, without the missing song's own index. Each missing file
        // found removes its index, so the loop ends when none remain.
        List<String> existIndex = new ArrayList<>();
        for (int a = 0; a < size; a++) {
            existIndex.add("" + a);
        }
        existIndex.remove("" + position);
        int newIndex = specificIndex;
        while (true) {
            if (existIndex.size() <= 0) {
                break;
            }
            // Steps from the last tried index, not from the current song.
            newIndex = getNextSongIndex(newIndex);

            if (newIndex == -1) {
                LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return newIndex is -1-> true 2");
                return;
            }
            // The missing song itself is passed over without being removed.
            if (newIndex == position) {
                continue;
            }

            if (new File(playList.get(newIndex).path).exists()) {
                break;
            } else {
                existIndex.remove("" + newIndex);
            }
        }

        // Plays only a different, existing file; otherwise nothing plays.
        if (newIndex != position && new File(playList.get(newIndex).path).exists()) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. true. play2. newIndex:" + newIndex);
            serverPlaySpecific(new Song(playList.get(newIndex).path));
        }
    }

    /**
     * Client only. Shows the song being converted in the notification unless it already shows that
     * path; a file without readable metadata changes nothing.
     */
    void showNotificationWhenConvert(String songPath) {
        if (!isServer) {
            if (null != apInfo && apInfo.data.equals(songPath)) {
                LogUtils.logDebug("PlayController", "clientShowNotificationWhenPcmConvert return");
                return;
            }
            SongInfo songInfo = readSongInfo(songPath);
            boolean isPlaying = isPlaying();
            if (null != songInfo) {
                clientSetPlayServiceForeground(false, isPlaying, songInfo);
            }
        }
    }

    /**
     * Pauses only while playing; in other states the message is dropped.
     */
    private void pauseForNoPcmOrTooShort(String converterPath) {
        if (this.playState == 10) {
            realClientPause(new String[]{"clientPauseForNoPcmOrTooShort", converterPath});
        }
    }

    // PCM bytes per millisecond of the file, or -1 when its format is unknown
    final float getGainBytesPerMill(String filePath) {
        String videoInfo = DecodeEngine.pcmConvertParams.get(filePath);
        if (StringUtils.isEmpty(videoInfo)) {
            LogUtils.logDebug("PlayController", "gainSpecMusicBytesPerMill -1");
            return -1.0F;
        }
        String[] kv = videoInfo.split(":");
        int sampleRate = Integer.parseInt(kv[0]);
        int bitsPerSample = Integer.parseInt(kv[1]);
        int channels = Integer.parseInt(kv[2]);
        // Parses the entry as sampleRate:bits:channels. For 44100:16:2 that is 44100 × 2 × 2 /
        // 1000 = 176.4 bytes per ms.
        return sampleRate * (bitsPerSample / 8) * 1.0F * channels / 1000.0F;
    }

    /**
     * Drops the uuid's stereo entry; putSongIndex calls it before storing a new value.
     */
    public static void removeIndexCache(String musicPath) {
        if (null != hashIntMap.get(musicPath)) {
            hashIntMap.remove(musicPath);
        }
    }

    /**
     * Removes the guest with this ip under clientInfoLock.
     */
    public static void removeClient(String ip) {
        synchronized (clientInfoLock) {
            clientInfoList.removeClientInfo(ip);
        }
    }

    /**
     * Server only. Sends the new path with currentSongIndex and autoResume to the guests through
     * ServerNetUtils; a null path sends nothing.
     */
    private void notifyClientSongChanged(String newSongPath) {
        LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged");
        if (isServer && pcmPlayer != null) {
            if (newSongPath != null) {
                LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged musicPath:" + newSongPath);
                pcmPlayer.songChanged(newSongPath, currentSongIndex, autoResume);
            } else {
                LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged musicPath==null");
            }
        } else {
            LogUtils.logDebug("PlayController", "serverNotifyClientSongChanged else");
        }
    }

    /**
     * Removes exactly the given key and logs how many entries remain.
     */
    private synchronized void removeConvertStatus(String path) {
        convertStatusMap.remove(path);
        LogUtils.logDebug("PlayController", "removeConvertStatus size:" + convertStatusMap.keySet().size());
    }

    /**
     * Returns early when the hotspot was already closed or never created. Otherwise it closes any
     * reservation and, below API 26, the hotspot itself.
     */
    public void closeAp2() {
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
        // Below API 26 the hotspot is closed through ApManager; from 26 on only the reservation
        // above is closed.
        if (Build.VERSION.SDK_INT < 26) {
            ApManager.closeAp(appContext);
        }
    }

    /**
     * Turns on the UDP flags and records the protocol choice, tries to start multicast and the
     * timer, and takes the multicast lock.
     */
    public void startUdpSend() {
        PartyConfig.isPrimaryEnabled = true;
        PartyConfig.isSecondaryEnabled = true;
        PartyConfig.hotspotEnabled = true;
        // Protocol choice known: one of the three conditions in trySendInstantMsgTimerUdp.
        clientPlayFlag = true;

        LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp currDeviceChooseUdp");
        trySendInstantMsgTimerUdp();

        // Taken after the timer attempt; releaseMultiCastLock undoes it.
        acquireMulticastLock();
    }

    /**
     * Clears the UDP flags but still records a protocol choice. trySendInstantMsgTimerUdp then
     * passes its first check and stops at isUdpReady. A timer already running is left alone.
     */
    public void stopInstantMsgTimer() {
        PartyConfig.isPrimaryEnabled = false;
        PartyConfig.isSecondaryEnabled = false;
        PartyConfig.hotspotEnabled = false;
        clientPlayFlag = true;
    }

    /**
     * Client leave: pauses and releases PCM, stops the worker pools, tells the server, waits 100
     * ms and forgets the server.
     */
    public void resetPlayer() {
        pausePcm();
        PlayPcmUtils.resetAndRelease();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // pcmExecutor is kept here, unlike in stopAndRelease.
        ExecutorUtils.shutdownAll(convertExecutor, clientPcmPool, executor);
        if (null != clientNetUtils) {
            // Sync cancel and leave go out, 100 ms is allowed for them, then the server ip returns
            // to the default.
            clientNetUtils.sendSyncCancelMsg();
            clientNetUtils.sendClientLeavePartyMsg();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            clientNetUtils.setServerIp(ClientMessenger.DEFAULT_SERVER_IP);
            clientNetUtils = null;
        }
    }

    /**
     * Server: toggles play and pause when the list isn't empty. Client: toggles its own pause.
     */
    public void gesturePlayNext() {
        if (isServer) {
            if (null != playList && playList.size() > 0) {
                serverPlayOrPause();
            }
        } else {
            togglePlayStatus();
        }
    }

    /**
     * Server only: plays the queued next song if its file exists, else the previous song, then
     * clears the queue and broadcasts action_curr_music_repeat_play.
     */
    public void gesturePrevious() {
        if (isServer) {
            if (null != playList && playList.size() > 0) {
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

    /**
     * Lists guests that count as online: never timed, version tag below 300, or seen within the
     * last 10000 ms. Example: a tag-300 guest last seen 12 s ago is left out, while a tag-200
     * guest is always kept.
     */
    public List<DeviceInfo> getAliveClientList() {
        List<ClientInfo> orderedClientInfoList = new ArrayList<>(clientInfoList);
        List<DeviceInfo> clientList = new ArrayList<DeviceInfo>();
        for (int a = 0; a < orderedClientInfoList.size(); a++) {
            Log.d("ClientVersionTag", "getAliveOrderedClientInfoList. item.versionTag:" + orderedClientInfoList.get(a).getVersionTag());
            long validateTime = 10000;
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
                serverPlayOrPause();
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

    /**
     * One entry per known guest with name, stereo channel and uuid; no online filter, unlike
     * getAliveClientList.
     */
    public List<DeviceInfo> getClientDeviceList() {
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

    public long getSongStartTimeMs() {
        return lastPlayTimestamp;
    }

    public int getPlayMode() {
        return playMode;
    }

    public int getPlayState() {
        return PlayController.this.playState;
    }

    /**
     * Server or client play time from PlayPcmUtils, cast to int; any exception gives 0.
     */
    public int getAudioPlayTimeMs() {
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

    /**
     * Returns "ip:port" only when both parts are known, else null.
     */
    public String getServerAddress() {
        if (serverIp != null && serverPort != null) {
            return serverIp + ":" + serverPort;
        }
        return null;
    }

    public int getChannelMode() {
        return apMode;
    }

    /**
     * Same fields as getClientDeviceList, but from the locked snapshot of getClientInfos.
     */
    public List<DeviceInfo> getOnlineDeviceList() {
        List<ClientInfo> clients = new ArrayList<>(PlayController.getClientInfos());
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

    /**
     * Null when the list is empty or the index is out of range. Otherwise it re-finds
     * currentSongIndex from currentSongPath and returns a new Song for that path, or the list
     * entry when the path isn't in the list.
     */
    public Song getCurrentSong() {
        if (playList == null || playList.size() <= 0 || playList.size() < currentSongIndex + 1
                || currentSongIndex < 0) {
            return null;
        }
        // Updating currentSongIndex here keeps later next/previous steps relative to the song
        // really playing.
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
     * Backwards version of playSpecificOrAnother, used when preferAnother is false. It steps to
     * previous indices from the missing song, dropping each missing file, until an existing file
     * is found or none remain.
     */
    private void playSpecificOrNeighbor(int specificIndex) {
        int index = getPreviousSongIndex(specificIndex);
        if (index == -1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return specificIndex is -1-> false 1");
            return;
        }
        // The first neighbour is missing or is the song itself, so the search starts.
        if (index == specificIndex || !(new File(playList.get(index).path).exists())) {
            List<String> indexList = new ArrayList<>();
            for (int i = 0; i < playList.size(); i++) {
                indexList.add(i + "");
            }
            indexList.remove(specificIndex+"");

            while (indexList.size() > 0) {
                index = getPreviousSongIndex(index);
                if (index == -1) {
                    LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return newIndex is -1-> false 2");
                    return;
                }
                if (index != specificIndex && new File(playList.get(index).path).exists()) {
                    break;
                }
                indexList.remove(index+"");
            }
            if ((index != specificIndex) && (new File(playList.get(index).path).exists())) {
                LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. false. play2. newIndex:" + index);
                serverPlaySpecific(new Song(playList.get(index).path));
            }
        } else {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. false. play1. newIndex:" + index);
            serverPlaySpecific(new Song(playList.get(index).path));
        }
    }

    /**
     * Server: makes the song at path the current one without playing it, updates the notification
     * and media session, and scans the file when it has no metadata yet.
     */
    public void selectSongByPath(String path) {
        if (CollectionUtils.isEmpty(playList)) {
            Log.d("ServerSelectMusicTag", "serverSelectSpecific. return for empty songList");
            return;
        }

        // An unknown path leaves currentSongIndex at -1 and returns.
        PlayController.this.currentSongIndex = playList.indexOf(new Song(path));
        if (PlayController.this.currentSongIndex < 0) {
            Log.d("ServerSelectMusicTag", "serverSelectSpecific. return for path no match");
            return;
        }
        PlayController.this.currentSongPath = path;
        Log.d("ServerSelectMusicTag", "serverSelectSpecific. mCurrentSong:" + currentSongIndex + " ; serverCurrMusicPath:" + PlayController.this.currentSongPath);
        SongInfo songInfo = readSongInfo(PlayController.this.currentSongPath);
        serverSetPlayServiceForeground(songInfo);

        if (songInfo == null) {
            LogUtils.logDebug("ServerSelectMusicTag", "serverSelectSpecific. currentSong is null. scanFile.");
            // When the media store doesn't know the file yet, it is scanned, and the notification
            // is rebuilt from the scan result.
            MediaScannerConnection.scanFile(appContext,
                    new String[]{new File(PlayController.this.currentSongPath).getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            SongInfo songInfo = PlayController.this.apController.getSpecificSongInfo(appContext, uri);
                            if (songInfo != null) {
                                LogUtils.logDebug("ServerSelectMusicTag", "serverSelectSpecific. onScanCompleted. currentSong exist.");
                                serverSetPlayServiceForeground(songInfo);
                            } else {
                                LogUtils.logDebug("ServerSelectMusicTag", "serverSelectSpecific. onScanCompleted. currentSong is null.");
                            }
                        }
                    }
            );
        }

        // Media session errors are ignored; the selection stays.
        try {
            serviceCallback.updateMetadataForPath(path);
            serviceCallback.updatePlaybackState();
        } catch (Exception ignored) {
        }
    }

    /**
     * True only on a client whose network helper reports a connection.
     */
    public boolean isPcmPlayerReady() {
        if (clientNetUtils != null) {
            return clientNetUtils.isClientConnected();
        }
        return false;
    }

    /**
     * The same index keeps playing (returns 1) or resumes if not playing. A new index is stored
     * and the song changed. -1 returns -4.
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
                    // Set to 13 before serverResume2; the state becomes 10 once playPcmAfterDelay
                    // runs.
                    PlayController.this.playState = 13;
                    if (PlayController.this.isServer) {
                        PlayController.this.lastActionTime = SystemClock.elapsedRealtime();
                    }
                    LogUtils.logDebug("PlayController", "serverPlay(int index) index != -1 result = serverResume()");
                    res = PlayController.this.serverResume2();
                }
            } else {
                // Moving from index 2 to 5 gives autoResume true, from 5 to 2 false.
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
     * End of a song. Server: repeat, stop or move to the next song according to the mode and
     * flags. Client: quit, repeat or pause.
     */
    public void onSongCompleted() {
        // Listeners always get action_curr_music_play_completely with is_clear false first.
        sendPlayCompletelyBroadcast(false);
        if (isServer) {
            // stopAll ran: tell the screen and pause instead of moving on. The pause happens only
            // when clientCallback is set.
            if (ignoreFocusLoss) {
                if (clientCallback != null) {
                    clientCallback.onClientResumed();
                    serverPause();
                }
                return;
            }
            // 22: single song loop
            if (playMode == 22) {
                // Mode 22 repeats the song.
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely server MODE_SINGLE_LOOP serverPlayCurrSongFromStart");
                playCurrentSongFromStart();
                return;
            }

            // No song is left in the store: broadcast with is_clear true and pause.
            if (PlayController.this.isSongListEmpty()) {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely, DbManager queryAllSongsSelected get size is 0");
                sendPlayCompletelyBroadcast(true);
                PlayController.this.serverCheckAndPause();
                return;
            }

            int nextSongIndex = getNextSongIndex();
            Log.d("PlayController", "currSongHasPlayedCompletely: nextIndex = " + nextSongIndex + "mCurrentSong = " + currentSongIndex);

            // A one-song list (index 0) returns the same index, which restarts the song.
            if (nextSongIndex == PlayController.this.currentSongIndex) {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely server nextIndex == mCurrentSong serverPlayCurrSongFromStart");
                playCurrentSongFromStart();
            } else {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely server nextIndex != mCurrentSong serverPlayFromStart");
                PlayController.this.serverCheckAndPause();
                setPlayState(15);
                playFromStart(nextSongIndex, true, true);
            }

            String currPCMPath = playList.get(PlayController.this.currentSongIndex).path;
            // A queued next song has been used up, so the queue is cleared and the screen is told.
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
            String currPCMPath = transferDirPath + currPath.substring(currPath.lastIndexOf(File.separator) + 1, currPath.lastIndexOf(".")) + ".pcm";
            // A client repeats only when the current song's PCM has finished converting.
            if (convertStatusMap.get(currPCMPath) != null && convertStatusMap.get(currPCMPath).equalsIgnoreCase(convertCompleteAction)) {
                playCurrentSongFromStart();
            } else {
                LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely client pcm is converting");
            }
        } else {
            // Other client cases just pause and wait for the server.
            LogUtils.logDebug("PlayController", "currSongHasPlayedCompletely client pausePcm");
            pausePcm();
        }
    }

    /**
     * Rebuilds the notification for the current role and puts the service in the foreground with
     * it; with no manager yet it does nothing.
     */
    public void refreshNotification() {
        Log.d("TagNotification", "PlayController deviceRefreshNotificationDirection");
        if (focusManager == null) {
            return;
        }
        focusManager.setServerPlayer(isServer);
        Notification note = focusManager.refreshNotification();
        LogUtils.logDebug("TagNotification", "PlayController deviceRefreshNotificationDirection 1");
        if (note != null) {
            LogUtils.logDebug("TagNotification", "PlayController deviceRefreshNotificationDirection 2");
            // 4627 is the id used for every foreground notification here, so each call replaces
            // the last one.
            PlayService.instance.startForeground(4627, note);
        } else {
            LogUtils.logDebug("TagNotification", "PlayController deviceRefreshNotificationDirection null!!");
        }
    }

    /**
     * Updates a guest's last-seen time under clientInfoLock; getAliveClientList compares it with
     * the 10 s window.
     */
    public static void setClientLastOnlineTime(@NonNull String deviceName, long time) {
        synchronized (clientInfoLock) {
            clientInfoList.setClientLastOnlineTime(deviceName, time);
        }
    }

    /**
     * In the same-name case, all other conversions are stopped, every convert status is cleared
     * with "all_remove", and deleteFiles receives an empty list. Otherwise only this song's
     * conversion, convert status and files are kept.
     */
    private void deleteSongFiles(String songPath, String pcmPath) {
        //停止对同一文件进行的转换，并且删除相关文件。

        LogUtils.logDebug("PlayController", "mIsSameNameSong = " + isSameNameSong);
        if (!isSameNameSong) {
            DecodeEngine.getInstance().stopOtherConvertThreads(pcmPath);
        } else {
            DecodeEngine.getInstance().stopOtherConvertThreads(new String[0]);
        }
        // Restarts the convert executor, interrupting any conversion task still running.
        PlayController.this.stopServerThreadPool();

        if (!isSameNameSong) {
            CollectionUtils.retainKeys(convertStatusMap, pcmPath);
        } else {
            removeConvertStatus("all_remove");
        }

        String transferDir = TransferPaths.getTransferDirPath(appContext.getApplicationContext());

        List<String> checkedFileNames = new ArrayList<>();
        if (!isSameNameSong) {
            checkedFileNames.add(songPath);
            checkedFileNames.add(pcmPath);
        }

        // Everything in the transfer directory outside the kept list is deleted; with an empty
        // list nothing in it is kept.
        FileUtils.clearDirectoryExcept(new File(transferDir), checkedFileNames);
    }

    /**
     * Joins the transfer dir and the message's fileName unchanged: "a.mp3" gives transferDir +
     * "a.mp3", the source copy, not the .pcm. Returns null on bad JSON.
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
     * Sets the role and roleTag. Becoming a client empties the playlist, since clients follow the
     * server's song.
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
     * 1 left, 2 right, anything else balanced, through AudioManager.setParameters; no toast,
     * unlike applyStereoChannel.
     */
    public void setStereoChannel(int stereoChannelMode) {
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (stereoChannelMode == 1) {
            LogUtils.logDebug("PlayController", "server stereo trun to left");
            audioManager.setParameters("party_channel=left;");
        } else if (stereoChannelMode == 2) {
            LogUtils.logDebug("PlayController", "server stereo trun to right");
            audioManager.setParameters("party_channel=right;");
        } else {
            LogUtils.logDebug("PlayController", "server stereo trun to banance");
            audioManager.setParameters("party_channel=off;");
        }
    }

    /**
     * Client shutdown: pauses, stops volume receiving, releases PCM, stops the worker pools, tells
     * the server it is leaving and forgets the server ip.
     */
    public void stopAndRelease() {
        // The pause is queued before pcmExecutor is shut down two steps later.
        pausePcm();
        if (this.eventCallback != null) {
            this.eventCallback.stopReceiving();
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
            this.clientNetUtils = null;
        }
    }

    /**
     * Server only: plays the queued next song if its file exists, else the next in order, then
     * clears the queue and broadcasts the repeat action.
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

    /**
     * Stereo channel stored for a uuid, or 0 when unknown.
     */
    public static int getHashValue(String songHash) {
        HashMap<String, Integer> map = hashIntMap;
        if (map != null && map.size() > 0 && hashIntMap.get(songHash) != null) {
            return hashIntMap.get(songHash).intValue();
        }
        return 0;
    }

    /**
     * Plays the list entry equal to song. -1 from indexOf makes playSongAtIndex return -4.
     */
    public int serverPlay(@NonNull Song song) {
        for (int i = 0; i < playList.size(); i++) {
        }
        LogUtils.logDebug("PlayController", "serverPlay(@NonNull Song song)");
        return playSongAtIndex(playList.indexOf(song));
    }

    /**
     * Server release: pauses, releases PCM, stops the convert pools, tells the guests to stop,
     * waits 100 ms, disconnects them and drops ServerNetUtils.
     */
    public void release() {
        pausePcm();
        PlayPcmUtils.resetAndRelease();
        ExecutorUtils.shutdownAll(new ExecutorService[]{convertExecutor, clientPcmPool});
        ServerNetUtils player = pcmPlayer;
        if (player != null) {
            player.notifyStopParty();
            // pcmPlayer is read again here; player and pcmPlayer are the same object at this
            // point.
            pcmPlayer.shutdownExecutor();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pcmPlayer.disconnectAllClients();
            pcmPlayer = null;
        }
    }

    /**
     * Reads title, artist and duration. Returns null when the file can't be read or has no
     * duration, since parseLong throws on null.
     */
    private SongInfo readSongInfo(@NonNull String pcmPath) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(pcmPath);
            String songName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String songArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            SongInfo mSongInfo = new SongInfo();
            mSongInfo.setData(pcmPath);
            mSongInfo.setTitle(songName);
            mSongInfo.setArtist(songArtist);
            // Duration is in milliseconds as the retriever gives it.
            mSongInfo.setDuration(Long.parseLong(duration));
            return mSongInfo;
        } catch (Exception e) {
            LogUtils.logError("PlayController", "gainSongInfo err:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Handles one play or seek message for pcmVersion 1. It rejects names outside the transfer
     * dir, checks that the PCM exists, is past its start and is longer than the server's position,
     * then starts, switches or drift-corrects playback.
     */
    @SuppressLint("LongLogTag")
    private void clientPlayPcm(JSONObject jSONObject) {
        try {
            int serverLatency = jSONObject.getInt("serverLatency");
            String filePath = jSONObject.getString("fileName");
            String fullPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + filePath;
            String strippedName = filePath.substring(0, filePath.lastIndexOf("."));
            String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + strippedName + ".pcm";
            String transferDir = TransferPaths.getTransferDirPath(appContext.getApplicationContext());
            // Canonical paths keep names such as "../x.mp3" from reaching files outside the
            // transfer directory.
            if (!isInsideDir(transferDir, fullPath) || !isInsideDir(transferDir, pcmPath)) {
                LogUtils.logDebug(returnTag, "clientPlayPcm fileName outside transfer dir");
                return;
            }
            // Computed before lastPcmPath and apName are updated at the end.
            isSameNameSong = pcmPath.equals(lastPcmPath) && !fullPath.equals(apName);
            LogUtils.logDebug("PlayController", "clientPlayPcm name:" + strippedName + "mIsSameNameSong " + isSameNameSong);
            // No PCM yet: pause and wait for a later message.
            if (convertStatusMap.get(pcmPath) == null || !new File(pcmPath).exists()) {
                LogUtils.logDebug("PlayController", "client will not platy:the curr PCM doesn't exist");
                pauseForNoPcmOrTooShort(fullPath);
                return;
            }

            if (convertStatusMap.get(pcmPath).equalsIgnoreCase(convertStartAction)) {
                LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
                pauseForNoPcmOrTooShort(fullPath);
                return;
            }

            long currentBytesCount = jSONObject.getLong("currentBytesCount");
            long currentTimestamp = jSONObject.getLong("currentTimestamp");
            // The server's current position in bytes of this PCM, from the message's byte count
            // and timestamp.
            long serverBytesCount = PlayPcmUtils.getServerCurrBytesCount(currentBytesCount, currentTimestamp, pcmPath);
            if (serverBytesCount == PlayPcmUtils.ERROR_LONG_VALUE) {
                LogUtils.logDebug(returnTag, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
                return;
            }

            // The local file doesn't reach the server's position yet, so there is nothing to play
            // there.
            if (FileUtils.getFileSize(pcmPath) <= serverBytesCount) {
                LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
                pauseForNoPcmOrTooShort(fullPath);
                return;
            }

            // Nothing has played on this client yet: start at the server's position.
            if (PlayPcmUtils.currPcmPath == null) {
                retryTimeSync();
                LogUtils.logDebug("PlayController", "client will play the music for the first time. pcmPath:" + pcmPath);
                serviceHelper.requestFocus();
                serviceCallback.updateMetadataForPath(fullPath);
                serviceCallback.updatePlaybackState();
                // Keeps only this song's source and PCM and deletes other transfer files, or
                // clears everything when names collide.
                deleteSongFiles(fullPath, pcmPath);
                CollectionUtils.retainKeys(clientParams, fullPath);
                PlayPcmUtils.clientPlayPCM(pcmPath, currentBytesCount, currentTimestamp);
                if (Math.abs(PlayPcmUtils.latencyMs - serverLatency) >= 100) {
                    offsetTimeBound = 90;
                } else {
                    offsetTimeBound = 90;
                }
                Log.d("PlayController", "first play pcm: mPlayState = " + playState);
                // Listeners get 12 (started) and then a song change.
                statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                playState = 10;
                songChanged(new Song(fullPath), currentSongIndex, autoResume);
                return;
            }

            // Another PCM is playing, or the name collides: switch files at the server's position.
            if (!PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmPath) || isSameNameSong) {
                serviceCallback.updateMetadataForPath(fullPath);
                serviceHelper.requestFocus();
                serviceCallback.updatePlaybackState();
                retryTimeSync();
                LogUtils.logDebug("clientSeek", "PlayPcmUtils.latencyMs:" + PlayPcmUtils.latencyMs + ",serverLatency:" + serverLatency);
                if (Math.abs(PlayPcmUtils.latencyMs - serverLatency) >= 100) {
                    offsetTimeBound = 90;
                } else {
                    offsetTimeBound = 90;
                }
                LogUtils.logDebug("PlayController", "client will play the music for changeSong. pcmPath:" + pcmPath);
                deleteSongFiles(fullPath, pcmPath);
                CollectionUtils.retainKeys(clientParams, fullPath);
                PlayPcmUtils.clientPlayPCM(pcmPath, currentBytesCount, currentTimestamp);
                statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                playState = 10;
                songChanged(new Song(fullPath), currentSongIndex, autoResume);
                // lastPcmPath and apName are updated only on a switch or drift check, not on the
                // first play.
                lastPcmPath = pcmPath;
                apName = fullPath;
                return;
            }

            // Same song already playing: compare progress with the server and correct drift
            String conversionParams = DecodeEngine.pcmConvertParams.get(pcmPath);
            if (StringUtils.isEmpty(conversionParams)) {
                LogUtils.logDebug(returnTag, "clientPlayPcm StringUtils.isEmpty");
                return;
            }
            // The three fields are read in the order channel count, bit depth, sample rate.
            String[] paramParts = conversionParams.split(":");
            int channelCount = Integer.parseInt(paramParts[0]);
            int bitDepth = Integer.parseInt(paramParts[1]);
            int sampleRate = Integer.parseInt(paramParts[2]);
            int bytesPerFrame = channelCount * (bitDepth / 8);
            LogUtils.logDebug("clientSeek", "client channelCount" + channelCount + " ,bitNumber" + bitDepth + " ,sampleRate:" + sampleRate);
            // Example 2:16:44100: bytesPerFrame 4, offsetBound 44100 × 4 × 90 / 1000 = 15876 bytes
            // (90 ms), bytesPerMillisecond 15876 / 90 = 176 after integer division.
            long offsetBound = sampleRate * bytesPerFrame * offsetTimeBound / 1000;
            long bytesPerMillisecond = offsetBound / offsetTimeBound;
            long serverProgress = PlayPcmUtils.getServerCurrBytesCount(currentBytesCount, currentTimestamp, pcmPath);
            if (serverProgress == PlayPcmUtils.ERROR_LONG_VALUE) {
                LogUtils.logDebug(returnTag, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
                return;
            }
            long clientProgress = PlayPcmUtils.getCurrPcmPlayLengthWithOffset();
            // Latency difference turned into bytes, e.g. 20 ms × 176 = 3520, so two outputs with
            // different buffering line up.
            long latencyOffset = (PlayPcmUtils.latencyMs - serverLatency) * bytesPerMillisecond;
            // Positive means the client is behind the server.
            long offsetBytesCount = serverProgress - clientProgress + latencyOffset;
            LogUtils.logDebug("clientSeek", "offsetBytesCount:" + Math.abs(offsetBytesCount) + ",offsetTimeBound:" + offsetTimeBound + ",offsetBound:" + offsetBound);
            // Within the bound, playback just resumes and no seek is made.
            if (Math.abs(offsetBytesCount) <= offsetBound) {
                LogUtils.logDebug("PlayController", "client doesn't need to modify the play progress. offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + offsetBound);
                PlayPcmUtils.resumePCM();
                if (playState != 10) {
                    statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                    retryTimeSync();
                }
                playState = 10;
            } else {
                long adjustedOffset = offsetBytesCount / bytesPerMillisecond;
                LogUtils.logDebug("clientSeek", "progress. server:" + serverProgress + ";client:" + clientProgress
                        + ";offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + offsetBound);
                LogUtils.logDebug("clientSeek", "progress. bytesPerFrame:" + bytesPerFrame + ";bytesPerMill:" + bytesPerMillisecond
                        + ";offsetBytesCount:" + offsetBytesCount + ";timeOffset:" + offsetBytesCount / bytesPerMillisecond + "ms;");
                // Stopped output restarts at the server's position; running output seeks with the
                // latency offset added.
                if (PlayPcmUtils.isStop) {
                    if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                        LogUtils.logDebug(returnTag, "!pcmConvertParams.containsKey(pcmPath)");
                        return;
                    }
                    LogUtils.logDebug("PlayController", "client will resumePlay the music. pcmPath:" + pcmPath);
                    PlayPcmUtils.clientResumePcm(pcmPath, currentBytesCount, currentTimestamp);
                    statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                    retryTimeSync();
                    playState = 10;
                } else {
                    LogUtils.logDebug("clientSeek", "client will play the music for seek. pcmPath:" + pcmPath);
                    LogUtils.logDebug("PlayController", "client will useLatencyOffset clientPlayPCMForSeek");
                    PlayPcmUtils.clientPlayPCMForSeek(pcmPath, currentBytesCount, currentTimestamp, latencyOffset);
                    if (playState != 10) {
                        statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                        retryTimeSync();
                    }
                    playState = 10;
                }
            }
            // Remembered for the next message's isSameNameSong check.
            lastPcmPath = pcmPath;
            apName = fullPath;
        } catch (JSONException e) {
            Log.e("PlayController", "clientPlayPcm jsonErr:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Server only. 12 tells the guests to start and 14 to stop, other codes send nothing. A null
     * path falls back to the current song.
     */
    private void notifyClientPlayOrPause(String musicPath, int i) {
        LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause status:" + i + ";musicPath:" + musicPath);
        if (!isServer || pcmPlayer == null) {
            LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause else");
            return;
        }
        if (musicPath != null) {
            LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause musicPath:" + musicPath);
            if (i == 12) {
                pcmPlayer.startPlay(musicPath);
            } else if (i == 14) {
                pcmPlayer.stopPlay(musicPath);
            }
        } else {
            LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause musicPath==null");
            Song song = getCurrentSong();
            if (song != null) {
                LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause path:" + song.path);
                if (i == 12) {
                    pcmPlayer.startPlay(song.path);
                } else if (i == 14) {
                    pcmPlayer.stopPlay(song.path);
                }
            } else {
                LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause song==null");
            }
        }
    }

    /**
     * True only when the message's PCM exists locally, is past its start, and is longer than the
     * server's current position; parse errors and names outside the transfer dir give false.
     */
    private boolean isClientBehind(String jSONStr) {
        boolean result = false;
        try {
            JSONObject jSONObject = new JSONObject(jSONStr);
            String mFilename = jSONObject.getString("fileName");
            String pcmName = mFilename.substring(0, mFilename.lastIndexOf("."));
            String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + pcmName + ".pcm";
            if (!isInsideDir(TransferPaths.getTransferDirPath(appContext.getApplicationContext()), pcmPath)) {
                return false;
            }
            if (convertStatusMap.get(pcmPath) != null && new File(pcmPath).exists()) {
                if (convertStatusMap.get(pcmPath).equalsIgnoreCase(convertStartAction)) {
                    return false;
                }

                long serverBytesCount = PlayPcmUtils.getServerCurrBytesCount(
                        jSONObject.getLong("currentBytesCount"),
                        jSONObject.getLong("currentTimestamp"),
                        pcmPath);
                if (serverBytesCount == PlayPcmUtils.ERROR_LONG_VALUE) {
                    return false;
                }
                if (FileUtils.getFileSize(pcmPath) > serverBytesCount) {
                    result = true;
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved. The base gets a trailing
     * separator, so "/data/transfer2/x" isn't taken as inside "/data/transfer". An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Adds or updates a guest from a time-sync message under clientInfoLock.
     */
    public static void updateClientInfo(String clientId, TimeSyncMessage message) {
        synchronized (clientInfoLock) {
            clientInfoList.addOrUpdateClientInfo(clientId, message);
        }
    }

    /**
     * Asks the client helper to download the current song; nothing happens without a helper.
     */
    public void stopMonitor() {
        ClientNetUtils utils = clientNetUtils;
        if (utils != null) {
            utils.clientDownloadCurrMusic();
        }
    }

    /**
     * Next index after the given one, with a wrap to 0 (index 4 of 5 gives 0, since index starts
     * at 0), or a random other index in mode 23. An empty list gives -1 and one song gives 0. It
     * ignores nextSongPath and currentSongIndex.
     */
    private int getNextSongIndex(int state) {
        if (playList == null || playList.size() <= 0) {
            LogUtils.logDebug("PlayController", "serverGetNextSongIndexByOld return -1");
            return -1;
        } else if (playList.size() == 1) {
            LogUtils.logDebug("PlayController", "serverGetNextSongIndexByOld return 0");
            return 0;
        } else {
            int index = 0;
            // mode 23 picks a random song other than the current one
            if (playMode == 23) {
                Random random = new Random();
                int mPlayIndex = state;
                while (mPlayIndex == state) {
                    mPlayIndex = random.nextInt(playList.size());
                }
                index = mPlayIndex;
            } else if (state != playList.size() - 1) {
                index = state + 1;
            }
            if (index < -1) {
                index = -1;
            }
            LogUtils.logDebug("PlayController", "serverGetNextSongIndexByOld return " + index);
            return index;
        }
    }

    public void setPlayListener(IPlayControl aidlCallback) {
        this.aidlCallback = aidlCallback;
    }

    /**
     * Empties the hash cache; the client listener calls it when file reception is reset.
     */
    public void clearFileHashStrs() {
        LogUtils.logDebug("PlayController", "clearFileHashStr");
        clientParams.clear();
    }

    public void setPendingPath(String pendingPath) {
        this.pendingPath = pendingPath;
    }

    /**
     * Later calls return the existing instance and ignore their arguments. The first call also
     * routes PlayPcmUtils' completion to onSongCompleted and starts call-state listening.
     */
    public static PlayController getInstance(Context applicationContext, AudioFocusManager serviceHelper,
                                             MediaSessionManager callback, SongProgressListener songProgressListener,
                                             SongChangeListener songChangeListener, ErrorListener errorListener,
                                             StateCallback stateCallback, AudioFocusCallback audioFocusCallback,
                                             ServerEventListener serverEventListener, PlaybackListener clientStateListener,
                                             PositionListener positionListener, ApStateListener apStateListener,
                                             ProgressListener progressListener, EmojiListener emojiListener,
                                             ChooseSongListener chooseSongListener, FileListener fileListener) {
        if (instance == null) {
            synchronized (PlayController.class) {
                if (instance == null) {
                    instance = new PlayController(applicationContext, serviceHelper, callback, songProgressListener,
                            songChangeListener, errorListener, stateCallback, audioFocusCallback, serverEventListener,
                            clientStateListener, positionListener, apStateListener, progressListener, emojiListener,
                            chooseSongListener, fileListener);
                    // The static listener reads instance, which is set one line above.
                    PlayPcmUtils.currPlayProgressListener = new PlayPcmUtils.PlayProgressListener() {
                        @Override
                        public void playComplete() {
                            LogUtils.logDebug("PlayController", "playComplete()");
                            PlayController.instance.onSongCompleted();
                        }
                    };
                    instance.registerPhoneStateMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Every state change except the direct writes in the client play paths goes through here and
     * is logged.
     */
    private void setPlayState(int playState2) {
        LogUtils.logDebug("PlayController", "serverSetPlayState state:" + playState2);
        playState = playState2;
    }

    public String getCurrPcmPath() {
        return PlayPcmUtils.currPcmPath;
    }

    /**
     * Cached duration for a path, or -1 when none is stored.
     */
    public long getCachedLength(String pcmPath) {
        if (cachedLengths.containsKey(pcmPath)) {
            return cachedLengths.get(pcmPath).longValue();
        }
        return -1L;
    }

    /**
     * Returns previousSongPath, set only by setPreviousSongPath.
     */
    public String getCurrentPath() {
        return previousSongPath;
    }

  /**
   * Creates the PCM check executor if needed.
   */
  synchronized void checkPcmExecutor() {
    LogUtils.logDebug("PlayController", "checkPcmExecutor");
    if (pcmExecutor == null) {
      // Core size 1, a SynchronousQueue and no upper limit: each task runs on an idle thread or a
      // new one, so a sleeping delayed play never holds up a pause. Extra idle threads end after
      // 60 s.
      pcmExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
          60L, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>());
    }
  }

  /**
   * set stereo channel mode
   *
   * @param channel 1=LEFT, 2=RIGHT, anything else=BALANCE
   */
  private void applyStereoChannel(int channel) {
    if (channel == 1) {
      LogUtils.logDebug("PlayController", "stereo trun to left");
      audioManager.setParameters("party_channel=left;");
      // The toast appears only without a headset; audioManager must already be set, which
      // changeStereoChannel ensures.
      if (!headsetInside) {
        ToastUtils.postToast(appContext, R.string.stereo_balance_left);
      }
    } else if (channel == 2) {
      LogUtils.logDebug("PlayController", "stereo trun to right");
      audioManager.setParameters("party_channel=right;");
      if (!headsetInside) {
        ToastUtils.postToast(appContext, R.string.stereo_balance_right);
      }
    } else {
      LogUtils.logDebug("PlayController", "stereo trun to banance");
      audioManager.setParameters("party_channel=off;");
      if (!headsetInside) {
        ToastUtils.postToast(appContext, R.string.stereo_balance_default);
      }
    }
  }

  /**
   * Creates the PCM convert executor if needed.
   */
  synchronized void checkPcmConvertExecutor() {
    if (convertExecutor == null) {
      // Same pool settings as pcmExecutor, so parallel conversions never wait for each other.
      convertExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
          60L, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>());
    }
  }

  /**
   * Keeps the convert status of the given PCM paths, or removes all of it for a same-named song.
   *
   * @param tempName default pcm file path
   * @param name     alternate pcm file path
   */
  private void clearConvertStatus(String tempName, String name) {
    if (!isSameNameSong) {
      LogUtils.logDebug("PlayController", "clearConvertStatusForCV2 false. pcmDefault:" + tempName + "; pcmAnother:" + name);
      CollectionUtils.retainKeys(convertStatusMap, tempName, name);
    } else {
      LogUtils.logDebug("PlayController", "clearConvertStatusForCV2 true. pcmDefault:" + tempName + "; pcmAnother:" + name);
      removeConvertStatus("all_remove");
    }
  }

  public String getCurrentSongName() {
    return currentSongName;
  }

  /**
   * startIndex is taken only in 1..size-1, otherwise 0. If currentSongPath is in the new list it
   * overrides that index, and a new Song for it is returned; an empty list returns null.
   */
  public Song setPlayList(List<Song> playList, int startIndex, int startTime) {
    this.playList = playList;
    if (playList != null && playList.size() > 0 && startIndex < playList.size() && startIndex > 0) {
      currentSongIndex = startIndex;
    } else {
      currentSongIndex = 0;
    }
    if (currentSongPath != null) {
      for (int i = 0; i < playList.size(); i++) {
        if (playList.get(i).path.equals(currentSongPath)) {
          LogUtils.logDebug("PlayController", "setPlayList mCurrentSong:" + i + ";path:" + currentSongPath);
          currentSongIndex = i;
          return new Song(currentSongPath);
        }
      }
    }
    if (playList != null && playList.size() > currentSongIndex) {
      return playList.get(currentSongIndex);
    } else {
      return null;
    }
  }

  /**
   * @param currentSong transfer music path
   */
  public void convertMusicToPcmByCycle(String currentSong) {
    // Queues a ConvertByCycleTask for transferDir + name + ".pcm". Nothing is queued when the
    // executor can't take work.
    LogUtils.logDebug("FileTransferTag", "convertMusicToPcmByCycle musicPath:" + currentSong);
    this.transferMusicPath = currentSong;
    checkPcmConvertExecutor();
    if (convertExecutor == null) {
      LogUtils.logError("FileTransferTag", "convertMusicToPcmByCycle error:pcmConvertExecutor == null");
    } else {
      String outPutPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) +
          currentSong.substring(currentSong.lastIndexOf(File.separator) + 1, currentSong.lastIndexOf("."))
          + ".pcm";
      if (ExecutorUtils.isAlive(convertExecutor)) {
        convertExecutor.execute(new ConvertByCycleTask(this, outPutPath, "FileTransferTag", currentSong));
      } else {
        LogUtils.logDebug("FileTransferTag", "convertMusicToPcmByCycle return 3 pcmConvertExecutor can't execute");
      }
    }
  }

  /**
   * Handles a play, pause or seek message sent by the server.
   *
   * @param message server message
   */
  @SuppressLint("LongLogTag")
  private void dealWithInstantMsg(JSONObject message) {
    // Stored first so a later focus-loss pause can name this message's song.
    currMessage = message;
    try {
      // check phone status
      if (activeCount == 1 || activeCount == 2) {
        // A ringing or off-hook call pauses like a transient focus loss, before the message itself
        // is handled.
        audioFocusLoss(true);
      }
    } catch (Exception eException) {
      Log.e("ServerMsgTag", "realDealWithInstantMsg check mPhoneState err:" + eException.getMessage());
      eException.printStackTrace();
    }
    try {
      // The key is this device's uuid and the value its stereo channel, applied by putSongIndex. A
      // message without the key throws here, which is caught.
      int value = message.getInt(clientInfoText);
      putSongIndex(clientInfoText, value);
    } catch (Exception eException) {
      eException.printStackTrace();
    }
    try {
      final String msgType = message.getString("msgType");
      if (msgType.equalsIgnoreCase("msgTypePause")) {
        Log.d("ServerMsgTag", "realDealWithInstantMsg MSG_TYPE_PAUSE pausePcm");
        pauseForServerMessage(message);
      } else {
        if (msgType.equalsIgnoreCase("msgTypePlay")) {
          // Play clears the server pause even if a local pause keeps the device silent.
          isPaused2 = false;
          // Local pauses (focus loss or own toggle) keep the device silent.
          if (!balancedChannel && !apStateListening && !apRunning) {
            Log.d("ServerMsgTag", "realDealWithInstantMsg MSG_TYPE_PLAY clientPlayPcm");
            if (pcmVersion != null && pcmVersion != 1) {
              clientPlayPcm2(message);
            } else {
              clientPlayPcm(message);
            }
          }
        } else if (msgType.equalsIgnoreCase("msgTypeSeek")) {
          // A seek while the server is paused pauses this device too.
          if (message.getBoolean("isPlaying")) {
            isPaused2 = false;
            if (!balancedChannel && !apStateListening && !apRunning) {
              if (pcmVersion != null && pcmVersion != 1) {
                LogUtils.logDebug("ServerMsgTag", "realDealWithInstantMsg clientPlayPcmCV2");
                clientPlayPcm2(message);
              } else {
                clientPlayPcm(message);
              }
            }
          } else {
            Log.d("ServerMsgTag", "realDealWithInstantMsg MSG_TYPE_SEEK false clientPauseForServerMsg");
            pauseForServerMessage(message);
          }
        }
      }
    } catch (JSONException eJsonException) {
      Log.e("ServerMsgTag", "realDealWithInstantMsg jsonErr:" + eJsonException.getMessage());
      eJsonException.printStackTrace();
    }
  }

  /**
   * Plays the server's current song on the client, choosing between the default and the
   * alternate PCM file and correcting the progress when it drifts too far from the server.
   *
   * @param message server message
   */
  @SuppressLint("LongLogTag")
  private void clientPlayPcm2(JSONObject message) {
    try {
      int latencyMsServer = message.getInt("serverLatency");
      String audioName = message.getString("fileName");
      String audioPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + audioName;
      String name = audioName.substring(0, audioName.lastIndexOf("."));
      String tmpPCMDefaultPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + name + ".pcm";
      String transferDirPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext());
      // Canonical paths keep names such as "../x.mp3" out of the transfer directory.
      if (!isInsideDir(transferDirPath, audioPath) || !isInsideDir(transferDirPath, tmpPCMDefaultPath)) {
        LogUtils.logDebug(returnTag, "clientPlayPcm fileName outside transfer dir:" + audioName);
        return;
      }
      final String pcmDefaultPath = tmpPCMDefaultPath;
      // Example: "song.mp3" gives "song.pcm" and "song-another.pcm".
      final String pcmAnotherPath = pcmDefaultPath.substring(0, pcmDefaultPath.lastIndexOf(".")) + "-another.pcm";
      isSameNameSong = pcmDefaultPath.equals(lastPcmPath) && !audioPath.equals(apName);
      LogUtils.logDebug("PlayController", "clientPlayPcm name:" + name + "mIsSameNameSong " + isSameNameSong);
      // Keeps only the two statuses for this song, or clears when names collide, before any check
      // below reads the map.
      clearConvertStatus(pcmDefaultPath, pcmAnotherPath);
      if (convertStatusMap.get(pcmDefaultPath) == null || !new File(pcmDefaultPath).exists()) {
        LogUtils.logDebug("PlayController", "client will not platy:the curr PCM doesn't exist");
        pauseForNoPcmOrTooShort(audioPath);
        return;
      } else {
        String value = convertStatusMap.get(pcmDefaultPath);
        if (value.equalsIgnoreCase(convertStartAction)) {
          LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
          pauseForNoPcmOrTooShort(audioPath);
          return;
        }
      }

      final long lastBytesCount = message.getLong("currentBytesCount");
      final long lastTimestamp = message.getLong("currentTimestamp");
      // Server position is computed against the default file and compared with both files.
      long serverPcmCurrentBytesCountDefault = PlayPcmUtils.getServerCurrBytesCount(lastBytesCount, lastTimestamp, pcmDefaultPath);
      if (serverPcmCurrentBytesCountDefault == PlayPcmUtils.ERROR_LONG_VALUE) {
        LogUtils.logDebug(returnTag, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
        return;
      }
      long pcmDefaultTotalLength = FileUtils.getFileSize(pcmDefaultPath);
      long pcmAnotherTotalLength = -1;
      // A missing alternate keeps length -1, so isPlayAnother is false for any position of 0 or
      // more.
      if (FileUtils.isFileExists(pcmAnotherPath)) {
        pcmAnotherTotalLength = FileUtils.getFileSize(pcmAnotherPath);
      }
      // Example: server at 1,000,000 bytes, default file 800,000 and alternate 1,500,000 long:
      // only isPlayAnother is true.
      boolean isPlayDefault = pcmDefaultTotalLength > serverPcmCurrentBytesCountDefault;
      boolean isPlayAnother = pcmAnotherTotalLength > serverPcmCurrentBytesCountDefault;
      if (!isPlayDefault && !isPlayAnother) {
        LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
        pauseForNoPcmOrTooShort(audioPath);
        return;
      }
      String usedPcmPath = "";
      String pcmFormat;
      String pcmChannelCount;
      String bits;
      String sampleRate;
      int channelCount;
      int bitNumber;
      int mSampleRate;
      int bytesPerFrame;
      //the first time to play the music on the client
      if (PlayPcmUtils.currPcmPath == null || (!PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmDefaultPath) &&
          !PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmAnotherPath))) {
        // Neither file is playing: first play or a new song. The default file is chosen when it is
        // long enough, the alternate otherwise.
        retryTimeSync();
        //pcmDefaultPath file will play first
        if (isPlayDefault) {
          usedPcmPath = pcmDefaultPath;
        } else {
          usedPcmPath = pcmAnotherPath;
        }
        LogUtils.logDebug("PlayController", "client will play the music for the first time. usedPcmPath:" + usedPcmPath);
        serviceHelper.requestFocus();
        serviceCallback.updateMetadataForPath(audioPath);
        serviceCallback.updatePlaybackState();
        // Stops other conversions and deletes other transfer files, keeping this song's source and
        // both PCM files unless names collide.
        stopPcmConvertAndDeleteFiles(audioPath, pcmDefaultPath, pcmAnotherPath);
        CollectionUtils.retainKeys(clientParams, audioPath);
        //play PCM
        PlayPcmUtils.clientPlayPCM(usedPcmPath, lastBytesCount, lastTimestamp);
        if (Math.abs(PlayPcmUtils.latencyMs - latencyMsServer) >= 100) {
          offsetTimeBound = 90;
        } else {
          offsetTimeBound = 90;
        }
        Log.d("PlayController", "first play pcm: mPlayState = " + playState);
        statusChange(new Song(audioPath), currentSongIndex, 12, new String[0]);
        playState = 10;
        songChanged(new Song(audioPath), currentSongIndex, autoResume);
        return;
      } else if ((PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmDefaultPath) && isPlayDefault ||
          (PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmAnotherPath) && isPlayAnother)) && !isSameNameSong) {
        //keep playing the current PCM file, correcting the progress if needed
        usedPcmPath = PlayPcmUtils.currPcmPath;
        // Format of the file actually playing, which may be the alternate.
        pcmFormat = DecodeEngine.pcmConvertParams.get(usedPcmPath);
        if (StringUtils.isEmpty(pcmFormat)) {
          LogUtils.logDebug(returnTag, "clientPlayPcm StringUtils.isEmpty");
          return;
        }
        String pcmParams[] = pcmFormat.split(":");
        pcmChannelCount = pcmParams[0];
        bits = pcmParams[1];
        sampleRate = pcmParams[2];
        channelCount = Integer.parseInt(pcmChannelCount);
        bitNumber = Integer.parseInt(bits);
        mSampleRate = Integer.parseInt(sampleRate);
        bytesPerFrame = channelCount * (bitNumber / 8);
        LogUtils.logDebug("clientSeek", "client channelCount" +  channelCount + " ,bitNumber" +  bitNumber +" ,sampleRate:" +mSampleRate);
        // Example 2:16:44100: 44100 × 4 × 90 / 1000 = 15876 bytes allowed, 15876 / 90 = 176 bytes
        // per ms.
        final long currBytesMsValue = mSampleRate * bytesPerFrame * offsetTimeBound / 1000;
        final long bytesCountPerMs = currBytesMsValue / offsetTimeBound;
        // Again the position against the default path, also when the alternate is playing.
        final long currServerPlayedLength = PlayPcmUtils.getServerCurrBytesCount(lastBytesCount, lastTimestamp, pcmDefaultPath);
        if (currServerPlayedLength == PlayPcmUtils.ERROR_LONG_VALUE) {
          LogUtils.logDebug(returnTag, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
          return;
        }
        //calculate the length of PCM played on the client
        final long currClientPlayedLengthWithOffset = PlayPcmUtils.getCurrPcmPlayLengthWithOffset();
        //the client adjusts the progress based on the latency difference to reduce the out-of-sync effect
        final long useLatencyOffset = (PlayPcmUtils.latencyMs - latencyMsServer) * bytesCountPerMs;
        // Positive means the client is behind the server, after the latency difference is added.
        final long offsetBytesCount = (currServerPlayedLength - currClientPlayedLengthWithOffset + useLatencyOffset);
        LogUtils.logDebug("clientSeek1", "offsetTime:" + offsetBytesCount / bytesCountPerMs + ",offsetTimeBound:" + offsetTimeBound + ",offsetBound:" + currBytesMsValue);
        // Beyond 90 ms of drift: restart a stopped output, or seek a running one.
        if (Math.abs(offsetBytesCount) > currBytesMsValue) {
          LogUtils.logDebug("clientSeek",
              "progress. server:" + currServerPlayedLength + ";client:" + currClientPlayedLengthWithOffset +
                  ";offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + currBytesMsValue);
          LogUtils.logDebug("clientSeek1", "progress. bytesPerFrame:" + bytesPerFrame + ";bytesPerMill:" + bytesCountPerMs + ";offsetBytesCount:" + offsetBytesCount + ";timeOffset:" + offsetBytesCount / bytesCountPerMs + "ms;");
          if (PlayPcmUtils.isStop) {
            if (!DecodeEngine.pcmConvertParams.containsKey(usedPcmPath)) {
              LogUtils.logDebug(returnTag, "!pcmConvertParams.containsKey(usedPcmPath)");
              return;
            }
            LogUtils.logDebug("PlayController", "client will resumePlay the music. usedPcmPath:" + usedPcmPath);
            PlayPcmUtils.clientResumePcm(usedPcmPath, lastBytesCount, lastTimestamp);
            statusChange(new Song(audioPath), currentSongIndex, 12, new String[0]);
            retryTimeSync();
            playState = 10;
          } else {
            LogUtils.logDebug("clientSeek", "client will play the music for seek. usedPcmPath:" + usedPcmPath);
            LogUtils.logDebug("PlayController", "client will useLatencyOffset clientPlayPCMForSeek");
            PlayPcmUtils.clientPlayPCMForSeek(usedPcmPath, lastBytesCount, lastTimestamp, useLatencyOffset);
            if (playState != 10) {
              statusChange(new Song(audioPath), currentSongIndex, 12, new String[0]);
              retryTimeSync();
            }
            playState = 10;
          }
        } else {
          // Drift is small enough: just resume.
          LogUtils.logDebug("PlayController", "client doesn't need to modify the play progress. offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + currBytesMsValue);
          PlayPcmUtils.resumePCM();
          if (playState != 10) {
            statusChange(new Song(audioPath), currentSongIndex, 12, new String[0]);
            retryTimeSync();
          }
          playState = 10;
        }
        // Always records the default path, so isSameNameSong compares default names.
        lastPcmPath = pcmDefaultPath;
        apName = audioPath;
      } else {  //same-named song or the current PCM file can't be used: play the other file from the start
        // The file other than the current one: if the default is playing, the alternate; otherwise
        // the default.
        usedPcmPath = PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmDefaultPath) ? pcmAnotherPath : pcmDefaultPath;
        serviceCallback.updateMetadataForPath(audioPath);
        serviceHelper.requestFocus();
        serviceCallback.updatePlaybackState();
        retryTimeSync();
        LogUtils.logDebug("clientSeek", "PlayPcmUtils.latencyMs:" + PlayPcmUtils.latencyMs + ",serverLatency:" + latencyMsServer);

        if (Math.abs(PlayPcmUtils.latencyMs - latencyMsServer) >= 100) {
          offsetTimeBound = 90;
        } else {
          offsetTimeBound = 90;
        }
        LogUtils.logDebug("PlayController", "client will play the music for changeSong. pcmDefault:" + pcmDefaultPath);
        stopPcmConvertAndDeleteFiles(audioPath, pcmDefaultPath, pcmAnotherPath);
        CollectionUtils.retainKeys(clientParams, audioPath);
        PlayPcmUtils.clientPlayPCM(usedPcmPath, lastBytesCount, lastTimestamp);
        statusChange(new Song(audioPath), currentSongIndex,
            12, new String[0]);
        playState = 10;
        songChanged(new Song(audioPath), currentSongIndex, autoResume);
        lastPcmPath = pcmDefaultPath;
        apName = audioPath;
        return;
      }
    } catch (JSONException eJsonException) {
      Log.e("PlayController", "clientPlayPcm jsonErr:" + eJsonException.getMessage());
      eJsonException.printStackTrace();
    }
  }

  /**
   * Called when audio focus is gained.
   */
  public void onAudioFocusGain() {
    LogUtils.logDebug("AudioFocusManager", "PlayController audioFocusGain. isServer:" + isServer);
    if (isServer) {
      apStarting = false;
      if (!isFocusRequested) {
        serviceHelper.requestFocus();
      }
      // -1 when currentSongPath isn't in the list, which playSongAtIndex turns into -4 without
      // playing.
      playSongAtIndex(indexOfSongPath(currentSongPath));
    } else {  //client
      // Client focus gain only clears the focus-loss flags; playback comes back with the next
      // server message.
      balancedChannel = false;
      apStateListening = false;
    }
  }

    /**
     * Server: switch back to balanced output, mark the focus-loss pause and pause. Client: set the
     * transient or permanent flag and pause with the last server message.
     */
    public void audioFocusLoss(boolean isTransient) {
        LogUtils.logDebug("AudioFocusManager", "PlayController audioFocusLoss. isServer:" + isServer + "; isTransient:" + isTransient);
        if (isServer) {
            if (audioManager == null)
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Balanced output first, so the device isn't left on one channel.
            audioManager.setParameters("party_channel=off;");
            apStarting = true;
            serverPause();
        } else {
            if (isTransient)
                apStateListening = true;
            else
                balancedChannel = true;
            // Nothing pauses if no server message has arrived yet.
            sendFocusLossPause();
        }
    }

    /**
     * Queues the conversion of path into transferDir + name + ".pcm". On the server, a path in
     * convertingPaths or a missing file instead moves to a neighbouring song on a new thread.
     */
    public void convertMusicToPcm(boolean canDelete, final String path, long... timeStamps) {
        final String tag = "FileTransferTag";
        // Read by serverPlaySpecific to skip a request for the song already playing.
        currentMusicPath = path;
        LogUtils.logDebug(tag, "convertMusicToPcm path:" + path);

        checkPcmConvertExecutor();

        if (convertExecutor == null) {
            LogUtils.logError(tag, "convertMusicToPcm error:pcmConvertExecutor == null");
            return;
        }

        final String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext())
                + path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf("."))
                + ".pcm";

        final boolean fileExist = new File(path).exists();
        // Index of the song last started; comparing it with currentSongIndex gives the direction
        // of the move.
        final int index = indexOfSongPath(currentSongPath);
        // Paths in convertingPaths are not converted again; the server skips onward.
        if (isServer && convertingPaths.contains(path)) {
            LogUtils.logDebug(tag, "convert return. path:" + path + ";convert failed music");
            if (!ExecutorUtils.isAlive(convertExecutor)) {
                LogUtils.logDebug(tag, "convertMusicToPcm return 1 pcmConvertExecutor can't execute");
                return;
            }
            try {
                if (playList != null && playList.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: last started 2, now 3, so moving forward: play the next
                            // one, 4. A backward move skips backward.
                            if (index < currentSongIndex)
                                serverPlayNext();
                            else
                                serverPlayPre();
                        }
                    }).start();
                }
            } catch (Exception e) {
                LogUtils.logError(tag, "convert return. path:" + path + ";err:" + e.getMessage());
                e.printStackTrace();
            }
            return;
        }
        /// nếu phát sai nhạc dưới server (không tìm thấy file) => chuyển bài và thử lại.
        if (isServer && !fileExist) {
            // retryCount counts missing files in a row. With 5 songs the sixth miss stops skipping
            // and resets it.
            retryCount += 1;
            if (playList == null || retryCount > playList.size()) {
                LogUtils.logDebug(tag, "no available music");
                retryCount = 0;
                return;
            }
            if (!ExecutorUtils.isAlive(convertExecutor)) {
                LogUtils.logDebug(tag, "convertMusicToPcm return 2 pcmConvertExecutor can't execute");
                return;
            }
            try {
                if (playList != null && playList.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (index < currentSongIndex)
                                serverPlayNext();
                            else
                                serverPlayPre();
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // reset fail counter trước khi convert mới
        retryCount = 0;

        // 在后台开启线程，转换逻辑
        if (!ExecutorUtils.isAlive(convertExecutor)) {
            LogUtils.logDebug(tag, "convertMusicToPcm return 3 pcmConvertExecutor can't execute");
            return;
        }
        // ConvertToPcmTask gets this controller, so it can use the fields and callbacks.
        convertExecutor.execute(new ConvertToPcmTask(this, pcmPath, tag, path, canDelete, index));
    }

    /**
     * Parses a message string and hands it to the single message thread; messages before the first
     * time sync, or bad JSON, are dropped.
     */
    public void dealWithInstantMsg(final String msg) {
        if (deltaTimeCs == Long.MAX_VALUE) {
            LogUtils.logDebug("ServerMsgTag", "PlayController dealWithInstantMsg return 1 Msg:" + msg);
            return ;
        }
        final JSONObject json;
        try {
            json = new JSONObject(msg);
        } catch (Exception e) {
            LogUtils.logError("ServerMsgTag", "PlayController dealWithInstantMsg return 2 createJsonObj ERR:" + e.getMessage());
            return;
        }
        // Single-thread executor, so two messages never run at once and keep their arrival order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("ServerMsgTag", "PlayController dealWithInstantMsg realDealWithInstantMsg Msg:" + msg);
                // The uuid is read on the worker thread, before the first message needs it as a
                // key.
                if (TextUtils.isEmpty(clientInfoText)) {
                    clientInfoText = DeviceRoleUtils.getDeviceUuid(appContext.getApplicationContext());
                }
                dealWithInstantMsg(json);
            }

        });
    }

    /**
     * Missing file: try the queued next song, else report the error, else find a neighbour.
     * Existing file: start it from scratch unless it is already what is playing.
     */
    public void serverPlaySpecific(Song song) {
        Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path);
        LogUtils.logDebug("PlayController", "serverPlaySpecific");
        if (!new File(song.path).exists()) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 1");
            ToastUtils.postToast(appContext, 2131755112);
            // The queued song is tried once; a missing queued file is reported with close true.
            String fallbackPath = nextSongPath;
            if (fallbackPath != null) {
                if (new File(fallbackPath).exists()) {
                    Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 1.1");
                    serverPlaySpecific(new Song(nextSongPath));
                    nextSongPath = null;
                    Intent intent = new Intent("action_curr_music_repeat_play");
                    intent.putExtra("name_curr_music_repeat_play", 1);
                    appContext.sendBroadcast(intent);
                    return;
                }
                fileCallback.onDeviceStatus(0, nextSongPath, true);
                return;
            }
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 1.2");
            // No queued song: search forward for one that exists.
            playSongOrNext(song, true);
            return;
        }
        int newIndex = playList.indexOf(song);
        // Stopped: start the song without pausing first.
        if (getPlayState() == 14) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 2");
            LogUtils.logDebug("PlayController", "serverPlaySpecific STATUS_STOP newIndex:" + newIndex);
            setPlayState(15);
            playFromStart(newIndex, true, true);
        } else {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 3");
            // Asking for the song that is playing does nothing.
            if (StringUtils.isEqual(song.path, currentMusicPath) && isPlaying()) {
                Log.d("PlayController", "serverPlaySpecific. destination path is already playing. return.");
                return;
            }
            // Same index, and the song is the queued next one: nothing to do.
            if (newIndex == currentSongIndex && song.path.equalsIgnoreCase(nextSongPath)) {
                Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 3.1");
                LogUtils.logDebug("PlayController", "serverPlaySpecific newIndex == mCurrentSong no action");
            } else {
                Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 3.2");
                LogUtils.logDebug("PlayController", "serverPlaySpecific newIndex != mCurrentSong");
                serverCheckAndPause();
                setPlayState(15);
                playFromStart(newIndex, true, true);
            }
        }
    }

    /**
     * Stores the file's hash by path, replacing any earlier value.
     */
    public void saveFileHash(String name, String key) {
        LogUtils.logDebug("PlayController", "saveFileHashStr path:" + name + ";fileHashStr:" + key);
        this.clientParams.put(name, key);
    }

    /**
     * Client only; clientNetUtils must exist, so startUdp has to run first.
     */
    public void sendClientMessage(String message) {
        clientNetUtils.send(message);
    }

    /**
     * Previous index before the given one with wrap-around (0 of 5 gives 4), or a random other
     * index in mode 23. One song gives 0 and an empty list -1.
     */
    public int getPreviousSongIndex(int currentSongIndex) {
        if (playList != null && playList.size() > 0) {
            int getPreviousSongIndex = 0;
            if (playList.size() == 1) {
                LogUtils.logDebug("PlayController", "serverGetPreSongIndexByOld return 0");
                return getPreviousSongIndex;
            }
            int playMode = this.playMode;
            if (playMode != 23) {
                getPreviousSongIndex = (currentSongIndex == 0) ? playList.size() - 1 : currentSongIndex - 1;
            } else {
                Random random = new Random();
                getPreviousSongIndex = currentSongIndex;
                while (getPreviousSongIndex == currentSongIndex) {
                    getPreviousSongIndex = random.nextInt(playList.size());
                }
            }
            if (getPreviousSongIndex < -1) {
                getPreviousSongIndex = -1;
            }
            LogUtils.logDebug("PlayController", "serverGetPreSongIndexByOld return " + getPreviousSongIndex + " ; mCurrentSong:" + this.currentSongIndex + "\nnewPath:" + this.playList.get(getPreviousSongIndex).path + " ; oriPath:" + this.playList.get(this.currentSongIndex).path);
            return getPreviousSongIndex;
        } else {
            LogUtils.logDebug("PlayController", "serverGetPreSongIndexByOld return -1");
            return -1;
        }
    }

    /**
     * Starts a server PCM on pcmExecutor after delayMillis (no wait for 0 or less). It refuses
     * when the executor is gone or a call is active. changeStatus true reports a resume, false a
     * song change.
     */
    void playPcmAfterDelay(final long delayMillis, final String oriPath, final String pcmPath, final boolean changeStatus) {
        LogUtils.logDebug("PlayController", "serverPlayPcmDelay");
        if (!ExecutorUtils.isAlive(this.pcmExecutor)) {
            LogUtils.logDebug("PlayController", "serverPlayPcmDelay return 1");
        } else if (!isIdle()) {
            Log.d("PlayController", "serverPlayPcmDelay return for !isCallStateIdle");
        } else {
            this.pcmExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (delayMillis > 0) {
                        try {
                            Thread.sleep(delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Wait briefly for the converter to register this PCM file
                    if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay !pcmConvertParams.containsKey(pcmPath)");
                        // Up to two 300 ms waits, so at most 600 ms beyond the delay.
                        for (int i = 0; i < 2; i++) {
                            LogUtils.logDebug("PlayController", "pcmConvertParams Sleep times:" + i);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                                break;
                            }
                        }
                        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                            LogUtils.logDebug("PlayController", "!pcmConvertParams.containsKey(pcmPath) PCM data not prepared ,play fail");
                            return;
                        }
                    }
                    // Marks the process as busy before the play starts.
                    setKillAllowed(false);
                    PlayPcmUtils.serverPlayPCM(pcmPath);
                    // currentSongPath changes only once playback really starts.
                    currentSongPath = oriPath;
                    setPlayState(10);
                    // Resume path: the first ever play is reported as a song change, later ones as
                    // a start (12) sent to the guests.
                    if (changeStatus) {
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay mNotifyStatusChanged.notify STATUS_START");
                        if (isServer) {
                            LogUtils.logDebug("PlayController", "主机play耗时 serverResume:" + (SystemClock.elapsedRealtime() - lastActionTime) + "ms");
                        }
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay resume firstPlay:" + autoPlay);
                        if (autoPlay) {
                            LogUtils.logDebug("PlayController", "serverPlayPcmDelay resume 1");
                            autoPlay = false;
                            songChanged(new Song(oriPath), currentSongIndex, autoResume);
                            notifyClientSongChanged(oriPath);
                            return;
                        }
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay resume 2");
                        statusChange(new Song(oriPath), currentSongIndex, 12, new String[0]);
                        notifyClientPlayOrPause(oriPath, 12);
                        return;
                    }
                    // Song change: clears autoPlay so a later resume counts as a plain resume.
                    if (autoPlay) {
                        autoPlay = false;
                    }
                    LogUtils.logDebug("PlayController", "serverPlayPcmDelay mNotifySongChanged.notify");
                    if (isServer) {
                        LogUtils.logDebug("PlayController", "主机play耗时 serverChangeSong:" + (SystemClock.elapsedRealtime() - lastActionTime) + "ms");
                    }
                    songChanged(new Song(oriPath), currentSongIndex, autoResume);
                    notifyClientSongChanged(oriPath);
                }
            });
        }
    }

    /**
     * Stores the position read by getSongStartTimeMs; nothing else uses it.
     */
    public void setPendingSeek(long position) {
        this.lastPlayTimestamp = position;
    }

    /**
     * Like serverPlaySpecific, but it restarts the song even if it is the current one.
     */
    public void playNewPath(Song songInfo) {
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path);
        if (!new File(songInfo.path).exists()) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 1");
            ToastUtils.postToast(appContext, R.string.not_find_folder);
            if (this.nextSongPath != null) {
                if (new File(this.nextSongPath).exists()) {
                    Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 1.1");
                    playNewPath(new Song(this.nextSongPath));
                    this.nextSongPath = null;
                    appContext.sendBroadcast(new Intent("action_curr_music_repeat_play").putExtra("name_curr_music_repeat_play", 1));
                    return;
                }
                // The queued song is missing too: reported with close true.
                fileCallback.onDeviceStatus(0, this.nextSongPath, true);
                return;
            }
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 1.2");
            playSongOrNext(songInfo, true);
            return;
        }
        // -1 here makes playFromStart report an invalid index.
        int newIndex = this.playList.indexOf(songInfo);
        if (getServerPlayState() == 14) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 2");
            LogUtils.logDebug("PlayController", "serverPlaySpecific STATUS_STOP newIndex:" + newIndex);
            setPlayState(15);
            playFromStart(newIndex, true, true);
            return;
        }
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 3");
        LogUtils.logDebug("PlayController", "serverPlaySpecific newIndex != mCurrentSong");
        serverCheckAndPause();
        setPlayState(15);
        playFromStart(newIndex, true, true);
    }

    /**
     * Starts time sync with the server for the given audio and PCM paths; startUdp must have run.
     */
    public void savePcmPath(String audioPath, String pcmPath) {
        clientNetUtils.clientStartTimeSyncWithServerPortsAndServerIp(audioPath, pcmPath);
    }

    /**
     * Starts time sync with the given ports string, e.g. from buildPortsString.
     */
    public void savePcmPath(String ports) {
        clientNetUtils.clientStartTimeSyncWithServerPorts(ports);
    }

    /**
     * Three-file version of deleteSongFiles for clientPlayPcm2. It keeps the source and both PCM
     * files unless names collide, in which case all conversions and files go.
     */
    private void stopPcmConvertAndDeleteFiles(String oriPath, String pcmPath, String bakPath) {
        LogUtils.logDebug("PlayController", "clientStopPcmConvertAndDeleteOtherFileCV2 mIsSameNameSong = " + isSameNameSong + ";musicPath:" + oriPath);
        if (!isSameNameSong) {
            DecodeEngine.getInstance().stopOtherConvertThreads(pcmPath, bakPath);
        } else {
            DecodeEngine.getInstance().stopOtherConvertThreads(new String[0]);
        }
        // Restarts the convert executor, interrupting any conversion task still running.
        stopServerThreadPool();
        if (!isSameNameSong) {
            CollectionUtils.retainKeys(convertStatusMap, pcmPath, bakPath);
        } else {
            removeConvertStatus("all_remove");
        }
        // Files in this list are kept; everything else in the transfer folder is deleted
        List arrayList = new ArrayList();
        if (!isSameNameSong) {
            arrayList.add(oriPath);
            arrayList.add(pcmPath);
            arrayList.add(bakPath);
        }
        // Files outside the list are deleted from the transfer folder; an empty list keeps none.
        FileUtils.clearDirectoryExcept(new File(TransferPaths.getTransferDirPath(appContext.getApplicationContext())), arrayList);
    }

    /**
     * Creates the multicast helper once and starts it once, on the main path when isMain is true.
     */
    public static void initUdpMulticast(boolean isMain) {
        if (apCallbackStatic == null) {
            LogUtils.logDebug("PlayController", "udpTag initUdpMulticastStr step 1");
            apCallbackStatic = new MulticastHelper(appContext);
        }
        if (!apCallbackStatic.hasInit) {
            LogUtils.logDebug("PlayController", "udpTag initUdpMulticastStr step 2");
            apCallbackStatic.start(isMain);
        }
    }

    /**
     * Server play of one song's PCM. It works out the name collision, clears other conversions and
     * files, then converts or plays by status, and records the paths.
     */
    @SuppressLint("LongLogTag")
    private void playPcmFile(String oldMusicPath, String pcmPath, boolean resume) {
        Log.d("PlayController", "serverPlayPcm:musicPath = " + oldMusicPath + "pcmPath = " + pcmPath + "resume = " + resume);
        checkPcmExecutor();
        // Computed before deleteSongFiles reads it and before lastPcmPath is updated at the end.
        isSameNameSong = pcmPath.equals(lastPcmPath) && !oldMusicPath.equals(apName);
        deleteSongFiles(oldMusicPath, pcmPath);
        if (convertStatusMap.get(pcmPath) == null) {
            LogUtils.logDebug("PlayController", "serverPlayPcm null convertMusicToPcm");
            try {
                // No status yet: convert first. resume is passed as canDelete, with a 1000 ms
                // timestamp.
                convertMusicToPcm(resume, oldMusicPath, 1000L);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logError("PlayController", "serverPlayPcm null convertMusicToPcm err:" + e.getMessage()+";musicPath:"+oldMusicPath);
            }
        } else {
            // Still at convertStart: no play is started here.
            if (convertStatusMap.get(pcmPath).equalsIgnoreCase(this.convertStartAction)) {
                LogUtils.logDebug("PlayController", "serverPlayPcm convertStart wait");
            } else if (convertStatusMap.get(pcmPath).equalsIgnoreCase(this.convertProgressAction)) {
                LogUtils.logDebug("PlayController", "serverPlayPcm convertProgress play");
                playPcmAfterDelay(-1, oldMusicPath, pcmPath, resume);
            } else if (convertStatusMap.get(pcmPath).equalsIgnoreCase(this.convertCompleteAction)) {
                LogUtils.logDebug("PlayController", "serverPlayPcm convertComplete play");
                playPcmAfterDelay(-1, oldMusicPath, pcmPath, resume);
            }
        }
        // Recorded even when nothing played, so the next call compares against this song.
        lastPcmPath = pcmPath;
        apName = oldMusicPath;
    }

    /**
     * Broadcasts state 0 (allowed) or 1 (not allowed) only when the value changes; hotspotRunning
     * holds the last value sent.
     */
    private void setKillAllowed(Boolean allow) {
        if (allow) {
            LogUtils.logDebug("PlayController", "allowKill");
            if (this.hotspotRunning) {
                Intent intent = new Intent("com.talriza.wifiplay.state_change");
                intent.putExtra("state", 0);
                intent.putExtra("pkg", "com.talriza.wifiplay");
                Context context = appContext;
                if (context != null) {
                    context.sendBroadcast(intent);
                    LogUtils.logDebug("PlayController", "allowKill:sendBroadcast");
                }
                this.hotspotRunning = false;
            }
            return;
        }
        LogUtils.logDebug("PlayController", "!allowKill");
        if (!this.hotspotRunning) {
            Intent intent2 = new Intent("com.talriza.wifiplay.state_change");
            intent2.putExtra("state", 1);
            intent2.putExtra("pkg", "com.talriza.wifiplay");
            Context context2 = appContext;
            if (context2 != null) {
                context2.sendBroadcast(intent2);
                LogUtils.logDebug("PlayController", "!allowKill:sendBroadcast");
            }
            this.hotspotRunning = true;
        }
    }

    /**
     * Marks the server pause and pauses only when playing, passing the message so the notification
     * can show its song.
     */
    private void pauseForServerMessage(JSONObject message) {
        LogUtils.logDebug("PlayController", "clientPauseForServerMsg start");
        this.isPaused2 = true;
        if (this.playState == 10) {
            LogUtils.logDebug("PlayController", "clientPauseForServerMsg if");
            realClientPause("clientPauseForServerMsg", message.toString());
        } else {
            LogUtils.logDebug("PlayController", "clientPauseForServerMsg else");
        }
    }

    /**
     * args[0] is the pause type and args[1], when present, the message JSON. The type decides how
     * refreshNotification rebuilds the client notification.
     */
    private void realClientPause(String... args) {
        LogUtils.logDebug("PlayController", "realClientPause start");
        // Start time for the pause-cost log in pausePcm.
        this.clientPauseStart = SystemClock.elapsedRealtime();
        this.serviceCallback.updatePlaybackState();
        pausePcm();
        this.playState = 13;
        // A focus-loss pause reports the message's song; other pauses report null.
        if ("clientPauseForAudioFocusLoss".equalsIgnoreCase(args[0])) {
            statusChange(new Song(getPcmPathFromJson(args[1])), this.currentSongIndex, 14, args);
        } else {
            statusChange(null, this.currentSongIndex, 14, args);
        }
    }

    /**
     * Creates the notification manager on first use, registering its receiver, or switches its
     * role. Then builds a notification from the four given lines.
     */
    public Notification createNotification2(boolean isServer, String line1, String line2, String line3, String line4) {
        Log.d("TagNotification", "PlayController createNotification");
        if (this.focusManager == null) {
            this.focusManager = new PlayNotificationManager(appContext, this.aidlCallback, isServer);
            this.focusManager.registerReceiver();
        } else {
            this.focusManager.setServerPlayer(isServer);
        }
        return this.focusManager.createNotification(line1, line2, line3, line4);
    }

    /**
     * Same manager handling, then an updated notification without song details.
     */
    public Notification createDefaultNotification(boolean isServer) {
        Log.d("TagNotification", "PlayController createNotification only params isServer");
        if (this.focusManager == null) {
            this.focusManager = new PlayNotificationManager(appContext, this.aidlCallback, isServer);
            this.focusManager.registerReceiver();
        } else {
            this.focusManager.setServerPlayer(isServer);
        }
        return this.focusManager.updateNotification();
    }

    /**
     * A value other than Long.MAX_VALUE lets server messages through.
     */
    public void saveDeltaTime(long deltaTime) {
        LogUtils.logDebug("PlayController", "saveDeltaTimeCS deltaTimeCS:" + deltaTime);
        deltaTimeCs = deltaTime;
    }

    /**
     * Starts the song at index from the beginning: metadata, focus and play state first, then
     * playPcmFile converts or plays it. A bad index or a missing file is reported and a toast
     * shown.
     */
    public void playFromStart(int index, boolean autoStart, boolean report) {
        LogUtils.logDebug("PlayController", "serverPlayFromStart");
        // Out of range: reported with a null path.
        if (this.playList == null || this.playList.size() <= 0 || this.playList.size() <= index || index < 0) {
            this.fileCallback.onDeviceStatus(index, null, report);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Toast needs a Looper on the calling thread; a new thread is given one just
                    // for this toast.
                    Looper.prepare();
                    Toast.makeText(PlayController.appContext, PlayController.appContext.getText(R.string.not_find_folder), 0).show();
                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }).start();
            return;
        }
        // Index is stored before the file check, so a missing file still moves the current
        // position.
        this.currentSongIndex = index;
        String str = this.playList.get(this.currentSongIndex).path;
        if (new File(str).exists()) {
            try {
                this.serviceCallback.updateMetadataForPath(str);
            } catch (Exception unused) {
            }
            this.serviceHelper.requestFocus();
            this.apStarting = false;
            try {
                this.serviceCallback.updatePlaybackState();
            } catch (Exception e) {
                LogUtils.logError("PlayController", "serverPlayFromStart updatePlaybackState err:" + e.getMessage());
                e.printStackTrace();
            }
            // resume false: playPcmAfterDelay reports a song change.
            playPcmFile(str, TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + str.substring(str.lastIndexOf(File.separator) + 1, str.lastIndexOf(".")) + ".pcm", false);
            return;
        }
        // File missing: reported with its path.
        this.fileCallback.onDeviceStatus(index, str, report);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(PlayController.appContext, PlayController.appContext.getText(R.string.not_find_folder), 0).show();
                Looper.loop();
                Looper.myLooper().quit();
            }
        }).start();
    }

    /**
     * Stops call-state updates; activeCount keeps its last value.
     */
    public void stopPhoneStateListening() {
        if (this.telephonyManager != null && this.phoneStateListener != null) {
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Stores a uuid's stereo channel, replacing any old value. If the uuid is this device's, the
     * channel is applied at once.
     */
    public int putSongIndex(String key, int index) {
        if (hashIntMap == null) {
            hashIntMap = new HashMap<>();
        }
        removeIndexCache(key);
        hashIntMap.put(key, index);
        // Only this device's own entry changes its audio output.
        if (key.equalsIgnoreCase(DeviceRoleUtils.getDeviceUuid(appContext))) {
            setStereoChannel(index);
        }
        return index;
    }

    /**
     * Plays the song if its file exists. Otherwise it looks for a neighbour, forward when
     * preferAnother is true and backward when false. A list of one or fewer songs, or an unknown
     * song, does nothing.
     */
    public void playSongOrNext(Song song, boolean preferAnother) {
        LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother. ");
        if (new File(song.path).exists()) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file Exist.");
            serverPlaySpecific(song);
            return;
        }
        LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file is not Exist. and the file path is:" + song.path);
        if (this.playList == null || this.playList.size() <= 1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return mPlayList's size is too short");
            return;
        }
        int indexOf = this.playList.indexOf(song);
        if (indexOf == -1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return specificIndex is -1->1");
        } else if (preferAnother) {
            playSpecificOrAnother(indexOf);
        } else {
            playSpecificOrNeighbor(indexOf);
        }
    }

    public void setPreviousSongPath(String path) {
        previousSongPath = path;
    }

    public void setPcmVersion(int version) {
        pcmVersion = version;
    }

    /**
     * Foreground notification for the server: song details when known, the default one otherwise.
     * PlayService.instance must exist.
     */
    private void serverSetPlayServiceForeground(SongInfo info) {
        LogUtils.logDebug("TagNotification", "PlayController serverSetPlayServiceForeground");
        Notification notification = info != null
                ? createNotification2(isServer, info.getData(), info.getTitle(), info.getArtist(), info.getAlbum_path())
                : createDefaultNotification(isServer);
        LogUtils.logDebug("TagNotification", "PlayController serverSetPlayServiceForeground execute");
        PlayService.instance.startForeground(4627, notification);
    }

    /**
     * Listeners get action_curr_music_play_completely with is_clear.
     */
    private void sendPlayCompletelyBroadcast(Boolean isClear) {
        Intent intent = new Intent("action_curr_music_play_completely");
        intent.putExtra("is_clear", isClear);
        appContext.sendBroadcast(intent);
    }

    /**
     * Builds the client notification on a new thread, shows it in the foreground and saves what it
     * shows in apInfo.
     */
    private void clientShowAndSaveNotification(final String data, final String title, final String artist,
                                               final String albumPath, final boolean playing) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock keeps two threads from both creating a notification manager.
                synchronized (PlayController.this.lock) {
                    if (PlayController.this.focusManager == null) {
                        LogUtils.logDebug("TestNotification", "clientShowAndSaveNotification create PlayNotifyManager");
                        PlayController.this.focusManager = new PlayNotificationManager(PlayController.appContext,
                                PlayController.this.aidlCallback, PlayController.this.isServer);
                        PlayController.this.focusManager.registerReceiver();
                    } else {
                        PlayController.this.focusManager.setServerPlayer(PlayController.this.isServer);
                    }
                }
                Notification notification = PlayController.this.clientCreateNotification(playing, title, artist, albumPath, data);
                LogUtils.logDebug("TagNotification", "PlayController clientShowAndSaveNotification 1");
                if (notification != null) {
                    LogUtils.logDebug("TagNotification", "PlayController clientShowAndSaveNotification 2");
                    // PlayService.instance must exist once a notification is built.
                    PlayService.instance.startForeground(4627, notification);
                    PlayController controller = PlayController.this;
                    // Remember what is shown so the notification can be rebuilt on a play state change
                    controller.apInfo = controller.new ApInfo(data, title, artist, albumPath,
                            controller.focusManager.isShowPauseIcon());
                } else {
                    LogUtils.logDebug("TagNotification", "PlayController clientShowAndSaveNotification null!!");
                }
            }
        }).start();
    }

    /**
     * Replaces the path of the first entry with musicPath; nothing happens when it isn't in the
     * list.
     */
    public void updateSpecificMusicPath(String musicPath, String path) {
        int index = indexOfSongPath(musicPath);
        if (index >= 0) {
            playList.get(index).path = path;
            Log.d("QueryLinkedMusicTag", "updateSpecificMusicPath. setNewPath:" + path);
        }
    }

    /**
     * useSaved: rebuild from apInfo, and only when the play flag changes. Otherwise show info,
     * which may be null, in which case nothing happens.
     */
    private void clientSetPlayServiceForeground(boolean useSaved, boolean playing, @Nullable SongInfo info) {
        LogUtils.logDebug("TagNotification", "PlayController clientSetPlayServiceForeground  " + useSaved + "  " + playing);
        if (useSaved) {
            ApInfo saved = apInfo;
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
     * Creates or reuses the manager and builds a notification with the play flag and the song
     * details.
     */
    public Notification clientCreateNotification(boolean playing, String title, String artist, @Nullable String albumPath, @NonNull String data) {
        Log.d("TagNotification", "PlayController clientCreateNotification");
        PlayNotificationManager manager = focusManager;
        if (manager == null) {
            LogUtils.logDebug("TestNotification", "clientCreateNotification create PlayNotifyManager");
            focusManager = new PlayNotificationManager(appContext, aidlCallback, isServer);
            focusManager.registerReceiver();
        } else {
            manager.setServerPlayer(isServer);
        }
        return focusManager.createNotificationForServer(playing, title, artist, albumPath, data);
    }

    /**
     * Client pauses keep the saved notification with the pause state. Otherwise the notification
     * shows the given song, scanning the file on the server when it has no metadata.
     */
    private void refreshNotification(Song song, String... pauseTypes) {
        LogUtils.logDebug("TagNotification", "PlayController refreshNotification");
        // Pause types are handled only on a client; on the server the song branch below runs.
        if (pauseTypes != null && pauseTypes.length > 0 && !isServer) {
            String pauseType = pauseTypes[0];
            if (pauseType.equalsIgnoreCase("clientPauseForAudioFocusLoss")) {
                if (apInfo != null) {
                    LogUtils.logDebug("TagNotification", "clientNotificationBean");
                    clientSetPlayServiceForeground(true, false, null);
                }
                return;
            }
            // Server pause: keep the saved notification if it shows the same song; otherwise show
            // the server's song if this client can play it, else keep the saved one.
            if (pauseType.equalsIgnoreCase("clientPauseForServerMsg")) {
                if (apInfo != null) {
                    // The transfer-dir path of the message's fileName, compared with the saved
                    // source path.
                    String musicPath = getPcmPathFromJson(pauseTypes[1]);
                    if (musicPath.equalsIgnoreCase(apInfo.data)) {
                        LogUtils.logDebug("TagNotification", "musicPath");
                        clientSetPlayServiceForeground(true, false, null);
                    } else if (isClientBehind(pauseTypes[1])) {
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
        // No song to show: a null song returns here.
        if (song == null) {
            LogUtils.logDebug("TagNotification", "refreshNotification return 1 isServer:" + isServer);
            return;
        }
        try {
            if (PlayService.instance != null) {
                if (apController == null) {
                    apController = MediaManager.getInstance();
                }
                // Server: show what is known now; if nothing, scan the file and show it once
                // found.
                if (isServer) {
                    SongInfo info = readSongInfo(song.path);
                    serverSetPlayServiceForeground(info);
                    if (info == null) {
                        LogUtils.logDebug("PlayController",
                                "refreshNotification serverSetPlayServiceForeground isServer:" + isServer);
                        // Unknown to the media store yet: scan the file and show its info once found
                        MediaScannerConnection.scanFile(appContext, new String[]{new File(song.path).getAbsolutePath()},
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                SongInfo info = PlayController.this.apController.getSpecificSongInfo(PlayController.appContext, uri);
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
                    // Client: no scan; a file without metadata changes nothing.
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

    /**
     * Reports a state code (12 started, 14 paused) to the listener, refreshes the notification for
     * it, and on a client records the song name when it starts.
     */
    private void statusChange(Song song, int index, int state, String... pauseTypes) {
        LogUtils.logDebug("TagNotification", "PlayController statusChange");
        // A client copies the cached duration into the song first.
        if (!isServer && song != null && cachedLengths.containsKey(song.path)) {
            song.duration = cachedLengths.get(song.path);
            LogUtils.logDebug("PlayController", "statusChange path:" + song.path + ";duration:" + song.duration);
        }
        songCallback.onSongProgress(song, index, state);
        refreshNotification(song, pauseTypes);
        // State 12 on a client needs a song, since song.path is read here.
        if (!isServer && state == 12) {
            currentSongName = song.path;
        }
    }

    /**
     * Reports a new song to the listener and the notification. A null song is accepted only on the
     * server, since the client branch reads song.path.
     */
    private void songChanged(Song song, int index, boolean changed) {
        LogUtils.logDebug("TagNotification", "PlayController songChanged; index:" + index);
        if (!isServer && cachedLengths.containsKey(song.path)) {
            song.duration = cachedLengths.get(song.path);
            LogUtils.logDebug("PlayController", "songChanged path:" + song.path + ";duration:" + song.duration);
        }
        songChangeListener.onSongChanged(song, index, changed);
        refreshNotification(song, new String[0]);
        if (!isServer) {
            currentSongName = song.path;
        }
    }

    /**
     * Server seek to mills in the song now playing. The byte offset is bytes per ms times mills. A
     * PCM not yet that long plays from its end when it covers at least 99.9% of the offset.
     */
    public void serverSeek(String musicPath, long mills) {
        LogUtils.logDebug("PlayController", "ServerSeek start musicPath:" + musicPath + ";mills:" + mills);
        String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext())
                + musicPath.substring(musicPath.lastIndexOf(File.separator) + 1, musicPath.lastIndexOf(".")) + ".pcm";
        // Seeks only within the song now playing; other paths are ignored.
        if (pcmPath.equals(PlayPcmUtils.currPcmPath)) {
            serviceHelper.requestFocus();
            serviceCallback.updatePlaybackState();
            // Example: 176.4 bytes per ms × 30000 ms = 5,292,000 bytes.
            long bytesCount = (long) (getGainBytesPerMill(pcmPath) * mills);
            long pcmLength = FileUtils.getFileSize(PlayPcmUtils.currPcmPath);
            if (pcmLength >= bytesCount) {
                LogUtils.logDebug("PlayController",
                        "ServerSeek execute musicPath:" + musicPath + ";mills:" + mills + ";bytesCount:" + bytesCount);
                PlayPcmUtils.serverPlayPCM(PlayPcmUtils.currPcmPath, bytesCount);
                setPlayState(10);
                statusChange(new Song(musicPath), currentSongIndex, 12, new String[0]);
            } else {
                // A pcm that covers nearly the whole offset is played from its end
                float percent = pcmLength * 1.0F / bytesCount;
                // Example: 5,290,000 of 5,292,000 bytes is above 0.999, so play from the file's
                // end; 5,000,000 is not, so nothing happens.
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

    /**
     * Records the headset and shows a toast (string resource) when a headset is plugged in, the
     * server isn't paused for focus loss, and this device's channel isn't balanced. Returns the
     * given value.
     */
    public boolean setHeadsetInside(Boolean inside) {
        LogUtils.logDebug("PlayController", "isHeadsetInside:" + inside + " ;serverPauseForAudioFocusLoss:" + apStarting);
        headsetInside = inside;
        if (inside && !apStarting && getStereoChannel(DeviceRoleUtils.getDeviceUuid(appContext)) != 0) {
            ToastUtils.postToast(appContext, 2131755229);
        }
        return inside;
    }

    /**
     * Without a focus-loss pause it stores and applies the channel for device unless it is already
     * set. During such a pause it resets a non-balanced channel to balanced.
     */
    public void changeStereoChannel(String device, int channel) {
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService("audio");
        }
        if (!balancedChannel && !apStateListening) {
            if (getStereoChannel(device) == channel) {
                return;
            }
            saveStereoChannel(device, channel);
            applyStereoChannel(channel);
        } else if (getStereoChannel(device) != 0) {
            saveStereoChannel(device, 0);
            audioManager.setParameters("party_channel=off;");
            LogUtils.logDebug("PlayController",
                    "\u7126\u70b9\u4e22\u5931\u4e14\u4e0d\u662f\u5e73\u8861\u58f0\u9053\uff0cstereo trun to BANANCE");
        }
    }

    // The channel chosen for each audio output device, kept in the app's preferences; 0 = balanced.
    private int getStereoChannel(String device) {
        // Stored channel per device, kept in the app's preferences; 0 when none is stored.
        return new PreferenceHelper(appContext).getInt2(device, 0);
    }

    private void saveStereoChannel(String device, int channel) {
        new PreferenceHelper(appContext).putInt(device, channel);
    }

    /**
     * Sends the emoji to the server through the client helper; nothing happens without a helper.
     */
    public void clientNotifyServerPlayEmoji(EmojiInfo info) {
        if (clientNetUtils != null) {
            Log.d("ClientEmojiTag", "PlayController clientNetUtils.clientNotifyServerPlayEmoji");
            clientNetUtils.clientNotifyServerPlayEmoji(info);
        } else {
            Log.d("ClientEmojiTag", "PlayController clientNetUtils.clientNotifyServerPlayEmoji return for no utils");
        }
    }

    /**
     * Sends the song request to the server; nothing happens without a client helper.
     */
    public void clientChooseSong(String musicPath, String title, String artist, long duration) {
        if (clientNetUtils != null) {
            Log.d("ChooseSongTag", "PlayController clientNetUtils.clientChooseSong");
            clientNetUtils.clientChooseSong(musicPath, title, artist, duration);
        } else {
            Log.d("ChooseSongTag", "PlayController clientNetUtils.clientChooseSong return for no utils");
        }
    }

    /**
     * Replies to a guest's song request through ServerNetUtils; nothing happens without it.
     */
    public void serverReplyClientChooseSong(ChooseSongInfo info) {
        if (pcmPlayer != null) {
            Log.d("ChooseSongTag", "PlayController serverNetUtils.serverReplyClientChooseSong");
            pcmPlayer.replyChooseSong(info);
        } else {
            Log.d("ChooseSongTag", "PlayController serverNetUtils.serverReplyClientChooseSong return for no utils");
        }
    }

    public int getPlayMode(int mode) {
        return 1;
    }

    /**
     * Maps call states to activeCount: 0 idle, 1 ringing, 2 off-hook, matching TelephonyManager's
     * codes. Other values are only logged.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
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
                // Back to idle: clearing the transient-loss flag too lets togglePlayStatus work
                // again.
                LogUtils.logDebug("ShowPhoneState", "state : TelephonyManager.CALL_STATE_IDLE");
                PlayController controller = PlayController.this;
                controller.activeCount = 0;
                controller.apStateListening = false;
            }
        }
    }
}
