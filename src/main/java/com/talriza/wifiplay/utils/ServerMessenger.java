/*
 * Pushes everything a host sends to one client, each kind of traffic on its own executor: a
 * serialized header followed by raw file bytes on filePort, newline-ended JSON position and
 * command lines on the shared clientSocket, one-line control messages on exceptionPort, the stop
 * notice and port handshake on stopPort, emoji JSON over UDP, and serialized choose-song replies.
 * Tasks read the address, ports, socket and player listener when they run, so these must be set
 * first. Failed control lines are resent, parked, and swept again every 20 s. Four flags shared by
 * dispatchRetry, onClientMessage and onSendSuccess allow one retry round per kind.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.manager.ApManager;
import com.talriza.wifiplay.model.FileSegmentInfo;
import com.talriza.wifiplay.model.FileTransfer;
import com.talriza.wifiplay.model.port.ClientExtraPort;
import com.talriza.wifiplay.model.port.ServerExtraPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 服务端消息发送管理
 * 负责：
 * 1. 管理文件传输的线程池
 * 2. 管理定时器的线程池
 * 3. 管理异常消息发送的线程池
 * 4. 管理通知发送的线程池
 */
public class ServerMessenger {
    private ThreadPoolExecutor fileThreadPool;           // 文件传输专用线程池
    private ThreadPoolExecutor optThreadPool;            // 操作消息专用线程池
    private ScheduledExecutorService positionThreadPool; // 定时器专用线程池
    private ThreadPoolExecutor exceptionThreadPool;      // 异常消息发送专用线程池
    private ThreadPoolExecutor sendThreadPool;           // 通知发送专用线程池
    private ScheduledExecutorService retryThreadPool;    // 客户端消息重试动作管理

    /**
     * Target address for every socket and datagram this class opens; each task reads it inside
     * run, so a later setClientIp also redirects tasks that have not started yet.
     */
    private String clientIp;
    private String tag = "ServerThreadPool";
    /**
     * Supplies the current song path, the "bytes:timestamp" position string and the playing state;
     * the position timer and instant messages send nothing while it is null.
     */
    private PlayListener playerState;
    /**
     * Null or 0 makes isMd5Mode true, which enables position and instant messages and selects
     * per-session MD5 hashing for whole-file sends; sendFile also hands it to
     * VersionCheckUtils.isAtLeastTwo to choose segmented transfer.
     */
    private Integer md5Mode = null;
    /**
     * Only passed to ApManager.isApOn before a retry or sweep; the no-argument constructor leaves
     * it null.
     */
    private Context context;

    /**
     * All three stay 0 until setServerPorts runs. exceptionPort receives the control lines of
     * sendExceptionToClient, filePort both kinds of file transfer, and stopPort the stop notice
     * and the extra-port handshake.
     */
    private int exceptionPort = 0;
    private int filePort = 0;
    private int stopPort = 0;
    /**
     * Long-lived connection shared by the position timer and instant opt messages, both of which
     * return early while it is null; each message on it is one JSON line.
     */
    private Socket clientSocket;

    // 定时器相关字段
    private ScheduledFuture positionFuture;

    // 发送失败时保存的操作消息
    private JSONObject pendingOptMsg;

    // 记录各类消息重试需求的标记位，避免重复添加重试记录
    private boolean timeSyncRetrying;           // 是否在重试时间同步
    private boolean fileRequestRetrying;        // 是否在重试文件请求
    private boolean fileReceiveRetrying;        // 是否在重试文件接收确认
    private boolean instantMsgRetrying;            // 是否在重试即时消息
    /**
     * Handle of the 20-second failed-message sweep, cancelled by shutdownPools.
     */
    private ScheduledFuture retryFuture;
    /**
     * Shared by every instance and keyed by file path; holds Md5Utils.getSha256 results, used by
     * segmented transfers in every mode and by whole-file transfers when isMd5Mode is false.
     */
    public static Map<String, String> fileMd5Cache = new HashMap<>();
    /**
     * Per-instance and keyed by file path; holds Md5Utils.getMd5 results, used in md5 mode by
     * whole-file transfers, the position timer and instant messages, so repeated sends of the same
     * path reuse the stored hash instead of reading the file again.
     */
    private Map<String, String> sessionMd5Cache = new HashMap<>();

    /**
     * Receives user-visible text from failed file transfers and from the hotspot check; every use
     * is skipped while it is null.
     */
    private StatusCallback statusCallback = null;
    public interface StatusCallback{
        void showMessage(String message);
    }

    // 最大重试次数
    private int maxRetryCount = 40;
    //我发送失败的消息队列
    private HashSet<String> failedMessages = new HashSet<String>();
    // 发送失败次数记录
    private HashMap<String, Integer> failureCounts = new HashMap<>();

    /**
     * -1 means no port is known yet; sendEmojiCommand and sendChooseSongReply drop their request
     * while the matching port still holds -1.
     */
    public int emojiPort = -1;
    public int chooseSongPort = -1;
    /**
     * Set by shutdownPools; both scheduled tasks test it at the start of each tick, so ticks
     * starting after shutdown return at once.
     */
    private boolean stopped = false;
    /**
     * 构造函数：初始化各个线程池
     */
    public ServerMessenger() {
        // The sweep starts with the instance, so the 20-second check runs even before any message
        // has failed; here context stays null.
        initThreadPools();
        scheduleFailedMsgRetry();
    }

    /**
     * 获取音乐文件时长
     */
    private long getMusicDuration(String path){
        // Reads the track length in milliseconds from the file's metadata. Any failure, including
        // a missing duration that makes parseLong throw, is logged and yields 0, which
        // transferFileInSegments turns into a single segment.
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(path);
            String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metadataRetriever.release();

            // 时长，单位毫秒
            long duration = Long.parseLong(durationStr);
            LogUtils.logDebug(tag, "gainMusicDuration result:" + duration);

            return duration;
        } catch (Exception e) {
            LogUtils.logError(tag, "gainMusicDuration err:" + e.getMessage() + ";path:" + path);
            return 0L;
        }
    }

    /**
     * 立即重新发送所有失败的消息
     */
    private void retryFailedMessages() {
        // Only parked messages are resent here; onSendFailure moves a message into failedMessages
        // once its failure count has reached maxRetryCount.
        if (failedMessages == null || failedMessages.isEmpty()) {
            return;
        }
        // 遍历所有失败消息并重新发送
        ArrayList<String> pending;
        // The copy is taken under the lock so the loop is not disturbed while pool threads add or
        // remove entries; each resend runs as its own task and removes its entry on success.
        synchronized (failedMessages) {
            pending = new ArrayList<>(failedMessages);
        }
        for (String message : pending) {
            sendExceptionToClient(message);
        }
    }

    /**
     * With a SynchronousQueue and an unbounded maximum, these executors never queue: a task takes
     * an idle thread or a new thread is started, so one slow socket does not hold up another send
     * of the same kind. Only sendThreadPool keeps a thread alive while idle; each scheduled pool
     * runs its tasks on a single thread.
     */
    private void initThreadPools() {
        // 文件传输线程池：按需创建线程，空闲5秒销毁
        fileThreadPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                5L, TimeUnit.SECONDS,
                new SynchronousQueue<>()
        );

        // 操作消息线程池：按需创建线程，空闲60秒销毁
        optThreadPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>()
        );

        // 定时器线程池：单线程定时执行
        positionThreadPool = Executors.newScheduledThreadPool(1);

        // 异常消息线程池：按需创建线程，空闲60秒销毁
        exceptionThreadPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>()
        );

        // 通知发送线程池：核心线程数为1
        sendThreadPool = new ThreadPoolExecutor(
                1, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>()
        );

        // 异常消息发送重试线程池
        retryThreadPool = Executors.newScheduledThreadPool(1);
    }
    // 分段传输文件
    private void transferFileInSegments(String filePath) {

        // Returns without sending when ExecutorUtils.isAlive rejects the pool, for example after
        // shutdownPools or while dispatchRetry is replacing it.
        if(!ExecutorUtils.isAlive(fileThreadPool)){
            LogUtils.logDebug(tag, "execute return fileThreadPool can't execute");
            return;
        }
        fileThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                String fileName = file.getName();
                long fileSize = file.length();
                long duration = getMusicDuration(filePath);
                // 计算分段信息
                int segmentCount = (int)((duration % (20 * 1000))==0?(duration / (20 * 1000)):(duration / (20 * 1000)) + 1);
                segmentCount = Math.min((int) (fileSize % (512 * 1024) == 0 ? fileSize / (512 * 1024) : fileSize / (512 * 1024) + 1), segmentCount);
                segmentCount = segmentCount > 1 ? segmentCount : 1;
                long bytesPerSegment;
                ArrayList<Long> segmentEndBytes = new ArrayList<>();
                if(segmentCount > 1){
                    // Segment size is rounded down to a multiple of the 2048-byte copy buffer. For
                    // 3,000,000 bytes in 5 segments: 3,000,000 / 2048 = 1464, / 5 = 292, × 2048 =
                    // 598,016, giving ends 598,016, 1,196,032, 1,794,048, 2,392,064 and 3,000,000;
                    // the last segment absorbs the remainder.
                    int segmentSize = (int)(fileSize / 2048 / segmentCount) * 2048;
                    for (int i = 1; i <= segmentCount; i++) {
                        if (i < segmentCount) {
                            // 不是最后一个段，按照segmentSize计算结束字节
                            segmentEndBytes.add((long) i * segmentSize);
                        } else {
                            // 最后一个段，结束字节为文件总字节数
                            segmentEndBytes.add(fileSize);
                        }
                    }
                    bytesPerSegment = segmentSize;
                }
                else{
                    segmentEndBytes.add(fileSize);
                    bytesPerSegment = fileSize;
                }
                // 创建 FileSegmentInfo 对象
                FileSegmentInfo segmentInfo = new FileSegmentInfo();
                segmentInfo.setFileName(fileName);
                segmentInfo.setFileSize(fileSize);
                segmentInfo.setDuration(duration);
                segmentInfo.setSegmentCount(segmentCount);
                segmentInfo.setBytesPerSegment(bytesPerSegment);
                segmentInfo.setSegmentEndBytes(segmentEndBytes);

                // Segmented sends always use the SHA-256 cache, whatever md5Mode holds.
                if(fileMd5Cache.containsKey(filePath)){
                    segmentInfo.setFileHash(fileMd5Cache.get(filePath));
                }
                else{
                    String md5Str = Md5Utils.getSha256(new File(filePath));
                    segmentInfo.setFileHash(md5Str);
                    fileMd5Cache.put(filePath, md5Str);
                }
                String charset = FileUtils.getFileCharset(filePath);
                segmentInfo.setCharset(charset);
                LogUtils.logDebug("FileTransferTag", "transferFileInSegment path:" + filePath +";ip:" + clientIp + ";segmentInfo:" + segmentInfo);

                Socket socket = null;
                OutputStream os = null;
                ObjectOutputStream objectOs = null;
                FileInputStream fis = null;

                try {
                    LogUtils.logDebug("FileTransferTag", "transferFileInSegment path:" + filePath +";ip:" + clientIp + "-->start");
                    // 创建 Socket 连接
                    socket = new Socket();
                    // bind(null) takes an ephemeral local port; the connect waits up to 60 s for
                    // the client's file listener.
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(clientIp, filePort), 60 * 1000);

                    os = socket.getOutputStream();
                    objectOs = new ObjectOutputStream(os);
                    // The serialized header comes before the raw bytes on the same connection, and
                    // the loop below writes the whole file in one pass; segmentation exists only
                    // as the layout described in the header, not in how the bytes are written.
                    objectOs.writeObject(segmentInfo);

                    // 发送文件数据
                    fis = new FileInputStream(file);
                    byte[] buffer = new byte[2048];
                    int len;
                    // The client's last-online time is stamped before and after the copy, so it
                    // reflects both the start and the end of a long transfer.
                    PlayController.setClientLastOnlineTime(clientIp, SystemClock.elapsedRealtime());
                    while ((len = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    PlayController.setClientLastOnlineTime(clientIp, SystemClock.elapsedRealtime());
                    LogUtils.logDebug("FileTransferTag", "transferFileInSegment path:" + filePath +";ip:" + clientIp + "-->end");
                } catch (Exception e) {
                    LogUtils.logDebug("FileTransferTag", "transferFileInSegment err path:" + filePath +";ip:" + clientIp
                            + ";err:" + e.getMessage());
                    e.printStackTrace();
                    if(statusCallback != null){
                        statusCallback.showMessage("transferFileInSegment err ip:" + clientIp + ";err:" + e.getMessage());
                    }
                } finally {
                    // 确保资源释放
                    LogUtils.logDebug("FileTransferTag", "transferFileInSegment finally path:" + filePath +";ip:" + clientIp);
                    StreamCloser.closeQuietly(objectOs, os, fis, socket);
                }
            }
        });
    }
    /**
     * Uses the same connection pattern as transferFileInSegments, but the header is a FileTransfer
     * carrying only the file and its hash, and the kind of hash depends on md5Mode.
     */
    private void transferWholeFile(String filePath) {
        LogUtils.logDebug("FileTransferTag", "transferWholeFile path:" + filePath +";ip:" + clientIp);
        LogUtils.logDebug("SendFileTag", "transferWholeFile path:" + filePath);
        if(!ExecutorUtils.isAlive(fileThreadPool)){
            LogUtils.logDebug(tag, "execute return fileThreadPool can't execute");
            return;
        }
        fileThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("FileTransferTag", "transferWholeFile execute path:" + filePath +";ip:" + clientIp);
                FileTransfer fileTransfer = new FileTransfer(new File(filePath));

                // A null or 0 mode uses the per-instance cache and Md5Utils.getMd5. Any other mode
                // uses the static cache and Md5Utils.getSha256. The two hash kinds are kept in
                // separate maps so their values never mix.
                if(ServerMessenger.this.isMd5Mode()){
                    // 使用传入的文件路径作为缓存key，只处理这一个文件的MD5
                    if(sessionMd5Cache.containsKey(filePath)){
                        fileTransfer.setMd5(sessionMd5Cache.get(filePath));
                    }
                    else{
                        fileTransfer.setMd5(Md5Utils.getMd5(new File(fileTransfer.getFilePath())));
                        sessionMd5Cache.put(filePath, fileTransfer.getMd5());
                    }
                }
                else{
                    if(fileMd5Cache.containsKey(filePath)){
                        fileTransfer.setMd5(fileMd5Cache.get(filePath));
                    }
                    else{
                        fileTransfer.setMd5(Md5Utils.getSha256(new File(fileTransfer.getFilePath())));
                        fileMd5Cache.put(filePath, fileTransfer.getMd5());
                    }
                }


                Socket socket = null;
                OutputStream os = null;
                ObjectOutputStream objectOs = null;
                FileInputStream fis = null;
                try {
                    socket = new Socket();
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(clientIp, filePort), 60 * 1000);

                    os = socket.getOutputStream();

                    objectOs = new ObjectOutputStream(os);
                    objectOs.writeObject(fileTransfer);

                    // The file is reopened from the path FileTransfer reports and streamed whole
                    // after the header.
                    fis = new FileInputStream(new File(fileTransfer.getFilePath()));
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    PlayController.setClientLastOnlineTime(clientIp, SystemClock.elapsedRealtime());
                    while ((len = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    PlayController.setClientLastOnlineTime(clientIp, SystemClock.elapsedRealtime());
                    LogUtils.logDebug("FileTransferTag", "transferWholeFile success." + filePath +";ip:" + clientIp + "; fileTransfer:" + fileTransfer);
                } catch (Exception e) {
                    LogUtils.logDebug("FileTransferTag", "transferWholeFile err path:" + filePath +";ip:" + clientIp
                            + ";err:" + e.getMessage());
                    e.printStackTrace();
                    if(statusCallback != null){
                        statusCallback.showMessage("transferWholeFile err ip:" + clientIp + ";err:" + e.getMessage());
                    }
                } finally {
                    StreamCloser.closeQuietly(objectOs, os, fis, socket);
                }
            }
        });
    }

    /**
     * 会话结束时，通知客户端
     */
    public void sendServerStopParty(){
        // Makes a single attempt: a refused or timed-out connection (10 s limit) is logged, and
        // the notice is not resent.
        if(!ExecutorUtils.isAlive(sendThreadPool)){
            LogUtils.logDebug(tag, "execute return sendToClientServerStopPartyThreadPool can't execute");
            return;
        }
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                OutputStream os = null;
                try {
                    socket = new Socket();
                    socket.setSoTimeout(10000);
                    socket.setKeepAlive(true);
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(clientIp, stopPort), 10 * 1000);

                    os = socket.getOutputStream();
                    String serverStopParty = "serverStopParty" + "\n";
                    os.write(serverStopParty.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (IOException e) {
                    LogUtils.logError(tag, "sendToClientServerStop err:" + e.getMessage());
                } finally {
                    StreamCloser.closeQuietly(os, socket);
                }
            }
        });
    }


    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }


    /**
     * Every 20 s, starting 20 s after the call, resends parked messages while ApManager.isApOn
     * reports the hotspot on, and otherwise shows a hotspot-closed message. Each call schedules
     * another sweep, and retryFuture keeps only the newest handle, which is the one shutdownPools
     * cancels.
     */
    public void scheduleFailedMsgRetry(){
        if(!ExecutorUtils.isAlive(retryThreadPool)){
            LogUtils.logDebug(tag, "execute return failedSendMsgRetryThreadPool can't execute");
            return;
        }
        retryFuture = retryThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(stopped){
                    return;
                }
                if(ApManager.isApOn(context)){
                    ServerMessenger.this.retryFailedMessages();
                }
                else if(statusCallback != null){
                    statusCallback.showMessage("主机热点关闭啦!!!");
                }
            }
        }, 20000, 20000, TimeUnit.MILLISECONDS);
    }

    /**
     * 按传输模式分段或整体发送文件
     */
    public void sendFile(String filePath) {
        // The branch decides which header object reaches the client first: FileSegmentInfo with a
        // segment layout and SHA-256, or FileTransfer with a hash chosen by isMd5Mode.
        if (VersionCheckUtils.isAtLeastTwo(md5Mode)) {
            transferFileInSegments(filePath);
        } else {
            transferWholeFile(filePath);
        }
    }

    public void onPlaybackEvent(String event){

    }

    public void onPositionEvent(String event){

    }
    public void onVolumeEvent(String event){

    }


    public void setMd5Mode(Integer mode) {
        this.md5Mode = mode;
    }

    /**
     * True for null as well as 0, so a messenger whose mode was never set behaves as mode 0.
     */
    public boolean isMd5Mode(){
        return this.md5Mode == null || this.md5Mode == 0;
    }

    public String getClientIp() {
        return clientIp;
    }

    /**
     * 启动定时消息，定时向客户端发送播放位置
     */
    public void startInstantMsgTimer() {
        // Returns without scheduling when no client socket is set or when shutdownPools has
        // already nulled the pool.
        if(clientSocket == null || positionThreadPool == null){
            return;
        }
        // 每次启动都重新创建定时线程池
        FutureUtil.cancel(positionFuture);
        ExecutorUtils.shutdownAll(positionThreadPool);
        positionThreadPool = Executors.newScheduledThreadPool(1);
        if(!ExecutorUtils.isAlive(positionThreadPool)){
            LogUtils.logDebug(tag, "execute return positionThreadPool can't execute");
            return;
        }
        // 首次延迟2秒，之后每4秒发送一次
        positionFuture = positionThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Every exception is caught inside run; this matters because a periodic task that
                // throws is never run again by its scheduled executor.
                try {
                    if(stopped){
                        return;
                    }
                    if (playerState == null) {
                        return;
                    }
                    String playPath = playerState.getCurrentSongPath();
                    String bytePosition = playerState.getTimestampInfo();
                    // A missing path or an empty position skips only this tick; the schedule keeps
                    // running.
                    if (playPath == null || playPath.length() == 0 || bytePosition.length() == 0) {
                        return;
                    }
                    // Only the last path element is sent as fileName, so "/music/song.mp3" becomes
                    // "song.mp3".
                    String[] pathArray = playPath.split(File.separator);
                    String fileName = pathArray[pathArray.length - 1];

                    OutputStream os = clientSocket.getOutputStream();
                    String dataStr = "";
                    JSONObject object = new JSONObject();
                    object.put("fileName", fileName);
                    object.put("msgType", "msgTypeSeek");

                    // Outside md5 mode the tick builds nothing more and sends nothing.
                    if(ServerMessenger.this.isMd5Mode()){
                        if(sessionMd5Cache.containsKey(playPath)){
                            object.put("md5Str", sessionMd5Cache.get(playPath));
                        }
                        else{
                            String md5Str = Md5Utils.getMd5(new File(playPath));
                            object.put("md5Str", md5Str);
                            sessionMd5Cache.put(playPath, md5Str);
                        }
                        // The position string must have the form "bytes:timestamp": "102400:3500"
                        // gives currentBytesCount 102400 and currentTimestamp 3500. A value
                        // without a colon or with non-numeric parts throws and goes to the retry
                        // path.
                        String[] positionArr = bytePosition.split(":");
                        object.put("currentBytesCount", Long.parseLong(positionArr[0]));
                        object.put("currentTimestamp", Long.parseLong(positionArr[1]));
                        object.put("isPlaying", playerState.isPlaying());
                        object.put("serverLatency", PlayPcmUtils.getLatencyByReflect());

                        dataStr = object.toString();
                        LogUtils.logDebug(tag, "sendInstantMsgTimer jsonStr 1:" + dataStr);
                        // The trailing newline is the only framing between messages on the shared
                        // socket.
                        os.write((dataStr + "\n").getBytes(StandardCharsets.UTF_8));
                        os.flush();
                        LogUtils.logDebug("WifiMsgTag", "server send timer Msg:" + dataStr);
                    }
                    else{
                        LogUtils.logDebug(tag, "sendInstantMsgTimerTcp return. client version is not match");
                    }
                } catch (Exception e) {
                    LogUtils.logError(tag, "sendInstantMsgTimer e:" + e.getMessage());
                    // A failed tick requests an instant-message retry. dispatchRetry then replaces
                    // positionThreadPool, which ends this schedule, and position messages only
                    // resume when startInstantMsgTimer is called again.
                    handleRetryRequest(4);
                } finally {
                    LogUtils.logDebug(tag, "sendInstantMsgTimer finally");
                }
            }
        }, 2000, 4 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * 清理所有线程池资源
     */
    public void shutdownPools() {
        // stopped is set first so that scheduled ticks starting from now on return at once. The
        // pools are then shut down and their fields nulled; startInstantMsgTimer and
        // sendInstantOptMessage test for null, and the other senders depend on
        // ExecutorUtils.isAlive.
        stopped = true;
        FutureUtil.cancel(positionFuture);
        FutureUtil.cancel(retryFuture);
        ExecutorUtils.shutdownAll(positionThreadPool, retryThreadPool);
        ExecutorUtils.shutdownAll(fileThreadPool, optThreadPool, exceptionThreadPool, sendThreadPool);
        fileThreadPool = null;
        optThreadPool = null;
        positionThreadPool = null;
        exceptionThreadPool = null;
        sendThreadPool = null;
        retryThreadPool = null;
    }


    public void setPlayerState(PlayListener listener) {
        playerState = listener;
    }

    /**
     * 发送异常重发消息，处理失败记录重发
     */
    public void sendExceptionToClient(final String message) {
        // Each call opens a fresh connection to exceptionPort, writes one line and closes it; the
        // outcome feeds onSendSuccess or onSendFailure, which together keep the failure counts and
        // the parked set.
        if(!ExecutorUtils.isAlive(exceptionThreadPool)){
            LogUtils.logDebug(tag, "execute return exceptionToClientThreadPool can't execute");
            return;
        }
        exceptionThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream os = null;
                Socket socket = null;
                try {
                    socket = new Socket();
                    // The read timeout has no effect here because nothing is read; the connect
                    // itself is limited to 10 s.
                    socket.setSoTimeout(10000);
                    socket.setKeepAlive(true);
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(clientIp, exceptionPort), 10 * 1000);

                    os = socket.getOutputStream();

                    os.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    onSendSuccess(message);
                } catch (IOException e) {
                    onSendFailure(message);
                    // 将消息添加到失败列表

                } finally {
                    StreamCloser.closeQuietly(os, socket);
                }
            }
        });
    }

    /**
     * 根据重试原因，分别处理重发消息。
     */
    private void dispatchRetry(int retryReason) {
        // Reason codes: 1 time sync, 2 file request, 3 file receive, 4 instant messages. While a
        // flag is set, a second request of the same kind does nothing; for example, reason 2 stays
        // blocked until onClientMessage sees a line containing msgC2SReplyFileWaitReq.
        switch (retryReason) {
            case 1:
                if(timeSyncRetrying){
                    return;
                }
                timeSyncRetrying = true;
                // Time sync with this client is cancelled before the client is asked to redo it.
                ServerTimeSync.cancelSync(clientIp);
                sendExceptionToClient("msgS2CRetryTimeSync");
                break;
            case 2:
                if(fileRequestRetrying){
                    return;
                }
                fileRequestRetrying = true;
                sendExceptionToClient("msgS2CRetryFileWaitReq");
                break;
            case 3:
                if(fileReceiveRetrying){
                    return;
                }
                fileReceiveRetrying = true;
                // The file pool is replaced so that new transfers start on a fresh executor before
                // the client is told to resend.
                shutdownFileThreadPool();
                createFileThreadPool();
                sendExceptionToClient("msgS2CRetryFileSend");
                break;
            case 4:
                if(instantMsgRetrying){
                    return;
                }
                instantMsgRetrying = true;
                // Replacing both pools also drops the scheduled position task.
                shutdownTimerAndOptPools();
                createOptAndTimerPools();
                sendExceptionToClient("msgS2CRetryInstantMsg");
                break;
        }
    }

    /**
     * Uses the same settings as the file pool in initThreadPools; the two need to be kept in step.
     */
    private void createFileThreadPool() {
        fileThreadPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                5L, TimeUnit.SECONDS,
                new SynchronousQueue<>()
        );
    }

    /**
     * The four msgS2CReply lines clear the flag that onClientMessage set when the client asked for
     * that retry, and they return without touching the failure records. Any other message has its
     * count reset to 0 and is removed from failedMessages.
     */
    private void onSendSuccess(String message) {
        // 根据消息内容判断类型并重置对应标志位
        if (message.contains("msgS2CReplyTimeSync")) {
            timeSyncRetrying = false;
            return;
        } else if (message.contains("msgS2CReplyInstantMsg")) {
            instantMsgRetrying = false;
            return;
        } else if (message.contains("msgS2CReplyFileRequest")) {
            fileRequestRetrying = false;
            return;
        } else if (message.contains("msgS2CReplyFileReceive")) {
            fileReceiveRetrying = false;
            return;
        }
        else{
            // Logs the recorded count for a message that had failed before this success.
            if(failureCounts.containsKey(message)){
                String logInfo = "重试次数:" + failureCounts.get(message);
                LogUtils.logDebug("ServerErrorLog", "sendToClientSuccess ip:" + clientIp +";msg:" + message +";" + logInfo);
            }
        }
        // 发送成功后，从失败列表中移除
        synchronized (failedMessages) {
            failureCounts.put(message, 0);
            failedMessages.remove(message);
        }
    }

    /**
     *  关闭文件传输线程池
     */
    private void shutdownFileThreadPool() {
        ExecutorUtils.shutdownAll(fileThreadPool);
    }

    /**
     *  Timer + Opt，也就是即时和操作消息
     */
    private void shutdownTimerAndOptPools() {
        ExecutorUtils.shutdownAll(positionThreadPool);
        ExecutorUtils.shutdownAll(optThreadPool);
    }

    /**
     *  塞入消息端口
     */
    public void setServerPorts(int controllPort, int filePort, int stopPort) {
        // The first argument is stored as exceptionPort, the port that receives every control line
        // from sendExceptionToClient.
        this.exceptionPort = controllPort;
        this.filePort = filePort;
        this.stopPort = stopPort;
    }

    /**
     * 点歌信息端口
     */
    public void setChooseSongPort(int chooseSongPort){
        this.chooseSongPort = chooseSongPort;
    }

    /**
     * 处理发送失败的逻辑
     */
    private void onSendFailure(String message) {
        // 将消息添加到失败列表
        String logInfo;
        // Counts are kept per message text. Failures 1 to 40 each raise the count and lead to a
        // resend after 300 ms. The next failure, with the count already at 40, parks the message,
        // resets its count to 0 and stops, leaving it to the 20-second sweep, so 41 attempts fail
        // in a row before parking.
        synchronized (failedMessages) {
            if (failureCounts.containsKey(message)) {
                int currentCount = failureCounts.get(message);
                if (currentCount >= maxRetryCount) {
                    // 达到最大重试次数，加入失败消息集合
                    failedMessages.add(message);
                    // 重置计数器
                    failureCounts.put(message, 0);
                    return;
                } else {
                    // 增加失败次数
                    failureCounts.put(message, currentCount + 1);
                }
            } else {
                // 第一次失败，记录为1
                failureCounts.put(message, 1);
            }

            // 记录日志
            logInfo = "发送失败次数:" + failureCounts.get(message);
        }
        LogUtils.logDebug("ServerErrorLog", "sendToClientFail ip:" + clientIp +";msg:" + message +";" + logInfo);
        try {
            // The pause runs on the pool thread of the failed task; the resend is submitted as a
            // new task, so this thread finishes once it has submitted it.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 递归重试发送
        sendExceptionToClient(message);
    }

    /**
     *  Timer + Opt，也就是即时和操作消息
     */
    private void createOptAndTimerPools() {
        // The new positionThreadPool starts with nothing scheduled; startInstantMsgTimer has to
        // run again to resume position messages.
        optThreadPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>()
        );
        positionThreadPool = Executors.newScheduledThreadPool(1);
    }

    /**
     * Replaces the socket shared by the timer and instant messages; both read this field each time
     * they run.
     */
    public void setSocket(Socket socket) {
        clientSocket = socket;
    }

    public void setEmojiPort(int emojiPort){
        this.emojiPort = emojiPort;
    }

    /**
     * 发送及时操作，及时播放新命令
     */
    public void sendInstantOptMessage(final JSONObject object) {
        try {
            object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns when no socket is set, or after shutdownPools, which nulls optThreadPool.
        if(clientSocket == null || optThreadPool == null){
            return;
        }
        if(!ExecutorUtils.isAlive(optThreadPool)){
            LogUtils.logDebug(tag, "execute return optThreadPool can't execute");
            return;
        }

        optThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerState == null) {
                        return;
                    }
                    OutputStream os = clientSocket.getOutputStream();
                    String playPath = playerState.getCurrentSongPath();
                    String bytePosition = playerState.getTimestampInfo();
                    if (playPath == null || playPath.length() == 0 || bytePosition.length() == 0) {
                        return;
                    }

                    // The caller's object is changed in place: the hash, both position values, the
                    // playing state and the latency are added to it before it is written as one
                    // line.
                    if(ServerMessenger.this.isMd5Mode()){
                        if(sessionMd5Cache.containsKey(playPath)){
                            object.put("md5Str", sessionMd5Cache.get(playPath));
                        }
                        else{
                            String md5Str = Md5Utils.getMd5(new File(playPath));
                            object.put("md5Str", md5Str);
                            sessionMd5Cache.put(playPath, md5Str);
                        }
                        String[] positionArr = bytePosition.split(":");
                        object.put("currentBytesCount", Long.parseLong(positionArr[0]));
                        object.put("currentTimestamp", Long.parseLong(positionArr[1]));
                        object.put("isPlaying", playerState.isPlaying());
                        object.put("serverLatency", PlayPcmUtils.getLatencyByReflect());

                        String dataStr = object.toString();
                        LogUtils.logDebug(tag, "sendInstantMsgOpt jsonStr 1:" + dataStr);
                        os.write((dataStr + "\n").getBytes(StandardCharsets.UTF_8));
                        os.flush();
                        LogUtils.logDebug("WifiMsgTag", "server send opt Msg:" + dataStr);

                        pendingOptMsg = null;
                    }
                    else{
                        LogUtils.logDebug(tag, "sendInstantMsgOpt return. client version is not match");
                    }
                } catch (Exception e) {
                    LogUtils.logError(tag, "sendInstantMsgOpt e:" + e.getMessage());
                    // On failure the object is kept in pendingOptMsg and an instant-message retry
                    // is requested; a later successful send clears pendingOptMsg.
                    pendingOptMsg = object;
                    handleRetryRequest(4);
                } finally {
                    LogUtils.logDebug(tag, "sendInstantMsgOpt finally");
                }
            }
        });
    }
    /**
     * Context and client address are set before the pools and sweep start, so the sweep's hotspot
     * check has a context from its first run.
     */
    public ServerMessenger(Context context, String clientIp) {
        this.context = context;
        this.clientIp = clientIp;
        initThreadPools();
        scheduleFailedMsgRetry();
    }

    /**
     * Matching uses contains, so one line can trigger several branches. A msgC2SRetry request is
     * answered only when no retry of that kind is in flight, and its flag stays set until
     * onSendSuccess clears it after the msgS2CReply line has gone out. A msgC2SReply line clears
     * the flag that dispatchRetry set.
     */
    public void onClientMessage(String message) {
        // 根据客户端请求设置重试标记位并发送确认回复
        if (!timeSyncRetrying && message.contains("msgC2SRetryTimeSync")) {
            timeSyncRetrying = true;
            sendExceptionToClient("msgS2CReplyTimeSync");
        }
        if (!fileRequestRetrying && message.contains("msgC2SRetryFileRequest")) {
            fileRequestRetrying = true;
            sendExceptionToClient("msgS2CReplyFileRequest");
        }
        if (!fileReceiveRetrying && message.contains("msgC2SRetryFileReceive")) {
            fileReceiveRetrying = true;
            // 添加线程池资源清理
            shutdownFileThreadPool();
            createFileThreadPool();

            sendExceptionToClient("msgS2CReplyFileReceive");
        }
        if (!instantMsgRetrying && message.contains("msgC2SRetryInstantMsg")) {
            instantMsgRetrying = true;
            sendExceptionToClient("msgS2CReplyInstantMsg");
        }


        // 根据已收到的确认回复，清除对应的重试标记位
        if (message.contains("msgC2SReplyTimeSync")) {
            timeSyncRetrying = false;
        }
        if (message.contains("msgC2SReplyFileWaitReq")) {
            fileRequestRetrying = false;
        }
        if (message.contains("msgC2SReplyFileSend")) {
            fileReceiveRetrying = false;
        }
        if (message.contains("msgC2SReplyInstantMsg")) {
            instantMsgRetrying = false;
        }
    }

    /**
     * This is the only constructor that sets clientSocket; with the other two, setSocket is needed
     * before timer or instant messages send anything.
     */
    public ServerMessenger(Context context, String clientIp, Socket socket) {
        this.context = context;
        this.clientIp = clientIp;
        this.clientSocket = socket;
        initThreadPools();
        scheduleFailedMsgRetry();
    }

    /**
     * Retries run only while ApManager.isApOn reports the hotspot on; otherwise the callback, if
     * any, is told, and no flag changes.
     */
    public void handleRetryRequest(int action) {
        if (ApManager.isApOn(context)) {
            dispatchRetry(action);
        }
        else if(statusCallback != null){
            statusCallback.showMessage("主机热点关闭啦!!!");
        }
    }

    /**
     * 客户端扩展端口初始化，准备开始接收数据
     */
    public void applyClientExtraPort(@NonNull ClientExtraPort clientExtraPort) {
        // Copies the client's emoji and choose-song ports, which enables sendEmojiCommand and
        // sendChooseSongReply, and passes each protocal string to the matching event hook.
        setEmojiPort(clientExtraPort.receiveEmojiPort.port);
        onPlaybackEvent(clientExtraPort.receiveEmojiPort.protocal);
        setChooseSongPort(clientExtraPort.receiveChooseSongPort.port);
        onPositionEvent(clientExtraPort.receiveChooseSongPort.protocal);
    }

    /**
     * 向客户端发送表情命令
     */
    public void sendEmojiCommand(final EmojiCommand command){
        // Sends one UDP datagram with no reply and no resend, so a lost packet is simply lost. The
        // payload is the Gson JSON of the command, encoded with the default charset.
        if(!ExecutorUtils.isAlive(sendThreadPool)){
            Log.d("ServerEmoji", "ServerThreadPool.sendToClientPlayEmoji return for can't execute");
            return;
        }
        if(emojiPort == -1){
            Log.d("ServerEmoji", "ServerThreadPool.sendToClientPlayEmoji return for error port");
            return;
        }
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String jsonStr = new Gson().toJson(command);
                DatagramSocket socket = null;
                try {
                    InetAddress address = InetAddress.getByName(clientIp); // 指定目标设备IP地址
                    socket = new DatagramSocket();
                    // 使用客户端的扩展端口进行发送表情动作
                    DatagramPacket packet = new DatagramPacket(jsonStr.getBytes(), jsonStr.getBytes().length, address, emojiPort);
                    socket.send(packet);
                    Log.d("ServerEmoji", "ServerThreadPool.sendToClientPlayEmoji DatagramPacket.send. jsonStr:" + jsonStr);
                    socket.close();
                } catch (Exception e) {
                    Log.d("ServerEmoji", "ServerThreadPool.sendToClientPlayEmoji DatagramPacket.send. err:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 发送服务端扩展端口，未收到正确响应时重发
     */
    public void sendServerExtraPort(ServerExtraPort serverExtraPort){
        // Keeps resubmitting itself every 400 ms until a reply line contains
        // serverRequestMsgIsCorrect or the pool stops accepting tasks; each attempt uses a new
        // connection to stopPort.
        if(!ExecutorUtils.isAlive(sendThreadPool)){
            LogUtils.logDebug(tag, "execute return sendToClientServerStopPartyThreadPool can't execute");
            return;
        }
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                OutputStream os = null;
                InputStream is = null;
                BufferedReader reader = null;

                try {
                    socket = new Socket();
                    socket.setSoTimeout(10000);
                    socket.setKeepAlive(true);
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(clientIp, stopPort), 10 * 1000);

                    os = socket.getOutputStream();

                    String jsonStr = new Gson().toJson(serverExtraPort);
                    Log.d("ExtraPort", "sendToClientServerExtraPort before serverExtraPort:" + jsonStr);
                    jsonStr = CryptoUtils.encodeString(jsonStr);
                    jsonStr = "serverExtraPort:" + jsonStr + ":" + "\n";
                    Log.d("ExtraPort", "sendToClientServerExtraPort after serverExtraPort:" + jsonStr);
                    os.write(jsonStr.getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    // 获取输入流用于读取客户端响应
                    is = socket.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

                    // 读取客户端响应
                    String response = reader.readLine();
                    if (response != null && response.contains("serverRequestMsgIsCorrect")) {
                        return;
                    } else {
                        // 未收到正确响应，重试发送
                        try {
                            Thread.sleep(400);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The resend runs as a new task; the finally block closes this connection
                        // after the resend has been submitted.
                        sendServerExtraPort(serverExtraPort);
                    }
                } catch (Exception e) {
                    LogUtils.logError(tag, "sendToClientServerExtraPort err:" + e.getMessage());
                    try {
                        Thread.sleep(400);
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                    sendServerExtraPort(serverExtraPort);
                } finally {
                    StreamCloser.closeQuietly(os, reader, is, socket);
                }
            }
        });

    }

    /**
     * Sends the serialized ChooseSongInfo once over a new TCP connection to chooseSongPort,
     * waiting up to 60 s to connect; failures are only logged.
     */
    public void sendChooseSongReply(ChooseSongInfo chooseSongInfo){
        if(!ExecutorUtils.isAlive(sendThreadPool)){
            Log.d("ChooseSongTag", "ServerThreadPool.sendToClientChooseSongReply return for can't execute");
            return;
        }
        if(chooseSongPort == -1){
            Log.d("ChooseSongTag", "ServerThreadPool.sendToClientChooseSongReply return for error port");
            return;
        }
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                OutputStream os = null;
                ObjectOutputStream objectOs = null;
                try {
                    Log.d("ChooseSongTag", "ServerThreadPool.sendToClientChooseSongReply. start.");
                    socket = new Socket();
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(clientIp, chooseSongPort), 60 * 1000);

                    os = socket.getOutputStream();
                    objectOs = new ObjectOutputStream(os);
                    objectOs.writeObject(chooseSongInfo);
                    objectOs.flush();

                } catch (Exception e) {
                    Log.d("ChooseSongTag", "ServerThreadPool.sendToClientChooseSongReply. err:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    StreamCloser.closeQuietly(objectOs, os, socket);
                }
            }
        });
    }
}
