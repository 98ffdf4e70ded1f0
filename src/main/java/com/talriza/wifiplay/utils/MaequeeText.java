/*
 * A text view that always reports itself as focused, so a marquee-ellipsized line keeps scrolling
 * without holding real focus.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MaequeeText extends androidx.appcompat.widget.AppCompatTextView {

    public MaequeeText(Context context) {
        super(context);
    }

    public MaequeeText(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public MaequeeText(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns true regardless of the view's actual focus state.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
