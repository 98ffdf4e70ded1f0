package com.talriza.wifiplay.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talriza.wifiplay.aidl.EmojiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton wrapping one ClientMessenger. Most calls go straight to that messenger.
 */
public class ClientNetUtils {

    private static final String TAG = "ClientNetUtils";
    private ClientMessenger clientThreadPool;
    private Context context;

    /**
     * Holder idiom: the JVM initialises the class once, on the first getInstance call, so creation
     * is lazy and thread-safe.
     */
    private static class InstanceHolder {
        private static final ClientNetUtils INSTANCE = new ClientNetUtils();
    }

    public static ClientNetUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Every call builds a new messenger, setting up the thread pools before the channels. This
     * must run before the methods that use clientThreadPool without a null check (setServerIp,
     * setListener, the send and start methods). Otherwise they throw NullPointerException.
     */
    public void setContext(Context context)
    {
        LogUtils.logDebug(TAG,"setContext");
        ClientNetUtils.this.context = context;
        clientThreadPool = new ClientMessenger(ClientNetUtils.this.context);
        clientThreadPool.initThreadPools();
        clientThreadPool.initTimeSyncChannel();
        clientThreadPool.initMessageChannel();
        clientThreadPool.initDownloadChannel();
        clientThreadPool.initEmojiChannel();
        clientThreadPool.initChooseSongChannel();
    }

    public void setServerIp(@NonNull String serverIp)
    {
        clientThreadPool.setServerIp(serverIp);
    }

    public void retryTimeSync()
    {
        if (clientThreadPool != null) {
            LogUtils.logDebug(TAG,"retryTimeSync clientThreadPool!=null execute");
            clientThreadPool.startTimeSync();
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
        clientThreadPool.sendMessage("clientLeaveParty");
    }

    public void shutdownClientThreadPools() {
        LogUtils.logDebug(TAG,"shutdownClientThreadPools");
        // Unlike sendSyncCancelMsg, which calls the same shutdown with SYNC_CANCEL_MSG and keeps
        // the field, this passes null and clears the field. After this, only the null-checked
        // methods are usable until setContext runs again.
        clientThreadPool.shutdown((List<String>) null);
        clientThreadPool = null;
    }

    public void sendSyncCancelMsg()
    {
        List<String> syncCancelList = new ArrayList<>();
        syncCancelList.add(ClientMessenger.SYNC_CANCEL_MSG);
        clientThreadPool.shutdown(syncCancelList);
    }

    private ClientNetUtils() {
    }

    public boolean isClientConnected() {
        if( clientThreadPool != null )
        {
            return clientThreadPool.isConnected();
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
     * Ports are set before startTimeSync so the sync uses them. This also starts NetSpeedUtils.
     */
    public void clientStartTimeSyncWithServerPorts(String ports)
    {
        LogUtils.logDebug(TAG, "clientStartTimeSyncWithServerPorts");
        clientThreadPool.setServerPorts(ports);
        clientThreadPool.startTimeSync();
        clientThreadPool.startListening();
        NetSpeedUtils.getInstance().start();
    }

    public void clientStartTimeSyncWithServerPortsAndServerIp(String ports,String serverIp)
    {
        LogUtils.logDebug(TAG, "clientStartTimeSyncWithServerPortsAndServerIp");
        // The server IP is updated first, before the ports and time sync.
        clientThreadPool.updateServerIp(serverIp);
        clientThreadPool.setServerPorts(ports);
        clientThreadPool.startTimeSync();
        clientThreadPool.startListening();
        NetSpeedUtils.getInstance().start();
    }

    public void clientDownloadCurrMusic()
    {
        if( clientThreadPool != null )
        {
            Log.d(TAG,"clientDownloadCurrMusic execute : clientThreadPool.clientDownloadCurrMusic");
            clientThreadPool.clientDownloadCurrMusic();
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
            clientThreadPool.clientNotifyServerPlayEmoji(emojiInfo);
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
            clientThreadPool.clientChooseSong(song, artist, uri, duration);
        }
        else
        {
            Log.d("ChooseSongTag","ClientNetUtils clientThreadPool.clientChooseSong return for no pool");
        }
    }
}
