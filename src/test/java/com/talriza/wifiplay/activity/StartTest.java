/*
 * Follows the start flow across screens by reading, from the application's shadow, the intents
 * each step starts. The welcome screen sends a first start to the guide, whose privacy dialog ends
 * the guide on cancel or asks for the permissions on agree. With all permissions granted the home
 * screen opens and later starts go straight there, while one denial keeps the guide and offers the
 * app's settings page. A running play service with a stored role tag sends a start back to the
 * party screen for that role.
 */
package com.talriza.wifiplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.PermissionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * First start (launcher, guide, privacy dialog, permissions, home) and the later starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the class of the next started activity. It gives null when nothing was started or
     * when the intent names no component, as an action-only intent would.
     */
    private Class<?> nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? null : classOf(intent.getComponent());
    }

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Opens the guide and taps the privacy page's button, which shows the consent dialog. */
    private GuideActivity openGuideAndTapStart() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pagers);
        // Page 1 holds the privacy button.
        pager.setCurrentItem(1);
        View start = null;
        // The pager also keeps neighbouring pages as children, so the button is picked by
        // visibility; the last child whose agree button shows is used.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_agree);
            if (button.getVisibility() == View.VISIBLE) {
                start = button;
            }
        }
        start.performClick();
        return guide;
    }

    private static Dialog privacyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstStartGoesThroughGuidePrivacyAndPermissionsToHome() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(GuideActivity.class, nextStarted());

        GuideActivity guide = openGuideAndTapStart();
        privacyDialog().findViewById(R.id.mbtnOk).performClick();
        // Agreeing asks for the permissions; all granted opens the home screen.
        String[] asked = shadowOf(guide).getLastRequestedPermission().requestedPermissions;
        assertEquals(PermissionList.PERMISSIONS.length, asked.length);
        shadowOf(app).grantPermissions(asked);
        // A new int array is all 0, which is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted.
        int[] granted = new int[asked.length];
        guide.onRequestPermissionsResult(100, asked, granted);
        assertEquals(ChooseServerOrClientActivity.class, nextStarted());
        assertTrue(guide.isFinishing());

        // A later start goes straight home.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(ChooseServerOrClientActivity.class, nextStarted());
    }

    @Test
    public void disagreeEndsAndADeniedPermissionKeepsTheGuide() {
        GuideActivity guide = openGuideAndTapStart();
        privacyDialog().findViewById(R.id.mbtnCancel).performClick();
        assertTrue(guide.isFinishing());

        // A denied permission leaves the guide open with the dialog that leads to the app's
        // settings.
        guide = openGuideAndTapStart();
        privacyDialog().findViewById(R.id.mbtnOk).performClick();
        String[] asked = shadowOf(guide).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the first result is denied and the rest stay granted. That one denial is enough to
        // keep the guide open and show the settings dialog.
        results[0] = PackageManager.PERMISSION_DENIED;
        guide.onRequestPermissionsResult(100, asked, results);
        assertNull(nextStarted());
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.findViewById(com.transsion.widgetslib.R.id.btn_positive).performClick();
        // The settings intent is checked only after the main looper's queued tasks have run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void startWhileAPartyRunsReturnsToIt() {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, PlayService.class);
        // Makes the activity manager list PlayService as running, which is the condition for
        // returning to a party.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));

        DeviceRoleUtils.setServerRoleTag(app);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(PartyServerNoNewNewServiceActivity.class, nextStarted());

        DeviceRoleUtils.setClientScanSuccessRoleTag(app);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent client = shadowOf(app).getNextStartedActivity();
        assertEquals(PartyClientActivity.class.getName(), client.getComponent().getClassName());
        // For a client, the intent also carries the scan-success flag set to true.
        assertTrue(client.getBooleanExtra("intentExtraClientScanSuccess", false));
    }
}
