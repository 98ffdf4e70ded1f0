/*
 * Starts a file-transfer handshake once the requested network becomes available. onAvailable
 * queues a FileTransferTask on the messenger's fileRequestPool with that network. The task later
 * unregisters this callback through the stored ConnectivityManager and self reference.
 * onUnavailable only logs before deferring to the base class.
 */
package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;

class FileTransferNetworkCallback extends ConnectivityManager.NetworkCallback {
    final ClientMessenger messenger;
    final ConnectivityManager connectivityManager;
    // 自身引用，任务结束后用于注销回调
    ConnectivityManager.NetworkCallback callback = this;

    FileTransferNetworkCallback(ClientMessenger messenger, ConnectivityManager connectivityManager) {
        this.messenger = messenger;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        LogUtils.logDebug("TestConnectivityManager", "requestFileTransfer onAvailable:" + network.toString());
        // Socket I/O is moved onto fileRequestPool so that it never blocks the callback
        // thread.
        messenger.fileRequestPool.execute(new FileTransferTask(this, network));
    }

    @Override
    public void onUnavailable() {
        LogUtils.logDebug("TestConnectivityManager", "requestFileTransfer onUnavailable");
        super.onUnavailable();
    }
}
