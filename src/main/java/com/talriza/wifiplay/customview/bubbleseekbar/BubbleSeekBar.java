/*
 * Draws a horizontal seek bar and turns touches into a float value between min and max. onDraw
 * maps values to x positions with toX, and onTouchEvent maps a touched x back with the inverse
 * formula; both work over the span from left() to right(). Touch handling, setProgress and drawing
 * share progress, isDragging and the listener, and every change calls invalidate so the next
 * onDraw shows it.
 */
package com.talriza.wifiplay.customview.bubbleseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talriza.wifiplay.R;

/**
 * The party screens' seek bar: a track with a secondary (received/decoded) part, the progress part
 * and a thumb that grows while dragged. Progress runs from min to max as a float.
 */
public class BubbleSeekBar extends View {
    /**
     * min and max come from XML attributes and never change after construction. max must differ
     * from min, since toX and onTouchEvent divide by their difference.
     */
    private float min;
    private float max;
    private float progress;
    private float secondaryProgress;
    private int trackSize;
    private int thumbRadius;
    private int thumbRadiusOnDragging;
    private int trackColor;
    private int secondTrackColor;
    private int progressColor;
    private boolean isDragging;
    private OnProgressChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar, defStyleAttr, 0);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        trackColor = a.getColor(R.styleable.BubbleSeekBar_bsb_track_color, Color.LTGRAY);
        secondTrackColor = a.getColor(R.styleable.BubbleSeekBar_bsb_second_track_color, Color.GRAY);
        progressColor = a.getColor(R.styleable.BubbleSeekBar_bsb_progress_color, Color.BLUE);
        a.recycle();
        progress = min;
        trackSize = MiuiUtils.dp2px(2);
        thumbRadius = MiuiUtils.dp2px(4);
        thumbRadiusOnDragging = MiuiUtils.dp2px(7);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the dragging thumb's diameter plus padding, so the enlarged thumb is
        // never clipped. resolveSize lets an exact or tighter parent size win.
        int height = thumbRadiusOnDragging * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float left() {
        // left() and right() are inset by the dragging radius so a thumb at either end stays
        // inside the view. For example, a width of 300 with no padding and a radius of 20 gives a
        // track from 20 to 280.
        return getPaddingLeft() + thumbRadiusOnDragging;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadiusOnDragging;
    }

    private float toX(float value) {
        // Linear map from value to x: with min 0, max 100 and a track of 20..280, value 50 gives
        // 20 + 260 * 0.5 = 150.
        return left() + (right() - left()) * (value - min) / (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(trackSize);
        paint.setColor(trackColor);
        canvas.drawLine(left(), y, right(), y, paint);
        paint.setColor(secondTrackColor);
        // Lines are drawn in the order track, secondary, progress, so each later one covers the
        // earlier. secondaryProgress is stored unclamped and only clamped here: 150 on a 0..100
        // bar fills the whole track.
        canvas.drawLine(left(), y, toX(Math.max(min, Math.min(secondaryProgress, max))), y, paint);
        float x = toX(progress);
        paint.setColor(progressColor);
        canvas.drawLine(left(), y, x, y, paint);
        canvas.drawCircle(x, y, isDragging ? thumbRadiusOnDragging : thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar, or one too narrow to have a track, takes no touches. The width check
        // also keeps the divisor in the progress formula from being zero.
        if (!isEnabled() || right() <= left()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the bar jumps to the touched point
            case MotionEvent.ACTION_MOVE:
                float x = Math.max(left(), Math.min(event.getX(), right()));
                // Inverse of toX: with a track of 20..280 on 0..100, a touch at x 150 gives 0 +
                // 100 * 130 / 260 = 50; the clamp above pins touches past either end at min or
                // max.
                progress = min + (max - min) * (x - left()) / (right() - left());
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, getProgress(), progress, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_UP keeps the value from the last DOWN or MOVE. Listeners then get
                // getProgressOnActionUp before getProgressOnFinally, and only touch ever produces
                // getProgressOnActionUp.
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                if (listener != null) {
                    listener.getProgressOnActionUp(this, getProgress(), progress);
                    listener.getProgressOnFinally(this, getProgress(), progress, true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public int getProgress() {
        // Rounds the float for callers that want an int: 49.5 gives 50 and 49.4 gives 49.
        return Math.round(progress);
    }

    public boolean isDragging() {
        return isDragging;
    }

    /**
     * The value is kept within min..max.
     */
    public void setProgress(float progress) {
        // For example, setProgress(120) on a 0..100 bar stores 100. The listener is told even when
        // the value did not change, with fromUser false, and gets no getProgressOnActionUp.
        this.progress = Math.max(min, Math.min(progress, max));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), this.progress, false);
            listener.getProgressOnFinally(this, getProgress(), this.progress, false);
        }
    }

    public void setSecondaryProgress(float secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        // Holds a single listener; a new call replaces the old one, and null turns reporting off.
        this.listener = listener;
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }
}
