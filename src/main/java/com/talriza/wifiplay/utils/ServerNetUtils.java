/*
 * Runs the host side of a shared playback session over TCP. After init and setListener, startAll
 * starts a set of accept loops, each on its own thread from one shared pool. They handle control
 * messages, file requests, instant playback messages, time sync, heartbeats, emoji and song-choice
 * traffic. Clients live in one concurrent map of ServerMessenger objects, keyed by the first
 * colon-separated token of their messages or by the uuid of their time-sync request; the loops
 * create, refresh and remove these entries and send files and replies through them. Fixed-port
 * servers take rotating stored ports from nextPort and report them through the listener's
 * PortReady callbacks; the emoji and choose-song servers use system-assigned ports that go to a
 * client in reply to its clientExtraPort message.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.PartyConfig;
import com.PartyStatistics;
import com.google.gson.Gson;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.TimeSyncMessage;
import com.talriza.wifiplay.model.port.ClientExtraPort;
import com.talriza.wifiplay.model.port.Port;
import com.talriza.wifiplay.model.port.ServerExtraPort;
import com.talriza.wifiplay.service.PlayService;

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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Reached only through getInstance. init(context) and setListener must both run before startAll,
 * because the server threads use portStore, context and listener without null checks.
 */
public class ServerNetUtils
{
    /**
     * Answers playback queries and receives port-ready, client-leave, emoji and choose-song
     * events. Several server threads call it without a null check, so it has to be set before any
     * server starts.
     */
    private PlayListener listener;

    private boolean fileServerStarted;
    private boolean instantMsgServerStarted;
    private boolean timeSyncServerStarted;
    private boolean exceptionServerStarted;
    private boolean heartBeatServerStarted;

    /**
     * Concurrent so that all server threads can read and write it at once. executeTimeSync
     * additionally locks it, so that its size check and the put for a new client happen as one
     * step.
     */
    private Map<String, ServerMessenger> clients = new ConcurrentHashMap<>();

    /**
     * Limits new clients in executeTimeSync and also sets the executor's core size. Field
     * initializers run in textual order, so this is already 6 when executor is built below.
     */
    private int maxClients = 6;

    /**
     * Holds the last port chosen per key for nextPort; it stays null until init runs.
     */
    private PreferenceHelper portStore;
    private ServerSocket exceptionSocket = null;
    private ServerSocket fileSocket = null;
    private ServerSocket instantMsgSocket = null;
    private ServerSocket timeSyncSocket = null;
    private ServerSocket heartBeatSocket = null;
    private ServerSocket emojiSocket;
    private ServerSocket chooseSongMsgSocket;
    private ServerSocket chooseSongFileSocket;
    private Context context;


    private ServerNetUtils()
    {
    }


    private void showMessage(final TextView logsView, final String msg)
    {
    }

    /**
     * A SynchronousQueue holds no tasks. Each execute hands its task to an idle thread or starts a
     * new one (up to Integer.MAX_VALUE), so every endless accept loop and every per-connection
     * handler gets a thread of its own. Threads beyond the six core threads end after 60 seconds
     * idle.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(
            maxClients,
            Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    /**
     * These stay 0 until the matching create method binds. The exception server copies all three
     * into the ServerExtraPort reply, so a client asking before startAll finishes gets 0 for any
     * missing one.
     */
    private int emojiPort = 0;
    private int chooseSongMsgPort = 0;
    private int chooseSongFilePort = 0;

    /**
     * Binds to port 0, so the system picks a free port, and retries without delay until a
     * ServerSocket exists. This runs on the caller's thread, so emojiPort is known when
     * startEmojiServer returns. The 86400000 ms timeout (24 hours) makes accept throw when nobody
     * connects for a day; the emoji loop catches that and accepts again.
     */
    private void createEmojiSocket()
    {
        while (emojiSocket == null)
        {
            try
            {
                emojiSocket = new ServerSocket(0);
                emojiSocket.setSoTimeout(86400000);
                emojiSocket.setReuseAddress(true);
                emojiPort = emojiSocket.getLocalPort();
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Setting the field back to null makes the while condition try again.
                emojiSocket = null;
            }
        }
    }

    /**
     * Same bind-until-success pattern as createEmojiSocket; the chosen port goes to
     * chooseSongMsgPort for the ServerExtraPort reply.
     */
    private void createChooseSongMsgSocket()
    {
        while (chooseSongMsgSocket == null)
        {
            try
            {
                chooseSongMsgSocket = new ServerSocket(0);
                chooseSongMsgSocket.setSoTimeout(86400000);
                chooseSongMsgSocket.setReuseAddress(true);
                chooseSongMsgPort = chooseSongMsgSocket.getLocalPort();
            }
            catch (Exception e)
            {
                e.printStackTrace();

                chooseSongMsgSocket = null;
            }
        }
    }

    /**
     * Same bind-until-success pattern as createEmojiSocket; the chosen port goes to
     * chooseSongFilePort for the ServerExtraPort reply.
     */
    private void createChooseSongFileSocket()
    {
        while (chooseSongFileSocket == null)
        {
            try
            {
                chooseSongFileSocket = new ServerSocket(0);
                chooseSongFileSocket.setSoTimeout(86400000);
                chooseSongFileSocket.setReuseAddress(true);
                chooseSongFilePort = chooseSongFileSocket.getLocalPort();
            }
            catch (Exception e)
            {
                e.printStackTrace();

                chooseSongFileSocket = null;
            }
        }
    }

    // 启动文件发送Server
    private void startFileSenderServer()
    {
        // Binding and accepting both happen on a pool thread, so this method returns at once. The
        // port arrives later through listener.onFileSenderPortReady.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays -1 when fileSocket already exists, and the check below then ends this
                // thread instead of starting a second accept loop on the same socket.
                int lastPort = -1;

                try
                {
                    if (fileSocket == null)
                    {
                        fileSocket = new ServerSocket();

                        fileSocket.setSoTimeout(86400000);
                        fileSocket.setReuseAddress(true);

                        // Rotates through 2000..2099 for init 2100: a stored 2099 wraps to 2000,
                        // and a stored 2050 becomes 2051 (see nextPort).
                        lastPort = nextPort("spKeyFileSenderServerPort", PartyConfig.delayMsStep1, 2100);

                        LogUtils.logDebug("ServerNetUtils", "waitingForClientContinueFileTransferRequest bind lastPort:" + lastPort);

                        fileSocket.bind(new InetSocketAddress(lastPort));
                    }
                }
                catch (IOException e)
                {
                    LogUtils.logError("ServerNetUtils", "waitingForClientContinueFileTransferRequest createSocketError msg:" + e.getMessage());

                    showMessage(null, "创建F_SS异常:" + e.getMessage());

                    // A bind or setup failure ends this thread for good; no retry happens and the
                    // listener is not told.
                    return;
                }

                if (lastPort < 0)
                {
                    LogUtils.logDebug("ServerNetUtils", "waitingForClientContinueFileTransferRequest lastPort < 0 return");

                    return;
                }

                fileServerStarted = true;
                // The listener is called here without a null check.
                listener.onFileSenderPortReady(lastPort);
                showMessage(null, "创建F_SS 端口:" + lastPort);

                while (true)
                {
                    Socket socket = null;
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    String ip = null;
                    String[] mac = null;

                    try
                    {
                        // Blocks until a client connects. A 24-hour accept timeout surfaces as an
                        // IOException in the catch below, and the loop continues.
                        socket = fileSocket.accept();
                        ip = socket.getInetAddress().getHostAddress();

                        LogUtils.logDebug("costTime", "文件发送请求ip:" + ip);

                        inputStream = socket.getInputStream();

                        outputStream = socket.getOutputStream();

                        LogUtils.logDebug("costTime", "获取到流;ip:" + ip);

                        byte[] buffer = new byte[1024];

                        // One read of at most 1024 bytes is taken as the whole request. read
                        // returns -1 at end of stream; clamping to 0 turns an immediately closed
                        // connection into an empty message.
                        int length = Math.max(inputStream.read(buffer), 0);

                        LogUtils.logDebug("costTime", "Reader.read成功;ip:" + ip);

                        String msg = new String(buffer, 0, length, StandardCharsets.UTF_8);

                        if (TextUtils.isEmpty(msg))
                        {
                            outputStream.write("msgS2CClientRequestMsgIsFault\n".getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();

                            // continue still runs the finally block, so the connection is closed
                            // before the next accept.
                            continue;
                        }

                        outputStream.write("msgS2CClientRequestMsgIsCorrect\n".getBytes(StandardCharsets.UTF_8));
                        outputStream.flush();

                        LogUtils.logDebug("costTime", "即将传输前ip:" + ip + ";msg:" + msg + ";msg.equalsIgnoreCase:" + msg.equalsIgnoreCase("msgRequestContinueFileTransfer"));

                        LogUtils.logDebug("costTime", "即将传输前ip:" + ip + "cleanSource前");

                        LogUtils.logDebug("costTime", "即将传输:" + ip);

                        // The first colon token is the client key: for
                        // "abc:msgRequestContinueFileTransfer" the key is "abc". A message without
                        // a colon uses the whole string as its key.
                        mac = msg.split(":");

                        if (clients.get(mac[0]) == null)
                        {
                            // A new session is created only for an unknown key, so the join toast
                            // and the statistics update happen once per key until that key leaves.
                            ServerMessenger task = new ServerMessenger(context, ip);

                            task.setPlayerState(listener);

                            clients.put(mac[0], task);

                            ToastUtils.postToast(PlayService.instance, R.string.someone_join_party);

                            PartyStatistics.getInstance().markMaxClientMachineCount(clients.size());
                        }

                        clients.get(mac[0]).onVolumeEvent(mac[0]);
                        clients.get(mac[0]).setClientIp(ip);

                        // The client is sent the file only while a song is loaded; otherwise the
                        // connection just closes after the Correct reply.
                        String currFilePath = listener.getCurrentSongPath();

                        if (currFilePath != null)
                        {
                            LogUtils.logDebug("FileTransferTag", "waitingForClientContinueFileTransferRequest path:" + currFilePath + ";ip:" + ip);

                            clients.get(mac[0]).sendFile(currFilePath);
                        }
                    }
                    catch (IOException e)
                    {
                        LogUtils.logError("ServerNetUtils", "waitingForClientContinueFileTransferRequest ip:" + ip + ";msg:" + e.getMessage());

                        if (mac != null && clients.get(mac[0]) != null)
                        {
                            // Asks that client's messenger to retry with code 2; executeTimeSync
                            // uses code 1 for its own failures.
                            clients.get(mac[0]).handleRetryRequest(2);
                        }

                        showMessage(null, "FS异常 ip:" + ip + ";msg:" + e.getMessage());
                    }
                    finally
                    {
                        // The connection closes after every request, so each file request needs a
                        // fresh connection; the transfer itself runs through the client's
                        // ServerMessenger.
                        StreamCloser.closeQuietly(inputStream, outputStream, socket);
                    }
                }
            }
        });
    }

    /**
     * Holder idiom: the JVM initializes SingletonHolder once, on this first call, and that builds
     * the single instance.
     */
    public static ServerNetUtils getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Binds on the caller's thread before the loop is queued, so the accept loop always starts
     * with emojiSocket set.
     */
    public void startEmojiServer()
    {
        createEmojiSocket();

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Socket socket = emojiSocket.accept();

                        Log.d("ServerEmojiTag", "startReceiveEmoji. received client. dealWithClientEmojiSocket.");

                        // Hands the socket to another pool thread so this loop can accept again at
                        // once, then records the sender's address as online.
                        dealWithClientEmojiSocket(socket);

                        PlayController.setClientLastOnlineTime(socket.getInetAddress().getHostAddress(), SystemClock.elapsedRealtime());
                    }
                    catch (Exception e)
                    {
                        Log.d("ServerEmojiTag", "startReceiveEmoji. while. err:" + e.getMessage());

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only starts the servers. The first five bind on pool threads and report their ports later
     * through the listener; the emoji and both choose-song servers bind before their start methods
     * return.
     */
    public void startAll()
    {
        startExceptionServer();

        startFileSenderServer();

        startInstantMsgServer();

        startTimeSyncServer();

        startHeartBeatServer();

        startEmojiServer();

        startReceiveChooseSongMessage();
        startReceiveChooseSongFile();
    }

    /**
     * After shutdown, sendInstantMsg and executeTimeSync see ExecutorUtils.isAlive fail and return
     * quietly.
     */
    public void shutdownExecutor()
    {
        ExecutorUtils.shutdownAll(new ExecutorService[]{executor});
    }

    /**
     * Stops each client's pools and empties the map; the server sockets and their accept loops
     * stay open.
     */
    public void disconnectAllClients()
    {
        if (clients != null && !clients.isEmpty())
        {
            for (ServerMessenger ut : clients.values())
            {
                ut.shutdownPools();
            }
        }

        clients.clear();
    }

    /**
     * Parses the emoji JSON and forwards it to every connected client except the one whose uuid
     * sent it, then plays it on the host through the listener.
     */
    private void dealWithEmojiCommand(String clientEmojiCommand)
    {
        Log.d("ServerEmojiTag", "dealWithClientEmojiCommand. clientEmojiCommand:" + clientEmojiCommand);

        Gson gson = new Gson();

        EmojiCommand emojiCommand = gson.fromJson(clientEmojiCommand, EmojiCommand.class);

        String uuid = emojiCommand.getUuid();

        // The client list comes from PlayController, while messengers are looked up in clients by
        // the same uuid. The result of clients.get is used directly, so each listed uuid must have
        // a map entry.
        HashSet<ClientInfo> connectedClients = PlayController.getClientInfos();

        if (connectedClients != null && connectedClients.size() > 0)
        {
            for (ClientInfo ci : connectedClients)
            {
                // broadcast to every client except the sender
                if (ci.getUuid().equals(uuid))
                {
                    continue;
                }

                clients.get(ci.getUuid()).sendEmojiCommand(emojiCommand);
            }
        }
        else
        {
            LogUtils.logDebug("ServerEmojiTag", "dealWithClientEmojiCommand return no clients");
        }

        if (listener != null)
        {
            Log.d("ServerEmojiTag", "dealWithClientEmojiCommand. currPlayInfo.playCurrEmoji");

            listener.playCurrEmoji(emojiCommand);
        }
    }

    /**
     * Sends a pause message. The path only gates the call and supplies the file name; the digest,
     * position and play state come from the listener.
     */
    public void stopPlay(String fileToPlayPath)
    {
        if (fileToPlayPath == null)
        {
            LogUtils.logDebug("ServerNetUtils", "stopPlay return path==null");

            return;
        }

        sendInstantMsg(fileToPlayPath, "msgTypePause");
    }

    /**
     * Control-message server on a stored, rotating port (init 2700, range 2600..2699). Each
     * connection carries one line, keyed by its first colon token, and lines from unknown keys are
     * dropped.
     */
    public void startExceptionServer()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int lastPort = -1;

                // 初始化socket
                try
                {
                    if (exceptionSocket == null)
                    {
                        exceptionSocket = new ServerSocket();

                        exceptionSocket.setSoTimeout(86400000);
                        exceptionSocket.setReuseAddress(true);

                        // Uses the same nextPort rotation as the file server, under its own key.
                        lastPort = nextPort("spKeyServerExceptionServerPort", PartyConfig.delayMsStep5, 2700);
                        LogUtils.logDebug("ServerNetUtils", "runExceptionServerSocket bind lastPort:" + lastPort);
                        exceptionSocket.bind(new InetSocketAddress(lastPort));
                    }
                }
                catch (IOException e)
                {
                    showMessage(null, "创建ERR_SS异常:" + e.getMessage());

                    return;
                }

                if (lastPort < 0)
                {
                    LogUtils.logDebug("ServerNetUtils", "runExceptionServerSocket lastPort < 0 return");
                    return;
                }

                exceptionServerStarted = true;
                listener.onExceptionPortReady(lastPort);
                showMessage(null, "创建ERR_SS 端口:" + lastPort);

                while (true)
                {
                    Socket socket = null;
                    InputStream inputStream = null;
                    BufferedReader reader = null;

                    String ip = null;

                    try
                    {
                        socket = exceptionSocket.accept();

                        ip = socket.getInetAddress().getHostAddress();

                        inputStream = socket.getInputStream();

                        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                        // Reads one newline-terminated line, after which the finally block closes
                        // the connection, so every control message needs its own connection.
                        String info = reader.readLine();

                        String infoLog = "runExceptionServerSocket msg:" + info;

                        LogUtils.logDebug("ServerNetUtils", infoLog);

                        // continue still passes through finally, which closes this connection.
                        if (info == null)
                        {
                            continue;
                        }

                        String[] mac = info.split(":");

                        // Only keys already in clients are acted on, so even a leave message from
                        // an unregistered key is ignored.
                        if (clients.get(mac[0]) != null)
                        {
                            // The leave path removes the client from PlayController, tells the
                            // listener, stops that messenger's pools, then drops it from the map.
                            // Later lines from that key are ignored until it registers again.
                            if (info.contains("clientLeaveParty"))
                            {
                                // 客户端离开房间

                                PlayController.removeClient(mac[0]);

                                LogUtils.logDebug("ServerNetUtils", "runExceptionServerSocket AppConstants.MSG_C2S_CLIENT_LEAVE_PARTY");

                                if (listener != null)
                                {
                                    listener.onClientLeaveParty(mac[0], ip);
                                }

                                clients.get(mac[0]).shutdownPools();
                                clients.remove(mac[0]);

                                continue;
                            }
                            else if (info.contains("clientExtraPort"))
                            {
                                // The third colon field is the encoded payload: for
                                // "abc:clientExtraPort:PAYLOAD", PAYLOAD is decoded to JSON and
                                // mapped onto ClientExtraPort. A line with fewer than three fields
                                // throws, and the catch below drops it.
                                String clientExtraPortInfo = CryptoUtils.decodeString(info.split(":")[2]);

                                Gson gson = new Gson();

                                ClientExtraPort clientExtraPort = gson.fromJson(clientExtraPortInfo, ClientExtraPort.class);

                                clients.get(mac[0]).applyClientExtraPort(clientExtraPort);

                                // 发送Server的ExtraPort
                                ServerExtraPort serverExtraPort = new ServerExtraPort();

                                // The reply carries the three system-assigned ports, each 0 if its
                                // create method has not run yet.
                                Port emojiPort = new Port("tcp", ServerNetUtils.this.emojiPort);
                                Port chooseSongMsgPort = new Port("tcp", ServerNetUtils.this.chooseSongMsgPort);
                                Port chooseSongFilePort = new Port("tcp", ServerNetUtils.this.chooseSongFilePort);

                                serverExtraPort.setReceiveEmojiPort(emojiPort);
                                serverExtraPort.setReceiveChooseSongMessagePort(chooseSongMsgPort);
                                serverExtraPort.setReceiveChooseSongFilePort(chooseSongFilePort);

                                clients.get(mac[0]).sendServerExtraPort(serverExtraPort);
                            }
                            else
                            {
                                // Any other line refreshes the session's address and is passed
                                // whole to that client's messenger.
                                clients.get(mac[0]).onVolumeEvent(mac[0]);
                                clients.get(mac[0]).setClientIp(ip);
                                clients.get(mac[0]).onClientMessage(info);
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // A failure, including a malformed line, affects only this connection; the
                        // loop continues.
                        showMessage(null, "ERR_SS异常 ip:" + ip + ";msg:" + e.getMessage());
                    }
                    finally
                    {
                        StreamCloser.closeQuietly(reader, inputStream, socket);
                    }
                }
            }
        });
    }

    /**
     * Binds synchronously, then accepts choose-song request connections forever, handling each on
     * its own pool thread.
     */
    public void startReceiveChooseSongMessage()
    {
        createChooseSongMsgSocket();

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Socket socket = chooseSongMsgSocket.accept();

                        Log.d("ChooseSongTag", "ServerNetUtils.startReceiveChooseSongMessage gainClient->receive");

                        dealWithClientChooseSongMessageSocket(socket);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Tells each registered client that the party is stopping; the map itself is emptied by
     * disconnectAllClients, not here.
     */
    public void notifyStopParty()
    {
        LogUtils.logDebug("ServerNetUtils", "sendServerStopPartyMsg");

        for (ServerMessenger ut : clients.values())
        {
            ut.sendServerStopParty();
        }
    }

    // 启动即时消息Server
    private void startInstantMsgServer()
    {
        // Instant-message server on a stored, rotating port (init 2200). A connection that passes
        // every check here stays open and is handed to the client's messenger.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int lastPort = -1;

                try
                {
                    if (instantMsgSocket == null)
                    {
                        instantMsgSocket = new ServerSocket();
                        instantMsgSocket.setSoTimeout(86400000);
                        instantMsgSocket.setReuseAddress(true);

                        lastPort = nextPort("spKeyInstantMsgSenderServerPort", PartyConfig.delayMsStep2, 2200);
                        LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest bind lastPort:" + lastPort);

                        instantMsgSocket.bind(new InetSocketAddress(lastPort));
                    }
                }
                catch (Exception e)
                {
                    LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest return. create serverSocket fail. ->" + e.getMessage());

                    return;
                }

                if (lastPort < 0)
                {
                    LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest return. lastPort < 0 ");
                    return;
                }

                instantMsgServerStarted = true;

                listener.onInstantMsgPortReady(lastPort);

                while (true)
                {
                    Socket socket = null;
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    String ip = null;

                    try
                    {
                        socket = instantMsgSocket.accept();
                        // Keep-alive is set because an accepted socket may be kept by the
                        // messenger for later messages instead of being closed.
                        socket.setKeepAlive(true);
                        ip = socket.getInetAddress().getHostAddress();

                        inputStream = socket.getInputStream();

                        outputStream = socket.getOutputStream();

                        byte[] buffer = new byte[1024];

                        // As in the file server, one read of at most 1024 bytes counts as the
                        // whole request.
                        int length = Math.max(inputStream.read(buffer), 0);

                        String msg = new String(buffer, 0, length, StandardCharsets.UTF_8);

                        LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while. ip:" + ip + "; msg:" + msg);

                        // This loop has no finally block, so each rejecting branch has to close
                        // the connection itself before continue.
                        if (TextUtils.isEmpty(msg))
                        {
                            outputStream.write("msgS2CClientRequestMsgIsFault\n".getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();

                            StreamCloser.closeQuietly(inputStream, outputStream, socket);

                            continue;
                        }

                        // Key taken from the first colon token, as in the other servers.
                        String clientMac = msg.split(":")[0];

                        if (clients.get(clientMac) == null)
                        {
                            LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while continue. ServerThreadPool no exist");

                            StreamCloser.closeQuietly(inputStream, outputStream, socket);

                            continue;
                        }
                        else
                        {
                            // Clients whose messenger is not in md5 mode are turned away;
                            // executeTimeSync sets that mode from the version tag in the client's
                            // time-sync request.
                            if (!clients.get(clientMac).isMd5Mode())
                            {
                                LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while continue. YoParty is not 1.0");

                                StreamCloser.closeQuietly(inputStream, outputStream, socket);

                                continue;
                            }
                        }

                        // Correct is sent before the content check, so a client can receive it and
                        // still be disconnected just below.
                        outputStream.write("msgS2CClientRequestMsgIsCorrect\n".getBytes(StandardCharsets.UTF_8));

                        outputStream.flush();

                        LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while. ip:" + ip + "; msg:" + msg);

                        if (!msg.contains("msgRequestInstantMsg"))
                        {
                            LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while continue. no contains MSG_REQUEST_INSTANTMSG");

                            StreamCloser.closeQuietly(inputStream, outputStream, socket);

                            continue;
                        }

                        if (clients.get(clientMac) == null)
                        {
                            ServerMessenger task = new ServerMessenger(context, ip, socket);

                            task.setPlayerState(listener);

                            clients.put(clientMac, task);
                        }

                        clients.get(clientMac).onVolumeEvent(clientMac);
                        clients.get(clientMac).setClientIp(ip);
                        // On success the open socket now belongs to the messenger, and this loop
                        // does not close it; the messenger's instant-message timer is started
                        // next.
                        clients.get(clientMac).setSocket(socket);

                        LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while sendInstantMsgTimerTcp");

                        clients.get(clientMac).startInstantMsgTimer();
                    }
                    catch (IOException e)
                    {
                        LogUtils.logDebug("ServerNetUtils", "waitingForClientInstantMsgRequest while err. ip:" + ip + "; err:" + e.getMessage());

                        // On an I/O error the connection is closed and the loop waits for the next
                        // client.
                        StreamCloser.closeQuietly(inputStream, outputStream, socket);
                    }
                }
            }
        });
    }

    public int getClientCount()
    {
        return clients == null ? 0 : clients.size();
    }

    // 启动时间同步Server
    private void startTimeSyncServer()
    {
        // Time-sync server on a stored, rotating port (init 2500, range 2400..2499). It only
        // accepts; the protocol runs in executeTimeSync on another pool thread.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int lastPort = -1;

                try
                {
                    if (timeSyncSocket == null)
                    {
                        timeSyncSocket = new ServerSocket();

                        timeSyncSocket.setSoTimeout(86400000);
                        timeSyncSocket.setReuseAddress(true);

                        lastPort = nextPort("spKeyTimeSyncServerPort", PartyConfig.delayMsStep3, 2500);

                        LogUtils.logDebug("ServerTimeSyncTag", "waitingForClientTimeSyncRequest bind lastPort:" + lastPort);

                        timeSyncSocket.bind(new InetSocketAddress(lastPort));
                    }
                }
                catch (IOException e)
                {
                    LogUtils.logError("ServerTimeSyncTag", "waitingForClientTimeSyncRequest createSocketError msg:" + e.getMessage());

                    return;
                }

                if (lastPort < 0)
                {
                    LogUtils.logDebug("ServerTimeSyncTag", "waitingForClientTimeSyncRequest lastPort < 0 return");

                    return;
                }

                timeSyncServerStarted = true;

                listener.onTimeSyncPortReady(lastPort);

                while (true)
                {
                    try
                    {
                        Socket client = timeSyncSocket.accept();

                        if (client != null)
                        {
                            String clientIp = client.getInetAddress().getHostAddress();

                            LogUtils.logDebug("ServerTimeSyncTag", "waitingForClientTimeSyncRequest execute executeTimeSync. client ip:" + clientIp);

                            // The handoff keeps this loop free while a sync of 20 or 40 rounds
                            // runs elsewhere; the online time is recorded at handoff, before the
                            // sync finishes.
                            executeTimeSync(client);

                            PlayController.setClientLastOnlineTime(clientIp, SystemClock.elapsedRealtime());
                        }
                        else
                        {
                            LogUtils.logDebug("ServerTimeSyncTag", "waitingForClientTimeSyncRequest client is null");
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError("ServerTimeSyncTag", "waitingForClientTimeSyncRequest err:" + e.getMessage());
                    }
                }
            }
        });
    }

    // 发送用户即时消息
    public void sendInstantMsg(final String filePath, final String msgType)
    {
        // Builds one playback-state message and sends it to every connected client. It returns
        // early on a null path, a missing listener, no current song, an empty timestamp, or a dead
        // executor. The work runs on a pool thread while holding PlayController.sendLock, so
        // concurrent calls send their messages one after another.
        LogUtils.logDebug("ServerNetUtils", "udpTag sendOptInstantMsg msgType:" + msgType + ";path:" + filePath);

        if (filePath == null)
        {
            LogUtils.logDebug("ServerNetUtils", "udpTag sendOptInstantMsg return 2");

            return;
        }

        if (listener == null)
        {
            LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt return 3");

            return;
        }

        final String songPath = listener.getCurrentSongPath();
        final String timestampInfo = listener.getTimestampInfo();

        // timestampInfo must be non-null here; an empty string means there is no position, and
        // nothing is sent.
        if (songPath == null || songPath.length() == 0 || timestampInfo.length() == 0)
        {
            LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt return 4");

            return;
        }

        if (!ExecutorUtils.isAlive(executor))
        {
            LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt return 5");

            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (PlayController.sendLock)
                {
                    // Only the last path segment is sent: "/sdcard/music/a.mp3" gives "a.mp3".
                    String[] pathSplit = filePath.split("/");
                    String fileName = pathSplit[pathSplit.length - 1];

                    try
                    {
                        JSONObject instantMsg = new JSONObject();

                        // 消息类型：play或pause等
                        instantMsg.put("msgType", msgType);
                        instantMsg.put("fileName", fileName);

                        String md5Str;

                        // The digest is worked out once per song path and then reused from the
                        // shared fileMd5Cache; it is keyed by the listener's song path, not by
                        // filePath.
                        if (ServerMessenger.fileMd5Cache.containsKey(songPath))
                        {
                            md5Str = ServerMessenger.fileMd5Cache.get(songPath);
                        }
                        else
                        {
                            md5Str = Md5Utils.getSha256(new File(songPath));

                            ServerMessenger.fileMd5Cache.put(songPath, md5Str);
                        }

                        instantMsg.put("md5Str", md5Str);

                        // 当前文件时间轴
                        String[] currentTimeTmp = timestampInfo.split(":");

                        // timestampInfo has the form "bytes:timestamp": for "96000:2000",
                        // currentBytesCount is 96000 and currentTimestamp is 2000. A missing or
                        // non-numeric part throws, and the catch below drops the whole message.
                        instantMsg.put("currentBytesCount", Long.parseLong(currentTimeTmp[0]));
                        instantMsg.put("currentTimestamp", Long.parseLong(currentTimeTmp[1]));

                        instantMsg.put("isPlaying", listener.isPlaying());

                        int serverLatency = PlayPcmUtils.getLatencyByReflect();

                        instantMsg.put("serverLatency", serverLatency);

                        // 消息序列
                        int messageIndex = PlayController.messageIndex.incrementAndGet();

                        instantMsg.put("currMsgIndex", messageIndex);

                        // Serialized once; each TCP recipient gets a fresh JSONObject parsed from
                        // this string instead of sharing one object.
                        String instantMsgStr = instantMsg.toString();

                        LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt execute udp");

                        HashSet<ClientInfo> connectedClients = PlayController.getClientInfos();

                        if (connectedClients != null && connectedClients.size() > 0)
                        {
                            for (ClientInfo ci : connectedClients)
                            {
                                // Clients with version tag zero get the message through their TCP
                                // messenger, and only if one is registered; all others get it by
                                // UDP unicast to their address.
                                boolean isYoParty1 = VersionCheckUtils.isVersionTagZero(ci);

                                if (isYoParty1)
                                {
                                    LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt execute client is YoParty1.0 start");

                                    if (clients.get(ci.getUuid()) != null)
                                    {
                                        LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt execute client is YoParty1.0 execute");

                                        clients.get(ci.getUuid()).sendInstantOptMessage(new JSONObject(instantMsgStr));
                                    }
                                }
                                else
                                {
                                    LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt execute ip:" + ci.getIp());

                                    UdpUnicastUtils.sendSingleMessage(ci, instantMsgStr);

                                    // The 10 ms pause follows only UDP sends; with five UDP
                                    // clients, the loop spends about 50 ms of extra time inside
                                    // sendLock.
                                    Thread.sleep(10L);
                                }
                            }
                        }
                        else
                        {
                            LogUtils.logDebug("ServerNetUtils", "udpTag sendInstantMsgOpt execute return no clients");
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.logError("ServerNetUtils", "udpTag sendInstantMsgOpt err:" + e.getMessage());

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Routes the host's answer to the requesting client's messenger by reply.uuid; when no
     * messenger exists, the reply is dropped.
     */
    public void replyChooseSong(ChooseSongInfo reply)
    {
        Log.d("ChooseSongTag", "ServerNetUtils serverReplyClientChooseSong");

        ServerMessenger thread = clients.get(reply.uuid);

        if (thread == null)
        {
            Log.d("ChooseSongTag", "ServerNetUtils serverReplyClientChooseSong return for no pool");

            return;
        }

        thread.sendChooseSongReply(reply);
    }

    // 客户端主动开始时间同步
    private void executeTimeSync(@NonNull final Socket socket)
    {
        // Handles one time-sync connection on its own pool thread. It reads a single request line,
        // registers or refreshes the client, and answers Correct, Fault or PartyIsFull. For
        // msgRequestTimeSync requests it then runs the exchange through ServerTimeSync on the same
        // socket.
        if (!ExecutorUtils.isAlive(executor))
        {
            LogUtils.logDebug("ServerTimeSyncTag", "executeTimeSync return. executor can't execute");

            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream inputStream = null;
                BufferedReader reader = null;
                OutputStream writer = null;
                String clientIp = null;

                TimeSyncMessage timeSyncMessage = null;

                try
                {
                    // 设置超时时间
                    socket.setSoTimeout(6000);

                    clientIp = socket.getInetAddress().getHostAddress();

                    LogUtils.logDebug("ServerTimeSyncTag", "timeSync client ip:" + clientIp);

                    inputStream = socket.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                    writer = socket.getOutputStream();

                    //读一行
                    String clientMsg = reader.readLine();

                    LogUtils.logDebug("ServerTimeSyncTag", "clientMsg:" + clientMsg + ";client ip:" + clientIp);

                    if (TextUtils.isEmpty(clientMsg))
                    {
                        LogUtils.logDebug("ServerTimeSyncTag", "clientMsg is empty. clientMsg:" + clientMsg + ";client ip:" + clientIp);

                        //说明客户端传递的信息有问题
                        writer.write("msgS2CClientRequestMsgIsFault\n".getBytes(StandardCharsets.UTF_8));
                        writer.flush();

                        //进行连接的断开
                        StreamCloser.closeQuietly(reader, inputStream, writer, socket);

                        return;
                    }

                    // Throws on malformed input, such as too few tokens or non-numeric ports; the
                    // catch then closes the socket, and no retry is asked for because
                    // timeSyncMessage is still null.
                    timeSyncMessage = parseTimeSyncMessage(clientMsg);

                    // The lock makes check-size-then-put one step against other time-sync
                    // handlers. With 6 clients registered, a seventh new uuid gets
                    // msgS2CPartyIsFull, while a uuid already present still gets Correct.
                    synchronized (clients)
                    {
                        if (clients.get(timeSyncMessage.getUuid()) == null)
                        {
                            if (clients.size() >= maxClients)
                            {
                                LogUtils.logDebug("ServerTimeSyncTag", "client count is full. clientMsg:" + clientMsg + ";client ip:" + clientIp);

                                writer.write("msgS2CPartyIsFull\n".getBytes(StandardCharsets.UTF_8));

                                writer.flush();

                                StreamCloser.closeQuietly(reader, inputStream, writer, socket);

                                return;
                            }

                            LogUtils.logDebug("ServerTimeSyncTag", "new uuid response correct. clientMsg:" + clientMsg + ";client ip:" + clientIp);

                            writer.write("msgS2CClientRequestMsgIsCorrect\n".getBytes(StandardCharsets.UTF_8));
                            writer.flush();

                            ServerMessenger task = new ServerMessenger(context, clientIp);

                            task.setPlayerState(listener);

                            clients.put(timeSyncMessage.getUuid(), task);

                            ToastUtils.postToast(PlayService.instance, R.string.someone_join_party);

                            PartyStatistics.getInstance().markMaxClientMachineCount(clients.size());

                        }
                        else
                        {
                            LogUtils.logDebug("ServerTimeSyncTag", "old uuid response correct. clientMsg:" + clientMsg + ";client ip:" + clientIp);

                            writer.write("msgS2CClientRequestMsgIsCorrect\n".getBytes(StandardCharsets.UTF_8));
                            writer.flush();
                        }
                    }

                    LogUtils.logDebug("ServerTimeSyncTag", "before real execute timeSync. clientMsg:" + clientMsg + ";client ip:" + clientIp);

                    // These run outside the lock and read back the entry that exists or was just
                    // added.
                    clients.get(timeSyncMessage.getUuid()).onVolumeEvent(timeSyncMessage.getUuid());
                    clients.get(timeSyncMessage.getUuid()).setClientIp(clientIp);

                    // Stores the three ports that the client announced in its request on its
                    // messenger.
                    clients.get(timeSyncMessage.getUuid()).setServerPorts(
                            timeSyncMessage.getExceptionPort(),
                            timeSyncMessage.getFileReceiverPort(),
                            timeSyncMessage.getStopPartyPort());

                    int md5Mode = timeSyncMessage.getVersionTag();

                    clients.get(timeSyncMessage.getUuid()).setMd5Mode(md5Mode);

                    // PlayController's client list, which sendInstantMsg and dealWithEmojiCommand
                    // iterate, is refreshed from every accepted request.
                    PlayController.updateClientInfo(clientIp, timeSyncMessage);

                    //如果是获取时间戳的请求
                    if (clientMsg.contains("msgRequestTimeSync"))
                    {
                        LogUtils.logDebug("ServerTimeSyncTag", "now real execute timeSync. clientMsg:" + clientMsg + ";client ip:" + clientIp);

                        // Version tag 0 gets 40 sync rounds; any other tag gets 20.
                        int syncCount = timeSyncMessage.getVersionTag() == 0 ? 40 : 20;

                        // The socket is handed over still open; this method closes it only on the
                        // error path below.
                        ServerTimeSync.startTimeSync(socket, syncCount, timeSyncMessage.getMacAddress());
                    }

                }
                catch (Exception e)
                {
                    LogUtils.logError("ServerTimeSyncTag", "executeTimeSync err:" + e.getMessage() + ";client ip:" + clientIp);

                    e.printStackTrace();

                    //关闭所有input流和output流以及socket
                    StreamCloser.closeQuietly(reader, inputStream, writer, socket);

                    // Retry code 1 is requested only when the message was parsed and that uuid has
                    // a messenger.
                    if (timeSyncMessage != null)
                    {
                        if (clients.get(timeSyncMessage.getUuid()) != null)
                        {
                            clients.get(timeSyncMessage.getUuid()).handleRetryRequest(1);
                        }
                    }
                }
            }
        });
    }

    // 启动心跳Server
    private void startHeartBeatServer()
    {
        // Heartbeat server on a system-assigned port. The socket is created inside the pool thread
        // and retried until binding succeeds, and the port is then passed to
        // listener.onHeartBeatPortReady.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int lastPort = -1;

                while (heartBeatSocket == null)
                {
                    try
                    {
                        heartBeatSocket = new ServerSocket(0);
                        heartBeatSocket.setSoTimeout(86400000);
                        heartBeatSocket.setReuseAddress(true);
                        lastPort = heartBeatSocket.getLocalPort();
                    }
                    catch (Exception e)
                    {
                        LogUtils.logDebug("ServerHeartBeatTag", "waitingForClientHeartBeatRequest create serverSocket err:" + e.getMessage());

                        e.printStackTrace();

                        heartBeatSocket = null;
                    }
                }

                // lastPort stays -1 only when heartBeatSocket already existed, so a repeated call
                // ends here instead of starting another accept loop.
                if (lastPort < 0)
                {
                    LogUtils.logDebug("ServerHeartBeatTag", "waitingForClientHeartBeatRequest lastPort < 0 return");

                    return;
                }

                LogUtils.logDebug("ServerHeartBeatTag", "waitingForClientHeartBeatRequest lastPort:" + lastPort);

                heartBeatServerStarted = true;

                listener.onHeartBeatPortReady(lastPort);

                while (true)
                {
                    try
                    {
                        LogUtils.logDebug("ServerHeartBeatTag", "waitingForClientHeartBeatRequest. accept begin.");

                        Socket client = heartBeatSocket.accept();

                        if (client != null)
                        {
                            Log.d("ServerHeartBeatTag", "waitingForClientHeartBeatRequest. dealWithClientHeartBeat. ip:" + client.getInetAddress().getHostAddress());

                            dealWithClientHeartBeat(client);
                        }
                        else
                        {
                            Log.d("ServerHeartBeatTag", "waitingForClientHeartBeatRequest. client is null");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("ServerHeartBeatTag", "waitingForClientHeartBeatRequest. err:" + e.getMessage());

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static class SingletonHolder
    {
        private static final ServerNetUtils instance = new ServerNetUtils();
    }

    /**
     * Reads heartbeat lines from one connection on its own pool thread and refreshes the sender's
     * online time for each ping. With the 3000 ms read timeout, a client has to send a line at
     * least every 3 seconds, or readLine throws and the connection closes.
     */
    private void dealWithClientHeartBeat(final Socket socket)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream inputStream = null;
                BufferedReader reader = null;

                String ip = socket.getInetAddress().getHostAddress();

                try
                {
                    // 设置超时时间
                    socket.setSoTimeout(3000);

                    inputStream = socket.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                    boolean isHeartBeat = false;

                    // reads until the stream ends or the read times out
                    while (true)
                    {
                        // A line counts as a ping when it contains the letter s anywhere.
                        isHeartBeat = reader.readLine().contains("s");

                        if (isHeartBeat)
                        {
                            Log.d("ServerHeartBeatTag", "dealWithClientHeartBeat. receive ping. ip:" + ip);

                            PlayController.setClientLastOnlineTime(ip, SystemClock.elapsedRealtime());
                        }
                        else
                        {
                            Log.d("ServerHeartBeatTag", "dealWithClientHeartBeat. no ping!. ip:" + ip);
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    StreamCloser.closeQuietly(reader, inputStream, socket);
                }
            }
        });
    }

    // Picks the next port for the given key and remembers it
    private int nextPort(String keyStr, int step, int init)
    {
        // A negative stored value makes step the first port. Otherwise the value rises by one and
        // wraps from init-1 to init-100, so ports cycle through init-100..init-1. For init 2500,
        // 2499 becomes 2400 and 2430 becomes 2431. A step below init-1 is followed by step+1 on
        // the next call.
        int lastPort = portStore.getInt3(keyStr);

        if (lastPort < 0)
        {
            lastPort = step;
        }
        else
        {
            if (lastPort >= init - 1)
            {
                lastPort = init - 100;
            }
            else
            {
                lastPort += 1;
            }
        }

        // Saved before the caller binds, so a failed bind still advances the counter and the next
        // start tries another port.
        portStore.putInt(keyStr, lastPort);

        return lastPort;
    }


    public void setListener(PlayListener listener)
    {
        this.listener = listener;
    }

    /**
     * Must run before startAll, because nextPort reads portStore and every new ServerMessenger
     * receives this context.
     */
    public void init(Context context)
    {
        this.context = context;
        portStore = new PreferenceHelper(context);
    }

    /**
     * Play counterpart of stopPlay: the same guard, then one instant message of type msgTypePlay.
     */
    public void startPlay(String fileToPlayPath)
    {
        if (fileToPlayPath == null)
        {
            LogUtils.logDebug("ServerNetUtils", "startPlay return path==null");

            return;
        }

        String msgType = "msgTypePlay";

        sendInstantMsg(fileToPlayPath, msgType);
    }

    /**
     * Shared by parseTimeSyncMessage; the emoji and extra-port handlers create their own Gson
     * instances.
     */
    private Gson gson = new Gson();

    /**
     * Reads one emoji line on a pool thread, passes it to dealWithEmojiCommand, and always closes
     * the connection.
     */
    private void dealWithClientEmojiSocket(final Socket socket)
    {
        Log.d("ServerEmojiTag", "dealWithClientEmojiSocket. start");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                BufferedReader reader = null;
                InputStream inputStream = null;

                try
                {
                    inputStream = socket.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                    // readLine gives null when the client closes without sending; the split then
                    // throws and the catch logs it. Example of the trim below: {"a":1}tail becomes
                    // {"a":1}.
                    String dirtyJson = reader.readLine();

                    // keep only the first JSON object of the line
                    String msg = dirtyJson.split("\\}")[0] + "}";

                    Log.d("ServerEmojiTag", "dealWithClientEmojiSocket. msg:" + msg);

                    dealWithEmojiCommand(msg);

                }
                catch (Exception e)
                {
                    Log.d("ServerEmojiTag", "dealWithClientEmojiSocket. err:" + e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    StreamCloser.closeQuietly(reader, inputStream, socket);
                }

            }
        });
    }

    /**
     * Queues the file for every registered client through its messenger; on connect, the file
     * server does the same for a single client.
     */
    public void sendAllClientsNewMusic(String filePath)
    {

        LogUtils.logDebug("SendFileTag", "sendAllClientsNewMusic path:" + filePath);

        if (filePath == null)
        {
            LogUtils.logDebug("ServerNetUtils", "sendAllClientsNewMusic return:path == null");

            return;
        }

        for (ServerMessenger ut : clients.values())
        {
            LogUtils.logDebug("FileTransferTag", "sendAllClientsNewMusic path:" + filePath + ";ip:" + ut.getClientIp());

            ut.sendFile(filePath);
        }
    }

    /**
     * Builds the local path from PartyConfig.musicDirectory plus the name exactly as sent, so
     * "a.mp3" becomes musicDirectory + "a.mp3", then hands the request to the listener.
     */
    private void dealWithClientChooseSongMessage(ChooseSongInfo chooseSongInfo)
    {
        String name = chooseSongInfo.getName();

        String path = PartyConfig.musicDirectory + name;

        chooseSongInfo.path = path;

        if (listener != null)
        {
            Log.d("ChooseSongTag", "serverNetUtils dealWithClientChooseSongMessage. execute currPlayInfo.onServerReceiveRequest");

            listener.onServerReceiveRequest(chooseSongInfo);
        }
        else
        {
            Log.d("ChooseSongTag", "serverNetUtils dealWithClientChooseSongMessage. return for currPlayInfo is null");
        }

    }

    /**
     * Binds synchronously, then accepts upload connections forever; each upload runs on its own
     * pool thread.
     */
    public void startReceiveChooseSongFile()
    {
        Log.d("ChooseSongTag", "ServerNetUtils.startReceiveChooseSongFile");

        createChooseSongFileSocket();

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Socket socket = chooseSongFileSocket.accept();

                        Log.d("ChooseSongTag", "ServerNetUtils.startReceiveChooseSongFile gainClient->receive");

                        receiveClientChooseSongFile(socket);

                        // The online time is recorded as soon as the upload is handed off, before
                        // any bytes arrive.
                        PlayController.setClientLastOnlineTime(socket.getInetAddress().getHostAddress(), SystemClock.elapsedRealtime());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * An upload is a serialized ChooseSongInfo header followed by the raw file bytes on the same
     * stream, read until the client closes its side.
     */
    private void receiveClientChooseSongFile(final Socket socket)
    {
        Log.d("ChooseSongTag", "ServerNetUtils.receiveClientChooseSongFile");

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream inputStream = null;
                ObjectInputStream ois = null;
                FileOutputStream fileOutputStream = null;

                try
                {
                    inputStream = socket.getInputStream();

                    // Classes outside the filter in openChooseSongInput make readObject throw, and
                    // the catch shows the error toast.
                    ois = openChooseSongInput(inputStream);

                    ChooseSongInfo chooseSongInfo = (ChooseSongInfo) ois.readObject();

                    if (chooseSongInfo == null)
                    {
                        ToastUtils.postToast(context, 2131755223);

                        Log.d("ChooseSongTag", "ServerNetUtils.receiveClientChooseSongFile. return. info is null.");

                        return;
                    }

                    // The name goes through FileUtils.getFileName and is placed under
                    // musicDirectory; the path is also written into the info that the listener
                    // receives.
                    String name = FileUtils.getFileName(chooseSongInfo.getName());

                    String path = chooseSongInfo.path = PartyConfig.musicDirectory + name;

                    Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 001");

                    File file = new File(path);

                    Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 002");

                    if (file.exists())
                    {
                        Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 003");

                        // the same file is already complete
                        if (file.length() == chooseSongInfo.getLength())
                        {
                            Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 004");
                            Log.d("ChooseSongTag", "ServerNetUtils.receiveClientChooseSongFile. return. file exist.");

                            if (listener != null)
                            {
                                Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 005");

                                listener.onChooseSongFileProgress(chooseSongInfo);
                                listener.onChooseSongFileReceived(chooseSongInfo);

                                return;
                            }

                            Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 006");

                            return;
                        }

                        // A file that exists with a different length falls through and is
                        // overwritten from the start by the stream below.
                        Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 007");
                    }
                    else
                    {
                        Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 008");

                        File parentFile = file.getParentFile();

                        Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 009");

                        if (!parentFile.exists())
                        {
                            Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0010");

                            //noinspection ResultOfMethodCallIgnored
                            parentFile.mkdirs();

                            Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0011");
                        }

                        Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0012");

                        //noinspection ResultOfMethodCallIgnored
                        file.createNewFile();

                        Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0013");
                    }

                    Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0014");

                    // Without append mode, FileOutputStream starts from an empty file on both
                    // branches.
                    fileOutputStream = new FileOutputStream(file);

                    Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0015");

                    byte[] buffer = new byte[2048];

                    long fileTotalBytes = chooseSongInfo.length;

                    Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0016");

                    long receivedBytes = 0L;
                    long lastPercent = 0L;

                    int read;

                    // The raw socket stream is read after the object header until -1, that is,
                    // until the client closes its side.
                    while ((read = inputStream.read(buffer)) != -1)
                    {
                        fileOutputStream.write(buffer, 0, read);

                        receivedBytes += read;

                        // notify progress once per percent
                        long percent = (long) (receivedBytes * 100.0F / fileTotalBytes);

                        // Example for a 5,000,000-byte file: after 2,048 bytes the percent is 0
                        // and nothing fires; after 51,200 bytes it is 1 and one callback fires. A
                        // reported length of 0 makes the division Infinity, which casts to
                        // Long.MAX_VALUE, so one callback fires and none after it.
                        if (percent > lastPercent)
                        {
                            chooseSongInfo.receivedLength = receivedBytes;

                            if (listener != null)
                            {
                                listener.onChooseSongFileProgress(chooseSongInfo);
                            }

                            lastPercent = percent;
                        }
                    }

                    Log.d("ServerReceiveFileTag", "ServerNetUtils.receiveClientChooseSongFile. 0017");

                    // Set to the header's length, not the bytes counted, so the final callback
                    // reports the full size.
                    chooseSongInfo.receivedLength = fileTotalBytes;

                    // Waits 100 ms before the final callback, which, unlike the progress calls, is
                    // made without a null check on listener.
                    ThreadUtils.sleep(100L);

                    listener.onChooseSongFileReceived(chooseSongInfo);

                    Log.d("ChooseSongTag", "ServerNetUtils.receiveClientChooseSongFile success! fileTotalBytes:" + fileTotalBytes);

                    PlayController.setClientLastOnlineTime(socket.getInetAddress().getHostAddress(), SystemClock.elapsedRealtime());
                }
                catch (Exception e)
                {
                    ToastUtils.postToast(context, 2131755223);

                    Log.d("ChooseSongTag", "ServerNetUtils.receiveClientChooseSongFile err:" + e.getMessage());

                    e.printStackTrace();
                }
                finally
                {
                    Log.d("ChooseSongTag", "ServerNetUtils.receiveClientChooseSongFile finally");

                    StreamCloser.closeQuietly(ois, inputStream, fileOutputStream, socket);
                }
            }
        });
    }

    /**
     * Deserialization filter for choose-song objects. It accepts primitives, ChooseSongInfo and
     * its supertypes, classes directly in java.lang, and classes directly in ChooseSongInfo's own
     * package. For example, java.lang.String and int[] pass, while java.lang.reflect.Method (a dot
     * follows the prefix) and java.util.HashMap (no prefix matches) are rejected. Proxy classes
     * are rejected in every case.
     */
    private ObjectInputStream openChooseSongInput(InputStream in) throws IOException
    {
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                Class<?> cls = super.resolveClass(desc);
                Class<?> type = cls;

                // Arrays are judged by their element type, so String[][] is checked as String.
                while (type.isArray())
                {
                    type = type.getComponentType();
                }

                String name = type.getName();
                String infoPackage = ChooseSongInfo.class.getName().substring(0, ChooseSongInfo.class.getName().lastIndexOf('.') + 1);

                // isAssignableFrom holds for ChooseSongInfo itself and for every class or
                // interface it extends or implements.
                boolean allowed = type.isPrimitive()
                        || type.isAssignableFrom(ChooseSongInfo.class)
                        || (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0)
                        || (name.startsWith(infoPackage) && name.indexOf('.', infoPackage.length()) < 0);

                if (!allowed)
                {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }

                return cls;
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
            {
                throw new InvalidClassException("Proxy", "Unexpected class in stream");
            }
        };
    }

    /**
     * Without "cvTag", the colon form "u1:t:7001:7002:7003:m1" gives id u1, exception port 7001,
     * file receiver port 7002, stop-party port 7003, MAC m1 and version 0. With "cvTag", JSON is
     * tried first; if that fails, the colon form is read with the version from the second-to-last
     * token and the type from tokens[1]. Fewer than five tokens or a non-numeric port throws to
     * the caller.
     */
    private TimeSyncMessage parseTimeSyncMessage(String clientMsg)
    {
        TimeSyncMessage timeSyncMessage;

        if (!clientMsg.contains("cvTag"))
        {
            // colon-separated message without version tag
            String[] tokens = clientMsg.split(":");

            timeSyncMessage = new TimeSyncMessage.Builder(tokens[0])
                    .MacAddress(tokens[tokens.length - 1])
                    .VersionTag(0)
                    .ExceptionPort(Integer.parseInt(tokens[2]))
                    .FileReceiverPort(Integer.parseInt(tokens[3]))
                    .StopPartyPort(Integer.parseInt(tokens[4]))
                    .build();
        }
        else
        {
            try
            {
                timeSyncMessage = gson.fromJson(clientMsg, TimeSyncMessage.class);
            }
            catch (com.google.gson.JsonSyntaxException e)
            {
                // not JSON: fall back to the colon-separated form
                String[] tokens = clientMsg.split(":");

                timeSyncMessage = new TimeSyncMessage.Builder(tokens[0])
                        .MacAddress(tokens[tokens.length - 1])
                        .VersionTag(Integer.parseInt(tokens[tokens.length - 2]))
                        .ExceptionPort(Integer.parseInt(tokens[2]))
                        .FileReceiverPort(Integer.parseInt(tokens[3]))
                        .StopPartyPort(Integer.parseInt(tokens[4]))
                        .Type(tokens[1])
                        .build();
            }
        }

        return timeSyncMessage;
    }

    /**
     * Sends a play message for the new song, then queues the song file to every registered client.
     */
    public void songChanged(String fileToPlayPath, int newPosition, boolean isPlaying)
    {
        if (fileToPlayPath == null)
        {
            LogUtils.logDebug("ServerNetUtils", "songChanged return path==null");

            return;
        }

        String msgType = "msgTypePlay";

        sendInstantMsg(fileToPlayPath, msgType);

        sendAllClientsNewMusic(fileToPlayPath);
    }

    /**
     * Reads one ChooseSongInfo through the filtered stream on a pool thread and passes it on; the
     * socket is closed afterwards in every case.
     */
    private void dealWithClientChooseSongMessageSocket(final Socket socket)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("ChooseSongTag", "ServerNetUtils.dealWithClientChooseSongMessageSocket. start");

                InputStream inputStream = null;
                ObjectInputStream ois = null;

                try
                {
                    inputStream = socket.getInputStream();

                    ois = openChooseSongInput(inputStream);

                    ChooseSongInfo chooseSongInfo = (ChooseSongInfo) ois.readObject();

                    Log.d("ChooseSongTag", "ServerNetUtils.dealWithClientChooseSongMessageSocket. receive info.");

                    dealWithClientChooseSongMessage(chooseSongInfo);
                }
                catch (Exception e)
                {
                    Log.d("ChooseSongTag", "ServerNetUtils.dealWithClientChooseSongMessageSocket. err:" + e.getMessage());

                    e.printStackTrace();
                }
                finally
                {
                    StreamCloser.closeQuietly(ois, inputStream, socket);
                }
            }
        });
    }
}
