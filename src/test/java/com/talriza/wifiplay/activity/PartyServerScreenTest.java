/*
 * Drives the host's party screen under Robolectric against an in-process PlayService, with each
 * test acting through taps on views and through the service's IPlayControl. Before each test,
 * setUp grants permissions and fakes a Wi-Fi connection. It writes four WAV songs, three of them
 * into the playlist database and one only into the fake media library, and registers a binder that
 * creates the service the first time the screen's binding is queried. It then waits until the
 * playlist shows three rows. Guest traffic is simulated by calling the host-side PlayListener read
 * by reflection from PlayController. waitFor and check poll the main looper and turn checked
 * exceptions into assertion errors.
 */
package com.talriza.wifiplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.OsAlertDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.PartyConfig;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.customview.bubbleseekbar.BubbleSeekBar;
import com.talriza.wifiplay.customview.emoji.FallingView;
import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongLibraryTest;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.PermissionList;
import com.talriza.wifiplay.utils.PlayListener;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The host's party screen on Wi-Fi, bound to the real play service, with the device's songs
 * served by a media provider and decodable by the media shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartyServerScreenTest {

    private Application app;
    private ActivityController<PartyServerNoNewNewServiceActivity> screen;
    private PartyServerNoNewNewServiceActivity activity;
    private RecyclerView list;
    /**
     * Paths returned by song() in setUp; alpha, beta and gamma are in the playlist in that order,
     * delta is only in the device library.
     */
    private String alpha;
    private String beta;
    private String gamma;
    private String delta;

    /**
     * A song of the device: a 12 s WAV that the media shadows decode (long enough not to end
     * during a test); inPlaylist stores it at volume 1 as the add screen does.
     */
    private String song(String name, boolean inPlaylist) throws IOException {
        // 44,100 frames/s × 2 channels × 2 bytes = 176,400 bytes per second, so 2,116,800 bytes of
        // silence.
        byte[] pcm = new byte[12 * 176_400]; // 12 s of 44.1 kHz 16-bit stereo
        File raw = new File(app.getCacheDir(), name + ".raw");
        Files.write(raw.toPath(), pcm);
        File file = new File(app.getCacheDir(), name + ".wav");
        // The raw PCM goes to a .raw file first and is then wrapped as a .wav next to it in the
        // cache directory.
        PcmToWav.convert(raw.getPath(), file.getPath(), 44100, 2, 16);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 12_000_000L);
        // The extractor shadow hands back the same PCM for the WAV's path, with a 12,000,000 µs
        // duration that agrees with the 12000 ms metadata and the 12_000L library row.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // Only the first letter is raised: "beta" becomes "Beta", the text the first test reads
        // from row 1.
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // One row for the fake media provider that setUp registers; the list is cleared at the
        // start of each setUp, so only this test's songs are served.
        SongLibraryTest.rows.add(new Object[]{file.getPath(), "audio/x-wav", 12_000L, file.length(), "Band", title,
                "Album", "7", name, "band", "album", file.getName(), 2020L, 1700000000L, 1700000001L});
        // Only playlist songs go into SongRepository, at volume 1, which is what getVolumeOneSongs
        // counts in setUp and in the delete test.
        if (inPlaylist) {
            SongInfo info = new SongInfo();
            info.setData(file.getPath());
            info.setTitle(title);
            info.setArtist("Band");
            info.setDuration(12_000L);
            info.setVolume(1);
            SongRepository.insertSong(info);
        }
        return file.getPath();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a looper idle plus a 50 ms sleep, about 10 s; idling first lets work
        // that other threads posted to the main thread land before each check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static IPlayControl service() {
        // The IPlayControl the screen obtained from its binding, held in a static field of the
        // activity.
        return PartyServerNoNewNewServiceActivity.playService;
    }

    private static String playing() throws Exception {
        // Null when the service has no current song; otherwise that song's path.
        return service().getCurrentSong() == null ? null : service().getCurrentSong().path;
    }

    /** The play service's host side, as the host network code reports guests to it. */
    private static PlayListener fromGuests() {
        // Reads the private apHelper of whatever PlayController.instance is set once setUp has
        // cleared it and the service has been created.
        return ReflectionHelpers.getField(PlayController.instance, "apHelper");
    }

    /** A tap, after the screens' 300 ms double-tap guards. */
    private static void tap(View view) {
        // Advances the clock 400 ms so that consecutive taps are not dropped by the 300 ms guard;
        // the idle then runs what the click posted.
        SystemClock.sleep(400);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // A RecyclerView creates view holders only after a measure and layout, here 1000 × 3000
        // px; a position that is not laid out gives a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Before
    public void openHostScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionList.PERMISSIONS);
        shadowOf(app).grantPermissions("com.talriza.wifiplay.permission.ACCESS_PLAY_SERVICE");
        PlayController.instance = null; // one play service per test, as one per app process
        SongLibraryTest.rows.clear();
        // Removes the volume-1 songs left by earlier tests so the playlist starts with exactly the
        // three inserted below.
        for (SongInfo left : SongRepository.getVolumeOneSongs()) {
            SongRepository.deleteSong(left); // the database outlives a test
        }
        alpha = song("alpha", true);
        beta = song("beta", true);
        gamma = song("gamma", true);
        delta = song("delta", false);
        // Registered under MediaStore's authority before MediaManager refreshes, so the refresh
        // queries the four rows just added.
        Robolectric.setupContentProvider(SongLibraryTest.FakeMediaProvider.class, MediaStore.AUTHORITY);
        MediaManager.getInstance().refreshData(app);
        // The phone is on the Wi-Fi network "PartyNet", here this machine.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // WifiInfo reports the SSID in quotes; the card test expects the ticket and subtitle to
        // show PartyNet without them.
        shadowOf(wifi).setSSID("\"PartyNet\"");
        // The loopback address stands as the phone's Wi-Fi address, so the host's sockets open on
        // this machine.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The screen binds the play service in onCreate (BIND_AUTO_CREATE): the service is
        // created when the binding is delivered, after the screen.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), new Binder() {
            // Cached so that later queries return the same service binder instead of creating
            // another service.
            private IBinder service;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (service == null) {
                    // Advances the fake clock 10 ms so that the service is created after the
                    // screen has started.
                    SystemClock.sleep(10);
                    // setupService runs onCreate, and the binder from onBind is in-process, so its
                    // local interface is the service's own IPlayControl.
                    service = Robolectric.setupService(PlayService.class).onBind(new Intent(app, PlayService.class));
                }
                return service.queryLocalInterface(descriptor);
            }
        });
        // setup runs create through resume and makes the window visible; focus is delivered
        // separately.
        screen = Robolectric.buildActivity(PartyServerNoNewNewServiceActivity.class).setup().windowFocusChanged(true);
        activity = screen.get();
        list = activity.findViewById(R.id.lv_music_list);
        // The three playlist songs must be listed before any test reads rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    @After
    public void closeHostScreen() {
        // Ends the screen's lifecycle so that it unbinds before the next test clears
        // PlayController.instance.
        screen.pause().stop().destroy();
    }

    @Test
    public void openingStartsThePartyAndShowsThePlaylist() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.hasExtra("nameIsServer")) {
            // getNextStartedService removes each intent as it returns it, so the loop walks the
            // queue until the party-start intent.
            started = shadowOf(app).getNextStartedService(); // the binding's intent comes first
        }
        assertEquals(PlayService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("nameIsServer", false));
        // The service reports playing before any song is tapped.
        assertTrue(service().isPlaying()); // the service plays the host's part
        assertEquals(3, service().getPlaylist().size());
        // beta was inserted second, so it is at index 1 in both the service's playlist and the
        // list.
        assertEquals(beta, service().getPlaylist().get(1).path);
        assertEquals("Beta", ((TextView) row(1).findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void tappingASongPlaysIt() throws Exception {
        tap(row(1));
        waitPlaying(beta);
    }

    @Test
    public void controlsDoWhatTheirLabelsSay() throws Exception {
        tap(row(0));
        waitPlaying(alpha);
        tap(activity.findViewById(R.id.img_top_next));
        waitPlaying(beta);
        tap(activity.findViewById(R.id.img_top_next));
        waitPlaying(gamma);
        tap(activity.findViewById(R.id.img_top_prev));
        waitPlaying(beta);

        // Each tap of the play button toggles the service's mode, first to 2 and then back to 3,
        // the mode waitPlaying expects while a song plays.
        tap(activity.findViewById(R.id.iv_play));
        waitFor(() -> check(() -> service().getMode() == 2));
        tap(activity.findViewById(R.id.iv_play));
        waitFor(() -> check(() -> service().getMode() == 3));

        tap(activity.findViewById(R.id.lv_playing_mode));
        assertEquals(23, service().getCount());
        tap(activity.findViewById(R.id.lv_playing_mode));
        assertEquals(21, service().getCount());

        BubbleSeekBar seekBar = activity.findViewById(R.id.vsb_music_progress);
        // The bar is laid out 1000 px wide, so a down and an up at x = 500 land at half its
        // length: half of 12,000 ms is 6000, the value the assertion expects after dividing by
        // 1000.
        seekBar.layout(0, 0, 1000, 60);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 30, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 30, 0));
        assertEquals(6000, service().getBufferPercent() / 1000); // the middle of the 12 s song
    }

    private static void waitPlaying(String path) throws Exception {
        // Waits for both the expected path and mode 3, so a song that is selected but paused does
        // not pass.
        try {
            waitFor(() -> check(() -> path.equals(playing()) && service().getMode() == 3));
        } catch (AssertionError e) {
            // On timeout, rethrows with the current path, mode and playback length so the failure
            // shows what the service was doing instead.
            throw new AssertionError("waiting for " + path + ": " + playing() + " mode " + service().getMode() + " state " + service().getPlaybackLength());
        }
    }

    /**
     * Lets lambdas call binder methods that throw checked exceptions; check turns any such
     * exception into an AssertionError so it fits a BooleanSupplier.
     */
    private interface Check {
        boolean get() throws Exception;
    }

    private static boolean check(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The add screen as the playlist's add button opens it, once it lists the one song not added. */
    private MusicAddActivity openAddScreen() throws InterruptedException {
        // The add button starts MusicAddActivity for a result; Robolectric does not launch it, so
        // the test builds it from the recorded intent.
        tap(activity.findViewById(R.id.button_add_song_sheet));
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        MusicAddActivity adding = Robolectric.buildActivity(MusicAddActivity.class, add).setup().get();
        RecyclerView choices = adding.findViewById(R.id.rv_songs);
        // One choice is expected: delta, the only device song not already in the playlist.
        waitFor(() -> choices.getAdapter() != null && choices.getAdapter().getItemCount() == 1);
        return adding;
    }

    @Test
    public void addingFromTheDeviceAndDeletingFromThePlaylist() throws Exception {
        MusicAddActivity adding = openAddScreen();
        // The two taps add the listed song, after which the add screen finishes with its result.
        tap(adding.findViewById(R.id.right_icon));
        tap(adding.findViewById(R.id.rl_add));
        waitFor(adding::isFinishing);
        // The result is handed to the host screen by hand, as the real system would on return.
        shadowOf(activity).receiveResult(adding.getIntent(), shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        // Four rows means delta reached the list; the assertion below checks that it also reached
        // the database.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertNotNull(SongRepository.findSongByPath(delta));

        // The row's more button on alpha opens a dialog whose delete entry starts
        // MusicSheetEditActivity for a result.
        tap(row(0).findViewById(R.id.linear_more));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.linear_delete));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        MusicSheetEditActivity editing = Robolectric.buildActivity(MusicSheetEditActivity.class, edit).setup().get();
        RecyclerView rows = editing.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        assertEquals(4, SongRepository.getVolumeOneSongs().size()); // opening the editor keeps them
        // measure(0, 0) passes UNSPECIFIED specs; with the layout that follows, the view holders
        // exist.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        // Selects row 0, which is alpha, before pressing delete and going back.
        tap(rows.findViewHolderForAdapterPosition(0).itemView);
        tap(editing.findViewById(R.id.delete_layout));
        tap(editing.findViewById(R.id.back_icon));
        shadowOf(activity).receiveResult(edit, shadowOf(editing).getResultCode(), shadowOf(editing).getResultIntent());
        // Both the database and the host's list must drop back to three before alpha's absence is
        // checked.
        waitFor(() -> SongRepository.getVolumeOneSongs().size() == 3 && list.getAdapter().getItemCount() == 3);
        assertNull(SongRepository.findSongByPath(alpha));
    }

    @Test
    public void aSongFoundBySearchIsAddedWithItsLength() throws Exception {
        MusicAddActivity adding = openAddScreen();
        RecyclerView choices = adding.findViewById(R.id.rv_songs);
        ((SearchView) adding.findViewById(R.id.searchView)).setQuery("Delta", false);
        waitFor(() -> choices.getAdapter().getItemCount() == 1);
        tap(adding.findViewById(R.id.right_icon));
        tap(adding.findViewById(R.id.rl_add));
        // Waits on the repository directly; here no result is delivered to the host screen.
        waitFor(() -> SongRepository.findSongByPath(delta) != null);
        // The stored duration is the 12,000 ms that song() gave delta.
        assertEquals(12_000L, SongRepository.findSongByPath(delta).getDuration());
    }

    @Test
    public void acceptingAGuestsSongRequestAddsTheSong() throws Exception {
        ChooseSongInfo request = new ChooseSongInfo();
        // Only a path in the cache directory; no file is written there.
        request.path = new File(app.getCacheDir(), "guest.wav").getPath();
        request.title = "Guest Song";
        request.artist = "Guest";
        request.length = 1000;
        // Called as the host network would call it when a guest asks for a song; the screen
        // answers with a confirmation dialog naming the title.
        fromGuests().onServerReceiveRequest(request);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        OsAlertDialog dialog = (OsAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("Guest Song"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog marks the same request object as agreed.
        assertTrue(request.agree);

        // Progress at 500 of 1000 bytes already adds a fourth row, before the file is complete.
        request.receivedLength = 500;
        fromGuests().onChooseSongFileProgress(request);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        request.receivedLength = 1000;
        // Completion is what stores the song in the repository.
        fromGuests().onChooseSongFileReceived(request);
        waitFor(() -> SongRepository.findSongByPath(request.path) != null);
    }

    @Test
    public void aGuestsEmojiRainsOnTheScreen() throws Exception {
        // A guest's emoji given as a resource type and name.
        EmojiCommand emoji = new EmojiCommand("drawable", "ic_default");
        fromGuests().playCurrEmoji(emoji);
        FallingView rain = activity.findViewById(R.id.falling_view);
        waitFor(() -> rain.getVisibility() == View.VISIBLE);
        // Real time for the falling view to start its emojis before they are cleared.
        Thread.sleep(300);
        assertTrue(rain.clearEmojis());
    }

    @Test
    public void theCardShowsTheTicket() throws Exception {
        // The host network reports its five ports (exception, file, message, time, heartbeat).
        fromGuests().onExceptionPortReady(41000);
        fromGuests().onFileSenderPortReady(41001);
        fromGuests().onInstantMsgPortReady(41002);
        fromGuests().onTimeSyncPortReady(41003);
        fromGuests().onHeartBeatPortReady(41004);
        ImageView card = activity.findViewById(R.id.iv_album_front);
        // The card shows a bitmap once the ports have been reported.
        waitFor(() -> card.getDrawable() instanceof BitmapDrawable);
        // A guest's scanner reads the ticket from the card as it shows, cut round.
        Bitmap shown = ((BitmapDrawable) card.getDrawable()).getBitmap();
        // getPixels fills row by row at the bitmap's width, the layout RGBLuminanceSource expects
        // before the QR reader decodes the ticket's JSON.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        JSONObject ticket = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText());
        assertEquals("PartyNet", ticket.getString("ssid"));
        // The ports appear joined by colons in the order reported above.
        assertEquals("41000:41001:41002:41003:41004", ticket.getString("Ports"));
        TextView network = activity.findViewById(R.id.tv_subtitle);
        assertEquals("Wi-Fi:PartyNet", network.getText().toString());
    }

    @Test
    public void closingEndsThePartyAndGoesHome() throws Exception {
        // The back button asks for confirmation; the positive button is labelled with the quit
        // string.
        tap(activity.findViewById(R.id.img_top_back));
        OsAlertDialog dialog = (OsAlertDialog) ShadowDialog.getLatestDialog();
        View quit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.button_quit), ((TextView) quit).getText().toString());
        quit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Quitting finishes the screen, starts the choose-role screen and clears the hotspot flag.
        assertTrue(activity.isFinishing());
        assertEquals(ChooseServerOrClientActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PartyConfig.hotspotActive);
    }
}
