/*
 * Batch helpers that change the visibility, enabled state, alpha and scale of Android views. Like
 * any View change, they belong on the UI thread.
 */
package com.talriza.wifiplay.utils;

import android.view.View;

import androidx.annotation.FloatRange;

public final class ViewUtils {

    /**
     * A one-argument call picks this overload over the varargs one, so the view must not be null.
     */
    public static void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * A null or empty array does nothing, but every element must be non-null, unlike in
     * setVisible, which skips null elements.
     */
    public static void setGone(View... views) {
        if (views == null || views.length <= 0) {
            return;
        }

        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void setVisible(View... views) {
        if (views == null || views.length <= 0) {
            return;
        }

        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null array throws, and so does a null element; an empty array does nothing.
     */
    public static void disableViews(View... views) {
        for (View view : views) {
            view.setEnabled(false);
        }
    }

    public static void enableViews(View... views) {
        for (View view : views) {
            view.setEnabled(true);
        }
    }

    public static void setInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public static void setAlpha(@FloatRange(from = 0f, to = 1f) float alpha, View... views) {
        if (views == null || views.length <= 0) {
            return;
        }

        // Out-of-range values are clamped: 1.5 becomes 1 and -0.2 becomes 0.
        if (alpha <= 0f) {
            alpha = 0f;
        }

        if (alpha >= 1f) {
            alpha = 1f;
        }

        for (View view : views) {
            if (view != null) {
                view.setAlpha(alpha);
            }
        }
    }

    public static void setScale(float scale, View... views) {
        if (views == null || views.length <= 0) {
            return;
        }

        // Only negative values are clamped, to 0. There is no upper bound, so 2.5 enlarges each
        // view to 250% on both axes.
        if (scale < 0f) {
            scale = 0f;
        }

        for (View view : views) {
            if (view != null) {
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }
}
