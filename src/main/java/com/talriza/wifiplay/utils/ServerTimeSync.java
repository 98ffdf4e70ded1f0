package com.talriza.wifiplay.utils;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's half of time sync, on a socket whose request was already answered: in each of the
 * rounds the host sends a line with its clock (SystemClock.elapsedRealtime) and the guest answers
 * "k:<its clock>:<mac>:"; the round with the shortest round trip gives the offset, sent as the
 * last line "deltaTimeClientServer:<guest clock - host clock>".
 */
public final class ServerTimeSync {
    private static final Map<String, Socket> syncing = new HashMap<>();

    public static void startTimeSync(Socket socket, int syncCount, String mac) throws Exception {
        String clientIp = socket.getInetAddress().getHostAddress();
        synchronized (syncing) {
            syncing.put(clientIp, socket);
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream writer = socket.getOutputStream();
            long bestRoundTrip = Long.MAX_VALUE;
            long delta = 0;
            for (int k = 0; k < syncCount; k++) {
                long sendTime = SystemClock.elapsedRealtime();
                writer.write((k + ":" + sendTime + "\n").getBytes(StandardCharsets.UTF_8));
                writer.flush();
                String reply = reader.readLine();
                long receiveTime = SystemClock.elapsedRealtime();
                long clientTime = Long.parseLong(reply.split(":")[1]);
                if (receiveTime - sendTime < bestRoundTrip) {
                    bestRoundTrip = receiveTime - sendTime;
                    delta = clientTime - (sendTime + receiveTime) / 2;
                }
            }
            writer.write(("deltaTimeClientServer:" + delta + "\n").getBytes(StandardCharsets.UTF_8));
            writer.flush();
            LogUtils.logDebug("ServerTimeSyncTag", "timeSync done mac:" + mac + ";ip:" + clientIp + ";delta:" + delta + ";roundTrip:" + bestRoundTrip);
        } finally {
            synchronized (syncing) {
                syncing.remove(clientIp);
            }
            StreamCloser.closeQuietly(socket);
        }
    }

    /** Ends the sync running with that guest, if any, by closing its socket. */
    public static void cancelSync(String clientIp) {
        synchronized (syncing) {
            StreamCloser.closeQuietly(syncing.remove(clientIp));
        }
    }
}
