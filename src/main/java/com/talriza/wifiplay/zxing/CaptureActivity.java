package com.talriza.wifiplay.zxing;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talriza.wifiplay.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The QR scanner screen that the guest's screen extends. The layout of getLayoutId shows the camera
 * preview in preview_view under the ViewfinderView. Preview frames are decoded one at a time on a
 * background thread, and the first QR code read goes to onScanResult on the main thread. No frame
 * is asked for after that until resumeScanning or restartScan.
 */
public abstract class CaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private ExecutorService decodeExecutor;
    private CameraManager cameraManager;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    /** Set by stopScanning: the camera stays closed until restartScan. */
    private volatile boolean stopped;
    /** Preview frames are decoded only while this is set. */
    private volatile boolean scanning = true;

    public abstract int getLayoutId();

    public abstract void onScanResult(Result result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        cameraManager = new CameraManager(getApplicationContext());
        ViewfinderView viewfinderView = findViewById(R.id.viewfinder_view);
        if (viewfinderView != null) {
            viewfinderView.setCameraManager(cameraManager);
        }
        SurfaceView surfaceView = findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        decodeExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            initCamera();
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        if (!hasSurface) {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        decodeExecutor.shutdownNow();
        super.onDestroy();
    }

    private void initCamera() {
        if (stopped || cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();
            requestFrame();
        } catch (IOException | RuntimeException e) {
            // No camera, or another app holds it: the screen stays without a preview.
            Log.w(TAG, "initCamera: " + e.getMessage());
        }
    }

    private void requestFrame() {
        if (scanning) {
            cameraManager.requestPreviewFrame(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!scanning || data == null) {
            return;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, size.width, size.height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!scanning) {
                            return;
                        }
                        if (result != null) {
                            onScanResult(result);
                        } else {
                            requestFrame();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads a QR code from the luminance (Y) plane of an NV21 preview frame, or gives null.
     */
    private Result decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Frames stop going to the decoder; the preview goes on.
     */
    public void pauseScanning() {
        scanning = false;
    }

    public void resumeScanning() {
        scanning = true;
        requestFrame();
    }

    /**
     * The scanner is no longer needed: no decoding and no preview, until restartScan.
     */
    public void stopScanning() {
        stopped = true;
        scanning = false;
        cameraManager.stopPreview();
    }

    /**
     * Starts the preview and the decoding again; callable from any thread.
     */
    public void restartScan() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopped = false;
                scanning = true;
                if (cameraManager.isOpen()) {
                    cameraManager.startPreview();
                    requestFrame();
                } else if (hasSurface) {
                    initCamera();
                }
            }
        });
    }

    public void releaseCamera() {
        cameraManager.closeDriver();
    }
}
