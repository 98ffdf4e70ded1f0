/*
 * Draws a tinted shadow image behind its children and pads itself so the children sit inside that
 * shadow. The constructor reads the radius, distance and colour attributes. Setting the colour
 * tints the shadow drawable and renders it into a bitmap, which dispatchDraw paints at the
 * top-left before the children. The bitmap's size is taken from the radius and distance stored at
 * that moment, so they must be set before the colour. Detaching recycles the bitmap and drops the
 * drawable, and attaching again reloads and re-renders them.
 */
package com.transsion.widgetslib.widget.shadow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.DialogUtils;
import com.transsion.widgetslib.R;

/**
 * 兼容阴影布局
 */
public class ShadowLayout extends FrameLayout {

    /**
     * Paint used both for drawing the shadow bitmap and as the hardware layer's paint.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shadowRadius;
    private float shadowDistance;
    private int shadowColor;
    private Bitmap shadowBitmap;
    private Drawable shadowDrawable;
    private Context context;

    public ShadowLayout(@NonNull Context context) {
        this(context, null);
    }

    public ShadowLayout(@NonNull Context context,
                        @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(@NonNull Context context,
                        @Nullable AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // ViewGroups skip their own drawing by default; clearing the flag keeps this view's draw
        // passes running without a background.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, shadowPaint);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShadowLayout);
        try {
            float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, getResources().getDisplayMetrics());
            setShadowRadius(a.getDimension(R.styleable.ShadowLayout_os_shadow_radius, defaultRadius));
            float defaultDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.3F, getResources().getDisplayMetrics());
            setShadowDistance(a.getDimension(R.styleable.ShadowLayout_os_shadow_distance, defaultDistance));
            shadowDrawable = context.getDrawable(R.drawable.img_shadow);
            // Colour is set last because rendering the bitmap uses the radius and distance stored
            // above. The default applies when the attribute is absent.
            setShadowColor(a.getColor(R.styleable.ShadowLayout_os_shadow_color, 0x80888888));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    private void updatePadding() {
        // Fractions are truncated: at density 3 the defaults give 30 + 9.9 = 39.9, so the padding
        // is 39 px on every side.
        int padding = (int) (shadowDistance + shadowRadius);
        setPadding(padding, padding, padding, padding);
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (shadowBitmap != null) {
            canvas.drawBitmap(shadowBitmap, 0F, 0F, shadowPaint);
        }
        super.dispatchDraw(canvas);
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        shadowDrawable.setTint(this.shadowColor);
        // The old bitmap is recycled before a new one replaces it, so each colour change frees the
        // previous pixels.
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
        }
        // The side length is twice the shadow extent plus the default button size, so the shadow
        // fits around the content on both sides.
        shadowBitmap = DialogUtils.drawableToBitmap(context, shadowDrawable,
                (int) ((shadowDistance + shadowRadius) * 2F
                        + context.getResources().getDimensionPixelSize(R.dimen.os_fab_default_size)));
        updatePadding();
    }

    public float getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowDistance(float shadowDistance) {
        this.shadowDistance = shadowDistance;
        updatePadding();
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    /**
     * Sets the shadow radius; values below 0.1 are raised to 0.1.
     */
    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = Math.max(0.1f, shadowRadius);
        // In the layout editor the padding update is skipped and only the stored radius changes.
        if (isInEditMode()) return;
        updatePadding();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null drawable means the layout was detached earlier; setShadowColor then rebuilds the
        // bitmap with the kept colour.
        if (shadowDrawable == null) {
            // Reload the drawable and rebuild the bitmap released when the layout was detached.
            shadowDrawable = context.getDrawable(R.drawable.img_shadow);
            setShadowColor(shadowColor);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
            shadowBitmap = null;
            shadowDrawable = null;
        }
    }
}
