/*
 * Delivers one choose-song request to the server as a single Java-serialized object over a socket
 * bound to the given network. It then closes the socket and unregisters the parent callback,
 * whether or not the write succeeded. Errors are only logged, so the caller gets no failure
 * signal.
 */
package com.talriza.wifiplay.utils;

import android.net.Network;
import android.util.Log;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends only the serialized ChooseSongInfo to serverChooseSongMsgPort. Nothing is read back, and
 * success is only implied by reaching the end of the try.
 */
class ClientChooseSongTask implements Runnable {
    final ClientChooseSongCallback parent;
    final Network network;

    ClientChooseSongTask(ClientChooseSongCallback parent, Network network) {
        this.parent = parent;
        this.network = network;
    }

    @Override
    public void run() {
        Socket socket = null;
        OutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            Log.d("ChooseSongTag", "clientChooseSong. onAvailable. " +
                    "exe net logic. " +
                    "start.");
            // serverIp and serverChooseSongMsgPort are read from the shared client when the task
            // runs, not when the callback was created.
            socket = network.getSocketFactory().createSocket(InetAddress.getByName(parent.client.serverIp), parent
                    .client
                    .serverChooseSongMsgPort);
            socket.setSoTimeout(6000);
            outputStream = socket.getOutputStream();
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(parent.chooseSongInfo);
            // Flushing pushes the object's buffered bytes onto the socket before finally closes
            // it.
            objectOutputStream.flush();
        } catch (Exception err) {
            Log.d("ChooseSongTag", "clientChooseSong. onAvailable. exe " +
                    "net " +
                    "logic. err:" + err.getMessage());
            err.printStackTrace();
        } finally {
            StreamCloser.closeQuietly(objectOutputStream, outputStream, socket);
            parent.client.unregisterNetworkCallback(parent.connectivityManager, parent.callback);
        }
    }
}
