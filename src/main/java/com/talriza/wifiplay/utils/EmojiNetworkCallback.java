/*
 * Delivers one emoji to the server once the requested network becomes available. onAvailable hands
 * the network to an EmojiSendTask on the messenger's exceptionToServerPool, and that task reads
 * this callback's messenger, emoji and ConnectivityManager fields. When the task finishes, it uses
 * the same fields to unregister this callback. onUnavailable only logs and defers to the base
 * class, so no send is attempted in that case.
 */
package com.talriza.wifiplay.utils;

import android.net.ConnectivityManager;
import android.net.Network;

import com.talriza.wifiplay.aidl.EmojiInfo;

class EmojiNetworkCallback extends ConnectivityManager.NetworkCallback {
    final ClientMessenger messenger;
    final EmojiInfo emojiInfo;
    final ConnectivityManager connectivityManager;
    // 自身引用，任务结束后用于注销回调
    ConnectivityManager.NetworkCallback callback = this;

    EmojiNetworkCallback(ClientMessenger messenger, EmojiInfo emojiInfo, ConnectivityManager connectivityManager) {
        this.messenger = messenger;
        this.emojiInfo = emojiInfo;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        LogUtils.logDebug("ClientEmojiTag", "clientNotifyServerPlayEmoji onAvailable:" + network.toString());
        // The socket work runs on exceptionToServerPool instead of the callback thread. The queued task
        // unregisters this callback when it finishes.
        messenger.exceptionToServerPool.execute(new EmojiSendTask(this, network));
    }

    @Override
    public void onUnavailable() {
        LogUtils.logDebug("ClientEmojiTag", "clientNotifyServerPlayEmoji onUnavailable");
        super.onUnavailable();
    }
}
