/*
 * Plays a one-second PCM file through PlayPcmUtils under Robolectric, as a guest joining a song
 * already in progress, and checks which bytes reach the audio track. Every byte written to
 * ShadowAudioTrack is collected in played. The test starts playback, waits until some audio has
 * gone out, pauses, resumes and waits for the completion listener. It then compares the collected
 * bytes with the tail of the file from the expected start offset. tearDown resets the statics the
 * test changed so later tests start clean.
 */
package com.talriza.wifiplay.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.talriza.wifiplay.controller.PlayController;
import com.teltator.audioedit.util.DecodeEngine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayPcmUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Runs on the playback thread while the test thread reads played, so both sides lock the same
     * stream.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @After
    public void tearDown() {
        // Releases any track still open when an assertion failed before the test's own
        // resetAndRelease.
        PlayPcmUtils.resetAndRelease();
        ShadowAudioTrack.removeAudioDataListener(output);
        PlayPcmUtils.currPlayProgressListener = null;
        // Puts the static clock offset back to Long.MAX_VALUE so the 0 set below does not carry
        // into other tests.
        PlayController.deltaTimeCs = Long.MAX_VALUE;
    }

    private int playedCount() {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void clientPlaysFromServerPositionPausesAndStops() throws Exception {
        // One second of stereo 16-bit 44.1 kHz PCM whose bytes count up, so any offset shows.
        byte[] pcm = new byte[176400];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        File file = folder.newFile("song.pcm");
        Files.write(file.toPath(), pcm);
        DecodeEngine.pcmConvertParams.put(file.getPath(), "2:16:44100:" + AudioFormat.ENCODING_PCM_16BIT);
        // 17640 bytes is 0.1 s of this format.
        ShadowAudioTrack.setMinBufferSize(17640);
        ShadowAudioTrack.addAudioDataListener(output);
        CountDownLatch complete = new CountDownLatch(1);
        PlayPcmUtils.currPlayProgressListener = complete::countDown;

        // The server was at byte 17640 (0.1 s) 250 ms ago, on a clock equal to this one.
        PlayController.deltaTimeCs = 0;
        PlayPcmUtils.clientPlayPCM(file.getPath(), 17640, SystemClock.elapsedRealtime() - 250);
        // 250 ms at 176400 bytes/s is 44100 bytes, so playback should start at 17640 + 44100 =
        // 61740, which is frame aligned (61740 / 4 = 15435).
        int start = 17640 + 44100;

        long deadline = System.currentTimeMillis() + 5000;
        // Waits for at least 0.1 s of audio, or at most 5 s, before pausing.
        while (playedCount() < 17640 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        PlayPcmUtils.pausePCM();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, PlayPcmUtils.getAudioState());
        Thread.sleep(300);
        int whenPaused = playedCount();
        Thread.sleep(300);
        // Nothing was written during the pause.
        assertEquals(whenPaused, playedCount());
        // The pause came before the end, which is 176400 − 61740 = 114660 bytes.
        assertTrue(whenPaused < pcm.length - start);

        PlayPcmUtils.resumePCM();
        // A pcm decoded whole has no entry in pcmDurations: its end of file ends the song.
        assertTrue(complete.await(5, TimeUnit.SECONDS));
        assertArrayEquals(Arrays.copyOfRange(pcm, start, pcm.length), played.toByteArray());

        PlayPcmUtils.resetAndRelease();
        assertNull(PlayPcmUtils.mAudioTrack);
        assertEquals(-1, PlayPcmUtils.getAudioState());
    }
}
