/*
 * Checks PlayService in-process through the path the host screen uses. setUp creates the service,
 * registers its binder for bindService, binds through PlayServiceManager with a
 * RemoteServiceConnection, and then wraps the binder as IPlayControl. The connection's
 * ServiceCallback is a dynamic proxy that logs each callback into events as
 * "method:firstArg[:thirdArg]", and awaitEvent polls that log by prefix and then clears it.
 * hostWithSongs puts three songs with shadow metadata into the library and picks the first.
 * converted fakes a finished PCM conversion, which must precede any switch to a song. The tests
 * drive playback through the binder, notification broadcasts, audio focus and the media session,
 * and tearDown releases the PCM player and clears PlayController.instance.
 */
package com.talriza.wifiplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;

import com.ServiceConnectionCallback;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.PlayControlImpl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.manager.PlayServiceManager;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.room.SongRepository;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.teltator.audioedit.util.DecodeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The play service as the host screen uses it: started, bound through PlayServiceManager and
 * RemoteServiceConnection, driven through its IPlayControl binder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private Application app;
    private PlayService service;
    private IPlayControl control;
    /**
     * Copy-on-write so the stream checks can iterate while callbacks from other threads append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The Song objects for a, b and c in the order they were added.
     */
    private final List<Song> songs = new ArrayList<>();
    /**
     * Set by the connection callback once bindService has delivered the binder.
     */
    private boolean connected;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlayController.instance = null;
        shadowOf(app).grantPermissions("com.talriza.wifiplay.permission.ACCESS_PLAY_SERVICE");
        // Only onCreate runs here; onStartCommand is called by the test that needs it.
        service = Robolectric.buildService(PlayService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, PlayService.class));
        // Makes bindService for PlayService deliver this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), binder);
        ServiceCallback callback = (ServiceCallback) java.lang.reflect.Proxy.newProxyInstance(
                ServiceCallback.class.getClassLoader(), new Class<?>[]{ServiceCallback.class},
                (proxy, method, args) -> {
                    // Logs a Song by its path and keeps a third argument when there is one:
                    // onSongTransfer(b, x, 12) becomes "onSongTransfer:/…/b.mp3:12", and a call
                    // with no arguments gives "name:null".
                    Object first = args == null ? null : args[0];
                    events.add(method.getName() + ":" + (first instanceof Song ? ((Song) first).path : first)
                            + (args != null && args.length > 2 ? ":" + args[2] : ""));
                    return null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PlayServiceManager(app).bindPlayService(new RemoteServiceConnection(callback, new ServiceConnectionCallback() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                connected = true;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, activity));
        // Idling delivers the queued service connection to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Stub.asInterface on a binder from this process returns the local implementation, so
        // calls run directly in the service.
        control = IPlayControl.Stub.asInterface(binder);
    }

    @After
    public void tearDown() {
        PlayPcmUtils.resetAndRelease();
        PlayController.instance = null;
    }

    /** Three songs on disk with metadata, converted to PCM and in the library. */
    private void hostWithSongs() throws Exception {
        control.setMute(true);
        control.sync();
        // The three songs live in files/music as 1000-byte files.
        File dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
        for (String name : new String[]{"a", "b", "c"}) {
            File music = new File(dir, name + ".mp3");
            sized(music.getPath(), 1000);
            ShadowMediaMetadataRetriever.addMetadata(music.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, name);
            ShadowMediaMetadataRetriever.addMetadata(music.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "artist");
            // Each file gets a title, an artist and a 60,000 ms duration from the metadata shadow.
            ShadowMediaMetadataRetriever.addMetadata(music.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
            SongInfo info = new SongInfo();
            info.setData(music.getPath());
            info.setTitle(name);
            // Volume 1 is what places the song in the library the service plays from.
            info.setVolume(1);
            SongRepository.insertSong(info);
            songs.add(new Song(music.getPath()));
        }
        // Picking index 0 of the list must make a the current song.
        assertEquals(songs.get(0).path, control.pickSong(songs, 0, 0).path);
    }

    private static void sized(String path, long length) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // Creates the file when it is missing and sets its length.
            file.setLength(length);
        }
    }

    /** The song's PCM as a finished conversion leaves it (the host keeps only the playing one). */
    private Song converted(Song song) throws Exception {
        // "b.mp3" becomes "b", so the PCM is b.pcm in the transfer directory.
        String name = new File(song.path).getName().replace(".mp3", "");
        String pcm = TransferPaths.getTransferDirPath(app) + name + ".pcm";
        // An 8,000,000-byte PCM file stands where the decoder would have written its output.
        sized(pcm, 8_000_000);
        DecodeEngine.pcmConvertParams.put(pcm, "2:16:44100:2");
        // With the parameters registered and the status set to complete, the service finds the
        // conversion finished and can play the song.
        PlayController.convertStatusMap.put(pcm, "convertComplete");
        return song;
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each time; clearing on
        // success makes the next wait see only newer events.
        for (int i = 0; i < 1000 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " not in " + events, events.stream().anyMatch(e -> e.startsWith(event)));
        events.clear();
    }

    private void awaitForeground() throws InterruptedException {
        // Polls without idling the looper, up to about 10 s.
        for (int i = 0; i < 1000 && shadowOf(service).getLastForegroundNotification() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private void playSecondSong() throws Exception {
        hostWithSongs();
        // b must be converted before it is appended, or the service has no PCM to play.
        control.appendSong(converted(songs.get(1)));
        awaitEvent("onSongStatus:" + songs.get(1).path);
    }

    @Test
    public void serviceStartsBindsAndReportsItsSocketsToListeners() throws Exception {
        assertTrue(connected);
        control.setMute(true);
        control.sync();
        // Waits up to about 10 s for the first volume report.
        for (int i = 0; i < 1000 && events.stream().noneMatch(e -> e.startsWith("onVolumeChanged:")); i++) {
            Thread.sleep(10);
        }
        // The reported volume must be a positive whole number.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.matches("onVolumeChanged:[1-9][0-9]*")));
        assertTrue(control.isPlaying());
    }

    @Test
    public void hostPlaybackCommandsGoThroughTheBinder() throws Exception {
        playSecondSong();
        assertEquals(10, control.getPlaybackLength());
        assertEquals(13, control.pause());
        awaitEvent("onSongTransferDone:" + songs.get(1).path + ":14");
        control.play();
        awaitEvent("onSongTransfer:" + songs.get(1).path + ":12");
        // Only the playing song's PCM is kept, so c needs its PCM before skipNext and b needs it
        // again before skipPrevious.
        converted(songs.get(2));
        control.skipNext();
        awaitEvent("onSongStatus:" + songs.get(2).path);
        converted(songs.get(1));
        control.skipPrevious();
        awaitEvent("onSongStatus:" + songs.get(1).path);
        control.setVolume(23);
        assertEquals(23, control.getCount());
        // Seeks b to 5000 ms; the service's position divided by 1000 must give 5000.
        control.setTrackPosition(songs.get(1).path, 5000);
        awaitEvent("onSongTransfer:" + songs.get(1).path + ":12");
        assertEquals(5000, control.getBufferPercent() / 1000);
    }

    @Test
    public void notificationButtonsPlayPauseAndSkipThroughTheService() throws Exception {
        playSecondSong();
        awaitForeground();
        // Code 0 acts as pause, giving the same transfer-done event as a pause through the binder.
        app.sendBroadcast(new Intent("play_notify").setPackage(app.getPackageName()).putExtra("play_notify_code", 0));
        awaitEvent("onSongTransferDone:" + songs.get(1).path + ":14");
        // Advances the main looper's clock 400 ms before the next notification button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        converted(songs.get(2));
        // Code 1 skips to c, whose PCM was prepared just before.
        app.sendBroadcast(new Intent("play_notify").setPackage(app.getPackageName()).putExtra("play_notify_code", 1));
        awaitEvent("onSongStatus:" + songs.get(2).path);
    }

    @Test
    public void notificationCloseEndsTheParty() throws Exception {
        // Starts the service as the host screen does, so it enters the foreground with a
        // notification for a.
        service.onStartCommand(new Intent(app, PlayService.class).putExtra("nameActivityStartServiceTimeStamp", 1L)
                .putExtra("nameStartServiceOnCreate", false).putExtra("nameIsServer", true)
                .putExtra("nameData", "/music/a.mp3").putExtra("nameTitle", "a").putExtra("nameArtist", "x"), 0, 1);
        awaitForeground();
        // Code 4 closes: the service leaves the foreground, its process is marked killed and
        // listeners are told of a disconnect with no client.
        app.sendBroadcast(new Intent("play_notify").setPackage(app.getPackageName()).putExtra("play_notify_code", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        awaitEvent("onClientDisconnected:null");
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        playSecondSong();
        // The focus listener is the one the service registered with its last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses with the same event as pause, and a gain resumes with the same
        // event as play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitEvent("onSongTransferDone:" + songs.get(1).path + ":14");
        assertEquals(13, control.getPlaybackLength());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitEvent("onSongTransfer:" + songs.get(1).path + ":12");
        assertEquals(10, control.getPlaybackLength());
    }

    @Test
    public void mediaSessionButtonsAct() throws Exception {
        playSecondSong();
        // PlayControlImpl's clientService holds the MediaSessionManager whose callback and session
        // the system's media controls would use.
        Field manager = PlayControlImpl.class.getDeclaredField("clientService");
        manager.setAccessible(true);
        Field callback = MediaSessionManager.class.getDeclaredField("mediaCallback");
        callback.setAccessible(true);
        MediaSessionCompat.Callback buttons = (MediaSessionCompat.Callback) callback.get(manager.get(service.binder));
        Field session = MediaSessionManager.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        control.setTrackPosition(songs.get(1).path, 5000);
        awaitEvent("onSongTransfer:" + songs.get(1).path + ":12");
        buttons.onPause();
        awaitEvent("onSongTransferDone:" + songs.get(1).path + ":14");
        // the system's controls take the position in milliseconds
        assertEquals(5000, ((MediaSessionCompat) session.get(manager.get(service.binder)))
                .getController().getPlaybackState().getPosition(), 500);
        // c must be converted before the session's skip moves to it.
        converted(songs.get(2));
        buttons.onSkipToNext();
        awaitEvent("onSongStatus:" + songs.get(2).path);
    }
}
