/*
 * Owns one android.hardware.Camera behind synchronized methods, and the previewing field tracks
 * whether the preview runs. Call openDriver with a surface, then startPreview, then
 * requestPreviewFrame for each frame wanted. closeDriver stops the preview before releasing the
 * camera, and a later openDriver opens the camera again. The framing rect is worked out once from
 * the display size and stays cached, even across close and reopen.
 */
package com;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The scanner's camera: opens the back camera onto the preview surface, runs the preview and hands
 * single preview frames to a callback. The framing rect is the centred square of the screen that
 * the scanner overlay frames.
 */
public class CameraManager {
    private final Context context;
    /**
     * Null while the camera is closed. Every method that touches the camera checks this first, so
     * calls made out of order do nothing and do not fail.
     */
    private OpenCamera openCamera;
    private boolean previewing;
    private Rect framingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera on first use and shows its preview on holder, turned for a portrait screen.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (openCamera == null) {
            // Camera.open with no argument takes the first back-facing camera and returns null
            // when there is none. That null becomes an IOException here.
            Camera camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
            openCamera = new OpenCamera(camera);
        }
        // Runs on every call, so a new surface can be attached to a camera that is already open.
        openCamera.getCamera().setPreviewDisplay(holder);
        // Always a fixed 90 degrees; the current screen rotation is never read.
        openCamera.getCamera().setDisplayOrientation(90);
    }

    public synchronized boolean isOpen() {
        return openCamera != null;
    }

    public synchronized void closeDriver() {
        if (openCamera != null) {
            // The preview must stop before release, and stopPreview also clears any pending frame
            // callback.
            stopPreview();
            openCamera.getCamera().release();
            openCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (openCamera != null && !previewing) {
            openCamera.getCamera().startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (openCamera != null && previewing) {
            // The one-shot callback is cleared first, so no frame reaches a callback after the
            // preview has ended.
            openCamera.getCamera().setOneShotPreviewCallback(null);
            openCamera.getCamera().stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to callback, once.
     */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        // Without a running preview the request is dropped and the callback never fires. Callers
        // must ask again after startPreview.
        if (openCamera != null && previewing) {
            openCamera.getCamera().setOneShotPreviewCallback(callback);
        }
    }

    /**
     * A centred square of five eighths of the shorter screen side, or null while no camera is open.
     */
    public synchronized Rect getFramingRect() {
        if (openCamera == null) {
            return null;
        }
        // Cached after the first call, so a later change of size or orientation does not move it.
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Example: 1080x1920 gives a side of 1080*5/8 = 675, left (1080-675)/2 = 202 and top
            // (1920-675)/2 = 622, because integer division rounds down.
            int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - size) / 2;
            int top = (metrics.heightPixels - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    public synchronized OpenCamera getOpenCamera() {
        return openCamera;
    }

    public static final class OpenCamera {
        private final Camera camera;

        OpenCamera(Camera camera) {
            this.camera = camera;
        }

        public Camera getCamera() {
            return camera;
        }
    }
}
