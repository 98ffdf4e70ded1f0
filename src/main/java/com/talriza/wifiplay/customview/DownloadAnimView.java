/*
 * Draws a circular download icon that plays a timed sequence. An arrow slides down through a
 * filled circle one or more times, a ring then unwinds around the circle, and a check mark fades
 * in; after the end a static arrow shows again. startAnimation computes the phase boundaries and
 * starts one ObjectAnimator that drives the property totalAnimProgress from 0 to 1.
 * setTotalAnimProgress maps that value to a phase and its local 0..1 progress, and onDraw paints
 * only that phase. onSizeChanged derives every radius, stroke width and path from the view size.
 */
package com.talriza.wifiplay.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

public class DownloadAnimView extends View {

    /**
     * 动画执行完成之后的回调函数, 用来执行动画之后的操作.
     */
    public interface AnimationFinishListener {
        void onAnimationFinished();
    }

    // 主色, 默认背景和 Ring Color.
    private @ColorInt int primaryColor = Color.parseColor("#4CCEDE");
    // 第一段和第二段动画, 背景色, 和第三段, 完成后中间圆形背景色
    private @ColorInt int backgroundColor = primaryColor;
    // 进度 Ring Color.
    private @ColorInt int ringColor = backgroundColor;
    // 小箭头颜色
    private @ColorInt int foregroundColor = Color.WHITE;
    // Ring 的背景, 中间填充圆, circle animation, 占总画面的比例.
    private float circleRatio = 0.78f;

    /**
     * Shared by every draw method, so each one sets the colour, alpha, stroke and style it relies
     * on before drawing.
     */
    private Paint paint;

    // 整个动画的总进度, 0~1, 下面是所有动画的切分时间节点
    private float totalProgress;

    // 第一动画, 阶段, 下载动画的, 开始和结束位置,
    // 由于多个动画混合, 所以这里第一段动画的结束和第二段的开始, 是同一个时间点
    private float downloadPhaseEnd;
    // 下载的第一动画的进度
    private float downloadProgress;
    // 下载第一进度圈在进行中
    private boolean isDownloadPhase;
    // 下载时, 单循环动画的周期时间, 单位 ms
    private long downloadDurationMs = 800;
    // 第一动画, 循环的周期个数
    private int cycleCount = 1;


    // 第二动画的结束和开始, 事件节点
    private float ringPhaseEnd;
    // 第二动画的时长, 单位毫秒(ms).
    private long ringDurationMs = 800;

    /**
     * Local 0..1 progress of the ring phase: 0 draws the full circle and 1 an empty arc.
     */
    private float ringProgress;
    private boolean isRingPhase;

    private float circleRadius; // circle animation radius.
    private float ringRadius; // ring animation line center radius.
    private float ringStrokeWidth;
    private float checkWidth;
    private float checkHalfWidth;
    private float checkStrokeWidth;
    private float arrowHeight;
    private float arrowTravel; // arrow dot moving toward center animation max distance.
    private float arrowSegment; // arrow line length.
    private float diagonalFactor; // pythagoras theorem to factor length to diagonal length.

    /**
     * Duration of the check-mark phase, during which the mark also fades from transparent to
     * opaque.
     */
    private long completeDurationMs = 800;
    private float completeProgress;
    private boolean isCompletePhase;

    // 动画完成回调接口
    private AnimationFinishListener listener;

    private float centerX;
    private float centerY;
    private RectF ringRect;
    private float arrowTopY;
    private float arrowBottomY;

    private Path checkPath;
    private Path checkTipPath;
    private Path arrowTopPath;
    private Path arrowBottomPath;
    private ObjectAnimator progressAnimator;
    /**
     * Holds the save count returned by saveLayer or save in onDraw, so the canvas is restored to
     * exactly that depth.
     */
    private int savedLayerId;

    public DownloadAnimView(Context context) {
        this(context, null);
    }

    public DownloadAnimView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadAnimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // All drawing happens in a software layer; onDraw combines saveLayer with an SRC_IN
        // xfermode in the download phase.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        arrowBottomPath = new Path();
        arrowTopPath = new Path();
        checkPath = new Path();
        checkTipPath = new Path();
        // About 0.707. Multiplying a barb length by it gives the equal x and y offsets of a
        // 45-degree line, so each barb is arrowSegment long.
        diagonalFactor = (float) Math.sin(Math.toRadians(45));


        // The property name makes the animator call setTotalAnimProgress and getTotalAnimProgress
        // by reflection. Renaming those methods breaks the animation without a compile error.
        progressAnimator = ObjectAnimator.ofFloat(this, "totalAnimProgress", 0, 1);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("DownloadViewTag", "animator. onAnimationEnd.");
                // Clearing the flag makes onDraw fall through to the idle branch and draw the
                // static arrow. Cancel also delivers onAnimationEnd, so a restart through
                // startAnimation fires the listener first.
                isCompletePhase = false;
                postInvalidateOnAnimation();
                if (listener != null)
                    listener.onAnimationFinished();
            }
        });
    }

    private void drawArrowBottom(Canvas canvas) {
        paint.setColor(foregroundColor);
        paint.setAlpha(255);
        paint.setStrokeWidth(checkStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(arrowBottomPath, paint);
    }

    private void drawArrowTop(Canvas canvas) {
        paint.setColor(foregroundColor);
        paint.setAlpha(255);
        paint.setStrokeWidth(checkStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(arrowTopPath, paint);
    }

    private void drawBackground(Canvas canvas) {
        paint.setColor(backgroundColor);
        paint.setAlpha(255);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(centerX, centerY, circleRadius, paint);
    }

    private void drawCheck(Canvas canvas) {
        paint.setColor(foregroundColor);
        // Alpha follows completeProgress, so the check fades in; for example, 0.5 gives 127.
        paint.setAlpha((int) (255 * completeProgress));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(checkStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(checkPath, paint);

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        // The small tip triangle is filled with the same colour and alpha near the corner of the
        // stroked L.
        canvas.drawPath(checkTipPath, paint);
    }

    private void drawRing(Canvas canvas) {
        paint.setColor(ringColor);
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(ringStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // drawArc 第一个参数 圆圈的绘制位置, 第二个参数 绘制从哪里开始, 第三个参数 绘制扫过的角度, 第四个参数, false 为绘制圆弧但不绘制仲间, 
        canvas.drawArc(ringRect, 90 + (360 * ringProgress), (360 * (1 - ringProgress)), false, paint);
    }

    /**
     * 返回总动画的进度. 1表示全部完成, 0表示从0开始进行
     */
    public float getTotalAnimProgress() {
        return totalProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The flags set by updatePhase pick one branch, and the idle arrow is drawn when none is
        // set. In the download phase the arrow is drawn with SRC_IN into a layer holding only the
        // circle, so it shows only where it overlaps the circle.
        if (isDownloadPhase) {
            // 新建离屏图层, 供下面的 SRC_IN 混合使用
            savedLayerId = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

            // 绘制背景圆圈
            drawBackground(canvas);

            // 在上面进行绘画
            // 设置一下, PorterDuff.Mode.SRC_IN, 新画的东西, 叠加到老的画面, 都在同一个上, 并且显示新图形, not alpha
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // 绘画上面的箭头
            drawArrowTop(canvas);
            // 还原
            paint.setXfermode(null);

            // 还原 canvas 到刚进来的状态
            canvas.restoreToCount(savedLayerId);
        } else if (isRingPhase) {
            // 绘制背景圆圈
            drawBackground(canvas);
            // 绘画圆圈
            drawRing(canvas);
        } else if (isCompletePhase) {
            // 绘制背景圆圈
            drawBackground(canvas);

            // 储存到状态, 为了下面还原
            savedLayerId = canvas.save();

            // 平移画布
            canvas.translate(checkHalfWidth * 0.4f, 0);

            // 旋转画布的角度
            canvas.rotate(-45, centerX, centerY);

            // 绘画打勾
            drawCheck(canvas);

            // 还原到刚进来的状态
            canvas.restoreToCount(savedLayerId);
        } else {
            // 绘制背景圆圈
            drawBackground(canvas);

            // 绘画下面的箭头
            drawArrowBottom(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        centerX = width / 2f;
        centerY = height / 2f;

        // 圆圈占 78% 宽度
        circleRadius = Math.min(width, height) / 2f * circleRatio;
        // With circleRatio 0.78 and a 200 px square view, circleRadius = 78 and ringRadius = 100 ×
        // (1 − 0.055) = 94.5. Then ringStrokeWidth = (100 − 94.5) × 2 = 11, so the ring band spans
        // radius 89 to 100, the view edge.
        ringRadius = Math.min(width, height) / 2f * (1 - (1 - circleRatio) / 4);

        ringStrokeWidth = (Math.min(width, height) / 2f - ringRadius) * 2;
        // The arrow and check stroke is 86% of the ring stroke, about 9.46 px in that example.
        checkStrokeWidth = ringStrokeWidth * 0.86f;

        ringRect = new RectF(centerX - ringRadius, centerY - ringRadius,
                centerX + ringRadius, centerY + ringRadius);

        // 箭头默认长度为, 最小宽度的 circleRatio * 0.41
        arrowHeight = Math.min(width, height) * circleRatio * 0.41f;
        // 箭头2边放置的长度
        arrowSegment = 0.38f * arrowHeight;
        // 箭头的移动总距离, 圆圈的直径加上箭头的高度
        arrowTravel = circleRadius * 2 + arrowHeight;

        // 打勾的总宽度, 等于箭头的高度
        checkWidth = arrowHeight;
        // 打勾的半宽
        checkHalfWidth = checkWidth / 2;

        // The paths hold absolute coordinates, so they are rebuilt for the new center and sizes.
        // In the 200 px example arrowHeight ≈ 63.96, arrowSegment ≈ 24.3 and arrowTravel ≈ 219.96.
        updateArrowTop();
        updateArrowBottom();

        // The check is built as an L: from (cx − h, cy − h) down h to the corner, then right the
        // full width. onDraw rotates it −45 degrees about the center and shifts it right by 0.4 h
        // to make a tick.
        checkPath.reset();
        // 起点
        checkPath.moveTo(centerX - checkHalfWidth, centerY - checkHalfWidth);

        // 垂直下移 checkHalfWidth 的距离
        checkPath.rLineTo(0, checkHalfWidth);

        // 水平移到 checkWidth 的距离
        checkPath.rLineTo(checkWidth, 0);

        checkTipPath.reset();
        // The small triangle starts just inside the L's corner, offset by half the stroke width,
        // and its legs are one eighth of the stroke width.
        checkTipPath.moveTo(centerX - checkHalfWidth + checkStrokeWidth / 2 - 1, centerY - checkStrokeWidth / 2 + 1);
        checkTipPath.rLineTo(0, -checkStrokeWidth / 8);
        checkTipPath.rLineTo(checkStrokeWidth / 8, checkStrokeWidth / 8);
    }

    private void updateArrowBottom() {
        // 箭头居中, 尖端在圆心下方半个箭头高度处.
        arrowBottomY = centerY + arrowHeight / 2;
        arrowBottomPath.reset();
        arrowBottomPath.moveTo(centerX, arrowBottomY);
        arrowBottomPath.rLineTo(-arrowSegment * diagonalFactor, -arrowSegment * diagonalFactor);
        arrowBottomPath.moveTo(centerX, arrowBottomY);
        arrowBottomPath.rLineTo(arrowSegment * diagonalFactor, -arrowSegment * diagonalFactor);
        arrowBottomPath.moveTo(centerX, arrowBottomY);
        // 线的高度
        arrowBottomPath.rLineTo(0, -arrowHeight);
    }

    private void updateArrowTop() {
        // 箭头尖端的起点, 从圆圈的顶部开始, 随进度往下移动.
        arrowTopY = centerY - circleRadius - ringStrokeWidth / 2 + arrowTravel * downloadProgress;
        // In the 200 px example the tip starts at y = 100 − 78 − 5.5 = 16.5, just above the
        // circle. At progress 1 it reaches about 236.5, below the view.
        arrowTopPath.reset();
        arrowTopPath.moveTo(centerX, arrowTopY);
        arrowTopPath.rLineTo(-arrowSegment * diagonalFactor, -arrowSegment * diagonalFactor);
        arrowTopPath.moveTo(centerX, arrowTopY);
        arrowTopPath.rLineTo(arrowSegment * diagonalFactor, -arrowSegment * diagonalFactor);
        arrowTopPath.moveTo(centerX, arrowTopY);
        // 线的高度
        arrowTopPath.rLineTo(0, -arrowHeight);
    }

    /**
     * 设置三段式动画中最后的完成动画的进度, 0~1.
     **/
    public void setDownloadCompleteAnimProgress(float completeProgress) {
        this.completeProgress = completeProgress;
    }

    /**
     * 设置三段式动画中第一段动画的进度, 0~1.
     **/
    public void setDownloadingAnimProgress(float downloadProgress) {
        // 假设只有一个周期, 为 0 1, 假设 2 个周期, 为 0 0.5 1
        float perCycleInterval = 1 / (float) cycleCount;
        // Example with 2 cycles: the interval is 0.5, and input 0.6 gives 0.1 / 0.5 = 0.2, so the
        // arrow restarts from the top each cycle. An input of exactly 1 wraps to 0.
        float fixedProgress = downloadProgress % perCycleInterval / perCycleInterval;

        this.downloadProgress = fixedProgress;

        updateArrowTop();
    }

    /**
     * 设置动画完成调用函数
     **/
    public void setListener(AnimationFinishListener listener) {
        this.listener = listener;
    }

    /**
     * 设置三段式动画中第二段动画的进度, 0~1.
     **/
    public void setRingAnimProgress(float ringProgress) {
        this.ringProgress = ringProgress;
    }

    /**
     * 设置三段式动画总进度. 0~1.
     */
    public void setTotalAnimProgress(float progress) {
        this.totalProgress = progress;

        // The phase flags and local progress are updated before invalidate, so the next onDraw
        // sees a consistent state.
        updatePhase();

        invalidate();
    }

    private void updatePhase() {
        // Boundaries come from startAnimation. The comparisons use <=, so a value equal to a
        // boundary belongs to the earlier phase.
        if (totalProgress <= downloadPhaseEnd) {
            isRingPhase = false;
            isCompletePhase = false;
            isDownloadPhase = true;

            setDownloadingAnimProgress(totalProgress / downloadPhaseEnd);
        } else if (totalProgress <= ringPhaseEnd) {
            isDownloadPhase = false;
            isCompletePhase = false;
            isRingPhase = true;

            // With 2 cycles the phases end at 0.5 and 0.75, so a total of 0.6 gives ring progress
            // (0.6 − 0.5) / 0.25 = 0.4.
            float ringTotalProgress = ringPhaseEnd - downloadPhaseEnd;
            float ringElapsedProgress = totalProgress - downloadPhaseEnd;
            setRingAnimProgress(ringElapsedProgress / ringTotalProgress);
        } else {
            isDownloadPhase = false;
            isRingPhase = false;
            isCompletePhase = true;

            // A total of 0.875 in that example gives (0.875 − 0.75) / 0.25 = 0.5, a half-faded
            // check.
            float completeTotalProgress = 1 - ringPhaseEnd;
            float completeElapsedProgress = totalProgress - ringPhaseEnd;
            setDownloadCompleteAnimProgress(completeElapsedProgress / completeTotalProgress);
        }
    }

    public void startAnimation(@IntRange(from = 1) int downloadCycleCount) {
        // A running animator is cancelled before its boundaries and duration change, so the
        // sequence restarts from 0.
        if (progressAnimator.isRunning() || progressAnimator.isStarted()) {
            progressAnimator.cancel();
        }

        cycleCount = downloadCycleCount;

        // 总毫秒数要乘以周期个数
        long totalDuration = downloadDurationMs * cycleCount +
                ringDurationMs + completeDurationMs;

        // With the default 800 ms phases and 2 cycles the total is 3200 ms. That gives
        // downloadPhaseEnd = 1600 / 3200 = 0.5 and ringPhaseEnd = 2400 / 3200 = 0.75.
        downloadPhaseEnd = (downloadDurationMs * cycleCount) * 1.0f / totalDuration;
        ringPhaseEnd = (downloadDurationMs * cycleCount + ringDurationMs) * 1.0f / totalDuration;

        // Set the duration of the animation
        progressAnimator.setDuration(totalDuration);
        progressAnimator.start();
    }
}
