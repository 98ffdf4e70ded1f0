package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;

/* Starts the heartbeat loop on the network once it becomes available. */
class HeartBeatCallback extends ConnectivityManager.NetworkCallback {
    final ConnectivityManager connectivityManager;
    final ClientMessenger client;
    /**
     * Self reference that tasks pass to unregisterNetworkCallback.
     */
    ConnectivityManager.NetworkCallback callback = this;

    HeartBeatCallback(ClientMessenger client, ConnectivityManager connectivityManager) {
        super();
        this.client = client;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(final Network network) {
        LogUtils.logDebug("ClientHeartBeatTag", "startHeartBeat onAvailable");
        client.resetHeartBeatPool();
        // This task loops until shutdown, so it holds a heartBeatPool thread. The other tasks
        // here run on client.exceptionToServerPool.
        client.heartBeatPool.execute(new HeartBeatTask(this, network));
    }

    @Override
    public void onUnavailable() {
        LogUtils.logDebug("ClientHeartBeatTag", "startHeartBeat onUnavailable");
        super.onUnavailable();
    }
}
