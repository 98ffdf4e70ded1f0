/*
 * Pairs a choose-song message with the network it must travel on. The queued task closes its
 * socket and unregisters this callback in its finally block, so each registration serves one send.
 */
package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;

import com.talriza.wifiplay.aidl.ChooseSongInfo;

/**
 * Holds one choose-song request. Each onAvailable queues a ClientChooseSongTask on
 * client.exceptionToServerPool, keeping network I/O off the ConnectivityManager callback thread.
 */
class ClientChooseSongCallback extends ConnectivityManager.NetworkCallback {
    final ClientMessenger client;
    final ConnectivityManager connectivityManager;
    final ChooseSongInfo chooseSongInfo;
    /**
     * Held so the task unregisters exactly this registered instance. Each onAvailable call queues
     * its own task, so every delivery of a network produces a separate send.
     */
    ConnectivityManager.NetworkCallback callback = this;

    ClientChooseSongCallback(ClientMessenger client, ChooseSongInfo chooseSongInfo,
                             ConnectivityManager
                                     connectivityManager) {
        super();
        this.client = client;
        this.chooseSongInfo = chooseSongInfo;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(final Network network) {
        LogUtils.logDebug("TestConnectivityManager", "clientChooseSong onAvailable:" +
                network.toString());
        client.exceptionToServerPool.execute(new ClientChooseSongTask(this, network));
    }

    @Override
    public void onUnavailable() {
        LogUtils.logDebug("TestConnectivityManager", "clientChooseSong onUnavailable");
        super.onUnavailable();
    }
}
