/*
 * Runs the guest side of a Wi-Fi party session. It finds the host address and opens local server
 * sockets that the host connects back to: file receive, exception commands, stop-party and
 * extra-port notices, choose-song replies and emoji datagrams. Its own requests go out through
 * Android network callbacks bound to Wi-Fi transport. Received music arrives either as a
 * serialized header plus raw bytes or as a segmented stream; it is hash-checked against the host's
 * hash and reported to a UdpListener for PCM conversion, progress and download. Live messages come
 * over TCP when pcmVersion is null and over UDP unicast or multicast otherwise, and each arrival
 * restarts a 40-second silence check that leaves the party. The expected order is initThreadPools,
 * the start*Receiver methods, waitUntilReady, then time sync and file requests; shutdownNow sets
 * hasShutdown, which every loop polls, and closes the sockets so pending accepts return.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.PartyConfig;
import com.PartyStatistics;
import com.google.gson.Gson;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.EmojiInfo;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.manager.WifiLManager;
import com.talriza.wifiplay.model.FileReceiveRecord;
import com.talriza.wifiplay.model.FileSegment;
import com.talriza.wifiplay.model.FileSegmentInfo;
import com.talriza.wifiplay.model.FileTransfer;
import com.talriza.wifiplay.model.TimeSyncMessage;
import com.talriza.wifiplay.model.port.ClientExtraPort;
import com.talriza.wifiplay.model.port.Port;
import com.talriza.wifiplay.model.port.ServerExtraPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicStampedReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-session state lives in instance fields, but receiveRecord and lock are static, so they are
 * shared by every instance in the process.
 */
public class ClientMessenger {
    /**
     * Progress record of the segmented file being received. prepareFileReceiveRecord replaces it
     * only when the file name changes, so a second connection for the same name keeps the
     * receivedBytes already recorded.
     */
    public static FileReceiveRecord receiveRecord;
    /**
     * Guards instant-message pool replacement and shutdownNow, so a reset that started before
     * shutdown cannot recreate instantMsgPool after shutdown has nulled it. Being static, one lock
     * serves all instances.
     */
    private static Object lock = new Object();
    /**
     * Exact JDK class names that openObjectInput accepts, besides anything whose name starts with
     * com.talriza.wifiplay. Only these exact names match, not their subclasses.
     */
    private static final HashSet<String> SERIAL_JDK_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.String", "java.lang.Number", "java.lang.Boolean", "java.lang.Byte",
            "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Double", "java.lang.Character", "java.lang.Enum", "java.util.ArrayList"));
    /**
     * Tag compared by shutdownNow and shutdownExceptionPool to decide whether
     * exceptionToServerPool survives. That pool also carries the emoji and choose-song receivers
     * and gates sendToServer.
     */
    public static String exceptionTag = "exceptionToServerThreadPoolTag";
    /** The server address a guest falls back to; the setting wifiplay.defaultServerIp points it elsewhere. */
    public static final String DEFAULT_SERVER_IP = System.getProperty("wifiplay.defaultServerIp", "0.0.0.0");
    String serverIp = null;
    /**
     * Host ports filled by parseServerConfig from the colon-separated config message; they stay 0
     * until that message is parsed.
     */
    int sendPort = 0;
    int fileTransferPort = 0;
    int timeSyncServerPort = 0;
    int serverPort = 0;
    public String clientUuid = null;
    boolean sendEnabled = true;
    boolean receiveEnabled = true;
    /**
     * Set to true only by notifyTimeSyncFinished and read through the synchronized isLinkReady;
     * nothing here sets it back to false.
     */
    boolean ready;
    /**
     * Every pool uses a SynchronousQueue with an unbounded maximum, so each execute hands the task
     * to a thread at once instead of queueing it. The reset* methods replace a whole pool to
     * interrupt the task running in it.
     */
    ThreadPoolExecutor timeSyncPool;
    ThreadPoolExecutor fileRequestPool;
    ThreadPoolExecutor heartBeatPool;
    ThreadPoolExecutor exceptionToServerPool;
    /**
     * TCP port for the instant-message connection on the TCP path, taken from the third field of
     * parseServerConfig.
     */
    private int serverTcpPort = 0;
    /**
     * Local server sockets bound to ephemeral ports. Their numbers go to the host in the time sync
     * request, and shutdownNow closes them to break any blocking accept.
     */
    private ServerSocket fileReceiveSocket;
    private ServerSocket stopPartySocket;
    private ServerSocket exceptionSocket;
    private DatagramSocket emojiSocket;


    private ThreadPoolExecutor fileReceivePool;
    private ThreadPoolExecutor fileRealReceivePool;
    private ThreadPoolExecutor instantMsgPool;
    private ThreadPoolExecutor exceptionCurrPool;
    private ThreadPoolExecutor waitStopPartyPool;
    private ThreadPoolExecutor heartBeatDealPool;
    private ThreadPoolExecutor miscPool;
    /**
     * Each flag is set by its start*Receiver task once its server socket is bound; waitUntilReady
     * polls all three.
     */
    private boolean fileReceiveReady = false;
    private boolean stopPartyReady = false;
    private boolean exceptionServerReady = false;
    /**
     * Number of counted failures after which onMsgSentFail stops resending a message and parks it
     * in failedMessages for the 20-second heartbeat check.
     */
    private int maxRetryCount = 100;
    private HashSet<String> failedMessages = new HashSet<>();
    /**
     * Failure count per exact message text. A success or a parking resets the entry to 0 instead
     * of removing it, so the key stays in the map.
     */
    private HashMap<String, Integer> retryCounts = new HashMap<>();
    /**
     * Recently handled instant-message texts, which dealWithInstantMsg uses to drop exact repeats;
     * the LruMap is built with 150 as its size.
     */
    private LruMap recentMessages = new LruMap(150);
    /**
     * Highest currMsgIndex handled so far. Starting at -1 lets a first index of 0 through.
     */
    private int lastMsgIndex = -1;
    boolean isFirstTimeSync = true;
    boolean isTimeSyncing = false;
    boolean needRequestInstantMsg = true;
    /**
     * A flag plus a stamp guarding requestTimeSync. A successful claim sets the flag and bumps the
     * stamp, and the new pair is handed to TimeSyncNetworkCallback.
     */
    AtomicStampedReference<Boolean> timeSyncRef = new AtomicStampedReference<Boolean>(false, 1);
    private WifiManager.MulticastLock multicastLock;
    /**
     * Created and started by startSendInstantMsgTimer, which sends the periodic clientUdpMsg
     * datagrams through it.
     */
    public MulticastHelper instantMessenger = null;
    private String multicastLockTag = "YoPartyMultiLock";
    /**
     * Sequence number appended to each clientUdpMsg datagram. dealWithInstantMsg discards any
     * incoming text that contains clientUdpMsg.
     */
    private int udpMsgCounter = 0;
    /**
     * Stay -1 until the matching receiver binds its socket. buildTimeSyncRequest copies them into
     * the request, so it must run after waitUntilReady.
     */
    private int exceptionPort = -1;
    private int fileReceiverPort = -1;
    private int stopPartyPort = -1;
    /**
     * Null until decided, and setServerIsMultiCast stores only the first value.
     * requestUdpInstantMsg listens by unicast while it is null or false and by multicast once it
     * is true.
     */
    private Boolean serverIsMultiCast = null;
    /**
     * Record which hash scheme gainFileHashAndConvertPcm settled on. Once any flag is set, later
     * files skip detection: yoParty10 and yoParty11 use MD5, while yoParty12 and yoParty20 use
     * SHA-256.
     */
    private boolean yoParty10 = false;
    private boolean yoParty11 = false;
    private boolean yoParty12 = false;
    private boolean yoParty20 = false;
    private ScheduledExecutorService heartBeatScheduler;
    private ScheduledExecutorService instantMsgScheduler;
    Context context;
    /**
     * receivingMusicPath is set when a transfer starts and finishedMusicPath when it completes;
     * clearReceivingPaths nulls both at the start of each new transfer. downloadCurrentMusic reads
     * the pair to tell which stage the current file is in.
     */
    private String receivingMusicPath = null;
    private String finishedMusicPath = null;
    /**
     * Pending download request. emptyPath means none, nextPath means whatever file arrives next,
     * and any other value is the transfer path to copy once that file completes.
     */
    private String downloadMusicPath = "emptyPath";
    private int emojiPort = -1;
    private int chooseSongPort = -1;
    /**
     * Host ports stay -1 until saveServerExtraPort stores them. notifyServerPlayEmoji, chooseSong
     * and sendChooseSongFile return without sending while their port is -1.
     */
    int serverEmojiPort = -1;
    int serverChooseSongMsgPort = -1;
    int serverChooseSongFilePort = -1;
    private boolean serverExtraPortReceived = false;
    /**
     * Maps each choose-song request id to the local file path. The host's reply carries only the
     * id, and this map finds the file to upload.
     */
    private HashMap<String, String> uuidToPath = new HashMap<>();
    /**
     * Once true, sendToServer returns immediately; it is set when exceptionToServerPool is shut
     * down.
     */
    private boolean exceptionPoolStopped = false;
    boolean hasShutdown = false;
    private boolean timerActive = false;
    /**
     * Written by the receiving thread and read every 50 ms by the progress timer task.
     */
    private long totalBytes = 0;
    private long receivedBytes = 0;
    private Timer progressTimer = null;
    /**
     * elapsedRealtime of the latest instant message. checkServerOffline measures silence from this
     * value.
     */
    private long serverLastOnTime = -1;
    private ServerSocket chooseSongSocket;

    /**
     * Resolves clientUuid at once, so every later request already has it. No pools are created
     * here, so initThreadPools must still be called before any start or request method.
     */
    public ClientMessenger(Context context) {
        this.context = context;
        PreferenceHelper mPreferenceHelper = new PreferenceHelper(context);
        generateClientUuid();
    }

    /**
     * Events are delivered on whichever worker, timer or accept thread produced them, not on one
     * fixed thread, so implementations must hand UI work over themselves.
     */
    public interface UdpListener {
        void onMessageReceived(String message);
        void onServerError(String error);
        void onPartyLeft(boolean succeed);
        void onSendFailed(String message);
        void onSendSuccess(String message);
        void onError(String error);
        void onServerStopParty();
        void onMusicConverted(String path);
        void onConvertToPcm(String path);
        void onTransferProgress(long totalBytes, long currentBytes);
        void onTimeout();
        void onExceptionCategory(String category);
        void onMessageLogged(String message);
        void onEmojiCommand(EmojiCommand emojiCommand);
        void onChooseSongReply(ChooseSongInfo chooseSongInfo);
        void onHotspotIp(String hotspotIp);

        void onRetrySuccess(String retryMessage);
        void onFileTransferStart(String message);
        //callback to deal with start music download
        void onMusicDownloadStart(@NonNull String srcPath,@NonNull String destPath,long fileSize);

        void onFileReceiveReset();

        void onTimeSyncDelay(long receiveBetweenInterval);

        void onReady();

        void onChooseSongDecided(boolean agree);

        void onFileVerified(String path, String hash);

        void onJsonMessage(JSONObject jsonObject);
    }

    /**
     * Called from startFileReceiver and gainFileHashAndConvertPcm. A later call cannot change the
     * value: a false from the segmented receive path still wins over a true that MD5 detection
     * finds afterwards.
     */
    private void setServerIsMultiCast(Boolean serverIsMultiCast) {
        // only the first decision is kept
        if (this.serverIsMultiCast == null) {
            this.serverIsMultiCast = serverIsMultiCast;
            LogUtils.logDebug("ClientThreadPool", "setServerIsMultiCast execute. this.serverIsMultiCast:" + this.serverIsMultiCast);
        } else {
            LogUtils.logDebug("ClientThreadPool", "setServerIsMultiCast else. this.serverIsMultiCast:" + this.serverIsMultiCast);
        }
    }

    UdpListener listener;

    /**
     * Asks the media scanner to index the copied file through the absolute path; the completion
     * callback only logs.
     */
    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(context, new String[]{new File(path).getAbsolutePath()},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String scannedPath, final Uri uri) {
                        Log.d("ClientThreadPool", "scanDownloadMusic onScanCompleted. destMusicPath:" + path);
                    }
                });
    }

    private static boolean isSerialClassAllowed(String name) {
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.length() == 1) {
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        return n.startsWith("com.talriza.wifiplay.") || SERIAL_JDK_CLASSES.contains(n);
    }

    /**
     * Checks each class descriptor in the stream with isSerialClassAllowed before it is loaded,
     * and refuses every dynamic proxy class. A refused class makes readObject throw
     * InvalidClassException, which each caller's catch block handles like any other receive error.
     */
    private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isSerialClassAllowed(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in stream");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in stream");
            }
        };
    }

    /**
     * Builds the alternate download name used when a same-named file holds another song. A 215000
     * ms song named song.mp3 becomes musicDirectory plus 215000 - song.mp3, and a failed duration
     * read gives -1 - song.mp3.
     */
    private String buildDurationPath(@NonNull String musicPath){
        File file = new File(musicPath);
        return PartyConfig.musicDirectory + getMusicDuration(musicPath) + " - " + file.getName();
    }

    /**
     * Outcome hook for a send. It resets the message's count to 0 and removes it from
     * failedMessages, so the heartbeat check stops resending it. The retry-success report fires
     * whenever a count entry exists, even one already reset to 0.
     */
    final void onMsgSentSuccess(String msg) {
        if (listener != null) {
            listener.onSendSuccess(msg);
        }

        boolean msgTimeSyncReply = msg.contains("msgC2SReplyTimeSync");
        boolean msgFileWaitReq = msg.contains("msgC2SReplyFileWaitReq");
        boolean msgFileSend = msg.contains("msgC2SReplyFileSend");
        boolean msgInstantMsg = msg.contains("msgC2SReplyInstantMsg");

        if (retryCounts.containsKey(msg)) {
            String successMsg = "sendToServerSuccess 重试次数:" + String.valueOf(retryCounts.get(msg))  + ";msg:" + msg;
            LogUtils.logDebug("ClientErrorLog",successMsg);
            if (listener != null) {
                listener.onRetrySuccess(successMsg);
            }
        }
        retryCounts.put(msg, 0);//and remove from the retries
        failedMessages.remove(msg);

        if (msgTimeSyncReply) {
        } else if (msgFileWaitReq) {
        } else if (msgFileSend) {
        } else if (msgInstantMsg) {
        }
    }

    /**
     * Runs FileUtils.clearDirectory over the transfer directory and returns its result. The
     * receive paths call it just before writing a new file into that directory.
     */
    private boolean isStorageAvailable() {
        return FileUtils.clearDirectory(TransferPaths.getTransferDirPath(context.getApplicationContext()));
    }

    /**
     * Android filters multicast packets on Wi-Fi unless a multicast lock is held. The lock is
     * created and acquired once, then released in shutdownNow.
     */
    private void acquireMulticastLock() {
        if (multicastLock == null) {
            LogUtils.logDebug("ClientThreadPool", "clientUdpTag acquireMultiCastLock");
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock(multicastLockTag);
            multicastLock.acquire();
        }
    }

    final String getHotspotIp() {
        String ip = WifiLManager.getHotspotIpAddress(context);
        int index = 0;
        while ((ip == null || ip.equalsIgnoreCase("0.0.0.0"))
                && index < 10) {
            ip = WifiLManager.getHotspotIpAddress(context);
            index++;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ip;
    }

    /**
     * A random UUID string is never empty, so the loop body runs once. The result is the
     * 36-character UUID text without its four dashes, which leaves 32 hexadecimal characters.
     */
    private String generateRandomId() {
        String randomId = null;
        while (randomId == null || randomId.equalsIgnoreCase("")) {
            String uuidWithE = UUID.randomUUID().toString().replaceAll("-", "");
            randomId = uuidWithE;
        }

        return randomId;
    }

    /**
     * Creates the Timer only when none exists and turns reporting on. startProgressTimer schedules
     * on this Timer, so it must come after this call.
     */
    private void startFileReceiveTimer() {
        Log.d("ClientThreadPool", "initFileReceiveTimer: ");
        if (progressTimer == null) {
            Log.d("ClientThreadPool", "new timer: ");
            progressTimer = new Timer();
            timerActive = true;
        }
    }

    /**
     * Strips colons from the address, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff. The literal text
     * null is returned unchanged, and an empty string is returned when the lookup throws.
     */
    final String getMacAddress() {
        String macAddress = "";
        try {
            macAddress = WifiLManager.macAddress();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (!macAddress.equalsIgnoreCase("null")) {
            macAddress = macAddress.replace(":", "");
        }
        return macAddress;
    }

    /**
     * Keeps trying until an ephemeral TCP port binds, then records its number for
     * requestServerExtraPort. The 86400000 ms accept timeout is 24 hours.
     */
    private void openChooseSongSocket() {
        while (chooseSongSocket == null) {
            try {
                chooseSongSocket = new ServerSocket(0);
                chooseSongSocket.setSoTimeout(86400000);
                chooseSongSocket.setReuseAddress(true);
                chooseSongPort = chooseSongSocket.getLocalPort();
            } catch (Exception e) {
                e.printStackTrace();
                chooseSongSocket = null;
            }
        }
    }

    /**
     * getFreePort returns a port number that is no longer bound, and the UDP socket is then opened
     * on it. The loop repeats until createUdpSocket returns a socket, and the 8000 ms receive
     * timeout makes receive return periodically so the emoji loop can see hasShutdown.
     */
    private void openEmojiSocket(){
        while(emojiSocket == null){
            emojiPort = getFreePort();
            emojiSocket = createUdpSocket(emojiPort, 8000);
        }
    }

    /**
     * shutdownNow interrupts the running transfer task, which checks isInterrupted after each
     * write and returns. The 20 ms pause comes before the replacement pool is built. synchronized
     * keeps two resets from interleaving, and after shutdown no new pool is created.
     */
    private synchronized void resetFileReceivePool() {
        if (hasShutdown) {
            return;
        }
        try {
            fileRealReceivePool.shutdownNow();
            fileRealReceivePool = null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fileRealReceivePool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        } catch (Exception e) {
            LogUtils.logError("ClientThreadPool", "resetFileReceiveThreadPool hasShutdown:" + hasShutdown + ";err:" + e.getMessage());
        }
    }

    /**
     * Same replace-the-pool pattern with a 200 ms pause. The core size of 0 lets every idle thread
     * expire after 60 s.
     */
    private void resetFileRequestPool() {
        if (hasShutdown) {
            return;
        }
        try {
            fileRequestPool.shutdownNow();
            fileRequestPool = null;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fileRequestPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        } catch (Exception e) {
            LogUtils.logError("ClientThreadPool", "resetFileRequestThreadPool hasShutdown:" + hasShutdown + ";err:" + e.getMessage());
        }
    }

    /**
     * Replaces heartBeatPool with a fresh one-core pool after a 200 ms pause; after shutdown it
     * does nothing.
     */
    final void resetHeartBeatPool() {
        if (hasShutdown) {
            return;
        }

        try {
            heartBeatPool.shutdownNow();
            heartBeatPool = null;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            heartBeatPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        } catch (Exception e) {
            LogUtils.logError("ClientThreadPool", "resetHeartBeatThreadPool hasShutdown:" + hasShutdown + ";err:" + e.getMessage());
        }
    }

    /**
     * Unlike the other resets, this one pauses before shutting down the old pool. The replacement
     * is created even when that shutdown throws, so timeSyncPool is non-null afterwards unless
     * hasShutdown was already set.
     */
    private synchronized void resetTimeSyncPool() {
        if (hasShutdown) {
            return;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            timeSyncPool.shutdownNow();
            timeSyncPool = null;
        } catch (Exception e) {
            LogUtils.logError("ClientThreadPool", "resetTimeSyncThreadPoll hasShutdown:" + hasShutdown + ";err:" + e.getMessage());
        }

        timeSyncPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    private void clearReceivingPaths() {
        finishedMusicPath = null;
        receivingMusicPath = null;
    }

    /* joined: set by notifyTimeSyncFinished after the first time sync */
    synchronized boolean isLinkReady() {
      return ready;
    }

    /**
     * Reports the byte counters every 50 ms, starting after 50 ms, while timerActive is true. It
     * calls listener without a null check, so a listener must be set before any transfer.
     */
    private void startProgressTimer() {
        Log.d("ClientThreadPool", "scheduleSendFileReceiveProgress start ");

        progressTimer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               Log.d("ClientThreadPool", "run: ");
                               if (timerActive) {
                                   listener.onTransferProgress(totalBytes,receivedBytes);
                               }
                           }
                       }
                , 50, 50);
    }

    /**
     * timerActive is cleared first so that a tick already running reports nothing. The Timer is
     * then cancelled and dropped, because a cancelled java.util.Timer cannot take new tasks and
     * the next transfer needs a fresh one.
     */
    private void stopFileReceiveTimer() {
        timerActive = false;
        if (progressTimer != null) {
            Log.d("ClientThreadPool", "stopFileReceiveTimer: ");
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /*resend the messages that ran out of retries*/
    private void retryFailedMessages() {
        if (hasShutdown) {
            return;
        }
        // Each resend goes through sendToServer; if onMsgSentSuccess is later called for the
        // message, it leaves this set.
        if (failedMessages != null && !failedMessages.isEmpty()) {
            for (String message : failedMessages) {
                sendToServer(message);
            }
        }
    }

    /* tell the server the client leaves and notify the listener */
    private void leaveParty() {
        // sendToServer only registers a network request and returns, so the 100 ms pause gives the
        // leave message a head start before the listener reacts.
        sendToServer("clientLeaveParty");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onPartyLeft(true);
        }
    }

    /* wait until all the server sockets are ready*/
    final boolean waitUntilReady() {
        // Polls every 50 ms with no timeout; it returns only after startFileReceiver,
        // startExceptionReceiver and startWaitStopPartyReceiver have all bound their sockets.
        boolean ready = exceptionServerReady && fileReceiveReady && stopPartyReady;

        while (!ready) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ready = exceptionServerReady && fileReceiveReady && stopPartyReady;
        }
        return ready;
    }

    /**
     * Holding the static lock means the hasShutdown check and the pool swap cannot interleave with
     * shutdownNow. A reset therefore never recreates the pool after shutdown has nulled it.
     */
    private void resetInstantMsgPool() {
        synchronized (lock) {
            if (hasShutdown) {
                return;
            }

            try {
                instantMsgPool.shutdownNow();
                instantMsgPool = null;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                instantMsgPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
            } catch (Exception e) {
                LogUtils.logError("ClientThreadPool", "resetInstantMsgThreadPool hasShutdown:" + hasShutdown + ";err:" + e.getMessage());
            }
        }
    }

    private boolean checkWifiEnabled() {
        boolean wifiEnabled = WifiLManager.isWifiEnabled(context);
        LogUtils.logDebug("HeartBeat", "isWifiEnabled result:" + wifiEnabled);
        return wifiEnabled;
    }


    /**
     * Sets the sentinel that means no download is pending.
     */
    private void clearDownloadPath(){
        downloadMusicPath = "emptyPath";
    }

    /* accept the file transfer connections of the server */
    public void startFileReceiver() {
        if (hasShutdown) {
            return;
        }
        if (!ExecutorUtils.isAlive(fileReceivePool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return fileReceiveThreadPool can't execute");
            return;
        }

        // The accept loop occupies a fileReceivePool thread for the whole session. Each accepted
        // connection goes to a receive method that moves the reading onto fileRealReceivePool, so
        // the loop is free to accept the next connection.
        fileReceivePool.execute(new Runnable() {
            @Override
            public void run() {
                // An existing socket is reused on a restart, so the port already reported to the
                // host stays valid.
                if (fileReceiveSocket == null) {
                    try {
                        fileReceiveSocket = new ServerSocket(0);
                        fileReceiveSocket.setSoTimeout(86400000);
                        fileReceiveSocket.setReuseAddress(true);
                        fileReceiverPort = fileReceiveSocket.getLocalPort();
                        LogUtils.logDebug("ClientThreadPool", "waitingForFileTransfer FILE_RECEIVER_CONTINUE_SERVER_PORT:" + fileReceiverPort);
                    } catch (IOException e) {
                        LogUtils.logDebug("ClientThreadPool", "waitingForFileTransfer FILE_RECEIVER_CONTINUE_SERVER_PORT err:" + e.getMessage());
                        if (listener != null) {
                            listener.onError("创建文件接收SS失败!");
                        }
                        return;
                    }
                }
                fileReceiveReady = true;

                while (true) {
                    if (hasShutdown) {
                        break;
                    }

                    try {
                        Socket fileReceiveSock = fileReceiveSocket.accept();
                        // The protocol is chosen per connection from the current pcmVersion. Null,
                        // 0 or 1 use the single-socket format, and any other value uses segments
                        // and also fixes the live-message mode to unicast.
                        if (PlayController.pcmVersion == null || PlayController.pcmVersion == 0 || PlayController.pcmVersion == 1) {
                            receiveFileWithSingleSocket(fileReceiveSock);
                        } else {
                            setServerIsMultiCast(false);
                            receiveFileInSegment(fileReceiveSock);
                        }
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public void startHeartBeatCheck() {
        if (hasShutdown) {
            return;
        }

        heartBeatScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (checkWifiEnabled()) {
                    retryFailedMessages();
                } else if (isLinkReady()) {
                    retryFailedMessages();
                }
            }
        }, 20000, 20000, TimeUnit.MILLISECONDS);
    }

    /**
     * Turns one host command into a local recovery: it resets the matching pool and issues the
     * request again. The listener sees every command first as a server error entry.
     */
    private void dealWithServerMsg(String msg) {
        if (hasShutdown) {
            return;
        }
        LogUtils.logDebug("ClientThreadPool", "dealWithServerMsg msg:" + msg);
        if (listener != null) {
            listener.onServerError("主机异常处理消息:" + msg);
        }
        // Reply codes only restart the matching request. Retry codes restart it and also
        // acknowledge with the matching msgC2S code through sendToServer.
        if (msg.contains("msgS2CReplyTimeSync")) {
            resetTimeSyncPool();
            requestTimeSync();
        } else if (msg.contains("msgS2CReplyInstantMsg")) {
            resetInstantMsgPool();
            requestInstantMsg();
        } else if (msg.contains("msgS2CReplyFileRequest")) {
            resetFileRequestPool();
            LogUtils.logDebug("FileTransferTag", "requestFileTransfer dealWithServerMsg 1");
            requestFileTransfer();
        } else if (msg.contains("msgS2CReplyFileReceive")) {
            resetFileReceivePool();
            if (isStorageAvailable()) {
                LogUtils.logDebug("FileTransferTag", "requestFileTransfer dealWithServerMsg 2");
                requestFileTransfer();
            }
        } else if (msg.contains("msgS2CRetryTimeSync")) {
            resetTimeSyncPool();
            requestTimeSync();
            sendToServer("msgC2SReplyTimeSync");
        } else if (msg.contains("msgS2CRetryFileWaitReq")) {
            resetFileRequestPool();
            LogUtils.logDebug("FileTransferTag", "requestFileTransfer dealWithServerMsg 3");
            requestFileTransfer();
            sendToServer("msgC2SReplyFileWaitReq");
        } else if (msg.contains("msgS2CRetryFileSend")) {
            resetFileRequestPool();
            LogUtils.logDebug("FileTransferTag", "requestFileTransfer dealWithServerMsg 4");
            requestFileTransfer();
            sendToServer("msgC2SReplyFileSend");
        } else if (msg.contains("msgS2CRetryInstantMsg")) {
            resetInstantMsgPool();
            requestInstantMsg();
            sendToServer("msgC2SReplyInstantMsg");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void startExceptionReceiver() {
        if (hasShutdown) {
            return;
        }
        if (!ExecutorUtils.isAlive(exceptionCurrPool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return exceptionCurrThreadPool can't execute");
            return;
        }

        exceptionCurrPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (exceptionSocket == null) {
                        exceptionSocket = new ServerSocket(0);
                        exceptionSocket.setSoTimeout(86400000);
                        exceptionSocket.setReuseAddress(true);
                        exceptionPort = exceptionSocket.getLocalPort();
                        LogUtils.logDebug("ClientThreadPool", "runExceptionServerSocket CLIENT_EXCEPTION_SERVER_PORT:" + exceptionPort);
                    }
                } catch (IOException e) {
                    LogUtils.logDebug("ClientThreadPool", "runExceptionServerSocket CLIENT_EXCEPTION_SERVER_PORT err:" + e.getMessage());
                    if (listener != null) {
                        listener.onError("创建异常处理SS失败!");
                    }
                    return;
                }
                exceptionServerReady = true; //exception ss should be ready now

                Socket currSocket = null;
                InputStream inputStream = null;
                BufferedReader reader = null;

                while (true) {
                    if (hasShutdown) {
                        break;
                    }

                    try {
                        currSocket = exceptionSocket.accept();
                        inputStream = currSocket.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                        // readLine waits until a newline or the host closing its side. A null or
                        // empty line is ignored.
                        String msg = reader.readLine();
                        LogUtils.logDebug("ClientThreadPool", "runExceptionServerSocket msg:" + msg);
                        if (msg != null && msg.length() > 0) {
                            dealWithServerMsg(msg);
                        }
                    } catch (IOException e) {
                        String err = "获取主机异常处理消息出现异常:" + e.getMessage();
                        if (listener != null) {
                            listener.onServerError(err);
                        }
                    } finally {
                        StreamCloser.closeQuietly(reader, inputStream, currSocket);
                    }
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public void requestTimeSync() {
        // The reference and stamp are read before any work, so the later compareAndSet fails if
        // another caller claimed the flag in between.
        Boolean expectedReference = timeSyncRef.getReference();
        int expectedStamp = timeSyncRef.getStamp();
        if (expectedReference == true) return;
        if (hasShutdown) {
            return;
        }

        /*try to get hotspot's ip*/
        if (serverIp == null) {
            String hotPotIp = getHotspotIp();
            int index = 0;
            while ((hotPotIp == null || hotPotIp.equalsIgnoreCase("0.0.0.0"))
                    && index < 10) {
                hotPotIp = getHotspotIp();
                index++;
            }

            if (hotPotIp == null || hotPotIp.equalsIgnoreCase("0.0.0.0")) {
                LogUtils.logDebug("Jet", "requestTimeSync 热点IP有误:" + hotPotIp);
                if (listener != null) {
                    listener.onError("requestTimeSync 热点IP有误:" + hotPotIp);
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.logDebug("WifiTestTag1", "requestTimeSync 热点IP有误:" + hotPotIp);
                requestTimeSync();
                return;
            }

            serverIp = hotPotIp;
            LogUtils.logDebug("ClientThreadPool", "requestTimeSync gainHotPotIp:" + serverIp);
        }

        // The listener is told the address on every call, including when serverIp was already
        // known.
        if (listener != null) {
            listener.onHotspotIp(serverIp);
        }

        resetTimeSyncPool(); //ensure there is only one time sync request thread running
        LogUtils.logDebug("ClientThreadPool", "requestTimeSync ip:" + serverIp);

        if(timeSyncPool==null){
            LogUtils.logDebug("ClientThreadPool", "timeSyncThreadPool is null --- return");
            return;
        }

        if (!ExecutorUtils.isAlive(timeSyncPool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return timeSyncThreadPool can't execute");
            return;
        }

        // The claim succeeds only if neither the reference nor the stamp changed since they were
        // read. For example, a stamp of 1 becomes 2 with the reference true, and a concurrent
        // caller holding stamp 1 then fails here and returns.
        boolean compareAndSet = timeSyncRef.compareAndSet(expectedReference, true,
                expectedStamp, expectedStamp + 1);
        if (compareAndSet == false) return;//a time sync request is already running

        Boolean newReference = timeSyncRef.getReference();
        int newStamp = timeSyncRef.getStamp();
        // The sync itself runs in TimeSyncNetworkCallback once the system offers a network with
        // Wi-Fi transport. If requestNetwork throws, the failure is only logged and the flag stays
        // claimed.
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  //get a ConnectivityManager object

        NetworkRequest request = new NetworkRequest.Builder()  // build a NetworkRequest object
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)  // set the transport type as WIFI
                .build();

        ConnectivityManager.NetworkCallback networkCallback =
                new TimeSyncNetworkCallback(this,newReference, newStamp, connectivityManager);  // obtain the NetworkCallback interface object

        try {
            connectivityManager.requestNetwork(request, networkCallback);  // request the wifi network
        }catch(Exception e){
            LogUtils.logDebug("TestConnectivityManager","requestTimeSync requestNetwork err:" + e.getMessage());
            e.printStackTrace();
        }

    }

    @SuppressWarnings("WeakerAccess")
    public void startWaitStopPartyReceiver() {
        if (hasShutdown) {
            return;
        }

        if (!ExecutorUtils.isAlive(waitStopPartyPool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return waitForServerStopPartyThreadPool can't execute");
            return;
        }

        waitStopPartyPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (stopPartySocket == null) {
                        stopPartySocket = new ServerSocket(0);
                        stopPartySocket.setSoTimeout(86400000);
                        stopPartySocket.setReuseAddress(true);
                        stopPartyPort = stopPartySocket.getLocalPort();
                        LogUtils.logDebug("ClientThreadPool", "runWaitForServerStopPartyServerSocket CLIENT_WAIT_SERVER_STOP_PARTY_SERVER_PORT:" + stopPartyPort);
                    }
                } catch (IOException e) {
                    LogUtils.logDebug("ClientThreadPool", "runWaitForServerStopPartyServerSocket CLIENT_WAIT_SERVER_STOP_PARTY_SERVER_PORT err:" + e.getMessage());
                    if (listener != null) {
                        listener.onError("create waitForServerStopPartyServerSocket fail!");
                    }
                    return;
                }
                stopPartyReady = true; //stop party ss should be ready now

                Socket currSocket = null;
                InputStream inputStream = null;
                BufferedReader reader = null;

                while (true) {
                    if (hasShutdown) {
                        break;
                    }

                    try {
                        currSocket = stopPartySocket.accept();
                        inputStream = currSocket.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        String msg = reader.readLine();
                        LogUtils.logDebug("ClientThreadPool", "runWaitForServerStopPartyServerSocket msg:" + msg);
                        // A stop-party notice ends this loop, so no further notices, including
                        // extra ports, are accepted after it.
                        if (!TextUtils.isEmpty(msg) && msg.contains("serverStopParty")) {
                            LogUtils.logDebug("ClientThreadPool", "clientReceiveServerStopParty runWaitForServerStopPartyServerSocket");
                            if (listener != null) {
                                listener.onServerStopParty();
                            }
                            break;
                        } else if (!TextUtils.isEmpty(msg) && msg.contains("serverExtraPort")) {
                            // Only the text between the first and second colon is decoded. For
                            // serverExtraPort:abc the encoded part is abc, which CryptoUtils
                            // decodes into the JSON for ServerExtraPort.
                            String serverExtraPortMsg = CryptoUtils.decodeString(msg.split(":")[1]);
                            ServerExtraPort serverExtraPort = new Gson().fromJson(serverExtraPortMsg, ServerExtraPort.class);
                            Log.d("ExtraPort", "runWaitForServerStopPartyServerSocket serverExtraPort:" + serverExtraPortMsg);
                            saveServerExtraPort(serverExtraPort);

                            //response the server's port extra
                            OutputStream outputStream = currSocket.getOutputStream();
                            // The confirmation line is written on the same connection before
                            // finally closes it.
                            String successMsg = "serverRequestMsgIsCorrect\n";
                            outputStream.write(successMsg.getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();
                        }
                    } catch (Exception e) {
                        String err = "catch exception when trying to get the server's stop party message:" + e.getMessage();
                        if (listener != null) {
                            listener.onServerError(err);
                        }
                    } finally
                    {
                            StreamCloser.closeQuietly(reader, inputStream, currSocket);

                    }
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public void startHeartBeat() {
        Log.d("ClientHeartBeatTag", "startHeartBeat");
        if (hasShutdown) {
            Log.d("ClientHeartBeatTag", "startHeartBeat return for hasShutdown");
            return;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  //get a ConnectivityManager object

        NetworkRequest request = new NetworkRequest.Builder()  // build a NetworkRequest object
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)  // set the transport type as WIFI
                .build();

        ConnectivityManager.NetworkCallback networkCallback =
                new HeartBeatCallback(this,connectivityManager);  // obtain the NetworkCallback interface object

        try {
            connectivityManager.requestNetwork(request, networkCallback);  // request the wifi network
        }catch(Exception e){
            LogUtils.logDebug("ClientHeartBeatTag", "startHeartBeat requestNetwork err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on exceptionToServerPool, so it stops when that pool is shut down; each datagram is
     * decoded as text and passed to handleEmojiCommand.
     */
    public void startReceiveEmoji(){
        if (!ExecutorUtils.isAlive(exceptionToServerPool)) {
            LogUtils.logDebug("ClientThreadPool", "startReceiveEmoji return for exceptionToServerThreadPool can't execute");
            return;
        }

        exceptionToServerPool.execute(new Runnable() {
            @Override
            public void run() {
                openEmojiSocket();
                byte[] data = new byte[1024];
                DatagramPacket receivePacket;
                String serverEmojiCommand;
                while (true) {
                    if (hasShutdown) {
                        return;
                    }
                    try {
                        receivePacket = new DatagramPacket(data, data.length);
                        emojiSocket.receive(receivePacket);
                        Log.d("ClientEmojiTag", "startReceiveEmoji receive");
                        // Only getLength bytes are decoded, so leftovers from a longer earlier
                        // datagram are never included; the buffer is still zeroed before reuse.
                        serverEmojiCommand = new String(receivePacket.getData(), 0, receivePacket.getLength());
                        Log.d("ClientEmojiTag", "startReceiveEmoji serverEmojiCommand:" + serverEmojiCommand);
                        Arrays.fill(data, (byte) 0);
                        handleEmojiCommand(serverEmojiCommand);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A null pcmVersion or a version of 1 selects the colon-separated legacy line; any other
     * version selects the JSON line. Both carry the three local receiver ports, so this must run
     * after waitUntilReady.
     */
    final String buildTimeSyncRequest(String macAddress) {
        // This call does nothing once clientUuid is set; it only matters when construction ran
        // after shutdown.
        generateClientUuid();
        String ports = exceptionPort + ":" + fileReceiverPort + ":" + stopPartyPort;
        Integer version = PlayController.pcmVersion;
        return version != null && version.intValue() != 1 ? buildTimeSyncMessage(macAddress) : buildLegacyTimeSyncMessage(ports, macAddress);
    }

    /**
     * Counts failures per message and resends after 200 ms. The first failure stores 1, the next
     * ones raise the count up to 100, and failure 101 finds 100, which is at least maxRetryCount.
     * That message then goes to failedMessages with its count reset to 0 and is left for the
     * heartbeat check.
     */
    final void onMsgSentFail(String msg) {
        if (retryCounts.containsKey(msg)) {
            // give up retrying now and keep the message for the heart beat check
            if (retryCounts.get(msg).intValue() >= maxRetryCount) {
                failedMessages.add(msg);
                retryCounts.put(msg, 0);
                return;
            }
            retryCounts.put(msg, retryCounts.get(msg).intValue() + 1);
        } else {
            retryCounts.put(msg, 1);
        }
        LogUtils.logDebug("ClientErrorLog",
                "sendToServerFail msg:" + msg + ";发送失败次数:" + String.valueOf(retryCounts.get(msg)));
        if (listener != null) {
            listener.onSendFailed("sendToServerFail msg:" + msg + ";发送失败次数:"
                    + String.valueOf(retryCounts.get(msg)));
        }
        // The sleep runs on the caller's thread and spaces resends 200 ms apart.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendToServer(msg);
    }

    private void setReceivingMusicPath(@NonNull String musicPath) {
        receivingMusicPath = musicPath;
    }

    /* ask again after the server refused or failed the file request */
    final void handleFileTransferFailure() {
        requestFileTransfer();
    }

    /**
     * This is the only place that sets ready.
     */
    final void notifyTimeSyncFinished() {
        ready = true;
    }

    /**
     * Must run before any start or request method, since every pool and both schedulers are only
     * created here. All ten thread pools use a SynchronousQueue and unbounded threads, and they
     * differ only in core size.
     */
    public void initThreadPools() {
        timeSyncPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        fileRequestPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        fileReceivePool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        fileRealReceivePool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        instantMsgPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        exceptionCurrPool = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        exceptionToServerPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        heartBeatPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        heartBeatDealPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        waitStopPartyPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

        heartBeatScheduler = Executors.newScheduledThreadPool(1);
        instantMsgScheduler = Executors.newScheduledThreadPool(1);

        miscPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    @SuppressWarnings("WeakerAccess")
    public void requestFileTransfer() {
        if (hasShutdown) {
            return;
        }

        if (serverIp == null) {
            String hotPotIp = getHotspotIp();
            int index = 0;
            while ((hotPotIp == null || hotPotIp.equalsIgnoreCase("0.0.0.0"))
                    && index < 10) {
                hotPotIp = getHotspotIp();
                index++;
            }
            /*check if ip is still empty */
            if (hotPotIp == null || hotPotIp.equalsIgnoreCase("0.0.0.0")) {
                LogUtils.logDebug("Jet", "requestFileTransfer 热点IP有误:" + hotPotIp);
                if (listener != null) {
                    listener.onError("requestFileTransfer 热点IP有误:" + hotPotIp);
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.logDebug("FileTransferTag", "requestFileTransfer ip error");
                requestFileTransfer();
                return;
            }

            serverIp = hotPotIp;
        }

        if (!ExecutorUtils.isAlive(fileRequestPool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return fileRequestThreadPool can't execute");
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest request = new NetworkRequest.Builder()  // build a NetworkRequest object
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)  // set the transport type as WIFI
                .build();

        ConnectivityManager.NetworkCallback networkCallback =
                new FileTransferNetworkCallback(this,connectivityManager);  // obtain the NetworkCallback interface object

        try {
            connectivityManager.requestNetwork(request, networkCallback);  // request the wifi network
        }catch(Exception e){
            LogUtils.logDebug("TestConnectivityManager","requestFileTransfer requestNetwork err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs the accept loop on exceptionToServerPool; each accepted reply is read on another thread
     * of that same pool.
     */
    public void startReceiveChooseSong(){
        if (!ExecutorUtils.isAlive(exceptionToServerPool)) {
            LogUtils.logDebug("ClientThreadPool", "startReceiveChooseSongReply return for exceptionToServerThreadPool can't execute");
            return;
        }

        exceptionToServerPool.execute(new Runnable() {
            @Override
            public void run() {
                openChooseSongSocket();
                while(true){
                    if(hasShutdown){
                        return;
                    }
                    try {
                        Socket socket = chooseSongSocket.accept();
                        dealWithServerChooseSongSocket(socket);
                    } catch (Exception e) {
                        Log.d("ChooseSongTag","ClientThreadPool.startReceiveChooseSongReply err:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /*the uuid is only generated once*/
    public synchronized void generateClientUuid() {
        if (hasShutdown) {
            return;
        }
        if (clientUuid != null) {
            return;
        }

        // The id comes from DeviceRoleUtils rather than from generateRandomId, and
        // handleEmojiCommand compares it to drop commands this client sent itself.
        clientUuid = DeviceRoleUtils.getDeviceUuid(context.getApplicationContext());
        LogUtils.logDebug("ClientThreadPool", "generateUUID uuid:" + clientUuid);
    }

    private void setDownloadPath(@NonNull String musicPath){
        downloadMusicPath = musicPath;
    }

    /**
     * Copies a received file into PartyConfig.musicDirectory. A name clash is resolved by
     * comparing the copy's duration with the cached duration of the received file. The listener's
     * download notice fires whenever a copy exists or was made, and not at all when no duration is
     * cached.
     */
    private void downloadMusic(@NonNull String musicPath){
        long musicFileSize = new File(musicPath).length();
        Log.d("ClientThreadPool", "clientDownloadCurrMusic download. musicPath:" + musicPath + " ; musicSize:" + musicFileSize);

        // Clears the pending request first, so the same transfer will not start a second copy.
        clearDownloadPath();
        String destPath = buildMusicPath(musicPath);

        File downloadFile = new File(destPath);
        if(!downloadFile.exists()){
            ToastUtils.postToast(context,R.string.music_downloading);
            FileUtils.copyFile(musicPath,destPath);
            scanMediaFile(destPath);

            showMusicDownloadAnim(musicPath,destPath,musicFileSize);

        }else{
            // cachedLengths is keyed by the transfer path; the receive methods fill it from the
            // decoded file or from the segment header.
            if(PlayController.instance.cachedLengths.containsKey(musicPath)){
                long destMusicDuration = getMusicDuration(destPath);
                long songDuration = PlayController.instance.cachedLengths.get(musicPath);

                // For example, a cached 215000 ms against an existing copy of 180000 ms means
                // another song, so the duration-prefixed name is used.
                if(destMusicDuration !=songDuration){
                    // same name but another song: keep both, the new one with its duration in the name
                    String renameFile = buildDurationPath(musicPath);
                    downloadFile = new File(renameFile);
                    if(!downloadFile.exists()){
                        ToastUtils.postToast(context,R.string.music_downloading);
                        FileUtils.copyFile(musicPath,renameFile);
                        scanMediaFile(renameFile);

                        showMusicDownloadAnim(musicPath,renameFile,musicFileSize);

                    }else{
                        Log.d("ClientThreadPool","clientDownloadCurrMusic download. curr music already downloaded before. renameFile exist. musicPath:" + musicPath);
                        showMusicDownloadAnim(musicPath,renameFile,musicFileSize);
                    }
                }else{
                    Log.d("ClientThreadPool","clientDownloadCurrMusic download. curr music already downloaded before. same duration. musicPath:" + musicPath);
                    showMusicDownloadAnim(musicPath,destPath,musicFileSize);

                }
            }else{
                Log.d("ClientThreadPool","clientDownloadCurrMusic download. err: can't find saved duration");

            }
        }
    }

    /**
     * METADATA_KEY_DURATION gives milliseconds as text. Any failure, including a missing value
     * that makes parseLong throw, returns -1.
     */
    private long getMusicDuration(String songPath){
        LogUtils.logDebug("ClientThreadPool", "gainMusicDuration start path:" + songPath);
        try{
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(songPath);
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

            long duration = Long.parseLong(durationString);
            LogUtils.logDebug("ClientThreadPool", "gainMusicDuration path:" + songPath + ";duration:" + duration);
            return duration;
        }catch(Exception e){
            LogUtils.logDebug("ClientThreadPool", "gainMusicDuration err:" + e.getMessage() + ";path:" + songPath);
            return -1;
        }
    }
    private void setFinishedMusicPath(@NonNull String receivingMusicPath){
        this.finishedMusicPath = receivingMusicPath;
    }


    /**** Data info operation Set start ****/

    //[exception_port]:[file_transfer_port]:[tcp_port]:[time_sync_port]:[heart_beat_port]
    public void parseServerConfig(String msg){
        String[] msgSplits = msg.split(":");
        sendPort = Integer.parseInt(msgSplits[0]);
        fileTransferPort = Integer.parseInt(msgSplits[1]);
        serverTcpPort = Integer.parseInt(msgSplits[2]);
        timeSyncServerPort = Integer.parseInt(msgSplits[3]);
        serverPort = Integer.parseInt(msgSplits[4]);
    }


    /**
     * Setting the address up front skips the hotspot lookups in the request methods.
     */
    public void setServerIp(String serverIpAddress) {
        this.serverIp = serverIpAddress;
    }

    public String getServerIp() {
        return serverIp == null ? "0.0.0.0" : serverIp;
    }
    /**** Data info operation Set end ****/


    private void prepareFileReceiveRecord(FileSegmentInfo segmentInfo) {
        String fileName = segmentInfo.getFileName();
        if(receiveRecord == null ||
                !receiveRecord.getFileName().equals(fileName)){
            long fileSize = segmentInfo.getFileSize();
            String filePath = TransferPaths.getTransferDirPath(context.getApplicationContext()) + fileName;
            int segmentCount = segmentInfo.getSegmentCount();
            receiveRecord = new FileReceiveRecord();
            receiveRecord.setFileName(fileName);
            receiveRecord.setFileSize(fileSize);
            receiveRecord.setFilePath(filePath);
            List<FileSegment> segmentList = new ArrayList<>();
            for(int i=0;i<segmentCount;i++){
                FileSegment segment = new FileSegment();
                segment.setFileName(fileName);
                segment.setFileSize(fileSize);
                segment.setSegmentCount(segmentCount);
                segment.setSegmentIndex(i);
                segmentList.add(segment);
            }
            receiveRecord.setFileSegments(segmentList);
        }
    }

    /**
     * Only the exceptionTag value stops the pool, compared ignoring case. Afterwards sendToServer
     * returns immediately, and the emoji and choose-song paths refuse to run.
     */
    public void shutdownExceptionPool(@NonNull String exceptionPoolTag){
        if(exceptionPoolTag.equalsIgnoreCase(exceptionTag)){
            LogUtils.logDebug("ClientThreadPool", "shutdownNowSpecific exceptionToServerThreadPoolTag");
            exceptionToServerPool.shutdownNow();
            exceptionToServerPool = null;
            exceptionPoolStopped = true;
        }
    }

    /**
     * Legacy single-connection receive: the host sends a serialized FileTransfer header followed
     * by the raw file bytes until it closes the connection.
     */
    private  void receiveFileWithSingleSocket(Socket socket){
        listener.onTransferProgress(0, 0);

        LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket 1");
        if (hasShutdown){
            LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket return 1");
            return;
        }

        resetFileReceivePool(); //ensure there is only one file transfer at a time

        // The clearing is repeated until it reports success.
        boolean storageAvailable = isStorageAvailable();
        while (!storageAvailable) {
            storageAvailable = isStorageAvailable();
        }

        // Both paths and the conversion status are cleared before the new file, so
        // downloadCurrentMusic and conversion never see the previous file's state.
        clearReceivingPaths();
        PlayController.convertStatusMap.clear();

        if (storageAvailable) {
            if (listener != null) {
                listener.onFileReceiveReset();
            }
        }

        if (!ExecutorUtils.isAlive(fileRealReceivePool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return fileRealReceiveThreadPool can't execute");
            LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket return 2");
            return;
        }

        LogUtils.logDebug("FileTransferTag","receiveFileWithSingleSocket 2");
        fileRealReceivePool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket execute");
                InputStream inputStream = null;
                ObjectInputStream objectInputStream = null;
                FileOutputStream fileOutputStream = null;

                try {
                    Thread listeningThread = Thread.currentThread();
                    long startTime = SystemClock.elapsedRealtime();
                    inputStream = socket.getInputStream();
                    // The class filter applies only to the header object; the file bytes that
                    // follow are read straight from the raw stream.
                    objectInputStream = openObjectInput(inputStream);

                    if (listeningThread.isInterrupted() || hasShutdown) {
                        return;
                    }

                    // A header without an MD5 value aborts the transfer, and finally closes the
                    // connection.
                    FileTransfer transfer = (FileTransfer) objectInputStream.readObject();
                    if (transfer == null) {
                        return;
                    } else if (TextUtils.isEmpty(transfer.getMd5())) {
                        return;
                    }

                    // Only the last path element of the sender's name is kept, so dir/a/song.mp3
                    // is stored as song.mp3 inside the transfer directory.
                    String fileName = new File(transfer.getFileName()).getName();
                    String path = TransferPaths.getTransferDirPath(context.getApplicationContext()) + fileName;
                    File file = new File(path);
                    setReceivingMusicPath(path);

                    // A nextPath request adopts this file. A request for some other path is
                    // dropped, since that file is no longer the one being received.
                    if(downloadMusicPath.equals("nextPath")){
                        setDownloadPath(path);
                    }else if(!(downloadMusicPath.equals("emptyPath")||downloadMusicPath.equals(path))){
                            clearDownloadPath();
                    }

                    File dirFile = new File(TransferPaths.getTransferDirPath(context.getApplicationContext()));
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    if (listener != null) {
                        listener.onFileTransferStart("单个文件开始传输!");
                    }
                    PartyStatistics.getInstance().postVirtualMusicFileSizeEvent(transfer.getFileSize());


                    fileOutputStream = new FileOutputStream(file);

                    // 8 * 256 gives a 2048-byte read buffer.
                    byte[] bytes = new byte[8 * 256];
                    int n;
                    totalBytes = transfer.getFileSize();
                    receivedBytes = 0;

                    // The timer has to exist before the progress task is scheduled on it.
                    startFileReceiveTimer();
                    startProgressTimer();

                    long fileTransSpeedStartTime = SystemClock.elapsedRealtime();

                    // End of stream marks the end of the file, so the host has to close its output
                    // after the last byte.
                    while (true) {
                        n = inputStream.read(bytes);
                        if (n == -1) {
                            stopFileReceiveTimer();
                            listener.onTransferProgress(totalBytes, totalBytes);

                            long fileTransSpeedFinishTime = SystemClock.elapsedRealtime();
                            long costTime = fileTransSpeedFinishTime - fileTransSpeedStartTime;

                            LogUtils.logDebug("TestTransferSpeed",
                                    "costTime:" + costTime + "ms;");

                            break;
                        }
                        fileOutputStream.write(bytes, 0, n);
                        receivedBytes = receivedBytes + n;
                        // The checks after each write let resetFileReceivePool or shutdownNow stop
                        // a transfer partway; the partial file is left as written.
                        if (listeningThread.isInterrupted()) {
                            return;
                        } else if (hasShutdown) {
                            return;
                        }
                    }

                    String md5 = transfer.getMd5();
                    final String musicFilePath = path;
                    if (listeningThread.isInterrupted()) {
                        return;
                    } else if (hasShutdown) {
                        return;
                    }

                    // Compares the file's hash with the header's MD5 value, using whichever scheme
                    // the host was detected to use.
                    gainFileHashAndConvertPcm(musicFilePath,md5);

                    long finishTime = SystemClock.elapsedRealtime();
                    String resultText = "传输单个文件:" + transfer.getFileName() + ","
                            + "大小:" + transfer.getFileSize() + ","
                            + "耗时:" + (finishTime - startTime) + "ms";

                    //store(duration, path) to pairs
                    long songDuration = getMusicDuration(path);
                    // Only a positive duration is cached; the -1 failure value is skipped.
                    if (songDuration > 0) {
                        LogUtils.logDebug("ClientThreadPool", "map.put path:" + path + ";duration:" + songDuration);
                        PlayController.instance.cachedLengths.put(path, songDuration);
                    }

                    if (listener != null) {
                        listener.onFileTransferStart(resultText);
                    }
                    LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket info:" + resultText);

                    // The path is marked finished before the download check, so a download
                    // requested after this moment copies right away through downloadCurrentMusic.
                    setFinishedMusicPath(path);

                    //download music
                    if(downloadMusicPath.equals(path)){
                        Log.d("ClientThreadPool","clientDownloadCurrMusic receiveFileWithSingleSocket downloadMusicPath.equals(path). download(path)");
                        downloadMusic(path);

                    }
                } catch (final Exception e) {
                    // Any failure, including a refused class or a socket error, reports category 3
                    // and schedules a fresh request.
                    notifyExceptionType(3);

                    String errorInfo = e.getMessage();
                    LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket err:" + errorInfo);
                    e.printStackTrace();
                    LogUtils.logError("ClientThreadPool", "receiveFileWithSingleSocket err:" + errorInfo);
                    if (listener != null) {
                        listener.onError("waitingForFileTransfer异常:" + errorInfo);
                    }

                    /*restart the thread*/
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    if (!ExecutorUtils.isAlive(exceptionCurrPool)) {
                        LogUtils.logDebug("ClientThreadPool", "execute return err exceptionCurrThreadPool can't execute");
                        return;
                    }

                    // Running on exceptionCurrPool means that resetting fileRealReceivePool, which
                    // interrupts that pool's threads, does not interrupt the code that then asks
                    // for the file again.
                    exceptionCurrPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            resetFileReceivePool();
                            boolean storageAvailable = isStorageAvailable();
                            if (storageAvailable) {
                                LogUtils.logDebug("FileTransferTag", "requestFileTransfer receiveFileWithSingleSocket err:" + errorInfo);
                                requestFileTransfer();
                            }
                        }
                    });
                }
                finally
                {

                    LogUtils.logDebug("FileTransferTag", "receiveFileWithSingleSocket finally");

                    // The socket accepted by startFileReceiver is owned by this task and closed
                    // here on every path.
                    StreamCloser.closeQuietly(objectInputStream, inputStream, fileOutputStream, socket);
                }
            }
        });
    }

    /**
     * Plain copy destination: musicDirectory followed by the file's own name.
     */
    private String buildMusicPath(String musicPath){
        File file = new File(musicPath);
        return PartyConfig.musicDirectory + file.getName();
    }

    /*instant message*/
    public void startSendInstantMsgTimer() {
        if (hasShutdown) {
            return;
        }

        if (instantMessenger == null) {
            instantMessenger = new MulticastHelper(context);
            instantMessenger.start(false);
        }
        acquireMulticastLock();

        // Every 4 s, after an initial 4 s, sends clientUdpMsg:N with a rising N. It skips the tick
        // while the messenger is missing or not yet initialized, and errors are only logged so the
        // schedule keeps running.
        instantMsgScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (instantMessenger == null) {
                        LogUtils.logDebug("ClientThreadPool", "clientUdpTag sendInstantMsgTimer return 1.1");
                        return;
                    }
                    if(!instantMessenger.hasInit){
                        LogUtils.logDebug("ClientThreadPool", "clientUdpTag sendInstantMsgTimer return 1.2");
                        return;
                    }
                    String msg = "clientUdpMsg:" + udpMsgCounter++;
                    LogUtils.logDebug("ClientThreadPool", "clientUdpTag sendInstantMsgTimer msg:" + msg);
                    instantMessenger.sendMessage(msg);
                } catch (Exception e) {
                    LogUtils.logDebug("ClientThreadPool", "clientUdpTag sendInstantMsgTimer err:" + e.getMessage());
                }
            }
        }, 4000, 4000, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("WeakerAccess")
    public void setListener(UdpListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the JSON form of the time sync request, terminated by a newline so the receiver can
     * read it as one line.
     */
    private String buildTimeSyncMessage(String macAddress) {
        TimeSyncMessage msg = new TimeSyncMessage.Builder(clientUuid)
                .ExceptionPort(exceptionPort)
                .FileReceiverPort(fileReceiverPort)
                .StopPartyPort(stopPartyPort)
                .VolumeAdjustPort(PartyConfig.delayMsStep6)
                .Type("msgRequestTimeSync")
                .VersionTag(PartyConfig.hotspotState)
                .MacAddress(macAddress)
                .InstantPort(UdpUnicastUtils.clientPort)
                .ClientName(DeviceUtils.getDeviceName())
                .build();

        String json = new Gson().toJson(msg);

        json = json + "\n";
        return json;
    }

    @SuppressWarnings("WeakerAccess")
    public void sendToServer(String message) {
        if (exceptionPoolStopped) {
            return;
        }
        if (listener != null) {
            listener.onSendSuccess(message);
        }
        if (!ExecutorUtils.isAlive(exceptionToServerPool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return exceptionToServerThreadPool can't execute");
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest request = new NetworkRequest.Builder()  // build a NetworkRequest object
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)  // set the transport type as WIFI
                .build();

        ConnectivityManager.NetworkCallback networkCallback =
                new SendToServerCallback(this,connectivityManager, message);  // obtain the NetworkCallback interface object

        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * Segmented receive: a FileSegmentInfo header carrying size, hash, duration and segment end
     * offsets, followed by the raw bytes. Conversion can start as soon as the first segment has
     * arrived.
     */
    private void receiveFileInSegment(Socket socket){
        listener.onTransferProgress(0, 0);

        if (hasShutdown){
            LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return 1");
            return;
        }

        resetFileReceivePool(); //ensure there is only one file transfer at a time

        boolean storageAvailable = isStorageAvailable();
        while (!storageAvailable) {
            storageAvailable = isStorageAvailable();
        }

        clearReceivingPaths();
        PlayController.convertStatusMap.clear();

        if (!ExecutorUtils.isAlive(fileRealReceivePool)) {
            LogUtils.logDebug("ClientThreadPool", "execute return fileRealReceiveThreadPool can't execute");
            LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return 2");
            return;
        }

        fileRealReceivePool.execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                ObjectInputStream objectInputStream = null;
                FileOutputStream fileOutputStream = null;

                try {
                    Thread listeningThread = Thread.currentThread();
                    inputStream = socket.getInputStream();
                    objectInputStream = openObjectInput(inputStream);

                    if (listeningThread.isInterrupted() || hasShutdown) {
                        LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return 3");
                        return;
                    }

                    FileSegmentInfo segmentInfo = (FileSegmentInfo) objectInputStream.readObject();
                    LogUtils.logDebug("FileTransferTag","receiveFileInSegment segmentInfo:" + segmentInfo);
                    if (segmentInfo == null) {
                        LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return 4");
                        return;
                    }

                    long fileSize = segmentInfo.getFileSize();
                    // Must run before receivedBytes is read from receiveRecord, since it creates
                    // the record for a new file name.
                    prepareFileReceiveRecord(segmentInfo);
                    String fileName = segmentInfo.getFileName();
                    String path = TransferPaths.getTransferDirPath(context.getApplicationContext()) + fileName;
                    // The host's duration is cached up front, so it is already there before the
                    // file is complete.
                    long duration = segmentInfo.getDuration();
                    if (duration > 0) {
                        LogUtils.logDebug("ClientThreadPool", "map.put path:" + path + ";duration:" + duration);
                        PlayController.instance.cachedLengths.put(path, duration);
                    }

                    File file = new File(path);
                    setReceivingMusicPath(path);

                    // Same download-request rule as the single-socket path.
                    if(downloadMusicPath.equals("nextPath")){
                        setDownloadPath(path);
                    }else if(!(downloadMusicPath.equals("emptyPath")||downloadMusicPath.equals(path))){
                        clearDownloadPath();
                    }

                    if (file.exists()) {
                        if (listeningThread.isInterrupted() || hasShutdown) {
                            LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return 5");
                            return;
                        }

                        // A file with the same name and a matching SHA-256, compared ignoring
                        // case, is kept; returning here closes the connection without reading the
                        // body.
                        String fileHash = Md5Utils.getSha256(file);

                        if (fileHash.equalsIgnoreCase(segmentInfo.getFileHash())) {
                            /*the same file is already here, nothing to receive*/
                            return;
                        }else{
                            listener.onFileReceiveReset();
                        }
                    }

                    File dirFile = new File(TransferPaths.getTransferDirPath(context.getApplicationContext()));
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    PartyStatistics.getInstance().postVirtualMusicFileSizeEvent(fileSize);


                    // Opened without append, so any earlier content is replaced and writing starts
                    // at offset 0.
                    fileOutputStream = new FileOutputStream(file);

                    byte[] bytes = new byte[2048];
                    int n;

                    long fileTransSpeedStartTime = SystemClock.elapsedRealtime();
                    totalBytes = segmentInfo.getFileSize();
                    // The progress counter starts from the recorded value and is then overwritten
                    // with the count written on this connection after the first read.
                    receivedBytes = ClientMessenger.receiveRecord.getReceivedBytes();
                    startFileReceiveTimer();
                    startProgressTimer();

                    ArrayList<Long> segmentBytes = segmentInfo.getSegmentEndBytes();
                    for(Long each:segmentBytes){
                        LogUtils.logDebug("FileTransferTag","each segment:" + each);
                    }
                    // True means no segment boundary has been crossed yet.
                    AtomicBoolean firstSegmentComplete = new AtomicBoolean(true);
                    long writeBytes = 0;
                    int segmentCount = segmentInfo.getSegmentCount();
                    while (true) {
                        n = inputStream.read(bytes);
                        if (n == -1) {
                            break;
                        }
                        fileOutputStream.write(bytes, 0, n);

                        writeBytes = writeBytes + n;
                        if (listeningThread.isInterrupted() || hasShutdown) {
                            LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return while. hasShutdown:" + hasShutdown);
                            return;
                        }

                        receivedBytes = writeBytes;

                        //start the pcm conversion as soon as the first segment is complete
                        if(segmentCount > 1 && segmentBytes != null && segmentBytes.size() > 0){
                            long segmentByte = segmentBytes.get(0);
                            if(receivedBytes >= segmentByte){
                                LogUtils.logDebug("FileTransferTag","receiveFileInSegment currSegmentComplete segmentBytes:" + segmentByte);
                                receiveRecord.setReceivedBytes(segmentByte);
                                segmentBytes.remove(0);

                                if (firstSegmentComplete.get()) {
                                    LogUtils.logDebug("FileTransferTag","receiveFileInSegment convertMusicToPcmByCycle path:" + path);
                                    listener.onConvertToPcm(path);
                                    firstSegmentComplete.set(false);
                                }
                            }
                        }

                    }
                    LogUtils.logDebug("FileTransferTag","receiveFileInSegment writeBytes:" + writeBytes + ";fileSize:" + fileSize + ";path:" + path);

                    // With a single segment, or when no boundary was reached, conversion was never
                    // started early, so the finished file is reported as converted instead.
                    if (firstSegmentComplete.get()) {
                        listener.onMusicConverted(path);
                    }

                    LogUtils.logDebug("FileTransferTag","receiveFileInSegment equals?" + (receivedBytes == fileSize) + "receivedBytes:" + receivedBytes + ";fileSize:" + fileSize);

                    // Marks the whole file received and reports it verified when the local SHA-256
                    // matches the host's hash.
                    updateReceivedRecord(segmentInfo);

                    stopFileReceiveTimer();
                    // The final progress figure comes from the record, which updateReceivedRecord
                    // sets to the full file size on a name match.
                    receivedBytes = ClientMessenger.receiveRecord.getReceivedBytes();
                    listener.onTransferProgress(totalBytes, receivedBytes);

                    long fileTransSpeedFinishTime = SystemClock.elapsedRealtime();
                    long costTime = fileTransSpeedFinishTime - fileTransSpeedStartTime;

                    LogUtils.logDebug("FileTransferTag","receiveFileInSegment segmentInfo:" + segmentInfo + ";costTime:" + costTime + "ms");

                    if (listeningThread.isInterrupted() || hasShutdown) {
                        LogUtils.logDebug("FileTransferTag", "receiveFileInSegment return 6");
                        return;
                    }

                    setFinishedMusicPath(path);

                    //download music
                    if(downloadMusicPath.equals(path)){
                        Log.d("ClientThreadPool","clientDownloadCurrMusic receiveFileInSegment downloadMusicPath.equals(path). download(path)");
                        downloadMusic(path);

                    }
                } catch (final Exception e) {
                    notifyExceptionType(3);

                    String errorInfo = e.getMessage();
                    LogUtils.logDebug("FileTransferTag", "receiveFileInSegment err:" + errorInfo);
                    e.printStackTrace();
                    LogUtils.logError("ClientThreadPool", "receiveFileInSegment err:" + errorInfo);

                    /*restart the thread*/
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    if (!ExecutorUtils.isAlive(exceptionCurrPool)) {
                        LogUtils.logDebug("ClientThreadPool", "execute return err exceptionCurrThreadPool can't execute");
                        return;
                    }

                    exceptionCurrPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            resetFileReceivePool();
                            boolean storageAvailable = isStorageAvailable();
                            if (storageAvailable) {
                                LogUtils.logDebug("FileTransferTag", "requestFileTransfer receiveFileInSegment err:" + errorInfo);
                                requestFileTransfer();
                            }
                        }
                    });
                }
                finally
                {

                    LogUtils.logDebug("FileTransferTag", "receiveFileInSegment finally");

                    StreamCloser.closeQuietly(objectInputStream, inputStream, fileOutputStream, socket);
                }
            }
        });
    }

    /**
     * Sets hasShutdown first, under the static lock, so every loop and reset sees it. It then
     * stops the pools and schedulers, closes the server sockets so blocking accepts throw, and
     * releases the multicast lock. exceptionToServerPool is only considered while
     * exceptionCurrPool is non-null, and it is kept when keptPoolTags contains exceptionTag.
     */
    public void shutdownNow(@Nullable List<String> keptPoolTags) {
        synchronized (lock) {
            hasShutdown = true;
            if (timeSyncPool != null) {
                timeSyncPool.shutdownNow();
            }
            if (fileRequestPool != null) {
                fileRequestPool.shutdownNow();
            }
            if (fileReceivePool != null) {
                fileReceivePool.shutdownNow();
            }
            if (instantMsgPool != null) {
                instantMsgPool.shutdownNow();
            }
            if (exceptionCurrPool != null) {
                exceptionCurrPool.shutdownNow();
                if (keptPoolTags != null && keptPoolTags.contains(exceptionTag)) {
                    LogUtils.logDebug("ClientThreadPool",
                            "shutdownNow exceptionToServerThreadPoolTag exceptionToServerThreadPool has been keep");
                } else if (exceptionToServerPool != null) {
                    exceptionToServerPool.shutdownNow();
                    exceptionToServerPool = null;
                    exceptionPoolStopped = true;
                }
            }
            if (heartBeatPool != null) {
                heartBeatPool.shutdownNow();
            }
            if (heartBeatDealPool != null) {
                heartBeatDealPool.shutdownNow();
            }
            if (waitStopPartyPool != null) {
                waitStopPartyPool.shutdownNow();
            }
            if (heartBeatScheduler != null) {
                heartBeatScheduler.shutdownNow();
            }
            if (instantMsgScheduler != null) {
                instantMsgScheduler.shutdownNow();
            }
            if (miscPool != null) {
                miscPool.shutdownNow();
            }
            timeSyncPool = null;
            fileRequestPool = null;
            fileReceivePool = null;
            instantMsgPool = null;
            exceptionCurrPool = null;
            heartBeatPool = null;
            heartBeatDealPool = null;
            waitStopPartyPool = null;
            heartBeatScheduler = null;
            instantMsgScheduler = null;
            miscPool = null;
            StreamCloser.closeQuietly(fileReceiveSocket, stopPartySocket, exceptionSocket, emojiSocket, chooseSongSocket);
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
            multicastLock = null;
        }
    }

    private void handleEmojiCommand(String serverEmojiCommand) {
        // A datagram that is not valid EmojiCommand JSON throws into startReceiveEmoji's catch,
        // and the receive loop carries on.
        EmojiCommand command = new Gson().fromJson(serverEmojiCommand, EmojiCommand.class);
        Log.d("ClientEmojiTag", "dealWithServerEmojiCommand serverEmojiCommand:" + serverEmojiCommand);
        // ignore the commands this client sent itself
        if (command.getUuid().equals(clientUuid)) {
            return;
        }
        Log.d("ClientEmojiTag", "dealWithServerEmojiCommand serverEmojiCommand:" + serverEmojiCommand);
        if (listener != null) {
            listener.onEmojiCommand(command);
        }
    }

    /**
     * Hashes the file with SHA-256 only when no client hash was computed yet.
     */
    private void verifyWithSha256(String path, @Nullable String clientHash, String serverHash) {
        saveFileHashAndConvertPcm(path, clientHash == null ? Md5Utils.getSha256(new File(path)) : clientHash, serverHash);
    }

    /**
     * TCP instant-message path. It connects to serverTcpPort, asks for the stream, and then reads
     * one message per line until shutdown or an error, retrying after 400 ms.
     */
    private void requestTcpInstantMsg(boolean... skipReset) {
        if (hasShutdown) {
            LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg return 1.1");
            return;
        }
        // Proceeds only when pcmVersion is null.
        if (PlayController.pcmVersion != null) {
            LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg return 1.2");
            return;
        }
        if (serverIp == null) {
            String hotPotIp = getHotspotIp();
            int index = 0;
            while ((hotPotIp == null || hotPotIp.equalsIgnoreCase("0.0.0.0")) && index < 10) {
                hotPotIp = getHotspotIp();
                index++;
            }
            if (hotPotIp == null || hotPotIp.equalsIgnoreCase("0.0.0.0")) {
                LogUtils.logDebug("ClientThreadPool", "requestAndReceiveInstantMsg serverIp error:" + hotPotIp);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg ip fault");
                requestTcpInstantMsg(new boolean[0]);
                return;
            }
            serverIp = hotPotIp;
        }
        // Calls with no arguments, and the retries below that pass an empty array, both reset the
        // pool first; a caller passing any flag skips the reset.
        if (skipReset == null || skipReset.length <= 0) {
            resetInstantMsgPool();
        }
        synchronized (lock) {
            if (hasShutdown) {
                LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg return 2");
                return;
            }
            if (instantMsgPool != null && !instantMsgPool.isShutdown()) {
                if (!ExecutorUtils.isAlive(instantMsgPool)) {
                    LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg return 3");
                    return;
                }
                instantMsgPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Socket socket = null;
                        OutputStream outputStream = null;
                        InputStream inputStream = null;
                        BufferedReader reader = null;
                        try {
                            // 10 s are allowed to connect, and any read waiting longer than 13 s
                            // throws, which goes to the retry path.
                            socket = new Socket();
                            socket.setSoTimeout(13000);
                            socket.setKeepAlive(true);
                            socket.bind(null);
                            socket.connect(new InetSocketAddress(serverIp, serverTcpPort), 10000);
                            outputStream = socket.getOutputStream();
                            // The request is sent without a trailing newline.
                            byte[] bytes = (clientUuid + ":msgRequestInstantMsg").getBytes(StandardCharsets.UTF_8);
                            outputStream.write(bytes, 0, bytes.length);
                            outputStream.flush();
                            inputStream = socket.getInputStream();
                            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                            String reply = reader.readLine();
                            // The first reply line decides the outcome: a fault code or an unknown
                            // reply retries after 400 ms, and only the correct code starts reading
                            // messages.
                            if (reply.contains("msgS2CClientRequestMsgIsFault")) {
                                Thread.sleep(400);
                                LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg in 1");
                                requestTcpInstantMsg(new boolean[0]);
                            } else if (reply.contains("msgS2CClientRequestMsgIsCorrect")) {
                                while (!hasShutdown) {
                                    String msg = reader.readLine();
                                    long currTime = SystemClock.elapsedRealtime();
                                    LogUtils.logDebug("ClientThreadPool",
                                            "client receive heartBeat requestAndReceiveInstantMsg currTS:" + currTime);
                                    // Each line counts as a sign of life and schedules a fresh
                                    // 40-second offline check.
                                    setServerLastOnTimeAndCheckDelay(currTime, 40000);
                                    LogUtils.logDebug("WifiMsgTag", "tcp client receive Msg:" + msg);
                                    // Keeps the text up to the first closing brace and adds one
                                    // back, so {"a":1}xyz becomes {"a":1}.
                                    String json = msg.split("\\}")[0] + "}";
                                    JSONObject jsonObject = new JSONObject(json);
                                    if (listener != null) {
                                        listener.onMessageReceived(json);
                                        listener.onJsonMessage(jsonObject);
                                        listener.onMessageLogged(json);
                                    }
                                }
                            } else {
                                Thread.sleep(400);
                                LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg in 2");
                                requestTcpInstantMsg(new boolean[0]);
                            }
                        } catch (Exception e) {
                            notifyExceptionType(4);
                            LogUtils.logError("ClientThreadPool", "tcpTag client receive Msg in tcp: err:" + e.getMessage());
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            LogUtils.logDebug("ClientThreadPool", "tcpTag requestAndReceiveInstantMsg in 3");
                            requestTcpInstantMsg(new boolean[0]);
                        } finally {
                            StreamCloser.closeQuietly(reader, inputStream, outputStream, socket);
                        }
                    }
                });
            }
        }
    }

    /**
     * Hashes the file with MD5 only when no client hash was computed yet.
     */
    private void verifyWithMd5(String path, @Nullable String clientHash, String serverHash) {
        saveFileHashAndConvertPcm(path, clientHash == null ? Md5Utils.getMd5(new File(path)) : clientHash, serverHash);
    }

    /**
     * Returns true only for a stop-party message, which ends the caller's receive loop. Other
     * messages are dropped when they contain clientUdpMsg, repeat a recent text, lack currMsgIndex
     * or carry an old index. For example, with lastMsgIndex 7, an index of 5 or 7 is dropped and 8
     * is delivered.
     */
    private boolean dealWithInstantMsg(String msg) throws JSONException {
        if (!TextUtils.isEmpty(msg) && msg.contains("serverStopParty")) {
            LogUtils.logDebug("ClientThreadPool", "clientReceiveServerStopParty requestInstantMsgOri");
            if (listener != null) {
                listener.onServerStopParty();
            }
            return true;
        }
        if (msg.contains("clientUdpMsg")) {
            LogUtils.logDebug("WifiMsgTag", "udpTag client receive udp msg from client devices,continue");
            return false;
        }
        LogUtils.logDebug("WifiMsgTag", "udpTag client receive Msg:" + msg);
        if (recentMessages.containsKey(msg)) {
            LogUtils.logDebug("WifiMsgTag", "udpTag client receive Msg:" + msg + "; return 1");
            return false;
        }
        if (!msg.contains("currMsgIndex")) {
            LogUtils.logDebug("WifiMsgTag", "udpTag client receive Msg:" + msg + "; return 2");
            return false;
        }
        // A message that contains currMsgIndex but is not valid JSON throws JSONException to the
        // receive loop, which retries.
        int msgIndex = new JSONObject(msg).getInt("currMsgIndex");
        // drop messages that are older than the last handled one
        if (msgIndex <= lastMsgIndex) {
            LogUtils.logDebug("WifiMsgTag", "udpTag client receive Msg:" + msg + "; return 3");
            return false;
        }
        long currTime = SystemClock.elapsedRealtime();
        LogUtils.logDebug("ClientThreadPool",
                "udpTag client receive heartBeat requestInstantMsg currTS:" + currTime);
        // Accepted messages refresh the server's last-seen time and start a 40-second offline
        // check.
        setServerLastOnTimeAndCheckDelay(currTime, 40000);
        if (listener != null) {
            LogUtils.logDebug("ServerMsgTag", "ClientThreadPool udpTag client receive Msg:" + msg + "; execute");
            listener.onMessageReceived(msg);
            listener.onMessageLogged(msg);
            // The index and duplicate record are only updated when a listener is set, so without
            // one the same message can pass again.
            lastMsgIndex = msgIndex;
            recentMessages.put(msg, "1");
        }
        return false;
    }

    /**
     * Binds the emoji and choose-song sockets first so the announced ports are real. The JSON is
     * encoded with CryptoUtils and sent as clientExtraPort:<encoded>. The host's own ports are
     * stored by saveServerExtraPort from the serverExtraPort notice in startWaitStopPartyReceiver.
     */
    public void requestServerExtraPort() {
        openEmojiSocket();
        openChooseSongSocket();
        Port emojiPortInfo = new Port("udp", emojiPort);
        Port chooseSongPortInfo = new Port("tcp", chooseSongPort);
        ClientExtraPort clientExtraPort = new ClientExtraPort();
        clientExtraPort.setReceiveChooseSongPort(chooseSongPortInfo);
        clientExtraPort.setReceiveEmojiPort(emojiPortInfo);
        String json = new Gson().toJson(clientExtraPort);
        Log.d("ExtraPort", "requestServerExtraPort before clientExtraPort:" + json);
        String msg = "clientExtraPort:" + CryptoUtils.encodeString(json);
        Log.d("ExtraPort", "requestServerExtraPort after msg:" + msg);
        sendToServer(msg);
    }

    /**
     * Decides the hash scheme on the first file, then reuses it. pcmVersion null or 0 means MD5, 2
     * or more means SHA-256, and 1 tries MD5 and then SHA-256 against the host's hash. A match on
     * MD5 alone marks the host as multicast. If neither matches for version 1, no flag is set and
     * the next file repeats detection.
     */
    private void gainFileHashAndConvertPcm(String path, String serverHash) {
        if (!yoParty10 && !yoParty11) {
            if (!yoParty12 && !yoParty20) {
                // the server version is not known yet
                if (VersionCheckUtils.isNullOrZero(PlayController.pcmVersion)) {
                    setServerIsMultiCast(false);
                    yoParty10 = true;
                    LogUtils.logDebug("ClientThreadPool", "gainFileHashAndConvertPcm server is YoParty1.0");
                    verifyWithMd5(path, null, serverHash);
                } else if (VersionCheckUtils.isAtLeastTwo(PlayController.pcmVersion)) {
                    setServerIsMultiCast(false);
                    yoParty20 = true;
                    LogUtils.logDebug("ClientThreadPool", "gainFileHashAndConvertPcm server is YoParty2.0+");
                    verifyWithSha256(path, null, serverHash);
                } else if (VersionCheckUtils.isOne(PlayController.pcmVersion)) {
                    File file = new File(path);
                    String md5 = Md5Utils.getMd5(file);
                    if (md5 != null && md5.equals(serverHash)) {
                        setServerIsMultiCast(true);
                        yoParty11 = true;
                        LogUtils.logDebug("ClientThreadPool", "gainFileHashAndConvertPcm server is YoParty1.1");
                        verifyWithMd5(path, md5, serverHash);
                        return;
                    }
                    String sha256 = Md5Utils.getSha256(file);
                    if (sha256 != null && sha256.equals(serverHash)) {
                        setServerIsMultiCast(false);
                        yoParty12 = true;
                        LogUtils.logDebug("ClientThreadPool", "gainFileHashAndConvertPcm server is YoParty1.2");
                        verifyWithSha256(path, sha256, serverHash);
                    }
                }
            } else {
                verifyWithSha256(path, null, serverHash);
            }
        } else {
            verifyWithMd5(path, null, serverHash);
        }
    }

    /**
     * Binds an ephemeral port only to learn a free number, then closes it; 0 is returned if
     * binding fails.
     */
    public int getFreePort() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * With ports 40001:40002:40003, the line reads
     * uuid:msgRequestTimeSync:40001:40002:40003:cvTag:state:mac and ends in a newline.
     */
    private String buildLegacyTimeSyncMessage(String ports, String macAddress) {
        return clientUuid + ":msgRequestTimeSync:" + ports + ":cvTag:" + PartyConfig.hotspotState + ":" + macAddress + "\n";
    }

    /**
     * unregisterNetworkCallback throws for a callback that is not registered, so the exception is
     * logged rather than passed on.
     */
    void unregisterNetworkCallback(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
        try {
            manager.unregisterNetworkCallback(callback);
        } catch (Exception e) {
            LogUtils.logError("TestConnectivityManager", "unregisterNetworkCallback err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * UDP instant-message path. It reads unicast datagrams until the host is known to be
     * multicast, then reads from the multicast socket. Any error reports category 4 and restarts
     * the listener after 400 ms.
     */
    public void requestUdpInstantMsg(boolean... skipReset) {
        LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg start");
        if (hasShutdown) {
            LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg return 1");
            return;
        }
        if (skipReset == null || skipReset.length <= 0) {
            resetInstantMsgPool();
        }
        synchronized (lock) {
            if (hasShutdown) {
                LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg return 2");
                return;
            }
            if (instantMsgPool != null && !instantMsgPool.isShutdown()) {
                if (!ExecutorUtils.isAlive(instantMsgPool)) {
                    LogUtils.logDebug("ClientThreadPool", "execute return instantMsgThreadPool can't execute");
                    LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg return 3");
                    return;
                }
                instantMsgPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // unicast messages until the server turns out to be multicast
                            byte[] data = new byte[1024];
                            // The unicast loop also ends when serverIsMultiCast becomes true, so
                            // control falls through to the multicast loop.
                            while (!hasShutdown && (serverIsMultiCast == null || !serverIsMultiCast)) {
                                // Until the UDP side reports ready, the loop skips straight back
                                // to its condition without receiving.
                                if (!PlayController.isUdpReady()) {
                                    continue;
                                }
                                DatagramPacket packet = new DatagramPacket(data, data.length);
                                UdpUnicastUtils.receive(packet);
                                String msg = new String(packet.getData(), 0, packet.getLength());
                                Arrays.fill(data, (byte) 0);
                                if (dealWithInstantMsg(msg)) {
                                    break;
                                }
                            }
                            byte[] multicastData = new byte[1024];
                            while (!hasShutdown && serverIsMultiCast != null && serverIsMultiCast) {
                                if (PlayController.isUdpReady()) {
                                    // The multicast socket is initialized again when it is missing
                                    // or not initialized, before each receive.
                                    if (PlayController.apCallbackStatic == null || !PlayController.apCallbackStatic.hasInit) {
                                        LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg retry init udp");
                                        PlayController.initUdpMulticast(false);
                                    }
                                    DatagramPacket packet = new DatagramPacket(multicastData, multicastData.length);
                                    PlayController.apCallbackStatic.mSocket.receive(packet);
                                    String msg = new String(packet.getData(), 0, packet.getLength());
                                    Arrays.fill(multicastData, (byte) 0);
                                    if (dealWithInstantMsg(msg)) {
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            notifyExceptionType(4);
                            String message = e.getMessage();
                            LogUtils.logError("ClientThreadPool", "udpTag client receive Msg in udp or tcp: err:" + message);
                            if (listener != null) {
                                listener.onError("requestInstantMsg异常:" + message);
                            }
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg in 3");
                            requestUdpInstantMsg(new boolean[0]);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs only while the record still belongs to this file name. It sets receivedBytes to the
     * full size and calls onFileVerified when the local SHA-256 equals the host's hash, ignoring
     * case.
     */
    private void updateReceivedRecord(FileSegmentInfo segmentInfo) {
        String fileName = segmentInfo.getFileName();
        FileReceiveRecord record = receiveRecord;
        if (record != null && record.getFileName().equals(fileName)) {
            receiveRecord.setReceivedBytes(segmentInfo.getFileSize());
            String path = TransferPaths.getTransferDirPath(context.getApplicationContext()) + fileName;
            String localHash = Md5Utils.getSha256(new File(path));
            String localCharset = FileUtils.getFileCharset(path);
            String fileHash = segmentInfo.getFileHash();
            LogUtils.logDebug("FileTransferTag",
                    "show server and local info: serverHash:" + fileHash + ";localHash:" + localHash + ";serverCharset:"
                    + segmentInfo.getCharset() + ";localCharset:" + localCharset);
            if (localHash.equalsIgnoreCase(fileHash)) {
                if (listener != null) {
                    listener.onFileVerified(path, localHash);
                }
            }
        }
    }

    /**
     * Stores the arrival time; the onServerOffline call with false has no effect there.
     */
    private synchronized void setServerLastOnTime(long serverLastOnTime) {
        LogUtils.logDebug("HeartBeat", "setServerLastOnTime serverLastOnTime:" + serverLastOnTime);
        this.serverLastOnTime = serverLastOnTime;
        onServerOffline(false);
    }

    /**
     * Compares the hashes exactly, so letter case matters here. A match reports the file as both
     * verified and converted; a mismatch or a null client hash only logs.
     */
    private boolean saveFileHashAndConvertPcm(String path, @Nullable String clientHash, String serverHash) {
        if (clientHash != null && clientHash.equals(serverHash)) {
            if (listener != null) {
                listener.onFileVerified(path, clientHash);
                listener.onMusicConverted(path);
            }
            return true;
        }
        LogUtils.logDebug("ClientThreadPool",
                "saveFileHashAndConvertPcm fileHash can't match. clientFileHash:" + clientHash + " ; serverFileHash:" + serverHash);
        return false;
    }

    /**
     * Shows a toast when pcmVersion is null or below 300, then returns whether the host's extra
     * ports have arrived.
     */
    public boolean checkServerExtraPort() {
        Log.d("ShowServerVersion", "version:" + PlayController.pcmVersion);
        Integer version = PlayController.pcmVersion;
        if (version == null || version.intValue() < 300) {
            ToastUtils.postToast(context, 2131755166);
        }
        return serverExtraPortReceived;
    }

    /**
     * A null or 0 pcmVersion takes the TCP path, and any other value takes the UDP path.
     */
    public void requestInstantMsg(boolean... skipReset) {
        if (VersionCheckUtils.isNullOrZero(PlayController.pcmVersion)) {
            requestTcpInstantMsg(skipReset);
        } else {
            requestUdpInstantMsg(skipReset);
        }
    }

    /**
     * Only true has an effect: the guest leaves the party.
     */
    private synchronized void onServerOffline(boolean offline) {
        if (offline) {
            LogUtils.logDebug("HeartBeat", "currServerOffLine");
            leaveParty();
        }
    }

    /**
     * Each call queues its own check on heartBeatDealPool. The check sleeps for delay, then treats
     * the server as offline if no newer message arrived in that window. With a 40000 ms delay, a
     * message at 30000 ms into the wait leaves 10000 ms of silence, so the server is online. With
     * no message, the silence is about 40000 ms and leaveParty runs.
     */
    private void checkServerOffline(final long delay) {
        if (hasShutdown) {
            return;
        }
        LogUtils.logDebug("HeartBeat", "checkIfServerOffLineAndRetryConnect delay:" + delay);
        if (!ExecutorUtils.isAlive(heartBeatDealPool)) {
            LogUtils.logDebug("ClientThreadPool",
                    "execute return heartBeatDealThreadPool can't execute checkIfServerOffLineAndRetryConnect");
            return;
        }
        heartBeatDealPool.execute(new Runnable() {
            @Override
            public void run() {
                if (delay <= 0) {
                    return;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // offline when nothing arrived from the server during the delay
                if (SystemClock.elapsedRealtime() - serverLastOnTime < delay) {
                    onServerOffline(false);
                } else {
                    onServerOffline(true);
                    isLinkReady();
                }
            }
        });
    }

    /**
     * Called for every instant message, so one pending check exists per message received in the
     * last 40 s.
     */
    void setServerLastOnTimeAndCheckDelay(long serverLastOnTime, long delay) {
        LogUtils.logDebug("HeartBeat", "setServerLastOnTimeAndCheckDelay serverLastOnTime:" + serverLastOnTime + ";delay:" + delay);
        setServerLastOnTime(serverLastOnTime);
        checkServerOffline(delay);
    }

    /**
     * Maps the type to a label: 1 timeSync, 2 fileRequest, 3 fileReceive, 4 instantMsg. Any other
     * value gives the text null after the prefix.
     */
    void notifyExceptionType(int type) {
        if (hasShutdown) {
            return;
        }
        if (listener != null) {
            String category = type == 4 ? "instantMsg"
                    : type == 3 ? "fileReceive" : type == 2 ? "fileRequest" : type == 1 ? "timeSync" : null;
            listener.onExceptionCategory("异常类型:" + category);
        }
    }

    /**
     * With both paths null, the request waits for the next file. While a file is receiving, it
     * targets that file. Once both are set, the finished file is copied now. A finished path
     * without a receiving path matches no branch and does nothing.
     */
    public void downloadCurrentMusic() {
        Log.d("ClientThreadPool", "clientDownloadCurrMusic deal start");
        if (receivingMusicPath == null && finishedMusicPath == null) {
            Log.d("ClientThreadPool", "clientDownloadCurrMusic deal NEXT_PATH");
            setDownloadPath("nextPath");
            ToastUtils.postToast(context, 2131755217);
        } else if (receivingMusicPath != null && finishedMusicPath == null) {
            Log.d("ClientThreadPool", "clientDownloadCurrMusic deal receivingMusicPath");
            setDownloadPath(receivingMusicPath);
            ToastUtils.postToast(context, 2131755217);
        } else if (receivingMusicPath != null && finishedMusicPath != null) {
            Log.d("ClientThreadPool", "clientDownloadCurrMusic deal EMPTY_PATH");
            downloadMusic(finishedMusicPath);
        }
        Log.d("ClientThreadPool", "clientDownloadCurrMusic deal end");
    }

    /**
     * Called even when the copy already existed, so every download request produces one
     * onMusicDownloadStart.
     */
    private void showMusicDownloadAnim(@NonNull String srcPath, @NonNull String destPath, long musicSize) {
        Log.d("ClientThreadPool",
                "clientDownloadCurrMusic showMusicDownloadAnim. srcMusicPath:" + srcPath + " ; destMusicPath:" + destPath
                + "; musicSize:" + musicSize);
        if (listener != null) {
            listener.onMusicDownloadStart(srcPath, destPath, musicSize);
        }
    }

    /**
     * Returns null instead of throwing, which openEmojiSocket treats as a reason to try another
     * port.
     */
    private DatagramSocket createUdpSocket(int port, int timeout) {
        try {
            DatagramSocket socket = new DatagramSocket(port);
            socket.setSoTimeout(timeout);
            socket.setReuseAddress(true);
            return socket;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the approved file through ChooseSongFileCallback on a Wi-Fi network. A missing file
     * also drops its id from uuidToPath, while a stopped pool or an unknown host port only shows
     * the toast.
     */
    private void sendChooseSongFile(ChooseSongInfo info, String path) {
        String pathLinkedUUID = info.pathLinkedUUID;
        if (!new File(path).exists()) {
            ToastUtils.postToast(context, 2131755233);
            Log.d("ChooseSongTag", "ClientThreadPool.sendChooseSongFile. return for file no exist");
            uuidToPath.remove(pathLinkedUUID);
            return;
        }
        if (!ExecutorUtils.isAlive(exceptionToServerPool)) {
            ToastUtils.postToast(context, 2131755233);
            Log.d("ChooseSongTag", "ClientThreadPool.sendChooseSongFile return for can't execute");
            return;
        }
        if (serverChooseSongFilePort == -1) {
            ToastUtils.postToast(context, 2131755233);
            Log.d("ChooseSongTag", "ClientThreadPool.sendChooseSongFile return for err_port");
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager.NetworkCallback networkCallback =
                new ChooseSongFileCallback(this, info, path, connectivityManager);
        try {
            connectivityManager.requestNetwork(request, networkCallback);
        } catch (Exception e) {
            LogUtils.logDebug("ChooseSongTag",
                    "ClientThreadPool.sendChooseSongFile. requestNetwork err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * An approval that the host does not already have triggers the upload of the file mapped to
     * the reply's id. A rejection shows a toast chosen by whether rejectCode is non-zero.
     * onChooseSongReply is sent in every case.
     */
    private void dealWithServerChooseSongReply(ChooseSongInfo info) {
        if (info.agree) {
            listener.onChooseSongDecided(true);
            ToastUtils.postToast(context, 2131755228);
            if (!info.alreadyExist) {
                String path = uuidToPath.get(info.pathLinkedUUID);
                Log.d("ChooseSongTag", "ClientThreadPool.dealWithServerChooseSongReply. sendChooseSongFile");
                ToastUtils.postToast(context, 2131755245);
                sendChooseSongFile(info, path);
            }
        } else {
            listener.onChooseSongDecided(false);
            if (info.rejectCode != 0) {
                ToastUtils.postToast(context, 2131755184);
            } else {
                ToastUtils.postToast(context, 2131755227);
            }
        }
        listener.onChooseSongReply(info);
    }

    /**
     * Reads the reply on another thread, so the accept loop in startReceiveChooseSong can take the
     * next connection at once. The connection is closed after one ChooseSongInfo object.
     */
    private void dealWithServerChooseSongSocket(Socket socket) {
        exceptionToServerPool.execute(new Runnable() {
            @Override
            public void run() {
                ObjectInputStream objectInputStream = null;
                InputStream inputStream = null;
                try {
                    inputStream = socket.getInputStream();
                    objectInputStream = openObjectInput(inputStream);
                    ChooseSongInfo info = (ChooseSongInfo) objectInputStream.readObject();
                    Log.d("ChooseSongTag", "ClientThreadPool.dealWithServerChooseSongSocket. receive info.");
                    dealWithServerChooseSongReply(info);
                } catch (Exception e) {
                    Log.d("ChooseSongTag", "ClientThreadPool.dealWithServerChooseSongSocket. err:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    StreamCloser.closeQuietly(objectInputStream, inputStream, socket);
                }
            }
        });
    }

    /**
     * Stores only the three host port numbers and marks them received; a missing Port entry throws
     * into the stop-party loop's catch.
     */
    private void saveServerExtraPort(ServerExtraPort serverExtraPort) {
        Port receiveEmojiPort = serverExtraPort.receiveEmojiPort;
        serverEmojiPort = receiveEmojiPort.port;
        String emojiProtocal = receiveEmojiPort.protocal;
        Port receiveChooseSongMessagePort = serverExtraPort.receiveChooseSongMessagePort;
        serverChooseSongMsgPort = receiveChooseSongMessagePort.port;
        String chooseSongMessageProtocal = receiveChooseSongMessagePort.protocal;
        Port receiveChooseSongFilePort = serverExtraPort.receiveChooseSongFilePort;
        serverChooseSongFilePort = receiveChooseSongFilePort.port;
        String chooseSongFileProtocal = receiveChooseSongFilePort.protocal;
        serverExtraPortReceived = true;
        Log.d("ExtraPort",
                "saveServerExtraPort. serverReceiveEmojiPortValue:" + serverEmojiPort
                + " ; serverReceiveChooseSongMessagePortValue:" + serverChooseSongMsgPort + " ; serverReceiveChooseSongFilePortValue:"
                + serverChooseSongFilePort);
    }

    /**
     * Sends through EmojiNetworkCallback once a Wi-Fi network is offered; it needs the host's
     * emoji port from saveServerExtraPort.
     */
    public void notifyServerPlayEmoji(EmojiInfo info) {
        Log.d("ClientEmojiTag", "ClientThreadPool.clientNotifyServerPlayEmoji start");
        if (!ExecutorUtils.isAlive(exceptionToServerPool)) {
            Log.d("ClientEmojiTag", "ClientThreadPool.clientNotifyServerPlayEmoji return for can't execute");
            return;
        }
        if (serverEmojiPort == -1) {
            Log.d("ClientEmojiTag", "ClientThreadPool.clientNotifyServerPlayEmoji return for err_port");
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager.NetworkCallback networkCallback =
                new EmojiNetworkCallback(this, info, connectivityManager);
        try {
            connectivityManager.requestNetwork(request, networkCallback);
        } catch (Exception e) {
            LogUtils.logDebug("ClientEmojiTag", "clientNotifyServerPlayEmoji requestNetwork err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends a choose-song request through ClientChooseSongCallback with the file's name, size,
     * duration, device name and a path-linked id. The host's answer comes back through
     * startReceiveChooseSong.
     */
    public void chooseSong(String path, String title, String artist, long duration) {
        Log.d("ChooseSongTag", "ClientThreadPool.clientChooseSong start");
        if (!ExecutorUtils.isAlive(exceptionToServerPool)) {
            Log.d("ChooseSongTag", "ClientThreadPool.clientChooseSong return for can't execute");
            return;
        }
        if (serverChooseSongMsgPort == -1) {
            Log.d("ChooseSongTag", "ClientThreadPool.clientChooseSong return for err_port");
            return;
        }
        // reuse the id of a path that was chosen before
        String pathLinkedUUID = null;
        if (uuidToPath.containsValue(path)) {
            Iterator<Map.Entry<String, String>> iterator = uuidToPath.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue().equals(path)) {
                    pathLinkedUUID = entry.getKey();
                    break;
                }
            }
        } else {
            pathLinkedUUID = generateRandomId();
        }
        // The id is stored before sending, so the reply can find the path even if it arrives
        // quickly.
        uuidToPath.put(pathLinkedUUID, path);
        ChooseSongInfo info = new ChooseSongInfo();
        info.title = title;
        info.artist = artist;
        info.name = FileUtils.getFileName(path);
        info.length = FileUtils.getFileSize(path);
        // clientUuid and pathLinkedUUID together let the host's reply be matched to this device
        // and this file.
        info.uuid = clientUuid;
        info.pathLinkedUUID = pathLinkedUUID;
        info.deviceName = DeviceUtils.getDeviceName();
        info.duration = duration;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager.NetworkCallback networkCallback =
                new ClientChooseSongCallback(this, info, connectivityManager);
        try {
            connectivityManager.requestNetwork(request, networkCallback);
        } catch (Exception e) {
            LogUtils.logDebug("TestConnectivityManager", "clientChooseSong requestNetwork err:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
