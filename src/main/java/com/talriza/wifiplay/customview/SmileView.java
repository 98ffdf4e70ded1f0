/*
 * A plain AppCompatImageView with only the layout-inflation constructor, so it is declared in XML
 * rather than built from a Context alone.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The guest's emoji button: a smile icon that opens the emoji panel when clicked.
 */
public class SmileView extends AppCompatImageView {

    public SmileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
