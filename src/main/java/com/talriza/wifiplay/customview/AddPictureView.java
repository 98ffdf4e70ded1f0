/*
 * Draws an outlined rounded rectangle with a plus sign centred in the view, all with one stroke
 * paint. onSizeChanged records the size, derives the cross length from the smaller side times
 * centerAddPercent, and fills crossLines, which onDraw then renders. setCenterAddPercent repeats
 * that derivation using the stored size.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.talriza.wifiplay.utils.ScreenUtils;

public class AddPictureView extends View {

  private float viewWidth;
  private float viewHeight;

  private int lineColor = Color.parseColor("#4CCEDE");
  private float strokeWidth = ScreenUtils.dpToPx(getContext(), 1.33f);
  /**
   * Half the stroke width. It insets the rectangle so that the stroke, which is centred on its
   * path, is not clipped at the view edges.
   */
  private float strokeOffset = strokeWidth / 2;
  private float cornerRadius = 6f;


  private float centerAddPercent = 0.2857f;
  private float crossLength = 0;
  private float[] crossLines;


  private Paint paint;

  public AddPictureView(Context context) {
    this(context, null);
  }

  public AddPictureView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AddPictureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Starts empty so drawLines draws nothing until onSizeChanged supplies coordinates.
    crossLines = new float[0];
    initPaint();
  }

  private void initPaint() {
    paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    paint.setColor(lineColor);
    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  private void computeCrossLines() {
    // Holds two segments of four floats each (x0, y0, x1, y1): a horizontal one, then a vertical
    // one, both centred. For a 140 by 140 view with the default 0.2857, crossLength is 40, so the
    // horizontal segment runs from (50, 70) to (90, 70).
    crossLines = new float[8];
    crossLines[0] = viewWidth / 2 - crossLength / 2;
    crossLines[1] = viewHeight / 2;
    crossLines[2] = viewWidth / 2 + crossLength / 2;
    crossLines[3] = viewHeight / 2;

    crossLines[4] = viewWidth / 2;
    crossLines[5] = viewHeight / 2 - crossLength / 2;
    crossLines[6] = viewWidth / 2;
    crossLines[7] = viewHeight / 2 + crossLength / 2;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.drawRoundRect(strokeOffset, strokeOffset,
        viewWidth - strokeOffset, viewWidth - strokeOffset,
        cornerRadius, cornerRadius,
        paint);
    canvas.drawLines(crossLines, paint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = getMeasuredWidth();
    viewHeight = getMeasuredHeight();

    crossLength = Math.min(viewWidth, viewHeight) * centerAddPercent;
    computeCrossLines();
  }

  public void setCenterAddPercent(float centerAddPercent) {
    this.centerAddPercent = centerAddPercent;
    crossLength = Math.min(viewWidth, viewHeight) * centerAddPercent;
    computeCrossLines();
  }
}
