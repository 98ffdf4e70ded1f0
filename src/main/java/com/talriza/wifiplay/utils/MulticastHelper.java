/*
 * Sets up a single UDP multicast socket on port 5200 for the group address in
 * PartyConfig.syncGroup and sends text messages to that group. start must run before sendMessage,
 * because initUdp creates mSocket and resolves mAddress. hasInit becomes true only when the whole
 * setup completes, including joining the group. The first element of start's varargs chooses the
 * server path or the client path; with no argument, the socket is opened but no group is joined.
 */
package com.talriza.wifiplay.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.PartyConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Uses one UDP multicast group (the setting PartyConfig.syncGroup) on port 5200. The server side
 * sends through the interface from
 * NetUtils.getAp0Interface(); the client side joins on the default interface.
 */
public class MulticastHelper {

    /**
     * Assigned as soon as initUdp runs, before the address check, so it can be non-null while
     * hasInit is still false. Each start call replaces it with a new socket.
     */
    public MulticastSocket mSocket = null;
    private Context context;
    private InetAddress mAddress = null;
    /**
     * Set true only at the end of a successful initUdp. Early returns and IOExceptions leave it
     * unchanged.
     */
    public boolean hasInit = false;

    @SuppressLint("NewApi")
    public MulticastHelper(@NonNull Context context) {
        this.context = context;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Runs synchronously on the caller's thread, including the network setup and the two-second
     * sleep on the server path.
     */
    public void start(boolean... isServer) {
        if (context != null) {
            initUdp(context, isServer);
        }
    }

    private void initUdp(Context context, boolean... isServerArr) {
        try {
            LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp start mHasInit:" + hasInit);
            mSocket = new MulticastSocket(5200);
            // Under java.net semantics the argument means "disable loopback", so passing false
            // leaves loopback requested and this host may receive its own group messages.
            mSocket.setLoopbackMode(false);

            mAddress = InetAddress.getByName(PartyConfig.syncGroup);

            // A syncGroup value outside the multicast range stops setup here, with the socket
            // bound but no group joined.
            if (!mAddress.isMulticastAddress()) {
                LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp return not MulticastAddress");
                return;
            }

            // A TTL of 1 keeps packets from being forwarded past the first router, which limits
            // them to the local network.
            mSocket.setTimeToLive(1);

            // Calling start() with no argument ends here and leaves hasInit false.
            if (isServerArr == null || isServerArr.length <= 0) {
                LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp return isServer null");
                return;
            } else {
                // Only the first element is read; any extra values are ignored.
                Boolean isServerDevice = isServerArr[0];
                LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp isServerDevice:" + isServerDevice);

                if (isServerDevice) {//for server
                    LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp 1");
                    try {
                        // Waits two seconds before looking up the access-point interface. An
                        // interrupt cuts the wait short, and setup then continues.
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    NetworkInterface ni = NetUtils.getAp0Interface();

                    // Without that interface the server cannot join, so setup stops here with
                    // hasInit false.
                    if (ni == null) {
                        LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp 1 return");
                        return;
                    } else {
                        LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp 1 ap0:" + ni.getName());
                    }

                    LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp 1 execute");

                    // Joins on the access-point interface and also makes it the outgoing
                    // interface, so sends leave through it rather than the default route.
                    mSocket.joinGroup(new InetSocketAddress(mAddress, 5200), ni);
                    mSocket.setNetworkInterface(ni);
                }  else {//for client
                    LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp 2");
                    // The client joins through the system's default multicast interface.
                    mSocket.joinGroup(mAddress);
                }
            }

            hasInit = true;
            LogUtils.logDebug("UdpMulticastStr", "udpTag initUdp end mHasInit:" + hasInit);
        } catch (IOException ex) {
            LogUtils.logError("UdpMulticastStr", "udpTag initUdp err mHasInit:" + hasInit);
            LogUtils.logError("UdpMulticastStr", "udpTag initUdp err:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void sendMessage(String msg) {
        try {
            // Text is encoded with the platform default charset. If start has not created the
            // socket, the resulting exception is caught and only logged.
            byte[] buffer = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length,
                    mAddress, 5200);

            mSocket.send(packet);
        } catch (Exception ex) {
            LogUtils.logError("UdpMulticastStr", "udpTag sendInstantMsgTimer err:" + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
