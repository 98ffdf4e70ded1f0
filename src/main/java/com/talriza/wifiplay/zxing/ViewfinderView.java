/*
 * Draws a barcode-scanner viewfinder over the camera preview: a dimmed mask around a frame
 * rectangle, then either a supplied bitmap or a border, corner marks, a moving scan line, a text
 * label and recent result points. The frame comes from frameWidth and frameHeight when they fit
 * the screen, otherwise from the CameraManager's framing rectangle, and nothing is drawn when
 * neither yields one. The scan line position is kept in scanLineY and scanLineLimit across frames,
 * and onDraw schedules the next redraw of the frame area every 20 ms to animate it. All draw
 * helpers share one Paint, so each sets its own color first.
 */
package com.talriza.wifiplay.zxing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.CameraManager;
import com.google.zxing.ResultPoint;
import com.talriza.wifiplay.R;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View {
    /**
     * Scan line state kept between frames; a zero in either field makes onDraw reset them to the
     * current frame's top and its bottom minus 10.
     */
    public int scanLineLimit = 0;
    public int scanLineY = 0;
    private final int borderColor;
    private final int cornerColor;
    private final float labelMargin;
    private final Paint paint;
    private final int laserColor;
    private final int maskColor;
    private final int pointColor;
    private final TextPaint textPaint;
    /**
     * Only consulted when the configured frame size is unusable; until it is set, such a view
     * draws nothing.
     */
    private CameraManager cameraManager;
    /**
     * When non-null it replaces the border, corners, laser, label and points, and no redraw is
     * scheduled.
     */
    private Bitmap frameBitmap;
    private int frameHeight;
    private LabelPosition labelPosition;
    private String labelText;
    private int labelTextColor;
    private float labelTextSize;
    /**
     * Points from the previous frame, drawn once more as smaller dots before being dropped.
     */
    private List<ResultPoint> lastPoints;
    /**
     * Screen size in pixels, read once in the constructor and used to check that the configured
     * frame fits.
     */
    private int screenHeight;
    private int frameWidth;
    private int screenWidth;
    private boolean showResultPoint;
    /**
     * Collects points for the next frame; drawResultPoints swaps it for a fresh list and moves the
     * old one into lastPoints.
     */
    private List<ResultPoint> resultPoints;

    public ViewfinderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Each attribute falls back to a color resource or a fixed size when absent from the
        // layout; the array is recycled only after the last read.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ViewfinderView);
        maskColor = typedArray.getColor(10, ContextCompat.getColor(context, 2131100099));
        borderColor = typedArray.getColor(1, ContextCompat.getColor(context, 2131100097));
        cornerColor = typedArray.getColor(0, ContextCompat.getColor(context, 2131100096));
        laserColor = typedArray.getColor(9, ContextCompat.getColor(context, 2131100098));
        pointColor = typedArray.getColor(11, ContextCompat.getColor(context, 2131100100));
        labelText = typedArray.getString(4);
        labelTextColor = typedArray.getColor(5, ContextCompat.getColor(context, 2131100101));
        // The defaults are 14 sp for the label text and 24 dp for its margin, converted to pixels
        // for the current display.
        labelTextSize = typedArray.getDimension(8, TypedValue.applyDimension(2, 14.0f, getResources().getDisplayMetrics()));
        labelMargin = typedArray.getDimension(7, TypedValue.applyDimension(1, 24.0f, getResources().getDisplayMetrics()));
        // An unknown position value falls back to TOP through fromValue.
        labelPosition = LabelPosition.fromValue(typedArray.getInt(6, 0));
        showResultPoint = typedArray.getBoolean(12, false);
        // Zero, the default, means no fixed frame, which makes onDraw use the CameraManager's
        // rectangle.
        frameWidth = typedArray.getDimensionPixelSize(3, 0);
        frameHeight = typedArray.getDimensionPixelSize(2, 0);
        typedArray.recycle();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        paint = new Paint(1);
        textPaint = new TextPaint(1);
        resultPoints = new ArrayList<>(5);
        lastPoints = null;
        screenWidth = getDisplayMetrics().widthPixels;
        screenHeight = getDisplayMetrics().heightPixels;
    }

    /**
     * Draws four L-shaped marks inside the frame's corners, each made of two bars 8 px thick and
     * 40 px long.
     */
    private void drawCorners(final Canvas canvas, final Rect rect) {
        paint.setColor(cornerColor);

        // Top-left corner
        canvas.drawRect(rect.left, rect.top, rect.left + 8, rect.top + 40, paint);
        canvas.drawRect(rect.left, rect.top, rect.left + 40, rect.top + 8, paint);

        // Top-right corner
        canvas.drawRect(rect.right - 8, rect.top, rect.right, rect.top + 40, paint);
        canvas.drawRect(rect.right - 40, rect.top, rect.right, rect.top + 8, paint);

        // Bottom-left corner
        canvas.drawRect(rect.left, rect.bottom - 8, rect.left + 40, rect.bottom, paint);
        canvas.drawRect(rect.left, rect.bottom - 40, rect.left + 8, rect.bottom, paint);

        // Bottom-right corner
        canvas.drawRect(rect.right - 8, rect.bottom - 40, rect.right, rect.bottom, paint);
        canvas.drawRect(rect.right - 40, rect.bottom - 8, rect.right, rect.bottom, paint);
    }

    /**
     * Draws a thin outline about 2 px wide; the +1 offsets reach the right and bottom edge pixels,
     * which Rect treats as exclusive.
     */
    private void drawFrameBorder(final Canvas canvas, final Rect rect) {
        paint.setColor(borderColor);

        // Draw the lines of the viewfinder
        canvas.drawRect(rect.left, rect.top, rect.right + 1, rect.top + 2, paint);
        canvas.drawRect(rect.left, rect.top + 2, rect.left + 2, rect.bottom - 1, paint);
        canvas.drawRect(rect.right - 1, rect.top, rect.right + 1, rect.bottom - 1, paint);
        canvas.drawRect(rect.left, rect.bottom - 1, rect.right + 1, rect.bottom + 1, paint);
    }


    /**
     * Points are drawn only if they fall inside the frame, edges included.
     */
    private void drawResultPoints(final Canvas canvas, final Rect rect) {
        if (!showResultPoint)
            return;
        final List<ResultPoint> currentPossible = resultPoints;
        final List<ResultPoint> currentLast = lastPoints;
        if (currentPossible.isEmpty()) {
            lastPoints = null;
        } else {
            // The list is replaced before drawing so that new points go into a fresh list while
            // the old one is iterated; an empty list clears lastPoints, so stale points vanish
            // after one frame.
            resultPoints = new ArrayList<>(5);
            lastPoints = currentPossible;
            paint.setAlpha(160);
            paint.setColor(pointColor);
            // Synchronizing on the list guards the iteration against writers that lock the same
            // list.
            synchronized (currentPossible) {
                for (final ResultPoint point : currentPossible) {
                    if (point.getX() >= rect.left && point.getX() <= rect.right &&
                            point.getY() >= rect.top && point.getY() <= rect.bottom) {
                        canvas.drawCircle(point.getX(), point.getY(), 8.0F, paint);
                    }
                }
            }
        }

        if (currentLast != null) {
            paint.setAlpha(80);
            paint.setColor(pointColor);
            synchronized (currentLast) {
                for (final ResultPoint point : currentLast) {
                    if (point.getX() >= rect.left && point.getX() <= rect.right &&
                            point.getY() >= rect.top && point.getY() <= rect.bottom) {
                        canvas.drawCircle(point.getX(), point.getY(), 4.0F, paint);
                    }
                }
            }
        }
    }

    /**
     * Draws a 10 px tall oval, inset 20 px from each side, whose shader fades vertically from a
     * translucent version of the laser color to the full color and is mirrored beyond that band.
     */
    private void drawLaser(final Canvas canvas, final Rect rect) {
        paint.setColor(laserColor);

        final LinearGradient linearGradient = new LinearGradient(
                rect.left,
                scanLineY,
                rect.left,
                scanLineY + 10,
                toTranslucentColor(laserColor),
                laserColor,
                Shader.TileMode.MIRROR
        );
        paint.setShader(linearGradient);

        if (scanLineY <= scanLineLimit) {
            canvas.drawOval(new RectF(rect.left + 20, scanLineY, rect.right - 20, scanLineY + 10), paint);

            scanLineY += 6;
        } else {
            scanLineY = rect.top;
        }

        // Clearing the shader keeps the gradient out of later draws that reuse paint.
        paint.setShader(null);
    }

    /**
     * The label is laid out at the canvas width and drawn with centered paint from the frame's
     * horizontal center; BOTTOM places it labelMargin below the frame, and TOP also subtracts the
     * layout height so its last line ends labelMargin above the frame.
     */
    private void drawLabel(final Canvas canvas, final Rect rect) {
        if (!TextUtils.isEmpty(labelText)) {
            textPaint.setColor(labelTextColor);
            textPaint.setTextSize(labelTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            final StaticLayout staticLayout = new StaticLayout(
                    labelText,
                    textPaint,
                    canvas.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F,
                    0.0F,
                    true
            );
            // Save and restore undo the translate so that later drawing keeps the original origin.
            canvas.save();
            if (labelPosition == LabelPosition.BOTTOM) {
                canvas.translate(rect.left + rect.width() / 2, rect.bottom + labelMargin);
                staticLayout.draw(canvas);
            } else {
                canvas.translate(rect.left + rect.width() / 2, rect.top - labelMargin - staticLayout.getHeight());
                staticLayout.draw(canvas);
            }
            canvas.restore();
        }
    }

    /**
     * Covers everything outside the frame with four rectangles: above, left, right and below; the
     * +1 offsets leave the frame's right and bottom edge pixels unmasked.
     */
    private void drawMask(final Canvas canvas, final Rect rect, final int width, final int height) {
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, rect.top, paint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, paint);
        canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, paint);
        canvas.drawRect(0, rect.bottom + 1, width, height, paint);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(final Canvas canvas) {
        Rect rect;
        // The fixed size is used only when both dimensions are positive and smaller than the
        // screen; e.g. a 600x600 frame on a 1080x1920 screen with no padding gives left
        // (1080-600)/2 = 240 and top (1920-600)/4 = 330.
        if (frameWidth > 0 &&
                frameWidth < screenWidth &&
                frameHeight > 0 &&
                frameHeight < screenHeight) {
            // Center the frame horizontally, a quarter of the free height below the top
            int left = (screenWidth - frameWidth) / 2 + getPaddingLeft() - getPaddingRight();
            int top = (screenHeight - frameHeight) / 4 - getPaddingBottom();
            rect = new Rect(left, top, frameWidth + left, frameHeight + top);
        } else {
            rect = cameraManager == null ?
                    null :
                    cameraManager.getFramingRect();
        }

        if (rect == null)
            return;

        // The first frame, or a reset of either field, anchors the scan line to this frame.
        if (scanLineY == 0 || scanLineLimit == 0) {
            scanLineY = rect.top;
            scanLineLimit = rect.bottom - 10;
        }

        drawMask(canvas, rect, canvas.getWidth(), canvas.getHeight());

        // A frame bitmap is drawn scaled into the frame and stops the animated path for this
        // frame.
        if (frameBitmap != null) {
            paint.setAlpha(160);
            canvas.drawBitmap(frameBitmap, null, rect, paint);
        } else {
            drawFrameBorder(canvas, rect);
            drawCorners(canvas, rect);
            drawLaser(canvas, rect);
            drawLabel(canvas, rect);
            drawResultPoints(canvas, rect);
            // Redraws after 20 ms, limited to the frame grown by 8 px on each side, which keeps
            // the laser moving.
            postInvalidateDelayed(
                    20,
                    rect.left - 8,
                    rect.top - 8,
                    rect.right + 8,
                    rect.bottom + 8
            );
        }
    }

    public void setCameraManager(final CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setLabelText(final String labelText) {
        this.labelText = labelText;
    }

    public void setLabelTextColor(final int color) {
        labelTextColor = color;
    }

    public void setLabelTextColorResource(@ColorRes final int color) {
        labelTextColor = ContextCompat.getColor(getContext(), color);
    }

    public void setLabelTextSize(final float labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    public void setShowResultPoint(final boolean showResultPoint) {
        this.showResultPoint = showResultPoint;
    }

    /**
     * Keeps the RGB part of the color and sets alpha to 0x20 by replacing the first two hex
     * digits; e.g. 0xFF00FF00 becomes "ff00ff00", then "2000ff00", parsed as 0x2000FF00.
     */
    public int toTranslucentColor(final int color) {
        return Integer.valueOf("20" + Integer.toHexString(color).substring(2), 16);
    }


    /**
     * Maps the integer layout attribute to the side of the frame where the label sits.
     */
    public enum LabelPosition {
        TOP(0),
        BOTTOM(1);

        private int mValue;

        LabelPosition(final int value) {
            this.mValue = value;
        }

        /**
         * Any value that matches no constant gives TOP.
         */
        private static LabelPosition fromValue(final int value) {
            for (LabelPosition possible : LabelPosition.values()) {
                if (possible.mValue == value) return possible;
            }
            return LabelPosition.TOP;
        }
    }
}
