/*
 * Uploads one song file to the server over a given network. It opens a socket through that
 * network's socket factory and writes the request object, then the file bytes, on the same stream.
 * It then closes everything and unregisters the parent callback. A failure at any step shows a
 * toast and is logged. The finally block runs in both cases, so each callback registration is
 * released after one attempt.
 */
package com.talriza.wifiplay.utils;

import android.net.Network;

import com.talriza.wifiplay.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * One connection to serverChooseSongFilePort carries the serialized ChooseSongInfo and then the raw bytes of
 * the file at path. The end of the file is marked only by the socket closing.
 */
class ChooseSongFileTask implements Runnable {
    final ChooseSongFileCallback parent;
    final Network network;

    ChooseSongFileTask(ChooseSongFileCallback parent, Network network) {
        this.parent = parent;
        this.network = network;
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        ObjectOutputStream objectOutputStream = null;
        Socket socket = null;
        try {
            // Creating the socket through network.getSocketFactory() binds it to the network
            // delivered to onAvailable, not the default route.
            socket = network.getSocketFactory().createSocket(InetAddress.getByName(parent.client.serverIp), parent
                    .client.serverChooseSongFilePort);
            outputStream = socket.getOutputStream();
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(parent.chooseSongInfo);
            inputStream = new FileInputStream(new File(parent.path));
            // Copies in 2048-byte chunks. read returns -1 at end of file, and only the count i
            // actually read is written, so a last short chunk of 500 bytes sends exactly 500.
            byte[] buf = new byte[2048];
            int i;
            while ((i = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, i);
            }
            LogUtils.logDebug("ChooseSongTag", "ClientThreadPool.sendChooseSongFile success." + parent
                    .path + ";ip:" + parent.client.serverIp
                    + "; ChooseSongInfo:" + parent.chooseSongInfo);
        } catch (Exception err) {

            ToastUtils.postToast(parent.client.context, R.string.need_network_has_error);
            LogUtils.logDebug("ChooseSongTag", "ClientThreadPool.sendChooseSongFile err " +
                    "path:" + parent
                    .path + ";ip:" + parent.client.serverIp
                    + ";err:" + err.getMessage());
            err.printStackTrace();
        } finally {
            StreamCloser.closeQuietly(objectOutputStream, outputStream, inputStream, socket);
            parent.client.unregisterNetworkCallback(parent.connectivityManager, parent.callback);
        }
    }
}
