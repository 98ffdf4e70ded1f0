/*
 * Produces a bounded random drift for a float[2] animated value. Each evaluate call moves an
 * internal point, which starts at (0, 0), by a fixed step per axis, ignoring fraction and the
 * start and end values. Every 38 calls it draws a new direction and step for each axis, chosen so
 * that the next 38 steps keep the point within plus or minus the bound. The position lives in the
 * instance, so each animator needs its own evaluator.
 */
package com;

import android.animation.TypeEvaluator;

// 用于抖动的动画效果
public class JitterPathEvaluator implements TypeEvaluator<Object> {

  // 新的随机值是否增加x,y
  private Boolean directionX = null;
  private Boolean directionY = null;

  // x,y轴每次移动的随机步长
  private float stepX = -1f;
  private float stepY = -1f;

  /**
   * Calls made with the current steps; at 38 the steps are dropped and drawn again on the next
   * call.
   */
  private int stepCount = 0;

  private float maxBound;
  private float minBound;
  private float spread;

  private float posX = 0;
  private float posY = 0;

  private boolean searchingX = true;
  private boolean searchingY = true;

  private float targetX = -1f;
  private float targetY = -1f;

  /**
   * The sign of bound is ignored, and each 38-step run is chosen to end inside [-|bound|,
   * |bound|].
   */
  public JitterPathEvaluator(float bound, float spread) {
    this.maxBound = Math.abs(bound);
    this.minBound = -this.maxBound;
    this.spread = spread;
  }

  /**
   * Draws again until the run's end lands inside the bounds, and within 2 of a bound the direction
   * is forced inward. For example, with bound 10 and posX 9, x must decrease, and a step of 0.1
   * gives a target of 9 - 3.8 = 5.2, which is accepted.
   */
  private void chooseTargets() {
    searchingX = true;
    searchingY = true;

    targetX = -1f;
    targetY = -1f;

    while (searchingX) {
      if ((maxBound - posX) <= 2f) {
        directionX = false;
      } else if ((posX - minBound) <= 2f) {
        directionX = true;
      } else {
        directionX = Math.random() >= 0.5f;
      }

      stepX = -1f;
      while (stepX <= 0) {
        // Spread must be positive, or this draw never ends. Each try draws a fresh step.
        stepX = (float) (Math.random() * spread * 0.5f);
      }

      if (directionX) {
        targetX = posX + stepX * 38;
      } else {
        targetX = posX - stepX * 38;
      }

      if (targetX >= minBound && targetX <= maxBound) {
        searchingX = false;
        break;
      }
    }

    while (searchingY) {
      if ((maxBound - posY) <= 2f) {
        directionY = false;
      } else if ((posY - minBound) <= 2f) {
        directionY = true;
      } else {
        directionY = Math.random() >= 0.5f;
      }

      stepY = -1f;
      while (stepY <= 0) {
        stepY = (float) (Math.random() * spread * 0.5f);
      }

      if (directionY) {
        targetY = posY + stepY * 38;
      } else {
        targetY = posY - stepY * 38;
      }

      if (targetY >= minBound && targetY <= maxBound) {
        searchingY = false;
        break;
      }
    }
  }

  private void reset() {
    directionX = null;
    directionY = null;
    stepX = -1f;
    stepY = -1f;
    stepCount = 0;
  }

  /**
   * Returns a new array each call; a float[] return satisfies TypeEvaluator<Object>.
   */
  @Override
  public float[] evaluate(float fraction, Object startValue, Object endValue) {
    float[] result = new float[]{posX, posY};

    if (directionX == null || directionY == null) {
      chooseTargets();
    }

    if (directionX) {
      posX += stepX;
    } else {
      posX -= stepX;
    }

    if (directionY) {
      posY += stepY;
    } else {
      posY -= stepY;
    }

    stepCount++;

    if (stepCount >= 38) {
      reset();
    }

    result[0] = posX;
    result[1] = posY;

    return result;
  }
}
