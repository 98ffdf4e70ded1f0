/*
 * Drives the guest's party screen through joining, playback, emoji, song requests, downloads and
 * leaving, against host networking started on loopback the first time setUp runs. setUp empties
 * the Host's queues and routes the screen's bind of PlayService to a service built on the first
 * interface query, and a device thread hands on requested networks until tearDown switches it off.
 * Each test opens the screen through open or joinFromDiscovery, then polls with waitFor,
 * hostPlaysUntil or poll. Those helpers idle the main looper between sleeps, so work posted to it
 * runs. What reaches the host lands in its left, emojis and requests queues, which the tests poll.
 */
package com.talriza.wifiplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.OsAlertDialog;
import com.PartyConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.customview.bubbleseekbar.BubbleSeekBar;
import com.talriza.wifiplay.customview.emoji.FallingView;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.CryptoUtils;
import com.talriza.wifiplay.utils.GuestNetTest;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.PermissionList;
import com.talriza.wifiplay.utils.PreferenceHelper;
import com.talriza.wifiplay.utils.ServerNetUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.teltator.audioedit.util.PcmToWav;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The guest's party screen against the real host networking (ServerNetUtils) on loopback. The host
 * is started once: its singleton and server sockets outlive a test, so this class has a sandbox
 * (class loader) of its own. Robolectric never answers requestNetwork, so a "device" thread hands
 * each requested network on, as the phone does once Wi-Fi is up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talriza.wifiplay.activity")
public class PartyClientActivityTest {
    /**
     * Null only until the first setUp. Every later test reuses its ports, and ticket reads them to
     * build each join ticket.
     */
    private static Host host;

    private Application app;
    /**
     * Read by the device thread's loop condition. It is volatile so that the false written in
     * tearDown is seen on that thread, which lets join return.
     */
    private volatile boolean deviceOn = true;
    private Thread device;
    private ActivityController<PartyClientActivity> screen;
    private PartyClientActivity activity;
    /**
     * Written by the binder's queryLocalInterface when the screen binds and read by the tests and
     * tearDown. It stays null in a test whose screen never bound the service, and tearDown skips
     * leaving in that case.
     */
    private volatile IPlayControl control;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionList.PERMISSIONS);
        shadowOf(app).grantPermissions("com.talriza.wifiplay.permission.ACCESS_PLAY_SERVICE");
        if (host == null) {
            host = new Host();
            // the host's last ports, so that its listeners open clear of the other hosts in this JVM
            PreferenceHelper ports = new PreferenceHelper(app);
            ports.putInt("spKeyServerExceptionServerPort", 2679);
            ports.putInt("spKeyFileSenderServerPort", 2079);
            ports.putInt("spKeyInstantMsgSenderServerPort", 2179);
            ports.putInt("spKeyTimeSyncServerPort", 2479);
            ServerNetUtils server = ServerNetUtils.getInstance();
            server.init(app);
            server.setListener(host);
            // startAll opens the listeners. As each port is reported, the Host listener stores it,
            // so the product below stays zero while any one of the five ports is still zero.
            server.startAll();
            waitFor(() -> host.heartBeatPort * host.timeSyncPort * host.instantPort * host.filePort
                    * host.exceptionPort != 0);
        }
        // With no song the Host reports not playing, until a test sets one.
        host.song = null;
        // Entries a previous test left in the shared queues are dropped, so polls see only this
        // test's messages.
        host.clear();
        // a fresh play service for each screen, created when the screen binds it
        PlayController.instance = null;
        // Cleared too, so the binder below builds a new service instead of returning the previous
        // test's proxy.
        control = null;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class),
                new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // The service is set up on the first query only. Later queries in the same
                        // test return the same proxy, so the test and the screen talk to one
                        // instance.
                        if (control == null) {
                            IBinder binder = Robolectric.setupService(PlayService.class)
                                    .onBind(new Intent(app, PlayService.class));
                            control = IPlayControl.Stub.asInterface(binder);
                        }
                        return control;
                    }
                });
        // Runs until deviceOn turns false; the supplier is read on the device thread.
        device = new Thread(() -> GuestNetTest.handOnNetworks(app, () -> deviceOn));
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        // the guest leaves, unless it has left already, so that the host keeps no guest between tests
        if (control != null) {
            try {
                // cancelAll makes the guest leave. The poll waits up to 3 s for the host to report
                // it, and its result is not checked.
                control.cancelAll();
                host.left.poll(3, TimeUnit.SECONDS);
            } catch (NullPointerException alreadyLeft) {
                // the host had ended the party
            }
        }
        // Skipped when the screen is already finishing, as it is after waitForHome.
        if (activity != null && !activity.isFinishing()) {
            activity.finishToChooser();
        }
        deviceOn = false;
        // join waits until the device thread has seen deviceOn false, so no network hand-on
        // carries over into the next test.
        device.join();
        // Reset here so the tag does not carry into the next test.
        DeviceRoleUtils.resetRoleTag(app);
    }

    @Test
    public void joinsFromADiscoveryCardTicket() throws Exception {
        String ticket = ticket(false);
        // joinType 2 with QRInfo in the intent starts joining as the screen opens, with no scan,
        // and the password carried in ticket(false) means no dialog stands in the way.
        open(new Intent(app, PartyClientActivity.class).putExtra("joinType", 2).putExtra("QRInfo", ticket));
        waitForJoin();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_party).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_connect).getVisibility());
        // the joined ticket is kept in the service, for a screen that comes back later
        assertEquals(ticket, control.getCurrentPath());
    }

    @Test
    public void joinsFromAScannedTicket() throws Exception {
        open(new Intent(app, PartyClientActivity.class));
        // Opened without a ticket, the screen waits for a scan, and the party layout stays hidden
        // until the scan result arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_party).getVisibility());
        activity.onScanResult(new Result(ticket(false), null, null, BarcodeFormat.QR_CODE));
        waitForJoin();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_party).getVisibility());
    }

    @Test
    public void asksForThePasswordTheTicketCallsForAndRefusesAWrongOne() throws Exception {
        open(new Intent(app, PartyClientActivity.class));
        // The only difference from ticket(false) is the password field, so that field decides
        // whether the password dialog appears.
        activity.onScanResult(new Result(ticket(true), null, null, BarcodeFormat.QR_CODE));
        OsAlertDialog dialog = (OsAlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText password = dialog.findViewById(com.transsion.widgetslib.R.id.input_edit_text);
        // Five letters leave Connect disabled and nine letters enable it, so the minimum length
        // the dialog asks for lies between 6 and 9.
        password.setText("short");
        assertFalse(connect.isEnabled());
        password.setText("partypass");
        assertTrue(connect.isEnabled());
        connect.performClick();
        // The click's work is posted to the main looper, so it is idled before the join is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        waitForJoin();
        // the network is joined with the password typed in
        WifiManager wifi = app.getSystemService(WifiManager.class);
        boolean added = false;
        // WifiConfiguration keeps an ASCII key in quotes, so the typed password is compared with
        // its quotes included.
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            added |= "\"partypass\"".equals(network.preSharedKey);
        }
        assertTrue(added);
    }

    @Test
    public void songTitleArtistProgressAndReceivedPercentFollowTheHost() throws Exception {
        File song = song("host-song.mp3");
        // The guest stores the received file under its transfer directory with the host file's
        // name. The title and artist metadata therefore go on that path rather than on the host's
        // copy.
        String received = TransferPaths.getTransferDirPath(app) + song.getName();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(received),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Party Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(received),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host Band");
        host.song = song.getPath();
        joinFromDiscovery();
        TextView receive = activity.findViewById(R.id.tv_receive_progress);
        // The receive line ends in a percent sign once any progress has arrived.
        waitFor(() -> receive.getText().toString().endsWith("%"));
        assertTrue(receive.getText().toString().startsWith(app.getString(R.string.receiving_song)));

        TextView title = activity.findViewById(R.id.tv_song_name);
        // The title shows only after the file is in and a play message has reached the guest, so
        // the play message is repeated until it does.
        hostPlaysUntil(song, () -> "Party Song".contentEquals(title.getText()));
        assertEquals("The Host Band", ((TextView) activity.findViewById(R.id.tv_song_artist)).getText().toString());
        BubbleSeekBar progress = activity.findViewById(R.id.progress_seek_bar);
        // moved by the play position, not only filled at the song's end
        hostPlaysUntil(song, () -> progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
    }

    @Test
    public void playPauseTogglesTheGuestsOwnPlayback() throws Exception {
        File song = song("toggle-song.mp3");
        host.song = song.getPath();
        joinFromDiscovery();
        // the guest's own player: 3 is playing
        hostPlaysUntil(song, () -> mode() == 3);
        // No further play message is sent after the tap, so nothing from the host restarts the
        // guest's player while the test waits for the mode to leave 3.
        activity.findViewById(R.id.img_playing).performClick();
        waitFor(() -> mode() != 3);
    }

    @Test
    public void sentEmojiRainsHereAndReachesTheHost() throws Exception {
        joinFromDiscovery();
        activity.findViewById(R.id.img_smile).performClick();
        // The emoji panel is a PopupWindow whose content is a row of four emoji views.
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        LinearLayout emojis = (LinearLayout) panel.getContentView();
        assertEquals(4, emojis.getChildCount());
        EmojiCommand received = null;
        // tapped again until the host's extra ports have reached the guest
        for (int i = 0; i < 50 && received == null; i++) {
            if (!panel.isShowing()) {
                activity.findViewById(R.id.img_smile).performClick();
                panel = shadowOf(app).getLatestPopupWindow();
                emojis = (LinearLayout) panel.getContentView();
            }
            // The first child is the heart, as the command the host receives shows.
            emojis.getChildAt(0).performClick();
            received = host.emojis.poll(200, TimeUnit.MILLISECONDS);
        }
        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.falling_view).getVisibility());
        assertNotNull(received);
        assertEquals("emoji_heart", received.contentValue);
    }

    @Test
    public void emojiFromAnotherGuestRainsHere() throws Exception {
        joinFromDiscovery();
        FallingView falling = activity.findViewById(R.id.falling_view);
        assertEquals(View.GONE, falling.getVisibility());
        // another guest's emoji, which the host hands on to the other guests
        String command = "{\"cept\":\"drawable\",\"cepv\":\"emoji_fire\",\"cec\":15,\"uuid\":\"another-guest\"}\n";
        for (int i = 0; i < 50 && falling.getVisibility() != View.VISIBLE; i++) {
            // Each try opens a new connection to the host's emoji port and writes one
            // newline-terminated command. It is sent again, up to 50 times, until the rain shows.
            try (Socket socket = new Socket("127.0.0.1", emojiPort())) {
                OutputStream out = socket.getOutputStream();
                out.write(command.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            // Up to 4 rounds of idling and 50 ms sleeps, about 200 ms, before the command is sent
            // again.
            for (int j = 0; j < 4 && falling.getVisibility() != View.VISIBLE; j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        assertEquals(View.VISIBLE, falling.getVisibility());
    }

    @Test
    public void songRequestedThroughMusicAddReachesTheHost() throws Exception {
        joinFromDiscovery();
        activity.findViewById(R.id.btn_choose_song).performClick();
        // The intent of the started MusicAddActivity is kept, so that the pick can be returned as
        // that request's result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MusicAddActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("from_activity"));

        // the song the guest picks there
        File song = song("guest-song.mp3");
        // The result carries the song's path, title, artist, duration and a confirm flag under the
        // keys the guest screen reads.
        Intent picked = new Intent().putExtra("nameClientChooseSongPath", song.getPath())
                .putExtra("nameClientChooseSongTitle", "Guest Song")
                .putExtra("nameClientChooseSongArtist", "Guest Band")
                .putExtra("nameClientChooseSongDuration", 1000L)
                .putExtra("confirm", true);
        ChooseSongInfo request = null;
        // picked again until the host's extra ports have reached the guest
        for (int i = 0; i < 50 && request == null; i++) {
            // The same result is delivered again each round until the host's request queue holds
            // an entry, at most 50 rounds of 200 ms.
            shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, picked);
            request = host.requests.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        assertEquals("Guest Song", request.title);
    }

    @Test
    public void currentSongIsDownloaded() throws Exception {
        File song = song("saved-song.mp3");
        host.song = song.getPath();
        joinFromDiscovery();
        TextView receive = activity.findViewById(R.id.tv_receive_progress);
        // The receive line hides and reads 100 once the whole file is in, and only then is the
        // download tapped.
        waitFor(() -> receive.getVisibility() == View.INVISIBLE && receive.getText().toString().contains("100"));
        activity.findViewById(R.id.img_download).performClick();
        // The copy lands in the music directory under the host file's name.
        File saved = new File(PartyConfig.musicDirectory + song.getName());
        waitFor(saved::exists);
        View anim = activity.findViewById(R.id.download_anim_view);
        waitFor(() -> anim.getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsOpen() throws Exception {
        joinFromDiscovery();
        activity.findViewById(R.id.right_icon).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingThroughTheBackDialogTellsTheHostAndGoesHome() throws Exception {
        joinFromDiscovery();
        // The back icon asks through a dialog first, and clickButton finds the leave button by its
        // label on whichever side it sits.
        activity.findViewById(R.id.back_icon).performClick();
        OsAlertDialog dialog = (OsAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        clickButton(dialog, app.getString(R.string.leave_party_ok));
        // The host reports the leaving guest by this device's uuid.
        assertEquals(DeviceRoleUtils.getDeviceUuid(app), poll(host.left));
        waitForHome();
    }

    @Test
    public void hostStoppingThePartySendsTheGuestHome() throws Exception {
        joinFromDiscovery();
        // The host ends the party from its own side, and no guest action is needed for the screen
        // to finish.
        ServerNetUtils.getInstance().notifyStopParty();
        waitForHome();
    }

    @Test
    public void wifiGoingSendsTheGuestHome() throws Exception {
        joinFromDiscovery();
        // A broadcast of Wi-Fi turning off is enough for the screen to finish and show its toast.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        waitForHome();
        assertEquals(app.getString(R.string.wifi_switched_off), ShadowToast.getTextOfLatestToast());
    }

    /** The host plays the song, its play message repeated as its sync timer does, until the condition holds. */
    private static void hostPlaysUntil(File song, BooleanSupplier condition) throws InterruptedException {
        // At most 30 rounds, each sending one play message and then idling up to 10 × 50 ms, about
        // 15 s in all before the final assert.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            ServerNetUtils.getInstance().startPlay(song.getPath());
            for (int j = 0; j < 10 && !condition.getAsBoolean(); j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private int mode() {
        try {
            // Wraps the remote call so that the lambdas given to waitFor and hostPlaysUntil need
            // not handle RemoteException.
            return control.getMode();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(PartyClientActivity.class, intent).create();
        // the service the screen binds starts after the screen was created
        SystemClock.sleep(1);
        screen.start().postCreate(null).resume().visible();
        activity = screen.get();
        // Runs whatever the lifecycle calls posted to the main looper before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the next item, running the main looper meanwhile, for at most 15 s. */
    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        // A first poll without waiting returns at once when the item is already queued. After
        // that, 300 rounds of 50 ms make up the 15 s, and null comes back on a timeout rather than
        // a failure.
        T item = queue.poll();
        for (int i = 0; i < 300 && item == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            item = queue.poll(50, TimeUnit.MILLISECONDS);
        }
        return item;
    }

    private void joinFromDiscovery() throws Exception {
        open(new Intent(app, PartyClientActivity.class).putExtra("joinType", 2).putExtra("QRInfo", ticket(false)));
        waitForJoin();
    }

    /** The host lets the guest in: the screen says so with the host's name. */
    private void waitForJoin() throws Exception {
        // The success string holds an XX placeholder, replaced here by the deviceProduct the
        // ticket carries.
        String joined = app.getString(R.string.join_party_success_name).replace("XX", "Party Host");
        waitFor(() -> ShadowToast.showedToast(joined));
    }

    private void waitForHome() throws Exception {
        waitFor(activity::isFinishing);
        // the system then takes the finished screen through its end
        screen.pause().stop().destroy();
        // The home screen must be the next activity the guest screen started.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseServerOrClientActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The host's ticket, as its QR code or discovery card carries it. */
    private static String ticket(boolean askPassword) throws Exception {
        JSONObject ticket = new JSONObject();
        ticket.put("ssid", "PartyNet");
        // The password goes into the ticket encoded by CryptoUtils. askPassword swaps it for the
        // encoding of an empty string.
        ticket.put("preSharedKey", CryptoUtils.encodeString(askPassword ? "" : "partypass"));
        ticket.put("serverIp", "127.0.0.1");
        // The ports go in the fixed order exception, file, instant message, time sync, heartbeat,
        // joined with colons.
        ticket.put("Ports", host.exceptionPort + ":" + host.filePort + ":" + host.instantPort + ":"
                + host.timeSyncPort + ":" + host.heartBeatPort);
        // cv takes whatever PartyConfig.hotspotState holds when the ticket is built.
        ticket.put("cv", PartyConfig.hotspotState);
        ticket.put("deviceProduct", "Party Host");
        ticket.put("hasPsd", true);
        return ticket.toString();
    }

    private static void clickButton(OsAlertDialog dialog, String text) {
        // Only the positive and negative buttons are searched, and a label found on neither fails
        // the test.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static int emojiPort() throws Exception {
        // emojiPort is private, so it is read from the singleton by reflection.
        Field port = ServerNetUtils.class.getDeclaredField("emojiPort");
        port.setAccessible(true);
        return port.getInt(ServerNetUtils.getInstance());
    }

    /** A 5 s stereo 16-bit 44.1 kHz song; the guest's extractor reads it where the guest receives it. */
    private File song(String name) throws Exception {
        // 16-bit stereo at 44.1 kHz is 44100 × 2 × 2 = 176400 bytes a second, so 5 s is 882000
        // bytes.
        byte[] samples = new byte[5 * 176400];
        // Seeded by the name's hash, so a given name gets the same bytes on every run.
        new Random(name.hashCode()).nextBytes(samples);
        File dir = new File(app.getCacheDir(), "songs");
        dir.mkdirs();
        File raw = new File(dir, name + ".raw");
        Files.write(raw.toPath(), samples);
        File file = new File(dir, name);
        // Wraps the raw samples in a WAV file at 44100 Hz, 2 channels and 16 bits.
        PcmToWav.convert(raw.getPath(), file.getPath(), 44100, 2, 16);
        // the host reads the length it sends along with the file
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // KEY_DURATION is in microseconds: 5000000 µs is the same 5 s as the 5000 ms metadata
        // above.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 5000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(TransferPaths.getTransferDirPath(app) + name), format,
                samples);
        return file;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one that already holds returns without
        // sleeping, and 300 rounds of 50 ms give the limit.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The host's player as ServerNetUtils sees it, playing while it has a song. */
    private static class Host extends GuestNetTest.Host {
        /**
         * Called from setUp, because the Host and its three queues live on across tests.
         */
        void clear() {
            left.clear();
            emojis.clear();
            requests.clear();
        }

        @Override
        public boolean isPlaying() { return song != null; }
        /** A second into the song whenever asked: Robolectric's clock leaps as its loopers run. */
        @Override
        public String getTimestampInfo() { return "176400:" + SystemClock.elapsedRealtime(); }
    }
}
