/*
 * Once a network becomes available, hands one song-file upload to a ChooseSongFileTask bound to
 * that network, with the upload described by chooseSongInfo and path. The task unregisters this
 * callback when the upload ends, whether it succeeded or failed.
 */
package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;

import com.talriza.wifiplay.aidl.ChooseSongInfo;

/**
 * Holds one song-file request. The upload runs on client.exceptionToServerPool, because onAvailable is
 * delivered on a ConnectivityManager thread that must not block on network I/O.
 */
class ChooseSongFileCallback extends ConnectivityManager.NetworkCallback {
    final ClientMessenger client;
    final ConnectivityManager connectivityManager;
    final ChooseSongInfo chooseSongInfo;
    final String path;
    /**
     * Aliases this object so the task can pass the same registered callback to
     * unregisterNetworkCallback from its finally block.
     */
    ConnectivityManager.NetworkCallback callback = this;

    ChooseSongFileCallback(ClientMessenger client, ChooseSongInfo chooseSongInfo, String path,
                           ConnectivityManager connectivityManager) {
        super();
        this.client = client;
        this.chooseSongInfo = chooseSongInfo;
        this.path = path;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(final Network network) {
        LogUtils.logDebug("ChooseSongTag","ClientThreadPool.sendChooseSongFile. onAvailable:" +
                network.toString());
        // Returns at once after queuing. The network is passed on so the task's socket is created
        // through that network's socket factory.
        client.exceptionToServerPool.execute(new ChooseSongFileTask(this, network));
    }

    @Override
    public void onUnavailable() {
        LogUtils.logDebug("ChooseSongTag","ClientThreadPool.sendChooseSongFile. onUnavailable");
        super.onUnavailable();
    }
}
