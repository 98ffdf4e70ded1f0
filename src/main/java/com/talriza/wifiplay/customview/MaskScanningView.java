/*
 * Sets up a software-rendered view with two paints: a 5 px white outline paint and a paint whose
 * CLEAR transfer mode erases pixels. On each size change it converts fixed dp values to pixels
 * through ScreenUtils. These give frame margins, the half width and height of a 260 dp square
 * frame, and the view's horizontal center. Its onDraw draws only what View itself draws.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.talriza.wifiplay.utils.ScreenUtils;

public class MaskScanningView extends View {

    /**
     * Kept for the dp-to-pixel conversions in onSizeChanged.
     */
    private Context appContext;

    private Paint strokePaint;
    private Paint clearPaint;

    public MaskScanningView(Context context) {
        super(context);
        Color.argb(102, 0, 0, 0);
        appContext = context;
        initPaints();
    }

    public MaskScanningView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Color.argb(102, 0, 0, 0);
        appContext = context;
        initPaints();
    }

    public MaskScanningView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Color.argb(102, 0, 0, 0);
        appContext = context;
        initPaints();
    }

    public void setMaskColor(@ColorInt int color) {
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR sets every pixel covered by a shape drawn with this paint to fully transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int frameMarginLeft;
        int frameMarginTop;
        int frameMarginRight;

        frameMarginLeft = ScreenUtils.dpToPx(appContext, 108f);
        frameMarginTop = ScreenUtils.dpToPx(appContext, 108f);
        frameMarginRight = ScreenUtils.dpToPx(appContext, 260f);

        int centerX = w / 2;
        // Halves the pixel size of 260 dp; the integer division drops an odd pixel.
        int frameHalfWidth = ScreenUtils.dpToPx(appContext, 260f) / 2;
        int frameHalfHeight = ScreenUtils.dpToPx(appContext, 260f) / 2;
    }
}
