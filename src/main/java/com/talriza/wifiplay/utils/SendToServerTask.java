package com.talriza.wifiplay.utils;

import android.net.Network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class SendToServerTask implements Runnable {
    final SendToServerCallback parent;
    final Network network;

    SendToServerTask(SendToServerCallback parent, Network network) {
        this.parent = parent;
        this.network = network;
    }

    @Override
    public void run() {
        // serverHost is filled from the hotspot IP on the first send, and later sends reuse it.
        if (parent.client.serverHost == null) {
            String host = parent.client.getHotSpotIp();
            if (host == null ||
                    host.equalsIgnoreCase("0.0.0.0")) {
                LogUtils.logDebug("ClientThreadPool", "sendToServer hotSpot IP is err:" +
                        host);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ClientMessenger.unregisterNetworkCallback(parent.client, parent.connectivityManager, parent
                        .callback);
                // retry the whole send once the hotspot address may be known
                parent.client.sendMessage(parent.msg);
                return;
            }
            parent.client.serverHost = host;
        }
        Socket socket = null;
        OutputStream outputStream = null;

        try {
            socket = network.getSocketFactory().createSocket(parent.client.serverHost, parent.client.sendPort);
            outputStream = socket.getOutputStream();
            // Wire format is clientId, a colon, msg and a newline in UTF-8. For example, clientId
            // 7 and msg "play" give "7:play\n".
            outputStream.write((parent.client.clientId + ":" +
                    parent.msg + "\n").getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            // Reported after flush only. Nothing is read back from the server.
            parent.client.onSendSuccess(parent.msg);
        } catch (IOException e) {
            ClientMessenger.MessengerListener listener = parent.client.listener;
            if (listener != null) {
                listener.onError("sendToServer 异常:msg=" + parent.msg);
            }
            parent.client.onSendFailure(parent.msg);
            e.getLocalizedMessage();
        } finally {
            StreamCloser.closeQuietly(outputStream, socket);
            // Released after every socket attempt, whether it succeeded or failed.
            ClientMessenger.unregisterNetworkCallback(parent.client, parent.connectivityManager, parent.callback);
        }
    }
}
