/*
 * Image button that paints a shadowed circle behind its normal image, filled with the background
 * tint's default color or left transparent when there is no tint. The constructor reads the shadow
 * radius and color from the osFloatButton attributes and sets up the paint. onSizeChanged sizes
 * the circle, onDraw paints it before the button, and multi-window mode shrinks both the measured
 * size and the shadow radius.
 */
package com.transsion.widgetslib.widget.actionbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.transsion.widgetslib.R;

@SuppressLint({"AppCompatCustomView"})
public class ShadowButton extends ImageButton {

    private Paint shadowPaint;
    private float shadowRadius;//阴影
    private float shadowPadding;//阴影间距
    private int drawSize;
    private int diameter;
    private boolean multiWindowMode;//双窗口
    private int shadowColor;//阴影颜色

    public ShadowButton(Context context) {
        this(context, null);
    }

    private void applyShadow(float radius, int color) {
        shadowPaint.setShadowLayer(radius, 0, radius, color);
    }//设置阴影：半径，x偏移，y偏移，color

    @Override
    protected void onDraw(Canvas canvas) {//画布
        //先绘制一个带阴影的圆，再绘制按钮本身
        canvas.drawCircle(diameter / 2, drawSize / 2, drawSize / 2, shadowPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes as given and ignores the image's own size; in multi-window mode both
        // are scaled to three quarters, e.g. 200x200 becomes 150x150.
        int width = MeasureSpec.getSize(widthMeasureSpec);//获取宽
        int height = MeasureSpec.getSize(heightMeasureSpec);//获取高
        if (multiWindowMode) {
            setMeasuredDimension((int) (width * 0.75f), (int) (height * 0.75));//设置测量大小
        } else {
            setMeasuredDimension(width, height);//设置测量大小
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            // drawSize is the circle's diameter: the view width minus shadowPadding on each side.
            // At density 2, width 112 minus 2*8 gives 96, a radius of 48. A zero width keeps the
            // previous values.
            diameter = w;
            drawSize = diameter;
            drawSize -= shadowPadding * 2;
        }
    }

    public ShadowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        shadowRadius = 3.0f * density;//阴影半径
        shadowPadding = 4.0f * density;//阴影预留宽度
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.osFloatButton, 0, 0);//自定义属性，获取视图分配的theme属性
        // The attribute, or the 3 dp default, is reduced by one dp; at density 2 the default 6
        // becomes 4.
        shadowRadius = a.getDimension(R.styleable.osFloatButton_fbshadowRadius, shadowRadius) - density;
        shadowColor = a.getColor(R.styleable.osFloatButton_fbshadowColor, 0x6603A9F4);//阴影颜色
        a.recycle();//回收typearray
        // Only an initial diameter; onSizeChanged replaces it once the view has a size.
        if (getBackground() != null) {
            drawSize = getBackground().getIntrinsicWidth();
        }
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);//默认使用软件画布
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);//抗锯齿
        if (getBackgroundTintList() != null) {
            shadowPaint.setColor(getBackgroundTintList().getDefaultColor());
        } else {
            shadowPaint.setColor(0);
        }
        //设置阴影半径和颜色
        applyShadow(shadowRadius, shadowColor);
    }

    public void setShadowRadius(float radius) {
        shadowRadius = radius;
        applyShadow(radius, shadowColor);
        invalidate();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        applyShadow(shadowRadius, color);
        invalidate();
    }

    public void setMultiWindowMode(boolean isMultiWindowMode) {//是否多窗口
        multiWindowMode = isMultiWindowMode;
        if (multiWindowMode) {
            // Each call with true scales the current radius by 0.75 again, so repeated calls keep
            // shrinking it; false leaves the radius unchanged.
            setShadowRadius(shadowRadius * 0.75f);
        }
        Log.i("os_fb", "FloatButton, setMultiWindowMode() isMultiWin=" + isMultiWindowMode);
        // Relayout so that onMeasure applies the new scaling.
        requestLayout();
    }

}
