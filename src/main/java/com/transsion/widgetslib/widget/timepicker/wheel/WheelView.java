/*
 * A plain view whose only addition is setWheelBackgroundColor, which sets the view's background to
 * the given packed ARGB color.
 */
package com.transsion.widgetslib.widget.timepicker.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

/**
 * One wheel of OSDateTimePicker.
 */
public class WheelView extends View {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWheelBackgroundColor(@ColorInt int color) {
        setBackgroundColor(color);
    }
}
