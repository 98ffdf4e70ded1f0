/*
 * Extends the Material tab strip with one switch. A first-level row gets a zero-height selection
 * indicator, and any other row gets an indicator twice the foot-bar line height, in pixels for the
 * current density.
 */
package com.transsion.widgetslib.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip inside OSTabLayout. A first-level tab row shows no selection indicator, as its
 * OSTabLayout shows no underline.
 */
public class TabLayout extends com.google.android.material.tabs.TabLayout {

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstLevelTab(boolean firstLevel) {
        setSelectedTabIndicatorHeight(firstLevel ? 0 : getResources().getDimensionPixelSize(
                com.transsion.widgetslib.R.dimen.os_foot_bar_line_height) * 2);
    }
}
