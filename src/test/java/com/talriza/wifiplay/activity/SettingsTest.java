/*
 * Drives the settings screen in Robolectric along two paths. With the host extra, its first row
 * opens the stereo screen. That screen's channel dialog changes the host's label and, through a
 * play service bound in-process, the channel the service reports for this device's uuid. Without
 * the extra, the same row opens the feedback screen, which caps pictures at four, refuses an empty
 * report, and uploads a picture and the issue text to a local feedback server found through a
 * system property. tearDown clears the controller singleton and that property so neither leaks
 * into the next test.
 */
package com.talriza.wifiplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.feedback.FeedbackActivity;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.DeviceRoleUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import feedbackserver.FeedbackServer;

/**
 * Settings: the stereo channel of a device, chosen and applied through the play service, and the
 * feedback sent with a picture to the feedback server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test a fresh directory for its pictures and for the server's files, deleted after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Resetting the shared singleton makes each test build its own controller. The property
        // must go too, or a later test would post to a server that has already stopped.
        PlayController.instance = null;
        System.clearProperty("wifiplay.feedbackServer");
    }

    /**
     * Runs the tasks already queued on the main looper. The dialog dismissal, label change and
     * toast checked after a call to this show only once that posted work has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches a view tree depth first for the first ListView, checking a view before its
     * children, and returns null when there is none. The loop condition ends at once on a view
     * that is not a ViewGroup.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private void openRow(SettingActivity settings, int position) {
        RecyclerView rows = settings.findViewById(R.id.setting_recycler_view);
        // A RecyclerView creates its row views only during layout. Without this measure and the
        // 1000 by 1000 layout, the view holder lookup would find nothing to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void stereoChannelIsChosenAndAppliedThroughTheService() throws Exception {
        // The permission is granted before binding because the service is guarded by it. The
        // service's real binder is then registered, so a bindService call for this component from
        // the stereo screen receives it in-process.
        shadowOf(app).grantPermissions("com.talriza.wifiplay.permission.ACCESS_PLAY_SERVICE");
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, PlayService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class), binder);

        // The host extra is what sends row 0 to the stereo screen; the feedback test opens the
        // same row without it and gets the feedback screen.
        Intent fromHost = new Intent(app, SettingActivity.class).putExtra("from_activity", "server_page");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, fromHost).setup().get();
        openRow(settings, 0);
        Intent stereo = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(StereoSetActivity.class.getName(), stereo.getComponent().getClassName());

        StereoSetActivity stereoScreen = Robolectric.buildActivity(StereoSetActivity.class, stereo).setup().get();
        idle();
        RecyclerView devices = stereoScreen.findViewById(R.id.player_connections_rv);
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 1000);
        // The first row is this phone, the host; it plays both channels at first.
        TextView hostChannel = devices.getChildAt(0).findViewById(R.id.player_stereo_name);
        assertEquals("Both channels", hostChannel.getText().toString());
        devices.getChildAt(0).findViewById(R.id.calibration_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView channels = listIn(dialog.getWindow().getDecorView());
        // The dialog offers three channel choices, and position 1 is the one that reads Left
        // channel afterwards.
        assertEquals(3, channels.getAdapter().getCount());
        channels.performItemClick(null, 1, 1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Left channel", hostChannel.getText().toString());
        String uuid = DeviceRoleUtils.getDeviceUuid(app);
        // The choice reaches the service: for this device's uuid, lookupSong on the binder now
        // gives 1, the position picked in the dialog.
        assertEquals(1, IPlayControl.Stub.asInterface(binder).lookupSong(uuid));

        stereoScreen.findViewById(R.id.backBtn).performClick();
        // Leaving through the back button hands the caller RESULT_OK with adjust set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(stereoScreen).getResultCode());
        assertTrue(shadowOf(stereoScreen).getResultIntent().getBooleanExtra("adjust", false));
    }

    /**
     * Writes a real 40 by 30 PNG into a fresh temp file. The NATIVE graphics mode of the tests
     * that use it makes these bytes decodable.
     */
    private File newPicture() throws IOException {
        File picture = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** The add tile takes no fifth picture: the counter reads at most "4/4". */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackTakesAtMostFourPictures() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup()
                .windowFocusChanged(true).get();
        File picture = newPicture();
        // Each pass taps the add tile, takes the picker intent it started and answers it with the
        // same file's uri, so four picks of one file fill all four slots.
        for (int i = 0; i < 4; i++) {
            feedback.findViewById(R.id.img_add_picture).performClick();
            Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
            shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        }
        assertEquals("4/4", ((TextView) feedback.findViewById(R.id.tv_image_count)).getText().toString());
        feedback.findViewById(R.id.img_add_picture).performClick();
        // A fifth tap starts no picker at all, so there is no intent to take.
        assertNull(shadowOf(feedback).getNextStartedActivityForResult());
    }

    /** In the start command's graphics mode, where decoding a picture reads its file descriptor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackWithAPictureIsSubmittedAndAnEmptyOneRefused() throws Exception {
        // Port 0 lets the system pick a free port. The server keeps what it receives in its own
        // temp folder, and the app finds it through the property.
        FeedbackServer server = new FeedbackServer(0, folder.newFolder("server"));
        System.setProperty("wifiplay.feedbackServer", server.url());
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            openRow(settings, 0);
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup()
                    .windowFocusChanged(true).get();

            // Submitting with no text and no picture is refused, so the screen stays open.
            feedback.findViewById(R.id.right_icon).performClick();
            assertFalse(feedback.isFinishing());

            File picture = newPicture();
            feedback.findViewById(R.id.img_add_picture).performClick();
            Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
            shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture)));
            assertEquals("1/4", ((TextView) feedback.findViewById(R.id.tv_image_count)).getText().toString());
            ((EditText) feedback.findViewById(R.id.edit_content)).setText("The song stops after a minute");
            ((EditText) feedback.findViewById(R.id.edit_contact)).setText("guest@example.com");
            // With a picture and text, submitting finishes the screen and, once queued work runs,
            // shows the submitted toast.
            feedback.findViewById(R.id.right_icon).performClick();
            assertTrue(feedback.isFinishing());
            idle();
            assertEquals(app.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());

            // The upload goes on after the screen has finished, so the test polls up to 250 times
            // at 20 ms intervals, about 5 s, until both files arrive.
            for (int i = 0; i < 250 && server.received().length < 2; i++) {
                Thread.sleep(20);
            }
            File[] received = server.received();
            assertEquals(2, received.length);
            // The first file is the picture, stored as JPEG. The issue text holds the content, the
            // contact and the stored picture's path.
            assertTrue(received[0].getName().endsWith(".jpeg"));
            String issue = new String(Files.readAllBytes(received[1].toPath()), StandardCharsets.UTF_8);
            assertTrue(issue.contains("The song stops after a minute"));
            assertTrue(issue.contains("guest@example.com"));
            assertTrue(issue.contains(received[0].getPath()));
        } finally {
            // Stopped in finally so the server's port closes even when an assertion fails.
            server.stop();
        }
    }
}
