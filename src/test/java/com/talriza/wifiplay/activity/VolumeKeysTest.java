/*
 * Checks how the settings screen handles the volume keys depending on whether a party host
 * activity is registered with MyApp. With one registered, each key moves the music stream by one
 * step and shows a VolumeAdjustToast popup, which closes 3 s after the last key. Without one, no
 * popup is shown.
 */
package com.talriza.wifiplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.VolumeAdjustToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * While the host's party screen is open, the volume keys of the other screens show the volume
 * popup and change the music volume.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static KeyEvent key(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void volumeKeysShowThePopupAndChangeTheMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 makes each step visible: up gives 6, then two downs give 4. Flags 0 ask
        // for no system volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Without a party screen the keys take the default path.
        SettingActivity alone = Robolectric.buildActivity(SettingActivity.class).setup().get();
        alone.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(ShadowDialog.getLatestDialog());

        ActivityController<PartyServerNoNewNewServiceActivity> host =
                Robolectric.buildActivity(PartyServerNoNewNewServiceActivity.class);
        // The host is only built, never created. Being in MyApp's activity list is what switches
        // the keys over to the popup.
        MyApp.getInstance().addActivity(host.get());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // True means the screen consumed the key rather than passing it on.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.KEYCODE_VOLUME_UP)));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof VolumeAdjustToast);
        assertTrue(popup.isShowing());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The popup hides itself 3 s after the last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(popup.isShowing());
        // Unregisters the host so it does not stay in the list.
        MyApp.getInstance().removeActivity(host.get());
    }
}
