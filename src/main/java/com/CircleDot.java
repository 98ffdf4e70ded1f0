/*
 * A drawable dot. setCircle places its center and radius, setEnd stores a separate target point
 * that OverflowMenuAnimator moves it toward, and draw paints the circle with the caller's paint.
 */
package com;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleDot {
	public int x = 0;
	public int y = 0;

	public int endX = 0;
	public int endY = 0;

	public float radius = 0.0f;

	public void setEnd(int paramInt1, int paramInt2) {
		this.endX = paramInt1;
		this.endY = paramInt2;
	}

	@Override
	public String toString() {
		return "Point::x=" + this.x + ", y=" + this.y + ", x1=" + this.endX + ", y1=" + this.endY + ", radius="
				+ this.radius;
	}

	public void setCircle(int paramInt1, int paramInt2, float paramFloat) {
		this.x = paramInt1;
		this.y = paramInt2;
		this.radius = paramFloat;
	}

	public void draw(Canvas paramCanvas, Paint paramPaint) {
		paramCanvas.drawCircle(this.x, this.y, this.radius, paramPaint);
	}
}
