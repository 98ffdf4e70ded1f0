/*
 * Runs ServerNetUtils' listeners on loopback against guests scripted on plain sockets. The
 * singleton is initialised once, with a HostPlayer listener that records callbacks into queues,
 * and setup waits for its five port reports. Each Guest opens its own listeners and speaks the
 * protocol: a time-sync handshake, requests prefixed with its uuid, and lines on the exception
 * port. A background thread collects what the host pushes to the guest's stop-party port. After
 * each test every guest sends clientLeaveParty and closes, and the test waits for the host's
 * client count to reach zero, so the next test starts with an empty party.
 */
package com.talriza.wifiplay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.PartyConfig;
import com.google.gson.Gson;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.ClientInfo;
import com.talriza.wifiplay.model.ClientInfoList;
import com.talriza.wifiplay.model.FileSegmentInfo;
import com.talriza.wifiplay.model.FileTransfer;
import com.talriza.wifiplay.model.TimeSyncMessage;
import com.talriza.wifiplay.model.port.ClientExtraPort;
import com.talriza.wifiplay.model.port.Port;
import com.talriza.wifiplay.model.port.ServerExtraPort;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's listeners on loopback, with each guest's side of the wire protocol scripted on plain
 * sockets. ServerNetUtils is one per process and opens its listeners once, so the tests share it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNetUtilsTest {
    /**
     * Every socket in these tests, host and guest, is on the loopback address.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Gson GSON = new Gson();
    /**
     * Static because the listeners open only once; startHost initialises them on the first test
     * only.
     */
    private static ServerNetUtils host;
    private static HostPlayer player;

    private final List<Guest> guests = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        if (host == null) {
            player = new HostPlayer();
            host = ServerNetUtils.getInstance();
            host.init(RuntimeEnvironment.getApplication());
            host.setListener(player);
            host.startAll();
            // The latch counts down once per port callback, so it opens when all five listeners
            // have reported.
            assertTrue(player.portsReady.await(10, TimeUnit.SECONDS));
        }
        // Clears leaves recorded by the previous test's teardown so a later poll sees only this
        // test's guests.
        player.left.clear();
    }

    @After
    public void guestsLeave() throws Exception {
        for (Guest guest : guests) {
            // Leaves through the exception port and then closes the guest's own sockets.
            guest.send("clientLeaveParty");
            guest.close();
        }
        // Up to 100 rounds of 50 ms for the host to drop every guest.
        for (int i = 0; i < 100 && host.getClientCount() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, host.getClientCount());
    }

    /** The five ports of the ticket ("Ports": exception, file, instant message, time sync, heartbeat). */
    @Test
    public void opensListenersAndReportsFivePorts() throws Exception {
        // The keys under which HostPlayer.port stores each reported port.
        String[] kinds = {"exception", "file", "instantMsg", "timeSync", "heartBeat"};
        for (String kind : kinds) {
            Integer port = player.ports.get(kind);
            assertNotNull(kind, port);
            // A successful connect shows the listener is accepting.
            new Socket(LOOPBACK, port).close();
        }
        // The five kinds must have five different ports.
        assertEquals(5, player.ports.values().stream().distinct().count());
    }

    @Test
    public void joinAndTimeSyncAreAcceptedUntilThePartyIsFull() throws Exception {
        Guest first = join(300);
        // The line the host sends after the sync rounds.
        String delta = first.lastSyncLine;
        assertTrue(delta, delta.startsWith("deltaTimeClientServer:"));
        // The guest's clock is the host's (one Robolectric clock), so the offset is 0.
        assertEquals(0, Long.parseLong(delta.split(":")[1]));
        ClientInfo info = clientInfo(first.uuid);
        // The host lists the guest with the instant port and version tag from its sync request.
        assertEquals(first.instantSocket.getLocalPort(), info.getInstantPort());
        assertEquals(300, info.getVersionTag());

        // Five more joins make six guests in the party, so the seventh request below is refused as
        // full.
        for (int i = 1; i < 6; i++) {
            join(300);
        }
        Guest seventh = guest(300);
        assertEquals("msgS2CPartyIsFull", seventh.requestTimeSync(false));
        // A guest already in the party may sync again.
        assertEquals("msgS2CClientRequestMsgIsCorrect", first.requestTimeSync(true));
    }

    @Test
    public void currentSongReachesGuestWithTheHashItChecks() throws Exception {
        Guest guest = join(300);
        // After the acknowledgement the host connects to the guest's file listener to send the
        // current song.
        guest.requestFileTransfer();
        try (Socket socket = guest.fileServer.accept()) {
            InputStream in = socket.getInputStream();
            // A FileSegmentInfo object comes first, then the raw bytes until the host closes the
            // connection.
            FileSegmentInfo info = (FileSegmentInfo) guestObjectInput(in).readObject();
            File received = new File(RuntimeEnvironment.getApplication().getCacheDir(), info.getFileName());
            copy(in, received);
            assertEquals(player.song.getName(), info.getFileName());
            assertEquals(player.song.length(), received.length());
            // The last segment must end at the file's length, so the segments cover the whole
            // song.
            assertEquals(Long.valueOf(player.song.length()), info.getSegmentEndBytes().get(info.getSegmentCount() - 1));
            // The received bytes' SHA-256 hex digest must match the one announced, ignoring letter
            // case.
            assertTrue(Md5Utils.getSha256(received).equalsIgnoreCase(info.getFileHash()));
        }
    }

    /** Guests of the first protocol version get the whole file with its MD5. */
    @Test
    public void firstVersionGuestGetsWholeFileWithMd5() throws Exception {
        // Version tag 0 makes this a first-version guest, which gets a FileTransfer header with
        // size and MD5.
        Guest guest = join(0);
        guest.requestFileTransfer();
        try (Socket socket = guest.fileServer.accept()) {
            InputStream in = socket.getInputStream();
            FileTransfer transfer = (FileTransfer) guestObjectInput(in).readObject();
            File received = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v0-" + transfer.getFileName());
            copy(in, received);
            assertEquals(player.song.length(), transfer.getFileSize());
            assertEquals(Md5Utils.getMd5(received), transfer.getMd5());
        }
    }

    @Test
    public void playPauseAndSeekReachGuests() throws Exception {
        Guest udpGuest = join(300);
        Guest tcpGuest = join(0);
        // First-version guests read JSON lines on a TCP connection; the position comes as a seek
        // every few seconds.
        Socket instant = tcpGuest.requestTcpInstantMessages();
        BufferedReader lines = reader(instant);
        JSONObject seek = new JSONObject(lines.readLine());
        assertEquals("msgTypeSeek", seek.getString("msgType"));
        // 4096 is the first field of HostPlayer's timestamp info "4096:12345".
        assertEquals(4096, seek.getLong("currentBytesCount"));

        // The play message goes by UDP to the version-300 guest's instant socket.
        host.startPlay(player.song.getPath());
        JSONObject play = new JSONObject(udpGuest.receive(udpGuest.instantSocket));
        assertEquals("msgTypePlay", play.getString("msgType"));
        assertEquals(player.song.getName(), play.getString("fileName"));
        assertEquals(4096, play.getLong("currentBytesCount"));
        // 12345 is the second field of the same timestamp info.
        assertEquals(12345, play.getLong("currentTimestamp"));
        String type = "msgTypeSeek";
        // Skips at most three periodic seeks on the TCP lines until the play message appears.
        for (int i = 0; i < 3 && type.equals("msgTypeSeek"); i++) {
            type = new JSONObject(lines.readLine()).getString("msgType");
        }
        assertEquals("msgTypePlay", type);

        // The host reads isPlaying from the player, so it is set false before stopPlay and back to
        // true afterwards for the tests that follow.
        player.playing = false;
        host.stopPlay(player.song.getPath());
        JSONObject pause = new JSONObject(udpGuest.receive(udpGuest.instantSocket));
        assertEquals("msgTypePause", pause.getString("msgType"));
        assertFalse(pause.getBoolean("isPlaying"));
        // Each message carries a larger index than the one before it.
        assertTrue(pause.getInt("currMsgIndex") > play.getInt("currMsgIndex"));
        player.playing = true;
        instant.close();
    }

    @Test
    public void emojiFromOneGuestIsRelayedToTheOthers() throws Exception {
        Guest sender = join(300);
        Guest other = join(300);
        // Each guest registers its emoji and choose-song ports and gets the host's extra ports
        // back on its stop-party port.
        ServerExtraPort ports = sender.exchangeExtraPorts();
        other.exchangeExtraPorts();

        EmojiCommand emoji = new EmojiCommand("drawable", "emoji_smile");
        emoji.setUuid(sender.uuid);
        // One JSON line on the host's emoji port, sent as the sender's own.
        try (Socket socket = new Socket(LOOPBACK, ports.getReceiveEmojiPort().getPort())) {
            socket.getOutputStream().write((GSON.toJson(emoji) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The relayed emoji arrives by UDP on the other guest's emoji socket.
        EmojiCommand relayed = GSON.fromJson(other.receive(other.emojiSocket), EmojiCommand.class);
        assertEquals(sender.uuid, relayed.getUuid());
        assertEquals("emoji_smile", relayed.contentValue);
        assertEquals("emoji_smile", player.emojis.poll(5, TimeUnit.SECONDS).contentValue);
        // The sender does not get its own emoji back.
        sender.emojiSocket.setSoTimeout(300);
        try {
            sender.receive(sender.emojiSocket);
            // Reaching this line means a datagram arrived within 300 ms; a timeout is the expected
            // path.
            throw new AssertionError("emoji echoed to its sender");
        } catch (java.net.SocketTimeoutException expected) {
        }
    }

    @Test
    public void requestedSongIsOfferedToHostAndReceived() throws Exception {
        Guest guest = join(300);
        ServerExtraPort ports = guest.exchangeExtraPorts();
        // 20,000 bytes, the same on every run because the seed is the size.
        byte[] song = randomBytes(20000);
        ChooseSongInfo request = new ChooseSongInfo();
        // The name carries the guest's uuid, which ties the stored file to this guest.
        request.name = "request-" + guest.uuid + ".mp3";
        request.title = "Request";
        request.length = song.length;
        request.uuid = guest.uuid;

        // The request object goes to the host's choose-song message port, and the host offers it
        // to the player.
        try (Socket socket = new Socket(LOOPBACK, ports.getReceiveChooseSongMessagePort().getPort())) {
            writeObject(socket, request);
        }
        ChooseSongInfo offered = player.requests.poll(5, TimeUnit.SECONDS);
        assertEquals(request.name, offered.name);
        // The host places the file under PartyConfig.musicDirectory by its name.
        assertEquals(PartyConfig.musicDirectory + request.name, offered.path);

        offered.agree = true;
        // The host sends the agreed reply by connecting to the guest's choose-song listener.
        host.replyChooseSong(offered);
        try (Socket socket = guest.chooseSongServer.accept()) {
            ChooseSongInfo reply = (ChooseSongInfo) guestObjectInput(socket.getInputStream()).readObject();
            assertTrue(reply.agree);
        }

        try (Socket socket = new Socket(LOOPBACK, ports.getReceiveChooseSongFilePort().getPort())) {
            // The file's bytes follow the object on the socket's own stream.
            writeObject(socket, request);
            socket.getOutputStream().write(song);
        }
        // The received length counts every byte written after the object.
        ChooseSongInfo received = player.received.poll(5, TimeUnit.SECONDS);
        assertEquals(song.length, received.receivedLength);
        assertEquals(song.length, new File(received.path).length());
    }

    @Test
    public void stoppingThePartyTellsEveryGuest() throws Exception {
        Guest first = join(300);
        Guest second = join(300);
        // Each guest's stop-party listener gets a "serverStopParty" line.
        host.notifyStopParty();
        assertEquals("serverStopParty", first.stopLines.poll(5, TimeUnit.SECONDS));
        assertEquals("serverStopParty", second.stopLines.poll(5, TimeUnit.SECONDS));
    }

    /** A client leaving is reported to the host and dropped from the party. */
    @Test
    public void leavingGuestIsReportedAndRemoved() throws Exception {
        Guest guest = join(300);
        // an extra-port message without its ports leaves the host listening
        guest.send("clientExtraPort");
        guest.send("clientLeaveParty");
        // The leave is reported with the guest's uuid, and the guest is gone from the host's
        // client list.
        assertEquals(guest.uuid, player.left.poll(5, TimeUnit.SECONDS));
        assertNull(clientInfo(guest.uuid));
    }

    /** A guest that syncs again from a new address, as after a reconnect, is reached there. */
    @Test
    public void guestSyncingFromANewAddressIsListedThere() {
        // Needs no sockets: it checks ClientInfoList alone.
        ClientInfoList clients = new ClientInfoList();
        TimeSyncMessage sync = new TimeSyncMessage.Builder("guest").InstantPort(5001).VersionTag(300).build();
        // The same uuid synced from two addresses stays one entry, at the newer address.
        clients.addOrUpdateClientInfo("192.168.43.20", sync);
        clients.addOrUpdateClientInfo("192.168.43.21", sync);
        assertEquals(1, clients.size());
        assertEquals("192.168.43.21", clients.get(0).getIp());
    }

    private Guest guest(int versionTag) throws IOException {
        Guest guest = new Guest(versionTag);
        // Recorded so that teardown makes it leave.
        guests.add(guest);
        return guest;
    }

    private Guest join(int versionTag) throws Exception {
        Guest guest = guest(versionTag);
        // Accepted requests also run the sync rounds inside requestTimeSync.
        assertEquals("msgS2CClientRequestMsgIsCorrect", guest.requestTimeSync(true));
        // joined once the host lists it, as it does right after its answer
        for (int i = 0; i < 100 && clientInfo(guest.uuid) == null; i++) {
            Thread.sleep(50);
        }
        return guest;
    }

    private static ClientInfo clientInfo(String uuid) {
        // Linear search by uuid over the host's current clients, giving null when absent.
        for (ClientInfo info : PlayController.getClientInfos()) {
            if (info.getUuid().equals(uuid)) {
                return info;
            }
        }
        return null;
    }

    /** Like the guest's object stream: only the app's classes and plain JDK values. */
    private static ObjectInputStream guestObjectInput(InputStream in) throws IOException {
        // resolveClass rejects any class outside the app's package, java.lang and ArrayList with
        // InvalidClassException before deserialising it.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.startsWith("com.talriza.wifiplay.") && !name.startsWith("java.lang.")
                        && !name.equals("java.util.ArrayList")) {
                    throw new InvalidClassException(name, "unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private static void writeObject(Socket socket, Object object) throws IOException {
        // Each call writes a fresh stream header; it flushes without closing, so the caller can
        // write raw bytes after the object on the same socket.
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(object);
        out.flush();
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[2048];
            int read;
            // Copies until end of stream, so it returns only after the sender closes the
            // connection.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The host's player as ServerNetUtils sees it. */
    private static class HostPlayer implements PlayListener {
        final Map<String, Integer> ports = new ConcurrentHashMap<>();
        /**
         * Five counts, one for each listener the host reports.
         */
        final CountDownLatch portsReady = new CountDownLatch(5);
        final BlockingQueue<EmojiCommand> emojis = new LinkedBlockingQueue<>();
        final BlockingQueue<ChooseSongInfo> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<ChooseSongInfo> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> left = new LinkedBlockingQueue<>();
        final File song;
        /**
         * Written by the test and read by the host's threads.
         */
        volatile boolean playing = true;

        HostPlayer() throws IOException {
            // A song name with a space, filled with 100,000 random bytes.
            song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "party song.mp3");
            try (OutputStream out = new FileOutputStream(song)) {
                out.write(randomBytes(100000));
            }
        }

        private void port(String kind, int port) {
            ports.put(kind, port);
            portsReady.countDown();
        }

        @Override public boolean isPlaying() { return playing; }
        @Override public String getCurrentSongPath() { return song.getPath(); }
        /**
         * Two fields that the play and seek messages carry as currentBytesCount and
         * currentTimestamp.
         */
        @Override public String getTimestampInfo() { return "4096:12345"; }
        @Override public void onExceptionPortReady(int port) { port("exception", port); }
        @Override public void onFileSenderPortReady(int port) { port("file", port); }
        @Override public void onInstantMsgPortReady(int port) { port("instantMsg", port); }
        @Override public void onTimeSyncPortReady(int port) { port("timeSync", port); }
        @Override public void onHeartBeatPortReady(int port) { port("heartBeat", port); }
        @Override public void onClientLeaveParty(String uuid, String ip) { left.add(uuid); }
        @Override public void playCurrEmoji(EmojiCommand command) { emojis.add(command); }
        @Override public void onServerReceiveRequest(ChooseSongInfo info) { requests.add(info); }
        @Override public void onChooseSongFileProgress(ChooseSongInfo info) { }
        @Override public void onChooseSongFileReceived(ChooseSongInfo info) { received.add(info); }
    }

    /** A guest's side of the wire protocol: its listeners, and what it sends to the host. */
    private static class Guest implements Closeable {
        /**
         * 32 hex characters, with the hyphens removed from a random UUID.
         */
        final String uuid = UUID.randomUUID().toString().replace("-", "");
        final int versionTag;
        /**
         * Each listener takes an ephemeral loopback port with a backlog of 50 and a 10 s accept
         * timeout.
         */
        final ServerSocket exceptionServer = listen();
        final ServerSocket fileServer = listen();
        final ServerSocket stopServer = listen();
        final ServerSocket chooseSongServer = listen();
        /**
         * Datagram sockets for play messages and relayed emojis, each on an ephemeral loopback
         * port.
         */
        final DatagramSocket instantSocket = new DatagramSocket(0, LOOPBACK);
        final DatagramSocket emojiSocket = new DatagramSocket(0, LOOPBACK);
        final BlockingQueue<String> stopLines = new LinkedBlockingQueue<>();
        final BlockingQueue<ServerExtraPort> extraPorts = new LinkedBlockingQueue<>();
        String lastSyncLine;

        Guest(int versionTag) throws IOException {
            this.versionTag = versionTag;
            instantSocket.setSoTimeout(5000);
            emojiSocket.setSoTimeout(5000);
            // A daemon thread, so a guest that is never closed does not keep the JVM alive.
            Thread stopListener = new Thread(this::acceptStopPartyPort);
            stopListener.setDaemon(true);
            stopListener.start();
        }

        private static ServerSocket listen() throws IOException {
            ServerSocket socket = new ServerSocket(0, 50, LOOPBACK);
            socket.setSoTimeout(10000);
            return socket;
        }

        /** The stop-party port carries "serverStopParty" and the host's extra ports. */
        private void acceptStopPartyPort() {
            // The loop runs until close() closes the listener; an accept timeout or a failed read
            // is an IOException, so it only starts another round.
            while (!stopServer.isClosed()) {
                try (Socket socket = stopServer.accept()) {
                    String line = reader(socket).readLine();
                    if (line != null && line.startsWith("serverExtraPort:")) {
                        // The text after the first colon is decoded with CryptoUtils and parsed as
                        // the host's extra ports.
                        String json = CryptoUtils.decodeString(line.split(":")[1]);
                        extraPorts.add(GSON.fromJson(json, ServerExtraPort.class));
                        // The acknowledgement line the host waits for after sending its ports.
                        socket.getOutputStream().write("serverRequestMsgIsCorrect\n".getBytes(StandardCharsets.UTF_8));
                    } else if (line != null) {
                        stopLines.add(line);
                    }
                } catch (IOException e) {
                    // closed or idle: the loop ends once the socket is closed
                }
            }
        }

        /** Returns the host's answer; when sync is true and it accepts, runs the rounds too. */
        String requestTimeSync(boolean sync) throws IOException {
            // The request tells the host where to reach this guest, with its version tag and a
            // fixed MAC address.
            TimeSyncMessage request = new TimeSyncMessage.Builder(uuid)
                    .ExceptionPort(exceptionServer.getLocalPort())
                    .FileReceiverPort(fileServer.getLocalPort())
                    .StopPartyPort(stopServer.getLocalPort())
                    .InstantPort(instantSocket.getLocalPort())
                    .VersionTag(versionTag)
                    .MacAddress("02:00:00:00:00:01")
                    .build();
            try (Socket socket = new Socket(LOOPBACK, player.ports.get("timeSync"))) {
                socket.setSoTimeout(6000);
                BufferedReader in = reader(socket);
                OutputStream out = socket.getOutputStream();
                out.write((GSON.toJson(request) + "\n").getBytes(StandardCharsets.UTF_8));
                String answer = in.readLine();
                if (sync && "msgS2CClientRequestMsgIsCorrect".equals(answer)) {
                    // 40 rounds for version 0 and 20 otherwise; each round reads one host line and
                    // answers with the round index, the guest's elapsedRealtime and "mac".
                    int rounds = versionTag == 0 ? 40 : 20;
                    for (int k = 0; k < rounds; k++) {
                        assertNotNull(in.readLine());
                        out.write((k + ":" + SystemClock.elapsedRealtime() + ":mac:\n").getBytes(StandardCharsets.UTF_8));
                    }
                    lastSyncLine = in.readLine();
                }
                return answer;
            }
        }

        /** A request's bytes, a moment after the connection is made, as on a slow network. */
        Socket request(String kind, String message) throws Exception {
            // Each request is a fresh connection to the host's port of that kind.
            Socket socket = new Socket(LOOPBACK, player.ports.get(kind));
            socket.setSoTimeout(8000);
            Thread.sleep(200);
            // Sent without a newline, as "uuid:message".
            socket.getOutputStream().write((uuid + ":" + message).getBytes(StandardCharsets.UTF_8));
            assertEquals("msgS2CClientRequestMsgIsCorrect", reader(socket).readLine());
            return socket;
        }

        void requestFileTransfer() throws Exception {
            // Closed after the acknowledgement; the host then connects to the guest's file
            // listener.
            request("file", "msgRequestContinueFileTransfer").close();
        }

        /** First-version guests take their play messages as lines on a TCP connection. */
        Socket requestTcpInstantMessages() throws Exception {
            // Kept open so the caller can read the host's JSON lines on it.
            return request("instantMsg", "msgRequestInstantMsg");
        }

        /** One line on the host's exception port, as the guest's send channel does. */
        void send(String message) throws IOException {
            try (Socket socket = new Socket(LOOPBACK, player.ports.get("exception"))) {
                // One connection for each line, closed right after it is written.
                socket.getOutputStream().write((uuid + ":" + message + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }

        ServerExtraPort exchangeExtraPorts() throws Exception {
            ClientExtraPort mine = new ClientExtraPort();
            mine.setReceiveEmojiPort(new Port("udp", emojiSocket.getLocalPort()));
            mine.setReceiveChooseSongPort(new Port("tcp", chooseSongServer.getLocalPort()));
            // The encoded JSON of the guest's ports; the host's answer is read by the stop-port
            // thread, and the exchange waits up to 5 s for it.
            send("clientExtraPort:" + CryptoUtils.encodeString(GSON.toJson(mine)));
            ServerExtraPort ports = extraPorts.poll(5, TimeUnit.SECONDS);
            assertNotNull(ports);
            return ports;
        }

        String receive(DatagramSocket socket) throws IOException {
            // A 4096-byte buffer; a longer datagram is cut to that size.
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            // Closing stopServer also ends the stop-port listener thread's loop.
            StreamCloser.closeQuietly(exceptionServer, fileServer, stopServer, chooseSongServer, instantSocket, emojiSocket);
        }
    }
}
