/*
 * Performs one client-side time sync with the party server once ConnectivityManager reports a
 * network. onAvailable hands the work to messenger.timeSyncPool, which opens a socket through that
 * Network, waits for the messenger to be ready, sends the request, then retries, reports a full
 * party, or runs request/reply rounds before reading the server's clock offset. The offset goes to
 * PartyConfig and the messenger's listener, with first-sync steps gated on
 * messenger.isFirstTimeSync; timeSyncRef, isTimeSyncing and isFirstTimeSync are state shared with
 * the messenger. Whatever the outcome, streams and socket are closed and this callback unregisters
 * itself.
 */
package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import com.PartyConfig;
import com.talriza.wifiplay.controller.PlayController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Built for one sync attempt: messenger supplies server address, port, pool and listener.
 */
class TimeSyncNetworkCallback extends ConnectivityManager.NetworkCallback {
    final ClientMessenger messenger;
    /**
     * Expected flag and stamp of messenger.timeSyncRef, used when the attempt releases it.
     */
    final Boolean executed;
    final int stamp;
    /**
     * Kept so the finally block unregisters this callback from the same ConnectivityManager.
     */
    final ConnectivityManager manager;
    /**
     * Holds this callback so the anonymous Runnable below, where `this` is the Runnable, can pass
     * the callback itself to unregisterNetworkCallback.
     */
    ConnectivityManager.NetworkCallback selfCallback = this;

    TimeSyncNetworkCallback(ClientMessenger messenger, Boolean executed, int stamp, ConnectivityManager manager) {
        this.messenger = messenger;
        this.executed = executed;
        this.stamp = stamp;
        this.manager = manager;
    }

    @Override
    public void onAvailable(final Network network) {
        LogUtils.logDebug("TestConnectivityManager", "requestTimeSync onAvailable:" + network.toString());
        // The flag and stamp seen when this callback was built; the stamped compare-and-set below
        // only releases timeSyncRef if both are still unchanged.
        final Boolean finalExecuted = executed;
        final int finalStamp = stamp;
        // No network work runs on the callback thread; the captured Network's socket factory binds
        // the socket to this network.
        messenger.timeSyncPool.execute(new Runnable() {
            @Override
            public void run() {
                Socket timeSyncSocket = null;
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                OutputStream outputStream = null;
                try {
                    timeSyncSocket = network.getSocketFactory().createSocket(InetAddress.getByName(messenger.serverIp), messenger.timeSyncServerPort);
                    Log.d("WifiTestTag", "serverTimeSyncServerPort:" + messenger.timeSyncServerPort);

                    //设置读超时
                    timeSyncSocket.setSoTimeout(6 * 1000);

                    LogUtils.logDebug("TestConnectivityManager", "DemoTest timeSync 1:" + timeSyncSocket.isClosed());

                    long signNtpThreadStartTime = SystemClock.elapsedRealtime();
                    // Blocks until the messenger is ready before anything is sent; the wait is
                    // only logged.
                    messenger.waitUntilReady();
                    long signNtpThread = SystemClock.elapsedRealtime() - signNtpThreadStartTime;

                    LogUtils.logDebug("ClientThreadPool", "gain serverSocketCreated cost:" + signNtpThread + "ms");
                    String clientMac = messenger.getMacAddress();
                    String clientFirstSend = messenger.buildTimeSyncRequest(clientMac);
                    outputStream = timeSyncSocket.getOutputStream();
                    outputStream.write(clientFirstSend.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();//发送数据到服务器
                    LogUtils.logDebug("WifiTestTag", "requestTimeSync clientMac:" + clientMac + ";clientFirstSend:" + clientFirstSend);

                    inputStream = timeSyncSocket.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    // The first reply line picks the branch; a null line (stream ended) makes
                    // contains throw and lands in the catch.
                    String clientForReceive = bufferedReader.readLine();

                    // Rejected request: a new request starts at once; finally still closes this
                    // socket and unregisters.
                    if (clientForReceive.contains("msgS2CClientRequestMsgIsFault")) {
                        LogUtils.logDebug("WifiTestTag1", "AppConstants.MSG_S2C_CLIENT_REQUEST_MSG_IS_FAULT");
                        messenger.requestTimeSync();
                        return;
                    } else if (clientForReceive.contains("msgS2CPartyIsFull")) {
                        if (messenger.listener != null) {
                            messenger.listener.onTimeout();
                        }
                        return;
                    } else if (clientForReceive.contains("msgS2CClientRequestMsgIsCorrect")) {
                        int k = 0;
                        int maxIndex = 20;
                        // 20 rounds normally, 40 when PlayController.pcmVersion is null or zero.
                        if (VersionCheckUtils.isNullOrZero(PlayController.pcmVersion)) {
                            maxIndex = 40;
                        }

                        // Each round reads one server line, then answers with the round index,
                        // local elapsedRealtime and MAC, e.g. "3:123456:" + clientMac + ":\n";
                        // reading before each write keeps both sides in lockstep.
                        while (k < maxIndex) {
                            clientForReceive = bufferedReader.readLine();
                            LogUtils.logDebug("WifiTestTag", "requestTimeSync clientMac:" + clientMac + ";clientForReceive:" + clientForReceive);
                            clientFirstSend = k + ":" + SystemClock.elapsedRealtime() + ":" + clientMac + ":" + "\n";
                            outputStream.write(clientFirstSend.getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();//发送数据到服务器
                            LogUtils.logDebug("WifiTestTag", "requestTimeSync clientMac:" + clientMac + ";clientForSend:" + clientFirstSend);
                            k++;
                        }

                        // The final line carries "deltaTimeClientServer:<n>" and the part after
                        // the first colon is parsed, e.g. "deltaTimeClientServer:-35" gives -35;
                        // without that marker the listener and first-sync steps are skipped.
                        clientForReceive = bufferedReader.readLine();
                        if (clientForReceive.contains("deltaTimeClientServer")) {
                            long deltaTimeClientServer = Long.parseLong(clientForReceive.split(":")[1]);
                            PartyConfig.hotspotStartTime = deltaTimeClientServer;
                            LogUtils.logDebug("WifiTestTag", "requestTimeSync clientMac:" + clientMac + ";clientReceiveDelta:" + deltaTimeClientServer);
                            if (messenger.listener != null) {
                                // First sync: listener gets onReady, then the delta, then UDP
                                // multicast is initialised if UDP is ready.
                                if (messenger.isFirstTimeSync) {
                                    messenger.listener.onReady();
                                    messenger.listener.onTimeSyncDelay(deltaTimeClientServer);

                                    boolean isUdpReady = PlayController.isUdpReady();
                                    if (isUdpReady) {
                                        LogUtils.logDebug("ClientThreadPool", "udpTag requestTimeSync initUdpMulticastStr");
                                        PlayController.initUdpMulticast(false);
                                    }
                                } else {
                                    //超过50则更新
                                    long delta_time_cs_old = PlayController.deltaTimeCs;
                                    // Later syncs forward the delta only if it differs from
                                    // PlayController.deltaTimeCs by at least 50: old 100, new 140
                                    // gives 40 and is dropped; new 160 gives 60 and is sent.
                                    long value1 = Math.abs(delta_time_cs_old - deltaTimeClientServer);
                                    if (value1 >= 50) {
                                        //更新
                                        LogUtils.logDebug("ClientThreadPool", "retryTimeSync delta_time_cs need update. old:" + delta_time_cs_old + ";current:" + deltaTimeClientServer);
                                        messenger.listener.onTimeSyncDelay(deltaTimeClientServer);
                                    } else {
                                        LogUtils.logDebug("ClientThreadPool", "retryTimeSync delta_time_cs don't need update. old:" + delta_time_cs_old + ";current:" + deltaTimeClientServer);
                                    }
                                }
                            }

                            // First-sync follow-up: passes now and 40000 ms to the offline check,
                            // starts file transfer and announces the extra ports, then clears
                            // isFirstTimeSync so later syncs take the threshold branch.
                            if (messenger.isFirstTimeSync) {
                                long time = SystemClock.elapsedRealtime();
                                messenger.setServerLastOnTimeAndCheckDelay(time, 40000L);

                                LogUtils.logDebug("FileTransferTag", "requestFileTransfer requestTimeSync");
                                messenger.requestFileTransfer();
                                messenger.requestServerExtraPort();

                                messenger.isFirstTimeSync = false;
                                messenger.notifyTimeSyncFinished();
                            }
                        }
                        // Cleared on this branch even when the delta line was missing.
                        messenger.isTimeSyncing = false;

                        // On success the stamp moves to finalStamp + 1, so a callback still
                        // holding the old stamp cannot release the flag again; a failed swap is
                        // only logged.
                        boolean result = messenger.timeSyncRef.compareAndSet(finalExecuted, false, finalStamp, finalStamp + 1);
                        LogUtils.logDebug("ClientThreadPool", "requestTimeSync execute try finalExecuted:" + finalExecuted + ";finalStamp:" + finalStamp + ";result:" + result);

                    } else {
                        // Any other first reply is retried at once, like a rejected request.
                        LogUtils.logDebug("WifiTestTag1", "why exception instance shown?");
                        messenger.requestTimeSync();
                    }
                } catch (Exception err) {
                    // On any exception: release the flag as above, report exception type 1 and the
                    // error, wait 400 ms, then retry.
                    boolean result = messenger.timeSyncRef.compareAndSet(finalExecuted, false, finalStamp, finalStamp + 1);
                    LogUtils.logDebug("ClientThreadPool", "requestTimeSync execute catch finalExecuted:" + finalExecuted + ";finalStamp:" + finalStamp + ";result:" + result);

                    LogUtils.logDebug("ClientThreadPool", "requestTimeSync execute catch err:" + err.getMessage());
                    err.printStackTrace();
                    LogUtils.logError("WifiTestTag1", "requestTimeSync异常:" + err.getMessage());

                    messenger.notifyExceptionType(1);

                    if (messenger.listener != null) {
                        messenger.listener.onError("requestTimeSync异常:" + err.getMessage());
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException sleepErr) {
                        sleepErr.printStackTrace();
                    }
                    messenger.requestTimeSync();
                } finally {
                    //关闭流和socket
                    StreamCloser.closeQuietly(bufferedReader, inputStream, outputStream, timeSyncSocket);
                    // Runs after every branch, early returns included, so each callback serves one
                    // exchange.
                    LogUtils.logDebug("TestConnectivityManager", "requestTimeSync finally unregisterNetworkCallback");
                    messenger.unregisterNetworkCallback(manager, selfCallback);
                }
            }
        });
    }

    @Override
    public void onUnavailable() {
        // Only logs and defers to the base class; no retry or listener call follows.
        LogUtils.logDebug("TestConnectivityManager", "requestTimeSync onUnavailable");
        super.onUnavailable();
    }

}
