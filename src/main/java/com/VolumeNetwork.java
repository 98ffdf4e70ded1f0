/*
 * Sends and receives volume messages as JSON over UDP. sendToClients serializes a POJOMessage and
 * sends one datagram to each client's volume port on a background executor. startReceiving binds a
 * socket on a worker thread and forwards each "vol" message's data to a Handler as what 100. This
 * continues until stop clears the flag and closes the shared socket, or an I/O error ends the
 * loop. findFreePort supplies the port number to bind.
 */
package com;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.POJOMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广播音量数据帮助类
 **/
public class VolumeNetwork {
    /**
     * Set on the caller's thread and cleared by stop or by the worker thread. While true, further
     * startReceiving calls return at once.
     */
    private boolean receiving = false;
    /**
     * The receiving socket, created on the worker thread and closed by stop.
     */
    private DatagramSocket socket = null;
    private Gson gson;

    public VolumeNetwork() {
        gson = new Gson();
    }

    public void stop(){
        try {
            if (socket != null){
                receiving = false;
                // Closing the socket makes a blocked receive throw, and the worker then leaves its
                // loop.
                socket.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  void sendToClients(final POJOMessage pojoMessage, final HashSet<ClientInfo> clients) {
        // Each call gets its own single-thread executor, so sending happens off the caller's
        // thread and clients are served one after another.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (ClientInfo c : clients) {
                    // Clients whose volume port is 0 are skipped.
                    if (c.getVolumePort() != 0) {
                        Log.d("VolumeNetWork", "sendVolumeMessage");
                        sendToClient(pojoMessage, c);
                    }
                }
            }
        });
    }


    /**
     * 发送消息到单个client
     **/
    private  void sendToClient(POJOMessage pojoMessage, ClientInfo client) {
        DatagramSocket socket = null;
        try {
            InetAddress serverAddr = InetAddress.getByName(client.getIp());
            // A new unbound socket per datagram, so the OS picks the source port. Message bytes
            // use the platform default charset.
            socket = new DatagramSocket();
            String msg = gson.toJson(pojoMessage);
            DatagramPacket packet = new DatagramPacket(msg.getBytes(),
                    msg.getBytes().length, serverAddr, client.getVolumePort());
            socket.send(packet);
            Log.d("VolumeNetWork", "sendVolumeMessage->" + msg
                    + "    ip:" + client.getIp()
                    + "      port:" + client.getVolumePort());
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void startReceiving(final Handler handler, final int port) {
        Log.d("VolumeNetWork", "receiveVolumeMessage" + "   port:" + port + "   receiving:" + receiving);
        if (receiving) return;
        receiving = true;
        // 开启线程接收音量消息
        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If binding fails, receiving becomes false and the loop below is skipped.
                    socket = new DatagramSocket(port);
                } catch (SocketException e) {
                    e.printStackTrace();
                    receiving = false;
                }
                // Datagrams longer than 1024 bytes are cut to this buffer.
                byte[] message = new byte[1024];
                DatagramPacket packet = new DatagramPacket(message,
                        message.length);
                String result;
                while (receiving) {
                    try {
                        socket.receive(packet);
                        // Only the received length is decoded, so bytes left over from an earlier,
                        // longer packet are not included.
                        result = new String(message, 0, packet.getLength());
                        Log.d("VolumeNetWork", "result:" + result);
                        try {
                            POJOMessage pojoMessage = gson.fromJson(result,
                                    POJOMessage.class);
                            // Other types, null data and malformed JSON are dropped without
                            // posting anything.
                            if (pojoMessage != null && "vol".equalsIgnoreCase(pojoMessage.type) && pojoMessage.data != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 100;
                                msg.obj = pojoMessage.data;
                                handler.sendMessage(msg);
                            }
                        } catch (com.google.gson.JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any I/O failure, including the one caused by stop closing the socket,
                        // ends the loop.
                        receiving = false;
                    }
                }
                Log.d("VolumeNetWork", "thread is end");
            }
        });
        receiveThread.start();
    }

    public  int findFreePort() {
        ServerSocket socket = null;
        try {
            // Port 0 lets the OS choose a free port; the socket is closed right away and only the
            // number is kept. Returns 0 when binding fails.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }
}
