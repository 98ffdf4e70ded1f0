/*
 * Animates a column of three dots beside a center point, with animationState at 4 while running, 2
 * after opening and 1 after closing. setCenter must come before setMode, which lays the dots out
 * into the caller's list and keeps that list. animate, startAnimation and finishAnimation read the
 * list, so they need setMode first. Each animate call moves dots 1 and 2 toward their end points
 * and invalidates the view. Once the duration has passed, setCirclePositions sets the next
 * targets.
 */
package com;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.transsion.widgetslib.R;

import java.util.ArrayList;

public class OverflowMenuAnimator {
	private int animationDuration = 300;
	private ArrayList<CircleDot> circles;
	public int animationState = 1;
	private long animationStartTime;

	/**
	 * Static, so every instance shares them and each constructor overwrites them.
	 */
	public static float circleRadius;
	public static int circleSize;
	public static int circleSpacing;

	private int currentMode = -1;
	private CircleDot firstDot;
	private CircleDot lastDot;
	private final Interpolator interpolator;
	private boolean isOpening = false;
	private int centerX;
	private int centerY;
	private CircleDot middleDot;
	private final View view;

	public OverflowMenuAnimator(View paramView) {
		this.view = paramView;
		this.interpolator = new AccelerateInterpolator();
		Resources resources = this.view.getResources();
		circleRadius = resources.getDimension(R.dimen.os_overflowmenu_circle_radiu);

		circleSpacing = (int) resources.getDimension(R.dimen.os_overflowmenu_circle_spacing);
		// Spacing plus one diameter; radius 3 and spacing 4 give 10.
		circleSize = (int) (circleSpacing + 2 * circleRadius);

		initCircles();
	}

	private void layoutCirclesRight(ArrayList<CircleDot> dotArrayList) {
		// The column sits circleSize right of center, with dots one step above, at and below
		// centerY at indices 0, 1 and 2.
		int i = this.centerX + this.circleSize;
		int j = this.centerY - this.circleSize;
		this.firstDot.setCircle(i, j, this.circleRadius);
		int k = this.centerY;
		this.middleDot.setCircle(i, k, this.circleRadius);
		int l = this.centerY + this.circleSize;
		this.lastDot.setCircle(i, l, this.circleRadius);
		this.middleDot.setEnd(j, j);
		this.lastDot.setEnd(k, k);
		dotArrayList.add(0, this.firstDot);
		dotArrayList.add(1, this.middleDot);
		dotArrayList.add(2, this.lastDot);
	}

	private void initCircles() {
		this.firstDot = new CircleDot();
		this.middleDot = new CircleDot();
		this.lastDot = new CircleDot();
	}

	public void setMode(int paramInt, ArrayList<CircleDot> paramArrayList) {
		// With an unchanged mode the list is only stored, not cleared or refilled. Mode 0 lays out
		// left and any other value right.
		if (this.currentMode != paramInt) {
			paramArrayList.clear();
			if (paramInt == 0) {
				layoutCirclesLeft(paramArrayList);
			} else {
				layoutCirclesRight(paramArrayList);
			}
		}
		this.circles = paramArrayList;
		this.currentMode = paramInt;
	}

	private void layoutCirclesLeft(ArrayList<CircleDot> dotArrayList) {
		int i = this.centerX - circleSize;
		this.firstDot.setCircle(i, this.centerY - this.circleSize, this.circleRadius);
		int j = this.centerY;
		this.middleDot.setCircle(i, j, this.circleRadius);
		int k = this.centerY + this.circleSize;
		this.lastDot.setCircle(i, k, this.circleRadius);
		this.middleDot.setEnd(k, i);
		this.lastDot.setEnd(j, j);
		dotArrayList.add(0, this.firstDot);
		dotArrayList.add(1, this.middleDot);
		dotArrayList.add(2, this.lastDot);
	}

	public void animate() {
		long l1 = AnimationUtils.currentAnimationTimeMillis();
		// Fraction of the 300 ms duration, clamped at 1. The default AccelerateInterpolator
		// squares it, so at 150 ms 0.5 becomes 0.25.
		float f = Math.min((l1 - this.animationStartTime) / (1.0F * this.animationDuration), 1.0F);
		float f2 = this.interpolator.getInterpolation(f);

		if (this.circles.size() < 3) {
			return;
		}

		// Each step starts where the last one left the dot, so it covers f2 of the remaining
		// distance. Going from x 0 toward 100, f2 0.25 gives 25, then f2 0.5 gives 62 after
		// truncation.
		CircleDot pos1 = this.circles.get(1);
		pos1.x = (int) (pos1.x + (pos1.endX - pos1.x) * f2);
		pos1.y = (int) (pos1.y + (pos1.endY - pos1.y) * f2);
		CircleDot pos2 = this.circles.get(2);
		pos2.x = (int) (pos2.x + (pos2.endX - pos2.x) * f2);
		pos2.y = (int) (pos2.y + (pos2.endY - pos2.y) * f2);
		view.invalidate();
		if (l1 - this.animationStartTime >= this.animationDuration) {
			setCirclePositions(pos1, pos2, 0);
		}
	}

	public void setCenter(int paramInt1, int paramInt2) {
		this.centerX = paramInt1;
		this.centerY = paramInt2;
	}

	public void startAnimation(boolean paramBoolean, int paramInt) {
		if (this.animationState == 4) {
			CircleDot localCircleDot1 = this.circles.get(1);
			CircleDot localCircleDot2 = this.circles.get(2);

			setCirclePositions(localCircleDot1, localCircleDot2, 1);
		}

		this.isOpening = paramBoolean;
		this.animationStartTime = AnimationUtils.currentAnimationTimeMillis();
		this.animationState = 4;
		animate();
	}

	public void finishAnimation() {
		if (this.animationState != 4) {
			return;
		}
		if (this.isOpening) {
			this.animationState = 2;
		} else {
			this.animationState = 1;
		}
		setCirclePositions(this.circles.get(1), this.circles.get(2), 0);
	}

	/**
	 * Sets targets and the settled state without moving any dot. Opening targets sit in the mode's
	 * column at centerY and one step below. Closing targets send dot 2 to the center.
	 */
	private void setCirclePositions(CircleDot first, CircleDot last, int curPos) {
		if (this.isOpening) {
			this.animationState = 2;
			if (this.currentMode == 0) {
				first.setEnd(this.centerX - this.circleSize, this.centerY);
				last.setEnd(this.centerX - this.circleSize, centerY + this.circleSize);
			} else {
				first.setEnd(this.centerX + circleSize, this.centerY);
				last.setEnd(this.centerX + circleSize, this.centerY + this.circleSize);
			}
		} else {
			this.animationState = 1;
			if (this.currentMode == 0) {
				first.setEnd(this.centerX + this.circleSize, this.centerY - this.circleSize);
				last.setEnd(this.centerX, this.centerY);
			} else {
				first.setEnd(this.centerX - this.circleSize, this.centerY - this.circleSize);
				last.setEnd(this.centerX, this.centerY);
			}
		}
		this.view.invalidate();
	}
}
