/*
 * Runs on a pool thread and opens a socket through the given network to the messenger's server
 * emoji port. It writes the emoji key and value, plus the client UUID, as one newline-terminated
 * Gson JSON line. Any exception is only logged. The finally block then closes the stream and
 * socket and unregisters the originating callback, whether or not the send succeeded.
 */
package com.talriza.wifiplay.utils;

import android.net.Network;
import android.util.Log;

import com.google.gson.Gson;
import com.talriza.wifiplay.aidl.EmojiCommand;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 发送表情包任务是耗时操作，所以只能把功能放到worker thread里执行。
 */
class EmojiSendTask implements Runnable {
    final EmojiNetworkCallback networkCallback;
    final Network network;

    EmojiSendTask(EmojiNetworkCallback networkCallback, Network network) {
        this.networkCallback = networkCallback;
        this.network = network;
    }

    @Override
    public void run() {
        Socket clientClipboardSocket = null;
        OutputStream clientClipboardOutputStream = null;
        try {
            // Creating the socket from this Network's factory binds the connection to the network
            // the callback was granted, not to the default route.
            clientClipboardSocket = network.getSocketFactory().createSocket(InetAddress.getByName(networkCallback.messenger.serverIp), networkCallback.messenger.serverEmojiPort);
            final int timeout = 6000;
            // The 6000 ms limit applies only to reads, and this task never reads from the socket.
            clientClipboardSocket.setSoTimeout(timeout);
            final EmojiCommand emojiCommand = new EmojiCommand(networkCallback.emojiInfo.key, networkCallback.emojiInfo.value);
            emojiCommand.setUuid(networkCallback.messenger.clientUuid);
            // The appended newline ends the line, so exactly one JSON object is sent per
            // connection.
            final String emojiJsonString = new Gson().toJson(emojiCommand) + "\n";
            clientClipboardOutputStream = clientClipboardSocket.getOutputStream();
            Log.d("ClientEmojiTag", "ClientThreadPool.clientNotifyServerPlayEmoji. write:" + emojiJsonString);
            clientClipboardOutputStream.write(emojiJsonString.getBytes(StandardCharsets.UTF_8));
            clientClipboardOutputStream.flush();
        } catch (Exception e) {
            Log.d("ClientEmojiTag", "ClientThreadPool.clientNotifyServerPlayEmoji. err:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Reader and input stream are null because this task never opens the receiving side. A
            // stream or socket that was never created stays null here.
            StreamCloser.closeQuietly(null, null,
                    clientClipboardOutputStream, clientClipboardSocket);
            // Unregistering happens in finally, so the callback is released even when the
            // connection or the write fails.
            networkCallback.messenger.unregisterNetworkCallback(networkCallback.connectivityManager, networkCallback.callback);
        }
    }
}
