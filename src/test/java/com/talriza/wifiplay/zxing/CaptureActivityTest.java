/*
 * Checks that the guest scanner reads the host's round QR ticket from camera preview frames. The
 * scanner activity is built with Robolectric, and the fake preview surface's callbacks are fired
 * so that it opens the camera and starts previewing. The test then pins the preview size and hands
 * NV21 frames to the shadow camera. Results reach onScanResult through the main looper, so
 * awaitResults alternates sleeping with idling that looper until a result is recorded.
 */
package com.talriza.wifiplay.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.BitmapUtils;
import com.talriza.wifiplay.utils.CryptoUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's ticket QR code, as its round card shows it, read back by the scanner from camera
 * preview frames that the test hands Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
    /**
     * frameOf lays frames out by these sizes, and openScanner sets the same size on the camera, so
     * the two must stay equal.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** The guest's scanner screen, keeping what it reads. */
    public static class ScanScreen extends CaptureActivity {
        final List<Result> results = new ArrayList<>();

        @Override
        public int getLayoutId() {
            // This layout must hold R.id.preview_view, which openScanner looks up.
            return R.layout.activity_party_client;
        }

        @Override
        public void onScanResult(Result result) {
            results.add(result);
        }
    }

    private ScanScreen screen;
    private ShadowCamera camera;

    @Before
    public void openScanner() {
        screen = Robolectric.buildActivity(ScanScreen.class).setup().get();
        // The device brings up the preview surface, and its camera delivers 640x480 frames.
        SurfaceView preview = screen.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Iterating a copy keeps the loop valid if a callback registers or removes callbacks while
        // it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera device = screen.getCameraManager().getOpenCamera().getCamera();
        Camera.Parameters parameters = device.getParameters();
        // The size is forced after the scanner has configured the camera, so the decoder expects
        // frames of exactly WIDTH by HEIGHT.
        parameters.setPreviewSize(WIDTH, HEIGHT);
        device.setParameters(parameters);
        camera = shadowOf(device);
        // Fails early if the surface callbacks did not start the preview, before any frame is
        // sent.
        assertTrue(camera.isPreviewing());
    }

    /** An NV21 preview frame: the picture's luminance centred on white, then neutral colour. */
    private static byte[] frameOf(Bitmap picture) {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of that
        // size: 640*480 + 640*480/2 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        // Luminance starts white and chroma is 128 (no colour), so only the placed picture carries
        // any contrast.
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        // The picture must fit inside 640x480; for example, a 400-pixel-wide barcode gives left =
        // (640-400)/2 = 120.
        int left = (WIDTH - picture.getWidth()) / 2;
        int top = (HEIGHT - picture.getHeight()) / 2;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int pixel = picture.getPixel(x, y);
                // Integer BT.601 weights summing to 1000: black gives 0, white gives 255 and pure
                // red gives 76.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                frame[(top + y) * WIDTH + left + x] = (byte) luminance;
            }
        }
        return frame;
    }

    private static Bitmap pictureOf(BitMatrix matrix) {
        Bitmap picture = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // A set module becomes black, matching how the barcode is printed.
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    /** Runs the main looper until the scanner has handed over a result, for at most 10 s. */
    private List<Result> awaitResults() throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; the loop stops as soon as one result is
        // recorded.
        for (int i = 0; i < 500 && screen.results.isEmpty(); i++) {
            Thread.sleep(20);
            // Runs the tasks queued on the main looper, which is where the result is handed to
            // onScanResult.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen.results;
    }

    /** The host's ticket as its round card shows it. */
    private static Bitmap card() {
        return BitmapUtils.toRoundBitmap(BitmapUtils.createQrCodeBitmap("PartyNet", "secret-pass", "127.0.0.1",
                "2600:2000:2100:2400:40123", true));
    }

    @Test
    public void scannerReadsTheHostsTicketFromAFrame() throws Exception {
        Bitmap ticket = card();

        camera.invokePreviewCallback(frameOf(ticket));

        List<Result> results = awaitResults();
        assertEquals(1, results.size());
        JSONObject read = new JSONObject(results.get(0).getText());
        assertEquals("PartyNet", read.getString("ssid"));
        // The key travels encoded in the QR text, so it is compared after CryptoUtils decodes it.
        assertEquals("secret-pass", CryptoUtils.decodeString(read.getString("preSharedKey")));
        assertEquals("127.0.0.1", read.getString("serverIp"));
        assertEquals("2600:2000:2100:2400:40123", read.getString("Ports"));
    }

    @Test
    public void unreadableAndNonQrFramesAreNotHandedOn() throws Exception {
        byte[] noise = new byte[WIDTH * HEIGHT * 3 / 2];
        // The fixed seed makes the noise frame the same on every run.
        new java.util.Random(7).nextBytes(noise);
        // The Code 128 barcode carries the same ssid JSON, so only the format check at the end
        // shows that a one-dimensional code was not accepted.
        Bitmap barcode = pictureOf(new Code128Writer().encode("{\"ssid\":\"PartyNet\"}", BarcodeFormat.CODE_128, 400, 120));
        Bitmap ticket = card();

        camera.invokePreviewCallback(noise);
        camera.invokePreviewCallback(frameOf(barcode));
        // Scanning goes on, and the next good frame is read.
        camera.invokePreviewCallback(frameOf(ticket));

        List<Result> results = awaitResults();
        assertEquals(1, results.size());
        assertEquals(BarcodeFormat.QR_CODE, results.get(0).getBarcodeFormat());
        assertEquals("PartyNet", new JSONObject(results.get(0).getText()).getString("ssid"));
    }
}
