/*
 * Runs the server-side conversion of a song to PCM against Robolectric's media extractor shadow,
 * which serves a registered track for the song's path. The controller converts in the background
 * and reports progress through the listener passed to getInstance, so the test polls with waitFor.
 * Success shows in the progress reports, the status map entry for the output path and the output
 * bytes; failure shows in convertingPaths.
 */
package com.talriza.wifiplay.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import com.talriza.wifiplay.utils.TransferPaths;
import com.teltator.audioedit.util.PcmToWav;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConvertToPcmTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the controller singleton so another test does not reuse this one's listener and
        // role.
        PlayController.instance = null;
    }

    @Test
    public void serverConvertsSongToPcmAndRecordsUnreadableFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> progress = Collections.synchronizedList(new ArrayList<>());
        PlayController.instance = null;
        // Every argument but the progress listener is null. Each report is stored as path,
        // bytesPerMill and percent joined by spaces, in a synchronized list because reports arrive
        // off the test thread.
        PlayController controller = PlayController.getInstance(app, null, null, null, null, null, null, null,
                null, null, null, null, (path, bytesPerMill, percent) -> progress.add(path + " " + bytesPerMill + " " + percent),
                null, null, null);
        controller.setServerRole(true);

        // A 0.25 s stereo 16-bit 44.1 kHz WAV; its data chunk is the track the extractor serves.
        byte[] samples = new byte[44100];
        for (int i = 0; i < samples.length; i++) {
            // A varying byte pattern, so the output check cannot pass on a zero-filled file.
            samples[i] = (byte) (i * 7);
        }
        File raw = folder.newFile("song.raw");
        Files.write(raw.toPath(), samples);
        File song = new File(folder.getRoot(), "song.wav");
        PcmToWav.convert(raw.getPath(), song.getPath(), 44100, 2, 16);
        byte[] wav = Files.readAllBytes(song.toPath());
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 250000L);
        // Skipping the 44-byte WAV header leaves exactly the 44100 sample bytes (0.25 s × 44100
        // frames × 2 channels × 2 bytes), and 44100 bytes over 250 ms gives 176.4 per ms.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), format,
                Arrays.copyOfRange(wav, 44, wav.length));

        controller.convertMusicToPcm(true, song.getPath());
        // The output takes the song's name with a pcm extension, in the transfer directory.
        String pcm = TransferPaths.getTransferDirPath(app) + "song.pcm";
        // The decoder's last progress report and its success each give 100 percent at 176.4 bytes/ms.
        waitFor(() -> progress.size() == 2);
        assertEquals(controller.convertCompleteAction, PlayController.convertStatusMap.get(pcm));
        assertEquals(Arrays.asList(song.getPath() + " 176.4 100", song.getPath() + " 176.4 100"), progress);
        // Raw audio passes through unchanged, so the output equals the input samples byte for
        // byte.
        assertArrayEquals(samples, Files.readAllBytes(new File(pcm).toPath()));

        // A file the extractor cannot read fails; the server remembers it so as to skip it later.
        File unreadable = folder.newFile("broken.mp3");
        controller.convertMusicToPcm(true, unreadable.getPath());
        waitFor(() -> controller.convertingPaths.contains(unreadable.getPath()));
    }

    /**
     * Polls at 10 ms intervals for up to 5 s, then checks the condition once more. A condition met
     * at the last moment still passes, and one never met fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
