/*
 * Holds two static UDP sockets. serverSocket binds to any free port and sends text to one client's
 * IP and instant port; clientSocket binds to a known port and receives. Both are created lazily on
 * first use, so the first send or receive also performs setup. A failed send closes and recreates
 * serverSocket, so the next call starts with a fresh socket. A failed receive setup leaves
 * clientSocket null, and receive then returns without data.
 */
package com.talriza.wifiplay.utils;

import android.util.Log;

import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.ClientInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class UdpUnicastUtils {
    private static DatagramSocket serverSocket;
    private static DatagramSocket clientSocket;
    private static String TAG = "UdpUniCastUtils";
    /**
     * Replaced during class initialization by findFreePort; the 5000 here only holds until the
     * static block runs.
     */
    public static int clientPort = (int) (5000L);
    private static Object lock = new Object();

    static {
        // Static initializers run in textual order, so this overwrites the value above. If the
        // probe fails, clientPort becomes 0.
        clientPort = UdpUnicastUtils.findFreePort();
    }

    public static void closeServerSocket() {
        LogUtils.logDebug(TAG, "closeServerSocket start");
        if (UdpUnicastUtils.serverSocket != null) {
            LogUtils.logDebug(TAG, "closeServerSocket 1");
            try {
                UdpUnicastUtils.serverSocket.disconnect();
                UdpUnicastUtils.serverSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.logError(TAG, "closeServerSocket err:" + ex.getMessage());
            }

            UdpUnicastUtils.serverSocket = null;
        } else {
            LogUtils.logDebug(TAG, "closeServerSocket 2");
        }
    }

    /**
     * Asks the OS for a free port by binding a TCP socket to port 0, reading the assigned number,
     * then closing the socket. The port is only known to be free at that moment. Returns 0 on
     * failure, and binding a DatagramSocket to 0 lets the OS pick any free port.
     */
    public static int findFreePort() {
        ServerSocket socket = null;

        try {
            socket = new ServerSocket(0);
            return  socket.getLocalPort();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return 0;
    }

    private static void initServerSocket() {
        LogUtils.logDebug(TAG, "initServerSocket start");

        if (UdpUnicastUtils.serverSocket != null) {
            LogUtils.logDebug(TAG, "initServerSocket return");
        } else {
            try {
                // No port is given, so the socket binds to an OS-chosen ephemeral port, and the
                // source port of sends can change after every reset.
                UdpUnicastUtils.serverSocket = new DatagramSocket();
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.logError(TAG, "initServerSocket err:" + ex.getMessage());
            }
        }
    }

    private static void initClientSocket() {
        if (UdpUnicastUtils.clientSocket != null) {
            LogUtils.logDebug(TAG, "initClientSocket return");
        } else {
            try {
                // A known pcmVersion other than 1 binds to the probed clientPort with no timeout,
                // so receive blocks until a packet arrives. A null pcmVersion or version 1 binds
                // the fixed port 5000 with an 8000 ms timeout, after which receive throws
                // SocketTimeoutException.
                if (PlayController.pcmVersion != null && PlayController.pcmVersion.intValue() != 1) {
                    UdpUnicastUtils.clientSocket = new DatagramSocket(clientPort);
                } else {
                    UdpUnicastUtils.clientSocket = new DatagramSocket((int) 5000L);
                    UdpUnicastUtils.clientSocket.setSoTimeout(8000);
                }

                UdpUnicastUtils.clientSocket.setReuseAddress(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.logError(TAG, "initClientSocket err:" + ex.getMessage());
            }
        }
    }

    /**
     * Closing before init matters. initServerSocket keeps any non-null socket, so without the
     * close it would reuse the socket that just failed.
     */
    private static void resetServerSocket() {
        LogUtils.logDebug(TAG, "resetServerSocket start");
        UdpUnicastUtils.closeServerSocket();
        UdpUnicastUtils.initServerSocket();
    }

    /**
     * Sends are serialized on the class lock; receive takes no lock, so a blocked receive never
     * holds up a send.
     */
    public synchronized static void sendSingleMessage(ClientInfo clientInfo, String msg) {
        // The first send, or the first send after a failed reset, builds the socket here.
        if (UdpUnicastUtils.serverSocket == null) {
            LogUtils.logDebug(TAG, "sendSingleMessage --> initServerSocket");
            UdpUnicastUtils.initServerSocket();
        }

        // If creation failed, the message is dropped; nothing is queued or retried.
        if (UdpUnicastUtils.serverSocket == null) {
            LogUtils.logDebug(TAG, "sendSingleMessage return 1"+ " ip:" + clientInfo.getIp());
            return;
        }

        try {
            InetAddress address = InetAddress.getByName(clientInfo.getIp());
            byte[] bytes = msg.getBytes();
            // Each datagram carries the whole message, encoded with the platform default charset,
            // to the client's instant port.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, clientInfo.getInstantPort());

            UdpUnicastUtils.serverSocket.send(packet);

            LogUtils.logDebug(TAG, "sendSingleMessage Message=" + msg);
            LogUtils.logDebug(TAG, "sendSingleMessage sendPacket=" + packet.getData());
        } catch (Exception ex) {
            Log.e(TAG, "sendSingleMessage err:", new Throwable());
            ex.printStackTrace();
            LogUtils.logError(TAG, "sendSingleMessage err:" + ex.getMessage());

            // After any send failure, including a failed address lookup, the socket is closed and
            // recreated. The message that failed is not resent.
            synchronized (lock) {
                LogUtils.logError(TAG, "sendSingleMessage err resetServerSocket");
                UdpUnicastUtils.resetServerSocket();
            }
        }
    }

    /**
     * Fills packet from clientSocket and propagates IO errors, including timeouts in the port-5000
     * mode. If the socket cannot be created, it returns normally and packet keeps its previous
     * contents, so the return alone does not distinguish that case from a received packet.
     */
    public static void receive(DatagramPacket packet) throws IOException{
        if (clientSocket == null) {
            LogUtils.logDebug(TAG, "receive --> initClientSocket");
            initClientSocket();
        }

        if (clientSocket == null) {
            LogUtils.logDebug(TAG, "receive return");
            return;
        }

        clientSocket.receive(packet);
    }
}
