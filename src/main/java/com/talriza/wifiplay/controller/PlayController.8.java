package com.talriza.wifiplay.controller;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.PartyConfig;
import com.VolumeClientService;
import com.VolumeService;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.AppManager;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.NetUtils;
import com.talriza.wifiplay.utils.PlayListener;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.MulticastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.json.JSONObject;

/**
 * Holds the playlist and play state, handles hotspot or Wi-Fi setup messages, converts songs to
 * PCM and passes events to the listeners given to the constructor.
 */
public class PlayController {
    private static Context appContext;

    public static long deltaTimeCs;
    private final AudioFocusCallback boolStateCallback;
    public static MulticastHelper apCallbackStatic;
    public int currentSongIndex = 0;
    /**
     * Single calls are synchronized, but iterating over the list needs a block synchronized on the
     * list.
     */
    public List<Song> playList = Collections.synchronizedList(new ArrayList<>());
    // Truyền vào từ service
    private final AudioFocusManager serviceHelper;
    /// ================= Callback =================
    private final SongProgressListener songCallback;
    private final SongChangeListener songChangeListener;
    private final PlayController.ErrorListener fileCallback;
    private final MediaSessionManager serviceCallback;
    private final StateCallback mediaCallback;
    // Trạng thái cơ bản
    public boolean isServer = true;
    private int retryCount = 0;
    private int playState;
    // Tên WiFi/hotspot hiện tại
    private String apSsid = null;
    private String apPassword = null;
    private String serverIp = null;
    private boolean hasPassword = true;

    private int apMode = 0;
    private int downloadProgress = -1;

    private int pendingIndex = -1;

    private int focusState = -1;
    private int dataState = -1;
    private String pendingPath = null;
    private ReentrantReadWriteLock rwLock;
    Lock readLock;
    private String currentSongPath = null;

    private JSONObject lastInstantMsg;

    private Handler apHandler;

    private boolean apReady;
    private Object lock;
    int activeCount;
    private final ServerEventListener clientCallback;
    private final ApStateListener apCallback;
    private final PlaybackListener playEventListener;
    private final PositionListener byteCallback;
    final ProgressListener progressCallback;
    private final EmojiListener emojiCallback;
    private final ChooseSongListener chooseSongCallback;
    private final FileListener convertDataCallback;
    private boolean autoPlay;
    private String playingPath;
    private VolumeService volumeService;
    private AppManager appManager;
    private PlayListener playListener;
    private VolumeClientService volumeClientService;

    private PlayController(Context context ,AudioFocusManager aidlService, MediaSessionManager cb, SongProgressListener songCallback,
                           SongChangeListener songChangeListener, PlayController.ErrorListener fileCallback, StateCallback stateCallback,
                           AudioFocusCallback boolCallback,
                           ServerEventListener clientCallback, PlayController.PlaybackListener playCallback,
                           PlayController.PositionListener byteCallback, PlayController.ApStateListener apCallback,
                           PlayController.ProgressListener progressCallback, PlayController.EmojiListener emojiCallback,
                           PlayController.ChooseSongListener chooseCallback, PlayController.FileListener convertCallback) {
        new ThreadPoolExecutor(0, Integer.MAX_VALUE, 2000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
        // A fair lock grants access in request order.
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
                if (msg.what == handlerCreateMsg) {
                    serverIp = getLocalIp2();
                    LogUtils.logDebug(tag, "openAp handlerTest serverIp:" + serverIp);
                    // For message 2018, obj must be a WifiConfiguration. A null obj throws at
                    // config.SSID.
                    WifiConfiguration config = (WifiConfiguration) msg.obj;
                    // apMode is 2 when values come from a hotspot configuration and 1 when they
                    // come from the current Wi-Fi connection.
                    apMode = 2;
                    apSsid = config.SSID;
                    apPassword = config.preSharedKey;
                    LogUtils.logDebug(tag, "openAp handlerTest SSID:" + apSsid + ";preSharedKey:"
                            + (TextUtils.isEmpty(apPassword) ? "" : "***"));
                    if (apCallback != null) {
                        // Without a local IP, the no-IP callback is used so listeners get no null
                        // address.
                        if (serverIp != null)
                            apCallback.onApStarted(apMode, apSsid, apPassword, serverIp, true);
                        else
                            apCallback.onApStartedNoIp(apMode, apSsid, apPassword, true);
                    }
                    apHasCreate = true;
                    LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp handleMessage");
                    trySendInstantMsgTimerUdp();
                    ToastUtils.showToast(2131755161);
                    PartyConfig.hotspotConfig = config;
                } else if (msg.what == handlerDestoryMsg) {
                    serverIp = NetUtils.getIpAddress(appContext);
                    apSsid = NetUtils.getSsid(appContext);
                    hasPassword = NetUtils.isSecuredWifi(appContext);
                    // A joined network's password is not known here, so it is left empty and
                    // hasPassword tells whether the network is secured.
                    apPassword = "";
                    apMode = 1;
                    LogUtils.logDebug(tag, "openAp handlerTest SSID:" + apSsid + ";preSharedKey:" + apPassword + ":haspsd:" + hasPassword);
                    apCallback.onApStarted(apMode, apSsid, apPassword, serverIp, hasPassword);
                    ToastUtils.showToast(2131755162);
                    startSendTimer();
                }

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
        // The controller starts in state 14 with auto play on.
        this.playState = 14;
        this.autoPlay = true;
        // apCallbackStatic is static, so it is shared by every instance. It is replaced only when
        // UDP is ready.
        if(isUdpReady())
            apCallbackStatic = new MulticastHelper(context);
        // The receiver is registered last, after every listener and field above has been assigned.
        registerApStateReceiver();
    }

    /**
     * On the server, losing focus turns the party channel off and pauses everyone. A client only
     * records whether the loss is transient and asks for a pause.
     */
    public void audioFocusLoss(boolean isTransient) {
        LogUtils.logDebug("AudioFocusManager", "PlayController audioFocusLoss. isServer:" + isServer + "; isTransient:" + isTransient);
        if (isServer) {
            // AudioManager is fetched lazily, on first use.
            if (audioManager == null)
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setParameters("party_channel=off");
            // This is set before serverPause runs, so it is already true during the pause.
            apStarting = true;
            serverPause();
        } else {
            // The flag is set before the pause request is sent, so it is already in place when the
            // request is handled.
            if (isTransient)
                apStateListening = true;
            else
                balancedChannel = true;
            sendPauseForAudioFocusLoss();
        }
    }
    public void convertMusicToPcm(boolean canDelete, final String path, long... timeStamps) {
        final String tag = "FileTransferTag";
        // This is recorded before any early return, so it holds the requested path even when no
        // conversion starts.
        currentSongPath = path;
        LogUtils.logDebug(tag, "convertMusicToPcm path:" + path);

        ensurePcmConvertExecutor();

        if (pcmConvertExecutor == null) {
            LogUtils.logError(tag, "convertMusicToPcm error:pcmConvertExecutor == null");
            return;
        }

        // The output is the transfer directory plus the file's base name with ".pcm". For example,
        // "/sdcard/Music/a.mp3" gives "<transfer dir>a.pcm". The path must contain a '.' after its
        // last separator; otherwise substring throws.
        final String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext())
                + path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf("."))
                + ".pcm";

        final boolean fileExist = new File(path).exists();
        final int index = indexOfSongPath(playingPath);
        // On the server, a path listed in convertingPaths is skipped rather than converted again.
        if (isServer && convertingPaths.contains(path)) {
            LogUtils.logDebug(tag, "convert return. path:" + path + ";convert failed music");
            if (!ExecutorUtils.isAlive(pcmConvertExecutor)) {
                LogUtils.logDebug(tag, "convertMusicToPcm return 1 pcmConvertExecutor can't execute");
                return;
            }
            try {
                if (playList != null && playList.size() > 0) {
                    // The skip runs on its own thread, so this call returns before the
                    // neighbouring song starts.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // index is the position of playingPath, not of path. When it lies
                            // before currentSongIndex the skip goes forward, otherwise backward,
                            // so the skip follows the direction the user moved in.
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
            // retryCount counts consecutive missing files on the server and caps them at the
            // playlist size. With 3 songs that are all missing, calls 1 to 3 each skip to a
            // neighbour and the 4th call resets the count and stops, so skipping cannot loop
            // forever.
            retryCount += 1;
            if (playList == null || retryCount > playList.size()) {
                LogUtils.logDebug(tag, "no available music");
                retryCount = 0;
                return;
            }
            if (!ExecutorUtils.isAlive(pcmConvertExecutor)) {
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
        if (!ExecutorUtils.isAlive(pcmConvertExecutor)) {
            LogUtils.logDebug(tag, "convertMusicToPcm return 3 pcmConvertExecutor can't execute");
            return;
        }
        pcmConvertExecutor.execute(new ConvertToPcmTask(this, pcmPath, tag, path, canDelete, index));
    }
    /**
     * This pool is created by ensurePcmConvertExecutor and stays null until then.
     */
    ThreadPoolExecutor pcmConvertExecutor = null;
    private boolean apRunning = false;
    private boolean balancedChannel = false;
    private boolean apStateListening = false;
    public AudioManager audioManager;

    Set<String> convertingPaths = new HashSet<>();
    boolean apStarting = false;

    private Boolean apHasCreate = null;
    private Boolean apHasEnabled = null;
    public Boolean headsetInside = false;

    private String nextSongPath = null;
    private String previousSongPath = null;

    ThreadPoolExecutor clientPcmPool = null;

    String clientInfoText = "";
    public void dealWithInstantMsg(final String msg) {
        // While deltaTimeCs holds Long.MAX_VALUE, every instant message is dropped before parsing.
        if (deltaTimeCs == Long.MAX_VALUE) {
            LogUtils.logDebug("ServerMsgTag", "PlayController dealWithInstantMsg return 1 Msg:" + msg);
            return ;
        }
        // JSON is parsed on the caller's thread, so malformed text is rejected without reaching
        // the executor.
        final JSONObject json;
        try {
            json = new JSONObject(msg);
        } catch (Exception e) {
            LogUtils.logError("ServerMsgTag", "PlayController dealWithInstantMsg return 2 createJsonObj ERR:" + e.getMessage());
            return;
        }
        // A single-thread executor handles messages one at a time in arrival order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("ServerMsgTag", "PlayController dealWithInstantMsg realDealWithInstantMsg Msg:" + msg);
                // The device UUID is looked up once on the worker thread and then reused.
                if (TextUtils.isEmpty(clientInfoText)) {
                    clientInfoText = DeviceRoleUtils.getDeviceUuid(appContext.getApplicationContext());
                }
                realDealWithInstantMsg(json);
            }

        });
    }
    ExecutorService executor;

    public void serverPlaySpecific(Song song) {
        Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path);
        LogUtils.logDebug("PlayController", "serverPlaySpecific");
        // A missing file falls back to nextSongPath when that file exists. When nextSongPath is
        // set but also missing, the error listener is called. When nothing is set, the song goes
        // to handleMissingSong.
        if (!new File(song.path).exists()) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 1");
            ToastUtils.showToastWithContext(appContext, 2131755112);
            String fallbackPath = nextSongPath;
            if (fallbackPath != null) {
                if (new File(fallbackPath).exists()) {
                    Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 1.1");
                    // The recursion ends because the fallback file exists. nextSongPath is cleared
                    // only after the nested call returns, so that call still sees the old value.
                    serverPlaySpecific(new Song(nextSongPath));
                    nextSongPath = null;
                    Intent intent = new Intent("action_curr_music_repeat_play");
                    intent.putExtra("name_curr_music_repeat_play", 1);
                    appContext.sendBroadcast(intent);
                    return;
                }
                fileCallback.onFileError(0, nextSongPath, true);
                return;
            }
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 1.2");
            handleMissingSong(song, true);
            return;
        }
        // This is -1 when the song is not in playList, and it is passed to playSongAt as is.
        int newIndex = playList.indexOf(song);
        // 14 is the state the constructor starts in. From it the song starts directly, without
        // stopping a current song first.
        if (getPlayState() == 14) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 2");
            LogUtils.logDebug("PlayController", "serverPlaySpecific STATUS_STOP newIndex:" + newIndex);
            setPlayState(15);
            playSongAt(newIndex, true, true);
        } else {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 3");
            // A request for the path that is already playing does not restart it.
            if (StringUtils.isEqual(song.path, currentSongPath) && isPlaying()) {
                Log.d("PlayController", "serverPlaySpecific. destination path is already playing. return.");
                return;
            }
            // Same index and a path equal to nextSongPath, ignoring case, leaves playback
            // untouched.
            if (newIndex == currentSongIndex && song.path.equalsIgnoreCase(nextSongPath)) {
                Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 3.1");
                LogUtils.logDebug("PlayController", "serverPlaySpecific newIndex == mCurrentSong no action");
            } else {
                Log.d("QueryLinkedMusicTag", "PlayController serverPlaySpecific. path:" + song.path + " ; 3.2");
                LogUtils.logDebug("PlayController", "serverPlaySpecific newIndex != mCurrentSong");
                stopCurrentSong();
                setPlayState(15);
                playSongAt(newIndex, true, true);
            }
        }
    }

    /**
     * Holds connection details as given, with no checks.
     */
    class ApInfo {
        public String ssid;
        public String password;
        public String serverIp;
        public String deviceName;
        public boolean hasPassword;

        public ApInfo(String ssid, String password, String serverIp, String deviceName, boolean hasPassword) {
            this.ssid = ssid;
            this.password = password;
            this.serverIp = serverIp;
            this.deviceName = deviceName;
            this.hasPassword = hasPassword;
        }
    }

    public interface PositionListener {
        void onPosition(long current, long total);
    }

    public interface StateCallback {
        void onPcmState(boolean success, int what, int param);
    }

    public interface AudioFocusCallback {
        void onStateChanged(boolean state);
    }

    public interface SongProgressListener {
        void onSongProgress(Song song, int first, int second);
    }

    public interface SongChangeListener {
        void onSongChanged(Song song, int index, boolean flag);
    }

    public interface ErrorListener {
        void onFileError(int code, String path, boolean flag);
    }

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

    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo item);
        void onChooseSongRemoved(ChooseSongInfo item);
        void onChooseSongAccepted(ChooseSongInfo item);
        void onChooseSongCleared(ChooseSongInfo item);
    }

    public interface FileListener {
        void onFileEvent(@NonNull String owner, @NonNull String name, long size);
    }
    public interface ProgressListener {
        void onProgress(String eventParam, float eventValue, int emsg);
    }
}
