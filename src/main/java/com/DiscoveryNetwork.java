/*
 * Runs discovery and messaging between peers over Wi-Fi. A sender thread multicasts one
 * JSON-encoded POJOMessage to a group every two seconds, and a receiver thread joins that group;
 * direct replies travel either as single UDP datagrams or over TCP connections that carry the JSON
 * as one serialized String. Each start method spawns a worker thread guarded by a volatile flag.
 * The matching stop method clears that flag and, for blocking sockets, closes the socket so the
 * blocked call throws and the loop ends. Received data reaches the caller only through the
 * Handler, as messages whose what code tells which path produced them, with the decoded data in
 * obj.
 */
package com;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talriza.wifiplay.model.POJOMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class DiscoveryNetwork {
    /**
     * The multicast group and its port are settings (the system properties wifiplay.discoveryGroup
     * and wifiplay.discoveryPort), so that runs and tests can point them at this machine.
     */
    static final String DISCOVERY_GROUP = System.getProperty("wifiplay.discoveryGroup", "239.0.0.101");
    /**
     * Integer.getInteger falls back to 10001 when the property is absent or is not a decimal
     * number.
     */
    static final int DISCOVERY_PORT = Integer.getInteger("wifiplay.discoveryPort", 10001);
    private Gson gson = new Gson();
    /**
     * Resolved group address, written with the same value by both openMulticastSender and
     * joinMulticastGroup; the sending loop reads it for every packet.
     */
    private InetAddress multicastGroup;
    private MulticastSocket multicastSendSocket;
    private MulticastSocket multicastReceiveSocket;
    /**
     * Holds the lock from the latest acquireMulticastLock call; releaseMulticastLock releases it
     * and clears the field.
     */
    private WifiManager.MulticastLock multicastLock;
    private ServerSocket tcpServerSocket;
    private DatagramSocket udpServerSocket;
    /**
     * The connection the TCP receiver is reading, kept in a field so stopTcpReceiving can close it
     * from another thread.
     */
    private Socket tcpClientSocket;
    private Context context;
    /**
     * The flags are volatile because start and stop run on the caller's thread while the worker
     * loops poll them; a start call returns at once while its flag is still set.
     */
    private volatile boolean multicastSending = false;
    private volatile boolean singleUdpReceiving = false;
    private volatile boolean multicastReceiving = false;
    private volatile boolean tcpReceiving;
    /**
     * Every result and lifecycle notice is posted here from worker threads and handled on the
     * Handler's own looper.
     */
    private Handler handler;

    /**
     * Only stores the context and handler; no socket is opened until a start or send method runs.
     */
    public DiscoveryNetwork(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Without a held multicast lock the Wi-Fi stack may filter multicast packets before they reach
     * the app, so both multicast loops take one before using their sockets. Each call creates a
     * new lock and replaces the field.
     */
    private void acquireMulticastLock() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("discoveryparty");
        multicastLock.acquire();
    }

    /**
     * Closes the socket but leaves the field set, so the null check in stopMulticastReceiving
     * still passes afterwards.
     */
    private void closeMulticastReceiver() {
        Log.d("DiscoveryNetWork", "closeClientMultiCast()");
        if (multicastReceiveSocket != null) {
            try {
                multicastReceiveSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the receive thread after the lock is taken, so that the socket and the group join
     * happen off the caller's thread.
     */
    private void joinMulticastGroup() {
        try {
            // Receivers bind the group port the sender addresses. The sender itself binds 10000.
            multicastReceiveSocket = new MulticastSocket(DISCOVERY_PORT);
            multicastGroup = InetAddress.getByName(DISCOVERY_GROUP);
            multicastReceiveSocket.joinGroup(multicastGroup);
        } catch (IOException e) {
            e.printStackTrace();
            // A bound socket that could not join still receives datagrams sent to its port; with
            // no socket at all, the receive loop does not start.
            if (multicastReceiveSocket == null) {
                multicastReceiving = false;
            }
        }
    }

    /**
     * Leaves the field pointing at the closed socket; the next openMulticastSender call replaces
     * it.
     */
    private void closeMulticastSender() {
        if (multicastSendSocket != null) {
            try {
                multicastSendSocket.disconnect();
                multicastSendSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On an IOException the field keeps its previous value, which is null before the first open or
     * else the closed socket. The next send then fails into the sending loop's catch, which tries
     * opening again right away.
     */
    private void openMulticastSender() {
        try {
            multicastSendSocket = new MulticastSocket(10000);
            multicastGroup = InetAddress.getByName(DISCOVERY_GROUP);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field makes a repeated call do nothing.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    /**
     * Closing the server socket makes a blocked accept() throw, and closing the client socket ends
     * a blocked read. Either exception reaches the receive loop's outer catch, and the loop then
     * posts 1004. Does nothing while the receiver is not running.
     */
    public void stopTcpReceiving() {
        Log.d("DiscoveryNetWork", "stopClientReceiveTcp:" + tcpReceiving);
        if (tcpReceiving) {
            tcpReceiving = false;
            try {
                if (tcpServerSocket != null) tcpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (tcpClientSocket != null) tcpClientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing the socket wakes a blocked receive() with an exception, so the worker leaves its
     * loop even while it is waiting for a datagram.
     */
    public void stopSingleUdpReceiving() {
        if (udpServerSocket != null) {
            singleUdpReceiving = false;
            udpServerSocket.close();
            udpServerSocket = null;
        }
    }

    /**
     * Only clears the flag, and the loop checks it before each send, so no further packet goes
     * out. The socket and the lock stay held until the current two-second sleep ends.
     */
    public void stopMulticastSending() {
        if (multicastSending) {
            multicastSending = false;
        }
    }


    /**
     * Listens on peer.port for unicast JSON datagrams. It forwards only messages whose type is lk
     * in any case and whose data is present, as what=1000 with the data in obj. The flag is set
     * before the thread starts, so a quick second call returns early.
     */
    public void startSingleUdpReceiving(final PartyEndpoint peer) {
        if (singleUdpReceiving) {
            return;
        }
        singleUdpReceiving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the port cannot be bound, the flag is cleared, so the loop below never
                    // runs and the thread ends without any handler notice.
                    udpServerSocket = new DatagramSocket(peer.port);
                } catch (SocketException e) {
                    e.printStackTrace();
                    singleUdpReceiving = false;
                }
                // receive() truncates any longer datagram to 1024 bytes. The buffer is shared by
                // all receives, so each message is decoded before the next receive overwrites it.
                byte[] buffer = new byte[1024];
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                while (singleUdpReceiving) {
                    try {
                        udpServerSocket.receive(datagramPacket);
                        // The bytes are decoded with the platform default charset, the same one
                        // getBytes() uses on the sending side.
                        String datagramPacketString = new String(buffer, 0, datagramPacket.getLength());
                        Log.d("DiscoveryNetWork", "startServerReceiveSingleUdp" + datagramPacketString);
                        try {
                            // A JSON syntax error drops only that datagram, and the loop keeps
                            // listening.
                            POJOMessage pojoMessage = gson.fromJson(datagramPacketString, POJOMessage.class);
                            if (pojoMessage != null && "lk".equalsIgnoreCase(pojoMessage.type) && pojoMessage.data != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 1000;
                                msg.obj = pojoMessage.data;
                                handler.sendMessage(msg);

                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        // Any I/O error ends the loop, including the one raised when
                        // stopSingleUdpReceiving closes the socket.
                        e.printStackTrace();
                        singleUdpReceiving = false;
                    }
                }
                Log.d("DiscoveryNetWork", "startServerReceiveSingleUdp is stop");
            }
        }).start();
    }

    /**
     * The flag is cleared before the socket is closed. The blocked receive() then throws and the
     * loop ends, posting 1003 instead of trying another receive.
     */
    public void stopMulticastReceiving() {
        Log.d("DiscoveryNetWork", "stopClientReceiveMultiUdp");

        if (multicastReceiveSocket != null) {
            multicastReceiving = false;
            closeMulticastReceiver();
        }
    }

    /**
     * Announces pojoMessage to the group every two seconds until stopMulticastSending is called.
     * The same object is serialized again each round, so changes made to it later show up in the
     * following packets.
     */
    public void startMulticastSending(final POJOMessage pojoMessage) {
        if (multicastSending) {
            return;
        }
        multicastSending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                acquireMulticastLock();
                openMulticastSender();

                while (multicastSending) {
                    String message = gson.toJson(pojoMessage);
                    byte[] messageBytes = message.getBytes();
                    DatagramPacket messageDatagramPacket = new DatagramPacket(messageBytes, messageBytes.length);
                    messageDatagramPacket.setAddress(multicastGroup);
                    messageDatagramPacket.setPort(DISCOVERY_PORT);
                    try {
                        multicastSendSocket.send(messageDatagramPacket);
                        Log.d("DiscoveryNetWork", "startServerSendMultiUdp:" + message);
                    } catch (Exception e) {
                        // A failed send, including one on a send socket that could not be opened,
                        // replaces the socket before the next round instead of ending the loop.
                        e.printStackTrace();
                        Log.d("DiscoveryNetWork", "startServerSendMultiUdp:" + e.getMessage());
                        // socket已经断开重连
                        closeMulticastSender();
                        openMulticastSender();
                    }
                    try {
                        // The sleep follows every send, whether it failed or not, which sets the
                        // two-second period. An interrupt only cuts one pause short and does not
                        // stop the loop.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after the flag is cleared; the socket is closed first, then the
                // lock is released.
                closeMulticastSender();
                releaseMulticastLock();
            }
        }).start();
    }

    /**
     * Opens one TCP connection per message on its own thread and waits at most 6000 ms to connect.
     * It writes the JSON text as one serialized String and closes the socket in finally. No result
     * or failure is reported to the handler. The format matches startTcpReceiving, which reads
     * exactly one String per accepted connection.
     */
    public void sendTcpMessage(final PartyEndpoint peer, final POJOMessage pojoMessage) {
        Log.d("DiscoveryNetWork", "serverSendTcp");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(peer.ip, peer.port), 6000);
                    OutputStream outPutStream = socket.getOutputStream();
                    String message = gson.toJson(pojoMessage);
                    // ObjectOutputStream writes a stream header before the object, and the
                    // receiver's ObjectInputStream reads that header when it is constructed.
                    ObjectOutputStream objectOutPutStream = new ObjectOutputStream(outPutStream);
                    objectOutPutStream.writeObject(message);
                    Log.d("DiscoveryNetWork", "serverSendTcp:writeObject");
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.d("DiscoveryNetWork", "JsonSyntaxException:" + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("DiscoveryNetWork", "IOException:" + e.getMessage());
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends one datagram holding the JSON text from a fresh socket on an ephemeral local port.
     * Delivery is not confirmed and errors are only logged. getByName accepts either a literal
     * address or a host name in peerAddress.ip.
     */
    public void sendSingleUdpMessage(final PartyEndpoint peerAddress, final POJOMessage pojoMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    InetAddress serverAdress = InetAddress.getByName(peerAddress.ip);
                    socket = new DatagramSocket();
                    String message = gson.toJson(pojoMessage);
                    DatagramPacket sendPacket = new DatagramPacket(message.getBytes(), message.getBytes().length,
                            serverAdress, peerAddress.port);
                    socket.send(sendPacket);
                    Log.d("DiscoveryNetWork", "clientSendSingleUdp->" + message);
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts what=1005 as soon as the thread starts and forwards each lk message that has data as
     * what=1002. It posts 1003 when the loop ends for any reason, including a failed join that
     * left no socket, in which case the loop never runs.
     */
    public void startMulticastReceiving() {
        if (multicastReceiving) {
            return;
        }
        multicastReceiving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1005);
                acquireMulticastLock();
                joinMulticastGroup();
                // One buffer serves every receive, but a new packet is built each round so its
                // length starts again at the full 1024 bytes.
                byte[] buffer = new byte[1024];
                while (multicastReceiving) {
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

                    try {
                        Log.d("DiscoveryNetWork", "startClientReceiveMultiUdp->receive");
                        multicastReceiveSocket.receive(datagramPacket);
                        // The received bytes are copied out of the shared buffer before decoding,
                        // so only this datagram's length is used.
                        byte[] messageByte = new byte[datagramPacket.getLength()];
                        System.arraycopy(buffer, 0, messageByte, 0, datagramPacket.getLength());
                        String messageString = new String(messageByte);
                        Log.d("DiscoveryNetWork", "startClientReceiveMultiUdp->" + messageString);
                        try {
                            POJOMessage pojoMessage = gson.fromJson(messageString, POJOMessage.class);
                            if (pojoMessage != null && "lk".equalsIgnoreCase(pojoMessage.type) && pojoMessage.data != null) {
                                Log.d("DiscoveryNetWork", "handler" + pojoMessage.data.toString());
                                Message message = handler.obtainMessage();
                                message.obj = pojoMessage.data;
                                message.what = 1002;
                                message.sendToTarget();
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            Log.d("DiscoveryNetWork", "JsonSyntaxException:" + e.getMessage());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any I/O error ends the loop, including the SocketException raised when
                        // stopMulticastReceiving closes the socket.
                        multicastReceiving = false;
                    }
                }
                //服务不接收数据或广播中断
                handler.sendEmptyMessage(1003);
                Log.d("DiscoveryNetWork", "startClientReceiveMultiUdp is stop");
                // Only the lock is released here; the receive socket is closed only by
                // stopMulticastReceiving.
                releaseMulticastLock();
            }
        }).start();
    }

    /**
     * Runs a sequential server on peer.port. It accepts one connection at a time, reads a single
     * serialized String holding JSON, forwards a pt message with data as what=1001, closes that
     * connection and waits for the next. It posts 1006 on start and 1004 when the loop ends.
     */
    public void startTcpReceiving(final PartyEndpoint peer) {
        if (tcpReceiving) {
            return;
        }
        tcpReceiving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1006);
                try {
                    // The socket is created unbound because setReuseAddress only takes effect
                    // before bind. A failed bind clears the flag, so the thread goes straight to
                    // posting 1004.
                    tcpServerSocket = new ServerSocket();
                    //避免TIME_WAIT状态
                    tcpServerSocket.setReuseAddress(true);
                    Log.d("DiscoveryNetWork", "port:" + peer.port);
                    //绑定端口
                    tcpServerSocket.bind(new InetSocketAddress(peer.port));
                } catch (IOException e) {
                    e.printStackTrace();
                    tcpReceiving = false;
                }
                while (tcpReceiving) {
                    try {
                        Log.d("DiscoveryNetWork", "serverSocket.accept() before");
                        // Blocks until a peer connects or stopTcpReceiving closes the server
                        // socket.
                        tcpClientSocket = tcpServerSocket.accept();
                        Log.d("DiscoveryNetWork", "serverSocket.accept() after");
                        InputStream inPutStream = tcpClientSocket.getInputStream();
                        // The constructor reads the stream header. A peer that sends no valid
                        // header raises an IOException here, which stops the whole receiver and
                        // not just this connection.
                        ObjectInputStream objectInputStream = new ObjectInputStream(inPutStream) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc)
                                    throws IOException, ClassNotFoundException {
                                // Only java.lang.String may be resolved; any other class
                                // descriptor in the stream is refused before its class is loaded.
                                if (!String.class.getName().equals(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Unexpected class");
                                }
                                return super.resolveClass(desc);
                            }

                            @Override
                            protected Class<?> resolveProxyClass(String[] interfaces)
                                    throws IOException, ClassNotFoundException {
                                // Dynamic proxy descriptors are always refused.
                                throw new InvalidClassException("Unexpected proxy class");
                            }
                        };
                        try {
                            // Exactly one object is read; anything the peer sends after it is
                            // dropped when the connection is closed in finally.
                            String messageString = (String) objectInputStream.readObject();
                            POJOMessage pojoMessage = gson.fromJson(messageString, POJOMessage.class);
                            if ("pt".equalsIgnoreCase(pojoMessage.type) && pojoMessage.data != null) {
                                Message message = handler.obtainMessage();
                                message.what = 1001;
                                message.obj = pojoMessage.data;
                                handler.sendMessage(message);
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (InvalidClassException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Other I/O errors end the loop, including those raised when
                        // stopTcpReceiving closes either socket.
                        tcpReceiving = false;
                    } finally {
                        try {
                            // The field still refers to the last accepted socket after this close;
                            // closing an already closed socket again does nothing.
                            if (tcpClientSocket != null) tcpClientSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                handler.sendEmptyMessage(1004);
                Log.d("DiscoveryNetWork", "startClientReceiveTcp is stop");
            }
        }).start();
    }


    /**
     * Binding port 0 makes the system pick a free ephemeral port. The socket is closed before
     * returning, so the number was free only at that moment. Returns 0 if no socket could be
     * opened.
     */
    public int findFreePort() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        return 0;
    }

    /**
     * The lowest byte is read as the first octet; for example 0x0101A8C0 gives 192.168.1.1. Shift
     * binds tighter than &, so each term is (paramInt >> n) & 0xFF, and the mask drops the sign
     * bits that >> 24 copies in.
     */
    private String intToIp(int paramInt) {
        return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "."
                + (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
    }

    /**
     * Returns the Wi-Fi interface address as dotted text. Any exception, such as a missing Wi-Fi
     * service, yields an empty string, and an address of 0 yields 0.0.0.0.
     */
    public String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int i = wifiInfo.getIpAddress();
            return intToIp(i);
        } catch (Exception ex) {
            return "";
        }
    }
}
