package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.TimeSyncMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's music volume reaches a guest over loopback: the guest's receiver announces its port
 * in the time-sync request, the host's PartyServer sends each change of its own volume there.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteVolumeTest {

    @Test
    public void hostVolumeChangeSetsTheGuestsMusicVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        VolumeClientService guest = new VolumeClientService(app);
        guest.startReceiving();
        // PartyServer sends to the port in this message, so it has to be the one the guest listens
        // on.
        PlayController.updateClientInfo("127.0.0.1", new TimeSyncMessage.Builder("guest")
                .VolumeAdjustPort(PartyConfig.delayMsStep6).build());
        PartyServer host = new PartyServer(app);
        host.start();

        // Host and guest share this one AudioManager: the host is at 6, the guest at 0 until the
        // message arrives. Sent again while the guest's socket may not be bound yet.
        for (int i = 0; i < 50 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 6; i++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
            shadowOf(Looper.getMainLooper()).idle();
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.stop();
        guest.stopReceiving();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
