/*
 * A custom top bar container that opens a drop-down popup from its anchor child, with entries that
 * start ShareActivity and AboutActivity. onFinishInflate finds the anchor and hooks up its click,
 * onAttachedToWindow moves the bar below the status bar, and onConfigurationChanged copies the new
 * layout direction onto the anchor. The context passed to the constructor is kept, and it is used
 * for inflation, resources and starting activities.
 */
package com.talriza.wifiplay.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.ScreenUtils;

/**
 *
 * 顶部菜单布局，点击后弹出分享/关于菜单
 *
 */

public class MenuLayout extends ConstraintLayout{

    /**
     * Null until onFinishInflate runs, which is why onConfigurationChanged checks it.
     */
    private View anchorView;
    private Context context;

    public MenuLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        // The cast requires this view's parent to be a ConstraintLayout. The top margin becomes
        // the status bar height, and setLayoutParams pushes the changed params back so that a new
        // layout happens.
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();

        layoutParams.topMargin = ScreenUtils.getStatusBarHeight(context);
        setLayoutParams(layoutParams);
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (anchorView != null) {
            int layoutDirection = newConfig.getLayoutDirection();

            anchorView.setLayoutDirection(layoutDirection);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated children must include a view with id anchor, or setting the listener
        // throws.
        anchorView = findViewById(R.id.anchor);
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showPopupMenu(v);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every tap builds a new list and a new popup. Rows come from the menu string array, each one
     * drawn with the text_view layout, and the width is 200 dp as converted by ScreenUtils.dpToPx.
     */
    private void showPopupMenu(View anchor) {
        ListView listView = (ListView) LayoutInflater.from(context).
                inflate(R.layout.view_menu, null);

        listView.setAdapter(ArrayAdapter.createFromResource(context, R.array.menu, R.layout.text_view));

        PopupWindow popupWindow = new PopupWindow(context, null, 0, R.style.popupMenuStyle);

        popupWindow.setContentView(listView);
        popupWindow.setWidth(ScreenUtils.dpToPx(context, 200.0F));
        // With outside touch enabled, a tap outside the list closes the popup; otherwise it closes
        // only after a row is chosen.
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the menu array: 0 opens sharing, 1 opens the about
                // screen, and any other row only dismisses the popup. Reordering the array changes
                // which screen each row opens.
                if(position == 0){
                    Intent intent = new Intent(context, ShareActivity.class);

                    context.startActivity(intent);
                }else if (position==1){
                    Intent intent = new Intent(context, AboutActivity.class);
                    context.startActivity(intent);
                }
                popupWindow.dismiss();
            }
        });
    }

}
