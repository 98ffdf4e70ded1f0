/*
 * A process-wide entry point over a single ClientMessenger that carries a party client's messages
 * to the server. setContext must run first: it creates the messenger, starts its thread pools, and
 * then starts its receivers for exceptions, stop-party notices, files, emoji and song choices.
 * Server address and ports come next, after which the time-sync methods start sync requests,
 * heartbeats and net-speed tracking. Some methods null-check the messenger and quietly do nothing
 * without one. Others call it directly, so they need setContext to have run and no
 * shutdownClientThreadPools since.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talriza.wifiplay.aidl.EmojiInfo;

import java.util.ArrayList;
import java.util.List;

public class ClientNetUtils {

    private static final String TAG = "ClientNetUtils";
    private ClientMessenger clientThreadPool;
    private Context context;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization guarantees that happens once, even across threads.
     */
    private static class InstanceHolder {
        private static final ClientNetUtils INSTANCE = new ClientNetUtils();
    }

    public static ClientNetUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setContext(Context context)
    {
        LogUtils.logDebug(TAG,"setContext");
        ClientNetUtils.this.context = context;
        // Every call stores a new messenger in the field. Its pools are initialized before the
        // five receivers are started on it.
        clientThreadPool = new ClientMessenger(ClientNetUtils.this.context);
        clientThreadPool.initThreadPools();
        clientThreadPool.startExceptionReceiver();
        clientThreadPool.startWaitStopPartyReceiver();
        clientThreadPool.startFileReceiver();
        clientThreadPool.startReceiveEmoji();
        clientThreadPool.startReceiveChooseSong();
    }

    public void setServerIp(@NonNull String serverIp)
    {
        clientThreadPool.setServerIp(serverIp);
    }

    public void retryTimeSync()
    {
        if (clientThreadPool != null) {
            LogUtils.logDebug(TAG,"retryTimeSync clientThreadPool!=null execute");
            clientThreadPool.requestTimeSync();
        }
        else
        {
            LogUtils.logDebug(TAG,"retryTimeSync clientThreadPool=null return");
        }
    }

    public String getServerIp() {
        if( clientThreadPool != null )
        {
            return clientThreadPool.getServerIp();
        }
        else
        {
            return "0.0.0.0";
        }
    }

    public void sendClientLeavePartyMsg() {
        LogUtils.logDebug(TAG,"sendClientLeavePartyMsg");
        clientThreadPool.sendToServer("clientLeaveParty");
    }

    public void send(String message) {
        clientThreadPool.sendToServer(message);
    }

    public void shutdownClientThreadPools() {
        LogUtils.logDebug(TAG,"shutdownClientThreadPools");
        // Unlike sendSyncCancelMsg, which calls the same shutdown with exceptionTag and keeps
        // the field, this passes null and clears the field. After this, only the null-checked
        // methods are usable until setContext runs again.
        clientThreadPool.shutdownNow((List<String>) null);
        clientThreadPool = null;
    }

    public void sendSyncCancelMsg()
    {
        List<String> syncCancelList = new ArrayList<>();
        syncCancelList.add(ClientMessenger.exceptionTag);
        clientThreadPool.shutdownNow(syncCancelList);
    }

    private ClientNetUtils() {
    }

    /**
     * False without a messenger; otherwise the messenger's own link state decides.
     */
    public boolean isClientConnected() {
        if( clientThreadPool != null )
        {
            return clientThreadPool.isLinkReady();
        }
        else
        {
            return false;
        }
    }

    public void setListener(ClientMessenger.UdpListener udpListener)
    {
        LogUtils.logDebug(TAG,"setListener");
        clientThreadPool.setListener(udpListener);
    }

    /**
     * The port string is parsed before any sync request or heartbeat starts. This variant keeps
     * whatever server IP the messenger already holds.
     */
    public void clientStartTimeSyncWithServerPorts(String ports)
    {
        LogUtils.logDebug(TAG, "clientStartTimeSyncWithServerPorts");
        clientThreadPool.parseServerConfig(ports);
        clientThreadPool.requestTimeSync();
        clientThreadPool.startHeartBeat();
        clientThreadPool.startHeartBeatCheck();
        NetSpeedUtils.getInstance().start();
    }

    /**
     * Same sequence as clientStartTimeSyncWithServerPorts, but the server IP is set first, so it
     * is in place before the ports are parsed and sync begins.
     */
    public void clientStartTimeSyncWithServerPortsAndServerIp(String ports,String serverIp)
    {
        LogUtils.logDebug(TAG, "clientStartTimeSyncWithServerPortsAndServerIp");
        clientThreadPool.setServerIp(serverIp);
        clientThreadPool.parseServerConfig(ports);
        clientThreadPool.requestTimeSync();
        clientThreadPool.startHeartBeat();
        clientThreadPool.startHeartBeatCheck();
        NetSpeedUtils.getInstance().start();
    }

    /**
     * This method and the two below are null-safe client actions: with no messenger they only log
     * and return.
     */
    public void clientDownloadCurrMusic()
    {
        if( clientThreadPool != null )
        {
            Log.d(TAG,"clientDownloadCurrMusic execute : clientThreadPool.clientDownloadCurrMusic");
            clientThreadPool.downloadCurrentMusic();
        }
        else
        {
            Log.d(TAG,"clientDownloadCurrMusic return for clientThreadPool is null");
        }
    }

    public void clientNotifyServerPlayEmoji(EmojiInfo emojiInfo)
    {
        if( clientThreadPool != null )
        {
            Log.d("ClientEmojiTag","ClientNetUtils.clientNotifyServerPlayEmoji");
            clientThreadPool.notifyServerPlayEmoji(emojiInfo);
        }
        else
        {
            Log.d("ClientEmojiTag","ClientNetUtils.clientNotifyServerPlayEmoji return for clientThreadPool is null");
        }
    }

    public void clientChooseSong(String song,String artist,String uri,long duration)
    {
        if( clientThreadPool != null )
        {
            Log.d("ChooseSongTag","ClientNetUtils clientThreadPool.clientChooseSong");
            clientThreadPool.chooseSong(song, artist, uri, duration);
        }
        else
        {
            Log.d("ChooseSongTag","ClientNetUtils clientThreadPool.clientChooseSong return for no pool");
        }
    }
}
