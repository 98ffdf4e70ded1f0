package com.talriza.wifiplay.utils;

import android.net.Network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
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
        // serverIp is filled from the hotspot IP on the first send, and later sends reuse it.
        if (parent.client.serverIp == null) {
            String host = parent.client.getHotspotIp();
            if (host == null ||
                    host.equalsIgnoreCase("0.0.0.0")) {
                LogUtils.logDebug("ClientThreadPool", "sendToServer hotSpot IP is err:" +
                        host);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                parent.client.unregisterNetworkCallback(parent.connectivityManager, parent.callback);
                // retry the whole send once the hotspot address may be known
                parent.client.sendToServer(parent.msg);
                return;
            }
            parent.client.serverIp = host;
        }
        Socket socket = null;
        OutputStream outputStream = null;

        try {
            socket = network.getSocketFactory().createSocket(InetAddress.getByName(parent.client.serverIp), parent.client.sendPort);
            outputStream = socket.getOutputStream();
            // Wire format is clientUuid, a colon, msg and a newline in UTF-8. For example,
            // clientUuid 7 and msg "play" give "7:play\n".
            outputStream.write((parent.client.clientUuid + ":" +
                    parent.msg + "\n").getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            // Reported after flush only. Nothing is read back from the server.
            parent.client.onMsgSentSuccess(parent.msg);
        } catch (IOException e) {
            ClientMessenger.UdpListener listener = parent.client.listener;
            if (listener != null) {
                listener.onError("sendToServer 异常:msg=" + parent.msg);
            }
            parent.client.onMsgSentFail(parent.msg);
            e.getLocalizedMessage();
        } finally {
            StreamCloser.closeQuietly(outputStream, socket);
            // Released after every socket attempt, whether it succeeded or failed.
            parent.client.unregisterNetworkCallback(parent.connectivityManager, parent.callback);
        }
    }
}
