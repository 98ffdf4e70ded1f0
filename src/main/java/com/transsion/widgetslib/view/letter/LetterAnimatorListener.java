/*
 * Animation update listener whose per-frame callback does nothing.
 */
package com.transsion.widgetslib.view.letter;

import android.animation.ValueAnimator;

class LetterAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    }
}
