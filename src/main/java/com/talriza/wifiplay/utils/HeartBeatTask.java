/*
 * Keeps a heartbeat running. Over one socket bound to the given network, it writes the two-byte
 * line "s\n" about once a second until client.hasShutdown becomes true. If connecting or writing
 * throws while the client is still running, it waits 500 ms, checks hasShutdown again and calls
 * client.startHeartBeat to begin a new attempt. Every exit path unregisters the parent callback,
 * including the early return when the client has already shut down.
 */
package com.talriza.wifiplay.utils;

import android.net.Network;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class HeartBeatTask implements Runnable {
    final HeartBeatCallback parent;
    final Network network;

    HeartBeatTask(HeartBeatCallback parent, Network network) {
        this.parent = parent;
        this.network = network;
    }

    @Override
    public void run() {
        // Checked first so a task that runs after shutdown opens no socket. The else branch still
        // unregisters the callback.
        if (!parent.client.hasShutdown) {
            Socket socket = null;
            OutputStream outputStream = null;
            try {
                socket = network.getSocketFactory().createSocket(InetAddress.getByName(parent.client.serverIp), parent
                        .client.serverPort);
                socket.setSoTimeout(6000);
                outputStream = socket.getOutputStream();
                while (!parent.client.hasShutdown) {
                    Log.d("ClientHeartBeatTag", "startHeartBeat. sendMsg:s\n");
                    outputStream.write("s\n".getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                    try {
                        // An interrupt during the sleep is only logged, so the loop keeps running
                        // until hasShutdown is seen.
                        Thread.sleep(1000);
                    } catch (Exception err2) {
                        err2.printStackTrace();
                    }
                }
            } catch (Exception err) {
                Log.d("ClientHeartBeatTag", "startHeartBeat. err:" + err.getMessage());
                if (!parent.client.hasShutdown) {

                    try {
                        Log.d("ClientHeartBeatTag",
                                "startHeartBeat. err. wait and retry. wait.");
                        Thread.sleep(500);
                    } catch (Exception ignore) {
                        // a shortened wait is fine before retrying
                    }
                    // Rechecked after the wait because shutdown may have happened during it.
                    // Returning here still runs the finally block.
                    if (parent.client.hasShutdown) {
                        Log.d("ClientHeartBeatTag",
                                "startHeartBeat. err. wait and retry. return for hasShutdown");
                        return;
                    }
                    parent.client.startHeartBeat();
                } else {
                    Log.d("ClientHeartBeatTag",
                            "startHeartBeat. err. return for hasShutdown");
                }
            } finally {
                StreamCloser.closeQuietly(outputStream, socket);
                parent.client.unregisterNetworkCallback(parent.connectivityManager, parent.callback);
            }
        } else {
            Log.d("ClientHeartBeatTag", "startHeartBeat. run. return for " +
                    "hasShutdown");
            parent.client.unregisterNetworkCallback(parent.connectivityManager, parent.callback);
        }
    }
}
