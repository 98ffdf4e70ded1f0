/*
 * Image view that paints a circular badge with an X in its top-right corner and treats a tap there
 * as a badge click. drawIcon runs after the image in onDraw and sizes the badge from the view
 * width. onTouch checks each ACTION_UP against a square covering the badge plus its offset, then
 * calls the listener or, if none is set, removes the view from its parent. The setters only store
 * values, which take effect on the next draw and touch.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * 带徽标的ImageView
 */
public class BadgeImageView extends AppCompatImageView implements View.OnTouchListener {

  /**
   * When false, drawIcon returns at once, but onTouch still checks the badge area.
   */
  private boolean showIcon;
  /**
   * Badge diameter as a share of the view width, so the badge scales with the width and ignores
   * the height.
   */
  private float iconSizeFraction;
  private float iconOffsetFromView;
  private float lineOffsetFromIcon;
  private float lineWidth;
  private int iconBackgroundColor;
  private int iconLineColor;

  private Paint paint;
  private OnBadgeClickListener onBadgeClickListener;


  public BadgeImageView(@NonNull Context context) {
    this(context, null);
  }

  public BadgeImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BadgeImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    showIcon = true;
    iconSizeFraction = 0.25f;
    iconOffsetFromView = 0;
    lineOffsetFromIcon = 2;
    lineWidth = 2f;
    iconBackgroundColor = Color.BLACK;
    iconLineColor = Color.WHITE;

    paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    setOnTouchListener(this);
  }

  private void drawIcon(Canvas canvas) {
    if (!showIcon) {
      return;
    }

    // Example: a 200-pixel-wide view with fraction 0.25 and offset 0 gives radius 25 and centre
    // (175, 25).
    float radius = getWidth() * iconSizeFraction / 2;
    float centerX = getWidth() - iconOffsetFromView - radius;
    float centerY = iconOffsetFromView + radius;

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(iconBackgroundColor);
    canvas.drawCircle(centerX, centerY, radius, paint);

    // Distance along each axis from the centre to the end of each arm of the X, which keeps the
    // arms inside the circle by lineOffsetFromIcon. With radius 25 and offset 2, delta is about
    // 16.3, so one arm runs from (158.7, 8.7) to (191.3, 41.3).
    float delta = (float) ((radius - lineOffsetFromIcon) * Math.sin(Math.toRadians(45)));
    float[] lines = new float[8];
    lines[0] = centerX - delta;
    lines[1] = centerY - delta;
    lines[2] = centerX + delta;
    lines[3] = centerY + delta;
    lines[4] = centerX - delta;
    lines[5] = centerY + delta;
    lines[6] = centerX + delta;
    lines[7] = centerY - delta;

    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(lineWidth);
    paint.setColor(iconLineColor);
    canvas.drawLines(lines, paint);
  }

  public int getIconBackgroundColor() {
    return iconBackgroundColor;
  }

  public int getIconLineColor() {
    return iconLineColor;
  }

  public float getIconOffsetFromView() {
    return iconOffsetFromView;
  }

  public float getIconSizeFraction() {
    return iconSizeFraction;
  }

  public float getLineOffsetFromIcon() {
    return lineOffsetFromIcon;
  }

  public float getLineWidth() {
    return lineWidth;
  }

  public OnBadgeClickListener getOnBadgeClickListener() {
    return onBadgeClickListener;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawIcon(canvas);
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // Only the release is tested, so a press that starts elsewhere and ends on the badge also
    // counts as a badge click.
    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
      // 点击范围为图标连同其外边距所占的边长
      float r = getWidth() * iconSizeFraction + iconOffsetFromView * 2;
      // 范围是右上角以(w-r,0)为起点，以(w,r)为终点的矩形范围
      boolean xOk = motionEvent.getX() >= getWidth() - r
          && motionEvent.getX() <= getWidth();
      boolean yOk = motionEvent.getY() >= 0
          && motionEvent.getY() <= 0 + r;
      // With the example sizes, r is 50, so releases with x from 150 to 200 and y from 0 to 50 hit
      // the badge.
      if (xOk && yOk) {
        Log.d("BadgeImageView", "onTouch ACTION_UP badge is Clicked");
        if (onBadgeClickListener != null) {
          onBadgeClickListener.onBadgeClick(motionEvent);
        } else {
          // 无点击处理时直接移除
          ((ViewGroup) getParent()).removeView(this);
        }
      } else {
        Log.d("BadgeImageView", "onTouch ACTION_UP badge no Clicked");
      }
    }
    // Returning true consumes every touch, so the view's own onTouchEvent, and with it any click
    // listener set on the view, does not run.
    return true;
  }

  public void setIconBackgroundColor(@ColorInt int iconBackgroundColor) {
    this.iconBackgroundColor = iconBackgroundColor;
  }

  public void setIconLineColor(@ColorInt int iconLineColor) {
    this.iconLineColor = iconLineColor;
  }

  public void setIconOffsetFromView(float iconOffsetFromView) {
    this.iconOffsetFromView = iconOffsetFromView;
  }

  public void setIconSizeFraction(float iconSizeFraction) {
    this.iconSizeFraction = iconSizeFraction;
  }

  public void setLineOffsetFromIcon(float lineOffsetFromIcon) {
    this.lineOffsetFromIcon = lineOffsetFromIcon;
  }

  public void setLineWidth(float lineWidth) {
    this.lineWidth = lineWidth;
  }

  public void setOnBadgeClickListener(OnBadgeClickListener onBadgeClickListener) {
    this.onBadgeClickListener = onBadgeClickListener;
  }

  public void setShowIcon(boolean showIcon) {
    this.showIcon = showIcon;
  }

  public interface OnBadgeClickListener {

    void onBadgeClick(MotionEvent motionEvent);

  }
}
