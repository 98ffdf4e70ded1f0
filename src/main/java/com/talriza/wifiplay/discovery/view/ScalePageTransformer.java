/*
 * Shrinks pages vertically by their squared distance from centre: v = ±1 gives scale 0.9, and v =
 * 0.5 gives 0.975.
 */
package com.talriza.wifiplay.discovery.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

class ScalePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float v) {
        float offset = Math.abs(v);
        view.setScaleY(1.0f - (float) (offset * offset * 0.1));
    }
}
