/*
 * Sends one text message to the server once a network is available. If ExecutorUtils.isAlive
 * reports that the client's send pool is not alive, the message is dropped instead.
 */
package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * One callback per message. The send itself runs on client.exceptionToServerPool.
 */
class SendToServerCallback extends ConnectivityManager.NetworkCallback {
    final ClientMessenger client;
    final ConnectivityManager connectivityManager;
    final String msg;
    ConnectivityManager.NetworkCallback callback = this;

    SendToServerCallback(ClientMessenger client, ConnectivityManager connectivityManager,
                         String msg) {
        super();
        this.client = client;
        this.connectivityManager = connectivityManager;
        this.msg = msg;
    }

    @Override
    public void onAvailable(final Network network) {
        LogUtils.logDebug("TestConnectivityManager", "sendToServer onAvailable:" +
                network.toString());
        // Checked before execute so a message is not handed to a pool reported as not alive. The
        // callback is unregistered here because no task will exist to do it.
        if (!ExecutorUtils.isAlive(client.exceptionToServerPool)) {
            client.unregisterNetworkCallback(connectivityManager, callback);
            return;
        }
        client.exceptionToServerPool.execute(new SendToServerTask(this, network));
    }

    @Override
    public void onUnavailable() {
        LogUtils.logDebug("TestConnectivityManager", "sendToServer onUnavailable");
        super.onUnavailable();
    }
}
