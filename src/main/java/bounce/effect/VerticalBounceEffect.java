/*
 * Supplies the vertical axis for the bounce: the spring animates TRANSLATION_Y back to zero,
 * offsets become translationY, and fling velocity is read along y.
 */
package bounce.effect;

import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * vertical bounce
 *
 */
public class VerticalBounceEffect extends BounceEffect {
    @Override
    public float computeVelocity(VelocityTracker velocityTracker) {

        if (velocityTracker == null) {
            return 0;
        }
        // Units of 1000 give pixels per second, capped at ±2000; speeds below 500 count as zero,
        // so 1200 stays 1200 and -300 becomes 0.
        velocityTracker.computeCurrentVelocity(1000, 2000f);
        float velocity = velocityTracker.getYVelocity();

        if (Math.abs(velocity) < 500){
            velocity = 0;
        }
        return velocity;
    }

    @Override
    public void toggleSpring() {
        View target = this.target.getView();
        if (spring != null){
            spring.cancel();
            Log.d("BounceEffect", "cancel animator");
        }else {
            // Built only on the first call, and later calls just cancel it; a damping ratio of 1.2
            // is above 1, so the spring settles without overshoot.
            spring = new SpringAnimation(target, DynamicAnimation.TRANSLATION_Y);
            spring.setSpring(new SpringForce(0).setStiffness(400f)
                    .setDampingRatio(1.2f));
        }
    }

    @Override
    public void setOffset(View target, float limitOffset) {
        target.setTranslationY(limitOffset);
    }
}
