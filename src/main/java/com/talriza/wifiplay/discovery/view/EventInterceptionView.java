/*
 * Because onTouchEvent returns true, touches that reach this view end here and do not pass on to
 * views beneath it in the parent.
 */
package com.talriza.wifiplay.discovery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * View that consumes all touch events it receives.
 */
public class EventInterceptionView extends View {

    public EventInterceptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
