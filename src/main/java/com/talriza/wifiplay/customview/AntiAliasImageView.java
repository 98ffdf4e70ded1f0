/*
 * Image view that forces smoothing on everything it draws.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AntiAliasImageView extends AppCompatImageView {

  public AntiAliasImageView(Context context) {
    super(context);
  }

  @Override
  public void draw(Canvas canvas) {
    // The draw filter adds the anti-alias and bitmap-filter flags to every paint used during this
    // draw, so it must be set before super.draw renders the image.
    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    super.draw(canvas);
  }

  public AntiAliasImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AntiAliasImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
