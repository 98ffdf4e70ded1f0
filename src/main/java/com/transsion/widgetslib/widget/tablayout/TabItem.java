/*
 * Reads the text, icon and custom layout resource once, at construction, from the Material
 * library's TabItem attributes, and keeps them in final public fields.
 */
package com.transsion.widgetslib.widget.tablayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.R;

/**
 * A tab item declared in XML, holding the text, icon and custom layout
 * read from its attributes.
 */
public class TabItem extends View {

    public final CharSequence text;
    public final Drawable icon;
    public final int layoutResId;

    public TabItem(Context context) {
        this(context, null);
    }

    @SuppressWarnings("RestrictTo")
    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The warning is suppressed because TintTypedArray is restricted library API; the array is
        // recycled once the three values are read.
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TabItem);
        text = a.getText(R.styleable.TabItem_android_text);
        icon = a.getDrawable(R.styleable.TabItem_android_icon);
        // Zero when no custom layout is given.
        layoutResId = a.getResourceId(R.styleable.TabItem_android_layout, 0);
        a.recycle();
    }
}
