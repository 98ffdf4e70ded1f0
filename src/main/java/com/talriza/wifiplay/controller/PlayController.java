package com.talriza.wifiplay.controller;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.HotspotConfigHolder;
import com.PartyConnection;
import com.PartySession;
import com.PlaybackListener;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.ClientInfoList;
import com.talriza.wifiplay.receiver.BaseBroadcastReceiver;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.PlayListener;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.MulticastHelper;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.talriza.wifiplay.utils.NetUtils;
import com.talriza.wifiplay.utils.ServerNetUtils;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.manager.PlayNotificationManager;
import com.talriza.wifiplay.room.SongRepository;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.json.JSONObject;

public class PlayController {

    /**
     * Plain holder for hotspot details; the constructor stores its five arguments as given, with
     * no checks or copies.
     */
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

    public interface ProgressListener {
        void onProgress(String path, float progress, int state);
    }

    public interface TimeListener {
        void onTime(long current, long total);
    }

    public interface ApCallback {
        void onApStarted(int mode, String ssid, String password, String ip, boolean hasPassword);

        void onApStartedNoIp(int mode, String ssid, String password, boolean hasPassword);
    }

    public interface PlaybackStateListener {
        void onStarted();

        void onStopped();
    }

    public interface ClientEventListener {
        void onEvent(String event, String value);

        void onConnected();

        void onDisconnected();

        void onConnecting();

        void onClosed();
    }

    public interface SwitchListener {
        void onSwitch(boolean enabled);
    }

    public interface StateListener {
        void onStateChanged(boolean active, int state, int extra);
    }

    public interface StatusListener {
        void onStatus(int code, String message, boolean success);
    }

    public interface SongStateListener {
        void onSongState(Song song, int index, boolean playing);
    }

    public interface SongProgressListener {
        void onSongProgress(Song song, int index, int progress);
    }

    public interface MessageListener {
        void onMessage(@NonNull String key, @NonNull String value, long time);
    }

    public interface ChooseSongListener {
        void onChooseAdded(ChooseSongInfo info);

        void onChooseRemoved(ChooseSongInfo info);

        void onChooseUpdated(ChooseSongInfo info);

        void onChooseFinished(ChooseSongInfo info);
    }

    public interface EmojiCommandListener {
        void onEmojiCommand(EmojiCommand command);
    }

    private static Context appContext;
    private static String returnTag = "TagReturn";
    /**
     * Volatile, so a value written by one thread is seen by others without locking.
     */
    public static volatile PlayController instance;
    public static HashMap<String, Integer> hashIntMap;
    public static boolean isSameNameSong = false;
    public static long deltaTimeCs = Long.MAX_VALUE;
    public static int roleTag = -1;

    public static Integer pcmVersion = null;
    static Toast statusToast = null;
    /**
     * Shared counter; increments are atomic, so concurrent callers never get the same value from
     * one increment.
     */
    public static AtomicInteger messageIndex = new AtomicInteger(0);
    public static MulticastHelper apCallbackStatic = null;
    /**
     * Guarded by clientInfoLock; read it only inside synchronized (clientInfoLock), as
     * getClientInfos does.
     */
    private static ClientInfoList clientInfoList = new ClientInfoList();
    private static Object clientInfoLock = new Object();
    public static Map<String, String> convertStatusMap = new HashMap<>();
    private static int offsetTimeBound = 40;
    public static Object sendLock = new Object();

    static {
        new HashSet<>();
    }

    public AudioManager audioManager;
    private String apName;
    String lastProcessSong;
    private PlaybackListener playbackListener;
    public Bundle bundle;
    private MediaManager mediaManager;
    private PartySession partySession;
    private WifiManager.MulticastLock multicastLock;
    private ClientNetUtils clientNetUtils;
    private ServerNetUtils serverNetUtils;
    private PlayListener playHandler;
    private boolean serviceBound;
    private JSONObject focusLossInfo;
    ExecutorService executorService;
    private ClientMessenger.MessageCallback messageCallback;
    PhoneStateMonitor phoneStateMonitor;
    TelephonyManager telephonyManager;
    private PartyConnection partyConnection;

    public int currentSongIndex = 0;
    /**
     * Single calls are synchronized, but iterating still needs a synchronized block on the list
     * itself, or a concurrent change can throw ConcurrentModificationException.
     */
    public List<Song> playList = Collections.synchronizedList(new ArrayList<Song>());
    private boolean autoResume = true;
    private boolean hasPendingStart = false;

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
    private int apMode = 0; // 1: connected to an existing wifi; 2: hotspot opened by this app

    private int chooseStatus = -1;
    private int downloadProgress = -1;
    private int pendingIndex = -1;
    private int focusState = -1;
    private int dataState = -1;

    private String pendingPath = null;
    String currentMusicPath = null;
    public Boolean headsetInside = false;
    private String currentSongPath = null;

    public Map<String, Long> cachedLengths = new HashMap<String, Long>();

    private int playMode = 21;

    PlayNotificationManager focusManager = null;

    private long lastPlayTimestamp = -1;
    private String nextSongPath = null;
    private String previousSongPath = null;

    private String currentSongName = null;

    private boolean isPaused = false;

    private Boolean apHasCreate = null;

    private Boolean clientPlayFlag = null;

    private ScheduledExecutorService instantMsgTimer = null;
    private Boolean apHasEnabled = null;
    /**
     * Tracks hotspot state in apHasEnabled, which stays null until the first broadcast arrives.
     */
    private BaseBroadcastReceiver apStateReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default 0 is used when the extra is missing, and it matches neither branch, so
            // apHasEnabled is left unchanged.
            int stateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // 11 is handled as the hotspot closing and 13 as it opening; any other value is
            // ignored.
            if (stateExtra == 11) {
                LogUtils.logDebug("PlayController", "udpTag onReceive ap was closed");
                apHasEnabled = false;
            } else if (stateExtra == 13) {
                LogUtils.logDebug("PlayController", "udpTag onReceive ap was opened");
                apHasEnabled = true;
                LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp onReceive");
                // The UDP timer is only tried once the hotspot reports open.
                trySendInstantMsgTimerUdp();
            }
        }
    };
    boolean apStarting = false;
    private ApInfo apInfo = null;
    Set<String> convertingPaths = new HashSet<String>();

    private boolean isFocusRequested = false;
    private IPlayControl aidlCallback = null;

    private long lastActionTime = 0;

    private long playTimeStamp = 0;

    String convertStartAction = "convertStart";
    String convertProgressAction = "convertProgress";
    String convertCompleteAction = "convertComplete";
    ThreadPoolExecutor pcmExecutor = null;
    ThreadPoolExecutor convertExecutor = null;

    private boolean ignoreFocusLoss = false;
    private long clientPauseStart = 0;
    private boolean isClientPaused = false;
    private boolean apRunning = false;
    private boolean balancedChannel = false;
    private boolean transientFocusLossPaused = false;
    ThreadPoolExecutor clientPcmPool = null;
    String clientInfoText = "";
    private ReentrantReadWriteLock rwLock;
    Lock readLock;
    private Handler apHandler;
    private boolean apReady = false;
    private Object lock = new Object();
    int activeCount = 0;
    private final AudioFocusManager audioFocusManager = null;
    private final MediaSessionManager mediaSessionManager = null;
    private final SongProgressListener songProgressListener = null;
    private final SongStateListener songStateListener = null;
    private final StatusListener statusListener = null;
    private final StateListener stateListener = null;
    private final SwitchListener switchListener = null;
    private final ClientEventListener clientEventListener = null;
    private final PlaybackStateListener playbackStateListener = null;
    private final TimeListener timeListener = null;
    private final ApCallback apCallback = null;
    final ProgressListener progressListener = null;
    private final EmojiCommandListener emojiCommandListener = null;
    private final ChooseSongListener chooseSongListener = null;
    private final MessageListener messageListener = null;
    private final int maxLevel = 14;
    private final boolean enabled = true;

    @SuppressLint("HandlerLeak")
    public PlayController() {
        new ThreadPoolExecutor(0, Integer.MAX_VALUE, 2000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
        // Fair mode, so waiting threads get the lock roughly in arrival order instead of readers
        // starving a writer.
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        rwLock.writeLock();
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // that thread must have a Looper or construction throws.
        apHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogUtils.logDebug("ServiceApTag", "openAp handlerTest handleMessage");
                // 2018: hotspot opened by this app, 2019: already connected to a wifi, 2020: hotspot ready
                if (msg.what == 2018) {
                    // May be null when no ap0 IPv4 address exists yet; the callback below then
                    // gets onApStartedNoIp instead.
                    serverIp = getLocalIp2();
                    LogUtils.logDebug("ServiceApTag", "openAp handlerTest serverIp:" + serverIp);
                    // For what 2018 the sender must put a WifiConfiguration in obj, otherwise this
                    // cast throws.
                    WifiConfiguration config = (WifiConfiguration) msg.obj;
                    apMode = 2;
                    apSsid = config.SSID;
                    // preSharedKey may be null for an open hotspot, so the log reports only
                    // whether a key is set, not the key.
                    apPassword = config.preSharedKey;
                    LogUtils.logDebug("ServiceApTag", "openAp handlerTest SSID:" + apSsid + ";preSharedKey set:"
                            + (apPassword != null && !apPassword.isEmpty()));

                    if (apCallback != null) {
                        if (serverIp != null) {
                            // hasPassword is passed as true here whatever the hasPassword field
                            // holds.
                            apCallback.onApStarted(apMode, apSsid, apPassword, serverIp, true);
                        } else {
                            apCallback.onApStartedNoIp(apMode, apSsid, apPassword, true);
                        }
                    }

                    apHasCreate = true;
                    LogUtils.logDebug("PlayController", "udpTag trySendInstantMsgTimerUdp handleMessage");
                    trySendInstantMsgTimerUdp();

                    ToastUtils.showToast(R.string.share_link_created);
                    // Published statically so code outside this class can read the active hotspot
                    // configuration.
                    HotspotConfigHolder.hotspotConfig = config;
                } else if (msg.what == 2019) {
                    serverIp = NetUtils.getIpAddress(appContext);
                    apSsid = NetUtils.getSsid(appContext);
                    hasPassword = NetUtils.isSecuredWifi(appContext);
                    // The key of a joined network isn't available here, so an empty string is
                    // reported and hasPassword says whether the network is secured.
                    apPassword = "";
                    apMode = 1;
                    LogUtils.logDebug("ServiceApTag", "openAp handlerTest SSID:" + apSsid + ";preSharedKey:" + apPassword + ":haspsd:" + hasPassword);
                    apCallback.onApStarted(apMode, apSsid, apPassword, serverIp, hasPassword);
                    ToastUtils.showToast(R.string.current_connected_wifi);
                    startSendTimer();
                }
                // A separate if, but 2018 and 2019 can't equal 2020, so at most one branch runs
                // per message.
                if (msg.what == 2020) {
                    apReady = true;
                }
            }

        };
        appContext = null;
    }

    /**
     * Clears the transient-focus-loss pause only when it is set and activeCount is 0; otherwise it
     * does nothing.
     */
    private void resetClientPauseFlag() {
        if (!transientFocusLossPaused || activeCount != 0)
            return;
        transientFocusLossPaused = false;
        LogUtils.logDebug("PlayController", "checkPhoneState clientPauseForAudioFocusLossTransient = false");
    }

    /**
     * Android filters incoming multicast packets unless a multicast lock is held. Each call
     * creates a new lock and replaces the field.
     */
    private void acquireMulticastLock() {
        LogUtils.logDebug("PlayController", "udpTag acquireMultiCastLock");
        WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("YoPartyMultiLock");
        multicastLock.acquire();
    }

    /**
     * True when the volume-one song list has zero entries.
     */
    private Boolean isSongListEmpty() {
        return SongRepository.getVolumeOneSongs().size() == 0;
    }

    private void sendFocusLossPause() {
        // Read once into a local so the null check and the toString use the same object even if
        // the field is changed meanwhile.
        JSONObject info = focusLossInfo;
        if (info != null) {
            sendCommand(new String[]{"clientPauseForAudioFocusLoss", info.toString()});
        }
    }

    /**
     * Needs at least two play-list entries and a non-empty repository list; a list with one song
     * returns false.
     */
    private boolean hasEnoughSongs() {
        return getPlayList().size() >= 2 && !isSongListEmpty();
    }

    private void sendSelfPause() {
        sendCommand(new String[]{"clientPauseForSelfOpt"});
    }

    /**
     * Returns a new set copied under the lock, so callers can iterate without holding
     * clientInfoLock. Never null; empty gives an empty set. Duplicates collapse according to
     * ClientInfo equality.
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
                    // A four-byte address means IPv4; 16-byte IPv6 addresses are skipped. The name
                    // test is a substring test, so "wlan0" is skipped but any name containing
                    // "ap0" is accepted.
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
        return null;
    }

    /**
     * The play timer is stopped on the calling thread before the PCM pause is queued. If the
     * executor can't take work, the timer stays stopped while PCM keeps playing.
     */
    private void pausePcm() {
        LogUtils.logDebug("PlayController", "pausePcm");
        stopPlayTimer();
        if (!ExecutorUtils.canExecute(pcmExecutor)) {
            LogUtils.logDebug("PlayController", "pausePcm return can't execute");
            return;
        }
        // The executor can still reject the task if it shuts down between the canExecute check and
        // execute, so the rejection is caught and logged here.
        try {
            pcmExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    PlayPcmUtils.pausePCM();
                    if (!isServer) {
                        // Clients measure pause latency from clientPauseStart, servers from
                        // playTimeStamp; both are elapsedRealtime values in milliseconds.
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

}
