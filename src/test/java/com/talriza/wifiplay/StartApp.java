/*
 * Drives the whole app as the system would, under Robolectric. start fakes Wi-Fi and makes binding
 * PlayService return a real service, created when first bound. It runs a thread that hands
 * networks on, then walks the screens through launch, which builds each named activity, stops the
 * one before, and follows screens that finish into the next. visible and texts walk the view tree,
 * keeping only shown views. show prints the screen reached and the last toast, and draws the decor
 * view to a PNG.
 */
package com.talriza.wifiplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.GuestNetTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

/**
 * README's start command: starts the app from the manifest's launcher activity, with the app's own
 * Application class, on a phone whose Wi-Fi is this machine (127.0.0.1). It taps through the first
 * start (guide, privacy consent, permissions) to the home screen, then creates a party
 * (-Dwifiplay.role=host, the default) or joins one (-Dwifiplay.role=guest), prints the texts of the
 * screen reached and the latest toast, and saves its picture to target/screens/ROLE.png.
 * -Dwifiplay.runSeconds=N keeps the app running N seconds more, so that a guest started in another
 * JVM can join the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the screen last launched, kept so the next launch can pause and stop it.
     */
    private ActivityController<? extends Activity> shown;

    @Test
    public void start() throws Exception {
        // Any value other than guest takes the host branch.
        String role = System.getProperty("wifiplay.role", "host");
        onWifi();
        // The first screen that binds the play service starts it, as the system does.
        shadowOf(app).grantPermissions("com.talriza.wifiplay.permission.ACCESS_PLAY_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class),
                new Binder() {
                    // Created on the first queryLocalInterface, so PlayService is set up only when
                    // some screen binds it, and every later bind gets the same control.
                    private IInterface control;

                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        if (control == null) {
                            // asInterface turns the real service's binder into the IPlayControl
                            // the screens call.
                            control = IPlayControl.Stub.asInterface(Robolectric.setupService(PlayService.class)
                                    .onBind(new Intent(app, PlayService.class)));
                        }
                        return control;
                    }
                });
        // The system hands the Wi-Fi network on to each network request, as long as the app runs.
        Thread system = new Thread(() -> GuestNetTest.handOnNetworks(app, () -> true));
        // Daemon, so this thread does not keep the JVM alive after the test ends.
        system.setDaemon(true);
        system.start();
        Activity screen = launch(launcherIntent());
        // First start: the guide's privacy page, the consent dialog, the permissions.
        if (screen.findViewById(R.id.pagers) != null) {
            ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.pagers)).setCurrentItem(1);
            idle();
            for (View button : visible(screen.getWindow().getDecorView(), R.id.btn_agree)) {
                button.performClick();
            }
            Dialog consent = ShadowDialog.getLatestDialog();
            consent.findViewById(R.id.mbtnOk).performClick();
            // The permissions the screen asked for are granted and reported back. new
            // int[asked.length] is all zeros, which is PERMISSION_GRANTED.
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            screen.onRequestPermissionsResult(100, asked, new int[asked.length]);
            screen = launch(shadowOf(app).getNextStartedActivity());
        }
        if ("guest".equals(role)) {
            // A party on this network shows up as a card; its Join joins it. Without one, the
            // guest screen opens to scan the party's code.
            java.util.List<View> join = visible(screen.getWindow().getDecorView(), R.id.join_btn);
            // At most 100 rounds of 100 ms (about 10 s). Each round advances real time and the
            // main looper's clock together, so both discovery threads and delayed posts make
            // progress.
            for (int i = 0; i < 100 && join.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                join = visible(screen.getWindow().getDecorView(), R.id.join_btn);
            }
            (join.isEmpty() ? screen.findViewById(R.id.joinPartyText) : join.get(0)).performClick();
        } else {
            screen.findViewById(R.id.createPartyText).performClick();
        }
        // Runs the click's posted work. A click that opens a party screen leaves an intent to
        // launch; otherwise the current screen stays the one shown.
        idle();
        Intent party = shadowOf(app).getNextStartedActivity();
        if (party != null) {
            screen = launch(party);
        }
        // Defaults to 2 s. The loop moves the looper clock 100 ms for each 100 ms of real time, so
        // timers and network threads stay in step.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wifiplay.runSeconds", 2);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        show(role, screen);
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that answers MAIN/LAUNCHER, as a launcher
        // would; get(0) throws if there is none.
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        return main.setClassName(app, launcher.name);
    }

    /** Starts the activity the intent names, as the system would, and follows where it goes on. */
    private Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
        if (shown != null) {
            // the screen left behind stops, as on a phone
            shown.pause().stop();
        }
        shown = started;
        Activity activity = started.get();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // If the screen finished during setup and started another, launch recurses until a screen
        // stays; otherwise the new screen is returned.
        return activity.isFinishing() && next != null ? launch(next) : activity;
    }

    private void onWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // the system's sticky news of the connection, which receivers get as they register
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // GPS is on, because joining waits for location to be enabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown views under root with the given id. */
    private static java.util.List<View> visible(View root, int id) {
        java.util.List<View> found = new java.util.ArrayList<>();
        // isShown requires the view and every ancestor to be visible, so hidden copies with the
        // same id are skipped.
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        // Recursion goes on below a match, so nested views with the same id are found too.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(visible(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view's whole subtree is left out of the printout.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void show(String role, Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen reached (" + role + "): " + screen.getClass().getSimpleName() + "\n");
        texts(root, out);
        out.append("Last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.print(out);
        // The size is at least 1×1, because createBitmap rejects zero sizes, which a view not yet
        // laid out reports.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + role + ".png");
        // Creates target/screens under the working directory if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
