/*
 * Runs a guest's ClientNetUtils against ServerNetUtils over loopback and checks each exchange from
 * both ends through two recording listeners. Host implements the server's PlayListener and Guest
 * the messenger's UdpListener; each turns callbacks into blocking queues that the tests poll with
 * timeouts. setUp starts the host once, waits until all five of its ports are reported, resets
 * per-test state and starts the device thread. join then builds a ticket from those ports the way
 * the party screen does and waits for the guest's ready signal. Because host, guest and the server
 * singleton are static and outlive each test, tearDown makes the guest leave and waits for the
 * host to see it, so the next test starts with no guest joined.
 */
package com.talriza.wifiplay.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import com.PartyConfig;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.EmojiInfo;
import com.talriza.wifiplay.aidl.PlayControlImpl;
import com.talriza.wifiplay.controller.PlayController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A guest (ClientNetUtils and its ClientMessenger) against the real host code (ServerNetUtils) on
 * loopback. The host is started once: its singleton and server sockets outlive a test, so this
 * class has a sandbox (class loader) of its own, apart from the host's tests. Robolectric never
 * answers requestNetwork, so a "device" thread hands each requested network on, as the phone does
 * once Wi-Fi is up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talriza.wifiplay.utils")
public class GuestNetTest {
    /**
     * Null only before the first setUp; after that, the same host and its server serve every test.
     */
    private static Host host;
    /** One listener for every guest, as the program has (a messenger left behind may still call it). */
    private static final Guest guest = new Guest();

    private Application app;
    /**
     * Read by the device thread on every round, so clearing it in tearDown ends that thread.
     */
    private volatile boolean deviceOn = true;
    private Thread device;
    private ClientNetUtils net;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Built only when missing, so a controller made earlier in this sandbox is reused.
        if (PlayController.instance == null) {
            // the controller the guest's messenger reads (its context, the lengths of received
            // songs), made as the play service makes it
            new PlayControlImpl(app);
        }
        if (host == null) {
            host = new Host();
            // the host's last ports, so that its listeners open on free ports, clear of the other
            // hosts on this machine
            PreferenceHelper ports = new PreferenceHelper(app);
            // Each stored value is one below a probed free port, e.g. 2649 when 2650 is free, so
            // that the host's listener can open on the free port.
            ports.putInt("spKeyServerExceptionServerPort", freePortFrom(2650) - 1);
            ports.putInt("spKeyFileSenderServerPort", freePortFrom(2050) - 1);
            ports.putInt("spKeyInstantMsgSenderServerPort", freePortFrom(2150) - 1);
            ports.putInt("spKeyTimeSyncServerPort", freePortFrom(2450) - 1);
            // init, setListener and startAll run in that order, so Host is registered before any
            // port can be reported.
            ServerNetUtils server = ServerNetUtils.getInstance();
            server.init(app);
            server.setListener(host);
            server.startAll();
        }
        // the host's listeners open on their own threads
        for (int i = 0; i < 100 && host.heartBeatPort * host.timeSyncPort * host.instantPort * host.filePort
                * host.exceptionPort == 0; i++) {
            // The loop continues while any of the five ports is still 0, for up to 100 rounds of
            // 50 ms, about 5 s. It ends without failing, so a missing port shows up later, in
            // join.
            Thread.sleep(50);
        }
        // No song is offered unless a test sets one before joining.
        host.song = null;
        // The single guest listener outlives each test, so its queues are drained of anything an
        // earlier guest left in them.
        guest.clear();
        // Each test gets a new device thread, which tearDown stops and joins.
        device = new Thread(() -> handOnNetworks(app, () -> deviceOn));
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        // A test that has already left sets net to null, so the guest does not leave twice.
        if (net != null) {
            net.sendSyncCancelMsg();
            net.sendClientLeavePartyMsg();
            // Waiting for the host's leave record stops it from being taken by the next test's
            // poll; the result is not checked.
            host.left.poll(5, TimeUnit.SECONDS);
        }
        deviceOn = false;
        if (device != null) {
            device.join();
        }
    }

    @Test
    public void joinFromTicketSyncsTimeAndCountsAsJoined() throws Exception {
        join();
        // A time-sync delta shows that the sync exchange ran in both directions.
        assertNotNull(guest.delta.poll(5, TimeUnit.SECONDS));
        // The host counts the guest among its clients.
        assertTrue(ServerNetUtils.getInstance().getClientCount() > 0);
    }

    @Test
    public void currentSongArrivesWithItsHashAndPlayCommandsFollow() throws Exception {
        // 300 KiB of seeded random bytes is set as the host's current song before joining, so the
        // guest receives it as part of the join.
        File song = song("host-song.mp3", 300 * 1024);
        host.song = song.getPath();
        join();
        String[] verified = guest.verified.poll(10, TimeUnit.SECONDS);
        assertNotNull(verified);
        // The guest reports the received file's path and SHA-256; the hash must match the host's
        // file, and the received bytes must equal the host's.
        assertEquals(Md5Utils.getSha256(song), verified[1]);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(verified[0]).toPath()));

        // startPlay on the host reaches the guest as a JSON message of type msgTypePlay.
        ServerNetUtils.getInstance().startPlay(song.getPath());
        String message = guest.messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("msgTypePlay", new JSONObject(message).getString("msgType"));
    }

    @Test
    public void emojiSentReachesTheHost() throws Exception {
        join();
        // The loop below allows up to 50 rounds of 200 ms, about 10 s, before the assertion fails.
        EmojiCommand received = null;
        // sent again until the host's extra ports have reached the guest
        for (int i = 0; i < 50 && received == null; i++) {
            net.clientNotifyServerPlayEmoji(new EmojiInfo("drawable", "emoji_smile"));
            received = host.emojis.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(received);
        assertEquals("emoji_smile", received.contentValue);
        // The command carries this device's UUID, so the host can tell which guest sent it.
        assertEquals(DeviceRoleUtils.getDeviceUuid(app), received.getUuid());
    }

    @Test
    public void songRequestReachesTheHostAndItsAnswerBringsTheFile() throws Exception {
        join();
        File song = song("guest-song.mp3", 64 * 1024);
        ChooseSongInfo request = null;
        for (int i = 0; i < 50 && request == null; i++) {
            // The request carries the path, title, artist and a length of 1000, and like the emoji
            // it is sent again until the host has it.
            net.clientChooseSong(song.getPath(), "Title", "Artist", 1000L);
            request = host.requests.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        assertEquals("Title", request.title);

        // The host agrees on the same request object it received and answers through
        // replyChooseSong.
        request.agree = true;
        ServerNetUtils.getInstance().replyChooseSong(request);
        ChooseSongInfo reply = guest.replies.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply.agree);
        // After the agreed reply, the guest sends the file itself; the host reports it with its
        // stored path, and the bytes must match the guest's original.
        ChooseSongInfo file = host.files.poll(5, TimeUnit.SECONDS);
        assertNotNull(file);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(file.path).toPath()));
    }

    @Test
    public void leavingTellsTheHost() throws Exception {
        join();
        // Sync is cancelled before leaving, the same order tearDown uses.
        net.sendSyncCancelMsg();
        net.sendClientLeavePartyMsg();
        // The host records the leaving guest by its device UUID.
        assertEquals(DeviceRoleUtils.getDeviceUuid(app), host.left.poll(5, TimeUnit.SECONDS));
        // Cleared so that tearDown does not leave a second time.
        net = null;
    }

    @Test
    public void hostStoppingThePartyMakesTheGuestLeave() throws Exception {
        join();
        // notifyStopParty on the host is expected to reach the guest's onServerStopParty within 5
        // s.
        ServerNetUtils.getInstance().notifyStopParty();
        assertTrue(guest.stopped.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void hostSilenceMakesTheGuestLeave() throws Exception {
        join();
        // the extra ports go out after the first sync has started its 40 s offline check
        String sent;
        // Sent messages are taken one at a time until the extra-port message; the loop also stops
        // after 5 s with nothing sent.
        do {
            sent = guest.sent.poll(5, TimeUnit.SECONDS);
        } while (sent != null && !sent.startsWith("clientExtraPort"));
        // Nothing more comes from the host (it plays no song): the check wakes and finds it silent
        // for longer than that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        // After the 41 s jump, just past the 40 s check, the guest is expected to leave by itself
        // within 50 s of real time and report success, and the host then records it by UUID.
        assertTrue(guest.left.poll(50, TimeUnit.SECONDS));
        assertEquals(DeviceRoleUtils.getDeviceUuid(app), host.left.poll(5, TimeUnit.SECONDS));
        net = null;
    }

    @Test
    public void currentSongIsSavedToTheMusicFolderOnRequest() throws Exception {
        File song = song("saved-song.mp3", 100 * 1024);
        host.song = song.getPath();
        join();
        // The current song must arrive and be verified before a download can be requested.
        assertNotNull(guest.verified.poll(10, TimeUnit.SECONDS));
        String[] download = null;
        // asked again until the receiving thread has put the song down as finished
        for (int i = 0; i < 50 && download == null; i++) {
            // Asks again every 100 ms, up to 50 times, about 5 s in all.
            net.clientDownloadCurrMusic();
            download = guest.downloads.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(download);
        // The destination is the music folder plus the song's own file name, and the saved copy
        // has the same bytes as the host's file.
        assertEquals(PartyConfig.musicDirectory + "saved-song.mp3", download[1]);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(download[1]).toPath()));
    }

    /** Joins the way the party screen does: the ticket's cv and Ports, then the server address. */
    private void join() throws Exception {
        // The ticket goes through JSON and is read back from it, as the party screen reads it.
        JSONObject ticket = new JSONObject();
        // The ports go in the order exception, file, instant message, time sync, heartbeat,
        // separated by colons.
        ticket.put("Ports", host.exceptionPort + ":" + host.filePort + ":" + host.instantPort + ":"
                + host.timeSyncPort + ":" + host.heartBeatPort);
        ticket.put("cv", PartyConfig.hotspotState);
        ticket.put("serverIp", "127.0.0.1");
        // cv is stored in PlayController.pcmVersion before the guest starts.
        PlayController.pcmVersion = ticket.getInt("cv");
        net = ClientNetUtils.getInstance();
        net.setContext(app);
        net.setListener(guest);
        // Starting time sync with the ports and the address is the whole join; the guest's
        // onReady, awaited for up to 10 s, signals that it worked.
        net.clientStartTimeSyncWithServerPortsAndServerIp(ticket.getString("Ports"), ticket.getString("serverIp"));
        assertTrue(guest.ready.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Returns the first of 40 ports, counting from first, that can be bound, closing each probe at
     * once; if none can be bound, it returns first itself.
     */
    private static int freePortFrom(int first) {
        for (int port = first; port < first + 40; port++) {
            try (ServerSocket probe = new ServerSocket(port)) {
                return port;
            } catch (IOException inUse) {
                // try the next one
            }
        }
        return first;
    }

    private File song(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same content on every run for a given size, and content
        // that is not all zeros.
        new Random(size).nextBytes(bytes);
        File dir = new File(app.getCacheDir(), "songs");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Hands the Wi-Fi network on to each network request, as the device does, while on holds. */
    public static void handOnNetworks(Application app, BooleanSupplier on) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // One Wi-Fi network object is handed to every callback.
        Network wifi = ShadowNetwork.newInstance(1);
        // An identity set remembers which callbacks have already been answered, so each gets
        // onAvailable once even if two callbacks compare equal.
        Set<ConnectivityManager.NetworkCallback> handed = Collections.newSetFromMap(new IdentityHashMap<>());
        while (on.getAsBoolean()) {
            try {
                // The callbacks are copied before the loop, so it never walks the shadow's live
                // collection. A registration during the copy raises
                // ConcurrentModificationException, and the next round looks again.
                for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
                    if (handed.add(callback)) {
                        callback.onAvailable(wifi);
                    }
                }
            } catch (java.util.ConcurrentModificationException retry) {
                // a callback was registered meanwhile: look again
            }
            try {
                // Checks every 10 ms, and an interrupt ends the thread.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The host's player as ServerNetUtils sees it; records what reaches it. */
    public static class Host implements PlayListener {
        /**
         * Written by the host's listener threads and read by the test thread, hence volatile; 0
         * means the port has not been reported yet.
         */
        public volatile int exceptionPort, filePort, instantPort, timeSyncPort, heartBeatPort;
        public volatile String song;
        public final BlockingQueue<String> left = new LinkedBlockingQueue<>();
        public final BlockingQueue<EmojiCommand> emojis = new LinkedBlockingQueue<>();
        public final BlockingQueue<ChooseSongInfo> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<ChooseSongInfo> files = new LinkedBlockingQueue<>();

        /**
         * The host always reports itself as playing, takes the current song from song, and reports
         * a fixed timestamp string.
         */
        public boolean isPlaying() { return true; }
        public String getCurrentSongPath() { return song; }
        public String getTimestampInfo() { return "0:0"; }
        public void onExceptionPortReady(int port) { exceptionPort = port; }
        public void onFileSenderPortReady(int port) { filePort = port; }
        public void onInstantMsgPortReady(int port) { instantPort = port; }
        public void onTimeSyncPortReady(int port) { timeSyncPort = port; }
        public void onHeartBeatPortReady(int port) { heartBeatPort = port; }
        /**
         * Leave, emoji, request and received-file callbacks are queued for the tests; file
         * progress is ignored.
         */
        public void onClientLeaveParty(String uuid, String ip) { left.add(uuid); }
        public void playCurrEmoji(EmojiCommand command) { emojis.add(command); }
        public void onServerReceiveRequest(ChooseSongInfo info) { requests.add(info); }
        public void onChooseSongFileProgress(ChooseSongInfo info) { }
        public void onChooseSongFileReceived(ChooseSongInfo info) { files.add(info); }
    }

    /** The guest's side of ClientMessenger.UdpListener; records the events the jobs look for. */
    private static class Guest implements ClientMessenger.UdpListener {
        /**
         * One queue per event the tests wait for, so each wait is a poll with a timeout.
         */
        final BlockingQueue<Boolean> ready = new LinkedBlockingQueue<>();
        final BlockingQueue<Long> delta = new LinkedBlockingQueue<>();
        final BlockingQueue<String[]> verified = new LinkedBlockingQueue<>();
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<ChooseSongInfo> replies = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> stopped = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> left = new LinkedBlockingQueue<>();
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        final BlockingQueue<String[]> downloads = new LinkedBlockingQueue<>();

        /**
         * Drains every queue; a queue added above but left out here would carry events into the
         * next test.
         */
        void clear() {
            for (BlockingQueue<?> queue : java.util.Arrays.asList(ready, delta, verified, messages, replies, stopped,
                    left, sent, downloads)) {
                queue.clear();
            }
        }

        public void onReady() { ready.add(true); }
        public void onTimeSyncDelay(long deltaTime) { delta.add(deltaTime); }
        public void onFileVerified(String path, String hash) { verified.add(new String[]{path, hash}); }
        public void onMessageReceived(String message) { messages.add(message); }
        public void onChooseSongReply(ChooseSongInfo info) { replies.add(info); }
        public void onServerStopParty() { stopped.add(true); }
        /**
         * Records the source and destination paths; the save test compares the destination with
         * the music folder.
         */
        public void onMusicDownloadStart(@NonNull String srcPath, @NonNull String destPath, long fileSize) {
            downloads.add(new String[]{srcPath, destPath});
        }
        /**
         * None of the remaining callbacks is checked by any test, and they do nothing.
         */
        public void onServerError(String error) { }
        public void onPartyLeft(boolean succeed) { left.add(succeed); }
        public void onSendFailed(String message) { }
        public void onSendSuccess(String message) { sent.add(message); }
        public void onError(String error) { }
        public void onMusicConverted(String path) { }
        public void onConvertToPcm(String path) { }
        public void onTransferProgress(long totalBytes, long currentBytes) { }
        public void onTimeout() { }
        public void onExceptionCategory(String category) { }
        public void onMessageLogged(String message) { }
        public void onEmojiCommand(EmojiCommand emojiCommand) { }
        public void onHotspotIp(String hotspotIp) { }
        public void onRetrySuccess(String retryMessage) { }
        public void onFileTransferStart(String message) { }
        public void onFileReceiveReset() { }
        public void onChooseSongDecided(boolean agree) { }
        public void onJsonMessage(JSONObject jsonObject) { }
    }
}
