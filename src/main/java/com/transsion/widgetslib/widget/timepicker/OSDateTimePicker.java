/*
 * Holds a Calendar set to the current time when the picker is created, seven WheelView fields for
 * the date and time parts, and an optional date-change listener. Wheel background colours go
 * through one helper that passes over any wheel that is null. The listener receives this picker
 * and the calendar object.
 */
package com.transsion.widgetslib.widget.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.transsion.widgetslib.widget.timepicker.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class OSDateTimePicker extends LinearLayout {

    private Context context;
    private OnDateChangeListener dateChangeListener;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView secondWheel;
    private WheelView amPmWheel;


    /**
     * Created with the current date and time; listeners receive this same instance.
     */
    private Calendar calendar = Calendar.getInstance();

    public OSDateTimePicker(Context context) {
        super(context);
        new ArrayList<>();
        new ArrayList<>();
        this.context = context;
    }

    private void notifyDateChanged() {
        if (dateChangeListener != null) {
            dateChangeListener.onDateChanged(this, calendar);
        }
    }

    public OSDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ArrayList<>();
        new ArrayList<>();
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        dateChangeListener = listener;
        // Registering a listener reports the current calendar to it at once; passing null clears
        // the listener without a call.
        notifyDateChanged();
    }

    public void setWheelBackgroundColor(@ColorInt int color) {
        setWheelBackground(yearWheel, color);
        setWheelBackground(monthWheel, color);
        setWheelBackground(dayWheel, color);
        setWheelBackground(hourWheel, color);
        setWheelBackground(minuteWheel, color);
        setWheelBackground(secondWheel, color);
        setWheelBackground(amPmWheel, color);
    }

    public void setWheelBackgroundColorRes(@ColorRes int color) {
        // Resolves the colour resource to a colour value with ContextCompat, then applies it to
        // the wheels as setWheelBackgroundColor does.
        if (context != null) {
            setWheelBackgroundColor(ContextCompat.getColor(context, color));
        }
    }

    private void setWheelBackground(WheelView wheel, @ColorInt int color) {
        // Null wheels are skipped, so the colour can be set whether or not any wheel has been
        // created.
        if (wheel != null) {
            wheel.setWheelBackgroundColor(color);
        }
    }

    public interface OnDateChangeListener {
        void onDateChanged(OSDateTimePicker picker, Calendar calendar);
    }
}
