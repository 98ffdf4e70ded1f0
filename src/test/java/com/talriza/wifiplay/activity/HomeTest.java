/*
 * Robolectric tests of ChooseServerOrClientActivity. Setup fakes a connected Wi-Fi network, grants
 * every permission in PermissionList and turns GPS on. home builds the screen and runs its pending
 * main-thread work, and nextStarted returns the class name of the next activity the app asked to
 * start, or null. Each test clicks through one flow, checks the started intent, toast or dialog,
 * and destroys the controller at the end.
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
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.PartyDetails;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.discovery.view.DiscoveryPartyLayout;
import com.talriza.wifiplay.menu.AboutActivity;
import com.talriza.wifiplay.menu.ShareActivity;
import com.talriza.wifiplay.utils.PermissionList;
import com.talriza.wifiplay.web.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen: create and join a party (with the settings checks), the nearby party's card,
 * and the menu's share and about screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can switch location providers off and on after setup.
     */
    private LocationManager location;

    @Before
    public void onWifiWithPermissions() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(PermissionList.PERMISSIONS);
        location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private ActivityController<ChooseServerOrClientActivity> home() {
        ActivityController<ChooseServerOrClientActivity> controller =
                Robolectric.buildActivity(ChooseServerOrClientActivity.class).setup();
        // Runs work posted during setup before a test clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private String nextStarted() {
        // Idles first, so starts that are posted rather than made inside the click are also
        // caught.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Each call takes one recorded start off the queue; null means nothing was started since
        // the last call.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void createPartyOpensTheHostScreenUnlessAirplaneModeIsOn() {
        ActivityController<ChooseServerOrClientActivity> controller = home();
        ChooseServerOrClientActivity home = controller.get();
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        home.findViewById(R.id.createPartyText).performClick();
        assertEquals(app.getString(R.string.data_share_ready_turn_off_airplane_mode), ShadowToast.getTextOfLatestToast());
        // The refused click starts no screen as well as showing the toast.
        assertNull(nextStarted());

        // With airplane mode off, the same screen goes on: it opens the host screen and finishes
        // itself.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        home.findViewById(R.id.createPartyText).performClick();
        assertEquals(PartyServerNoNewNewServiceActivity.class.getName(), nextStarted());
        assertTrue(home.isFinishing());
        controller.destroy();
    }

    @Test
    public void joinPartyWaitsForLocationThenOpensTheGuestScreen() {
        // Both providers are off; later, turning GPS alone back on is enough for the join to pass.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<ChooseServerOrClientActivity> controller = home();
        ChooseServerOrClientActivity home = controller.get();
        home.findViewById(R.id.joinPartyText).performClick();
        assertNull(nextStarted());
        Dialog locationDialog = ShadowDialog.getLatestDialog();
        assertTrue(locationDialog.isShowing());
        // The dialog's title view comes from the widgets library's layout, hence that library's R.
        assertEquals(app.getString(R.string.transfer_location_title),
                ((TextView) locationDialog.findViewById(com.transsion.widgetslib.R.id.text_title)).getText().toString());

        // Once location is on, the watchdog closes the dialog and joining goes through.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Advances the looper clock 200 ms, so delayed checks the watchdog has posted within that
        // time run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(locationDialog.isShowing());
        home.findViewById(R.id.joinPartyText).performClick();
        assertEquals(PartyClientActivity.class.getName(), nextStarted());
        controller.destroy();
    }

    @Test
    public void aNearbyPartysCardJoinsItByItsTicket() {
        ActivityController<ChooseServerOrClientActivity> controller = home();
        ChooseServerOrClientActivity home = controller.get();
        // showCard is called directly, so this test needs no discovery or network peer.
        DiscoveryPartyLayout cards = home.findViewById(R.id.discoveryPartyLayout);
        PartyDetails party = new PartyDetails();
        party.ip = "127.0.0.1";
        party.qrCode = "{\"ssid\":\"PartyNet\"}";
        cards.showCard(party);
        shadowOf(Looper.getMainLooper()).idle();
        cards.findViewById(R.id.join_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PartyClientActivity.class.getName(), intent.getComponent().getClassName());
        // The card's join passes joinType 2 and hands the party's qrCode on unchanged as QRInfo.
        assertEquals(2, intent.getIntExtra("joinType", 0));
        assertEquals(party.qrCode, intent.getStringExtra("QRInfo"));
        controller.destroy();
    }

    @Test
    public void menuOpensShareAndAboutWhoseLinksOpenTheWebPage() {
        ActivityController<ChooseServerOrClientActivity> controller = home();
        ChooseServerOrClientActivity home = controller.get();
        home.findViewById(R.id.anchor).performClick();
        // The anchor opens a popup whose content is the menu list; item 0 opens Share and item 1
        // opens About.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Robolectric only records starts, so the intent is replayed into a real ShareActivity to
        // test that screen.
        ShareActivity shareScreen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        shareScreen.findViewById(R.id.apkShareButton).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share button starts a chooser. The ACTION_SEND it wraps sits under EXTRA_INTENT and
        // carries its stream as a content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        home.findViewById(R.id.anchor).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals(AboutActivity.class.getName(), nextStarted());
        controller.destroy();

        // AboutActivity is built on its own rather than from the recorded intent, after the home
        // screen is destroyed.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        // Each link's intent is replayed into WebActivity, which must show the matching title and
        // load the matching link into its WebView.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(app.getString(R.string.os_gdpr_privacy_policy),
                ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.os_gdpr_default_privacy_link),
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        about.findViewById(R.id.tvUserAgreement).performClick();
        page = shadowOf(app).getNextStartedActivity();
        web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(app.getString(R.string.os_gdpr_user_agreement),
                ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.os_gdpr_user_agreement_link),
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
