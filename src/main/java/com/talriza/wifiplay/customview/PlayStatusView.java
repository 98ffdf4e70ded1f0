/*
 * Draws a round play/pause button: a filled circle with either a play triangle or two pause bars
 * on top. onSizeChanged derives all geometry from the smaller side, scaled from a 540-unit design,
 * so it must run before onDraw can produce a correctly placed icon. onDraw paints the circle and
 * then the icon through one shared Paint. setPlaying switches which icon is drawn.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

public class PlayStatusView extends View {

    private float centerX;
    private float centerY;
    private float radius;
    private float barWidth;
    private float barHeight;
    private float leftBarX;
    private float rightBarX;
    /**
     * Side length of the play triangle, also used as its vertical edge.
     */
    private float symbolSize;
    private PathEffect cornerPathEffect;

    /**
     * False shows the play triangle; true shows the pause bars.
     */
    private boolean playing = false;

    private @ColorInt int circleColor = Color.parseColor("#4CCEDE");
    private @ColorInt int symbolColor = 0xffffffff;

    /**
     * Reused by every draw call, so each draw step sets its own stroke width, style and color
     * rather than relying on earlier state.
     */
    private Paint paint = new Paint(7);
    private Path trianglePath = new Path();

    public PlayStatusView(Context context) {
        this(context, null);
    }

    public PlayStatusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayStatusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void drawCircle(Canvas canvas) {
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /**
     * Picks the icon from playing, drawing with geometry cached by onSizeChanged.
     */
    private void drawIcon(Canvas canvas) {
        if (playing) {
            paint.setStrokeWidth(barWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(symbolColor);
            paint.setStrokeCap(Paint.Cap.ROUND);

            canvas.drawLine(leftBarX, centerY - barHeight / 2, leftBarX, centerY + barHeight / 2, paint);
            canvas.drawLine(rightBarX, centerY - barHeight / 2, rightBarX, centerY + barHeight / 2, paint);

            // Ovals at both ends of each pause bar
            paint.setStrokeWidth(0);
            // Each oval is barWidth/1.1 wide and 1.2·barWidth tall, centred on a bar end; with
            // barWidth 36 that is about 32.7 by 43.2.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(leftBarX - barWidth / 2.2f, centerY - barHeight / 2 - barWidth * 0.6f, leftBarX + barWidth / 2.2f, centerY - barHeight / 2 + barWidth * 0.6f, paint);
            canvas.drawOval(leftBarX - barWidth / 2.2f, centerY + barHeight / 2 - barWidth * 0.6f, leftBarX + barWidth / 2.2f, centerY + barHeight / 2 + barWidth * 0.6f, paint);
            canvas.drawOval(rightBarX - barWidth / 2.2f, centerY - barHeight / 2 - barWidth * 0.6f, rightBarX + barWidth / 2.2f, centerY - barHeight / 2 + barWidth * 0.6f, paint);
            canvas.drawOval(rightBarX - barWidth / 2.2f, centerY + barHeight / 2 - barWidth * 0.6f, rightBarX + barWidth / 2.2f, centerY + barHeight / 2 + barWidth * 0.6f, paint);
        } else {
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(symbolColor);
            // Rounds the triangle's corners. The effect stays set on the shared paint after this
            // call.
            paint.setPathEffect(cornerPathEffect);
            canvas.drawPath(trianglePath, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is drawn first so the icon is painted over it.
        drawCircle(canvas);
        drawIcon(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2.0f;
        centerY = h / 2.0f;
        // The circle fits the smaller side, so it touches the edges only along that dimension.
        radius = Math.min(w, h) / 2.0f;

        // With a 540-pixel smaller side this is 223 pixels, and other sizes scale in proportion.
        symbolSize = Math.min(w, h) * 223.0f / 540.0f;

        // Equilateral play triangle with a vertical left edge
        trianglePath.reset();
        // At 540 pixels the vertical edge sits 66 left of centre, and the tip reaches 223·sin 60°
        // ≈ 193 to its right, about 127 right of centre.
        trianglePath.moveTo(centerX - Math.min(w, h) * 66.0f / 540.0f, centerY - symbolSize / 2);
        trianglePath.rLineTo(0, symbolSize);
        trianglePath.rLineTo((float) (symbolSize * Math.sin(Math.toRadians(60))), -symbolSize / 2);
        trianglePath.close();

        barHeight = Math.min(w, h) * 196.0f / 540.0f;
        leftBarX = centerX - Math.min(w, h) * 62.0f / 540.0f;
        // Mirrors the left bar about the horizontal centre, since w − (w/2 − d) = w/2 + d; at 540
        // pixels the bars sit 62 either side of centre.
        rightBarX = w - leftBarX;
        barWidth = Math.min(w, h) * 36.0f / 540.0f;

        // Corner radius of 20 pixels at a 540-pixel side, scaled with size.
        cornerPathEffect = new CornerPathEffect(Math.min(w, h) * 20.0f / 540.0f);

    }

    public void setPlaying(boolean playing) {
        // Redraws only when the state actually changes, so repeated calls with the same value cost
        // nothing.
        if (playing != this.playing) {
            this.playing = playing;
            invalidate();
        }
    }
}
