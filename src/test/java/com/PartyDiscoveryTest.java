/*
 * Robolectric test of party discovery over loopback. Setup makes the device look connected to
 * Wi-Fi at 127.0.0.1. The test gives a host PlayController a ticket and a song whose title and
 * artist come from the shadow retriever. One PartyDiscoveryManager advertises and another
 * discovers, and the PartyDetails found is then rendered through CardPagerAdapter. Teardown clears
 * PlayController's static instance, so the next test builds a fresh controller instead of
 * inheriting this host's ticket and song.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talriza.wifiplay.R;

import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.discovery.view.CardPagerAdapter;
import com.talriza.wifiplay.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A host advertises its party and a guest on the same network gets the party's card. The
 * network is loopback: the phone's Wi-Fi address is 127.0.0.1, and the discovery group setting
 * points there (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class PartyDiscoveryTest {
    /**
     * The join payload. Only its exact text is checked, when the card's join button hands it back;
     * its serverIp matches the loopback Wi-Fi address set up below.
     */
    private static final String TICKET = "{\"ssid\":\"PartyNet\",\"serverIp\":\"127.0.0.1\",\"Ports\":\"2600:2000:2100:2400:40123\"}";
    private static final String SONG = "/sdcard/Music/night_drive.mp3";
    private Context app;

    @Before
    public void onWifi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one, so connection-type checks see Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The Wi-Fi address the app reads becomes loopback, so the advertiser and the guest in
        // this one process reach each other.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    @After
    public void endParty() {
        PlayController.instance = null;
    }

    @Test
    public void guestGetsTheAdvertisedPartyAsACard() throws Exception {
        // The host's controller holds its party's ticket and plays a song.
        PlayController host = PlayController.getInstance(app, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null);
        host.setPendingPath(TICKET);
        // currentSongPath is private, so it is set by reflection. The metadata is registered under
        // the same path, so the title and artist can be read for that song.
        Field playing = PlayController.class.getDeclaredField("currentSongPath");
        playing.setAccessible(true);
        playing.set(host, SONG);
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Drive");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        PartyDiscoveryManager advertiser = new PartyDiscoveryManager(app);
        advertiser.startAdvertising();

        final List<PartyDetails> cards = new ArrayList<>();
        PartyDiscoveryManager guest = new PartyDiscoveryManager(app);
        guest.setListener(new PartyDiscoveryManager.PartyDiscoveryListener() {
            @Override
            public void onAdvertiseStarted() {
            }

            @Override
            public void onAdvertiseStopped() {
            }

            @Override
            public void onPeerFound(PartyDetails details) {
                cards.add(details);
            }

            @Override
            public void onBothReady() {
            }

            @Override
            public void onStateReset() {
            }
        });
        guest.startDiscovering();
        // Polls at most 500 times, 20 ms apart (about 10 s). Each round idles the main looper so
        // callbacks posted to it are delivered; the loop stops at the first card.
        for (int i = 0; i < 500 && cards.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both sides are stopped before the asserts, so a failed assert does not leave sockets or
        // threads running.
        guest.stopDiscovering();
        advertiser.stopAdvertising();

        // Exactly one card, so a second report of the same host also fails here.
        assertEquals(1, cards.size());
        assertEquals("127.0.0.1", cards.get(0).ip);
        // The card shows the song and the host, and its join button hands on the ticket.
        CardPagerAdapter adapter = new CardPagerAdapter(app);
        adapter.addItem(cards.get(0));
        final List<String> joined = new ArrayList<>();
        adapter.setOnCardClickListener(new CardPagerAdapter.OnCardClickListener() {
            @Override
            public void onCardClick(String qrCode) {
                joined.add(qrCode);
            }
        });
        // Builds the card view for position 0 inside a throwaway container.
        View card = (View) adapter.instantiateItem(new FrameLayout(app), 0);
        assertEquals("Night Drive", ((TextView) card.findViewById(R.id.song_name)).getText().toString());
        assertEquals("The Hosts", ((TextView) card.findViewById(R.id.song_artist_name)).getText().toString());
        // Host and guest are the same device, so the card's host label is this device's own name.
        assertEquals(DeviceUtils.getDeviceName(), ((TextView) card.findViewById(R.id.one_plus_ze)).getText().toString());
        card.findViewById(R.id.join_btn).performClick();
        assertEquals(TICKET, joined.get(0));
    }
}
