/*
 * Draws a three-dot overflow button that owns an Android PopupMenu and passes its item clicks to a
 * host Activity, Fragment or both. The popup is built only when setOnPopMenuListener is called, so
 * that call must come before setupOverflowMenuButton fills it with items and before a click can
 * show it. A click selects the view, and setSelected(true) runs showMenu, which prepares the menu
 * through the hosts, shows it and starts the dot animation. Dismissing the popup clears
 * menuShowing and deselects the view, which starts the closing animation. Dots are placed in
 * onLayout from the width cached by the first measure.
 */
package com.transsion.widgetslib.widget.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.PopupMenu;

import com.CircleDot;
import com.OverflowMenuAnimator;
import com.transsion.widgetslib.R;

import java.util.ArrayList;

//组件自已创建了一个PopupMenu
public class OverflowMenu extends View {

    /**
     * Read only by getWindowVisibleDisplayFrame to choose the shorter popup area; being static, it
     * is shared by every instance.
     */
    private static boolean multiWindowMode;//是否多屏幕
    private Activity activity;
    private PopupMenu popupMenu;//菜单
    private OverflowMenuAnimator controller;//专门处理动画的类
    private View.OnClickListener outClickListener;//其他按钮监听
    private ArrayList<CircleDot> items;//动画点
    public OnPopMenuListener popMenuListener;//菜单回调
    private Paint paint;
    private int overMenuColor = 0xFF606060;
    private int menuResId;//资源Id
    private int layoutDirection;
    /**
     * Measured width captured on the first measure only; later measures leave it unchanged, so
     * onLayout keeps centering the dots from that first value.
     */
    private int width;
    private Fragment fragment;
    /**
     * Set just before the popup shows and reset by its dismiss listener, so selecting again while
     * it is open does not show it twice.
     */
    private boolean menuShowing = false;//是否在显示
    private final Resources resources;//资源管理器
    private int itemHeight;//item高度

    public OverflowMenu(Context context) {
        this(context, null);
    }

    public OverflowMenu(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.OsPopupMenuStyle);
    }

    public OverflowMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * items starts empty here; it is handed to the animator through setMode in layoutMenu, and
     * onDraw draws whatever it holds.
     */
    public OverflowMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setClickable(true);
        setFocusable(true);
        resources = context.getResources();
        itemHeight = resources.getDimensionPixelSize(R.dimen.os_list_item_height_small);//获取item大小
        items = new ArrayList<>(3);//存放三个dot
        controller = new OverflowMenuAnimator(OverflowMenu.this);
        initPaint();
    }

    public PopupMenu getPopWindow(){
        return popupMenu;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(overMenuColor);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        // Shrinks the frame reported for this anchor. The bottom is raised by one shadow-button
        // size, and the top is pulled down to leave 4 item heights (landscape or multi-window) or
        // 6 (portrait). With bottom 2000, button 150 and item 100, portrait gives bottom 1850 and
        // top 1250. Nothing changes unless an activity is set and the view has a display.
        super.getWindowVisibleDisplayFrame(outRect);
        if (activity != null && getDisplay() != null && resources != null) {
            int buttonHeight = resources.getDimensionPixelSize(R.dimen.os_shadowbutton_width_height);//获取button大小
            outRect.bottom -= buttonHeight;
            if (multiWindowMode && outRect.bottom - outRect.top > 0) {//多屏模式下，如果bottom 和 top差大于0
                outRect.top = outRect.bottom - itemHeight * 4;
                return;
            }
            // Display rotations 1 and 3 (90 and 270 degrees) are odd, so an odd value means
            // landscape.
            if (getDisplay().getRotation() % 2 != 0) {//横屏的情况
                outRect.top = outRect.bottom - itemHeight * 4;//如果偏转角度不能被2整除
            } else {
                outRect.top = outRect.bottom - itemHeight * 6;//非横屏
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // layoutDirection holds the direction from the last layout, so a relayout happens only
        // when it flips, which lets layoutMenu recompute the dot mode.
        if (layoutDirection != newConfig.getLayoutDirection()) {
            requestLayout();//强制view重新layout，可以调用onLayout()
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation and drops the popup; after reattaching, showMenu does nothing until
        // setOnPopMenuListener builds a new popup.
        super.onDetachedFromWindow();
        controller.finishAnimation();
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupMenu = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CircleDot dot : items) {
            dot.draw(canvas, paint);//画点
        }
        if (controller.animationState == 4) {//点动画改变
            controller.animate();//动画
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutMenu(width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (width == 0) {
            width = getMeasuredWidth();
        }
    }

    @Override
    public boolean performClick() {//执行点击
        // If a standard click listener handled the click, stop there. Otherwise selecting opens
        // the menu through setSelected, a click sound plays and the outer listener is notified.
        // The click is reported as handled in every case.
        if (super.performClick()) {
            return true;
        }
        setSelected(true);//执行后，变色
        playSoundEffect(SoundEffectConstants.CLICK);
        if (outClickListener != null) {
            outClickListener.onClick(OverflowMenu.this);
        }
        return true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setEnabled(boolean enabled) {//设置是否可用
        super.setEnabled(enabled);
        if (!enabled) {
            // Clearing the top alpha bit roughly halves opacity, e.g. 0xFF606060 becomes
            // 0x7F606060; enabling restores the fixed default, not a color set earlier through
            // setOverMenuColor.
            setOverMenuColor(overMenuColor & 0x7FFFFFFF);//变成半透明颜色
        } else {
            setOverMenuColor(0xFF606060);//恢复默认颜色
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setOnPopMenuListener(OnPopMenuListener listener) {
        this.popMenuListener = listener;
        // Rebuilds the popup on every call, so items inflated earlier are lost unless
        // setupOverflowMenuButton runs afterwards.
        createPopupMenu(layoutDirection);//设置回调后就执行回调
    }

    @Deprecated//被弃用的方法
    public void setOutOnClickListener(OnClickListener listener) {
        this.outClickListener = listener;
    }

    public void setOverMenuColor(int color) {
        this.overMenuColor = color;
        paint.setColor(overMenuColor);//设置颜色
    }

    @Override
    public void setSelected(boolean selected) {//设置选中事件
        // Deselecting, which the dismiss listener does, starts the closing animation for the
        // current layout direction.
        super.setSelected(selected);
        if (selected) {//设置选中
            showMenu();
        } else {//设置释放
            controller.startAnimation(false, layoutDirection);
        }
    }

    private void layoutMenu(int width) {
        //设置中点xy相同
        controller.setCenter(width / 2, width / 2);
        layoutDirection = getLayoutDirection();
        controller.setMode(layoutDirection, items);//设置动画模式
    }

    public interface OnPopMenuListener {
        /**
         * PopupMenu创建后回调，可在此添加菜单内容
         */
        void onPopMenu();
    }

    /**
     * 通过Handler加载菜单资源
     *
     * @param menuResId
     */
    public void setupOverflowMenuButton(int menuResId) {//传入菜单布局的资源id
        this.menuResId = menuResId;
        // Inflation is posted to the handler rather than done inline; the handler ignores the
        // message while no popup exists, so the id takes effect only if setOnPopMenuListener ran
        // first.
        handler.sendEmptyMessage(2);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (popupMenu != null) {
                // Clearing first keeps repeated calls from appending duplicate items.
                popupMenu.getMenu().clear();//首先清空menu里的所有item
                popupMenu.inflate(menuResId);//填充menu的资源
            }
        }
    };

    private void createPopupMenu(int layoutDirection) {
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {//判断是否是阿拉伯等右向左布局
            popupMenu = new android.widget.PopupMenu(getContext(), this, 0, 0, com.transsion.widgetslib.R.style.OsPopupMenuStyle);
        } else {
            popupMenu = new android.widget.PopupMenu(getContext(), this, 0, 0, com.transsion.widgetslib.R.style.OsPopupMenuStyle);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {//菜单item点击后监听
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // When both hosts are set, both receive the item; returning false tells PopupMenu
                // this listener did not consume the click.
                if (activity != null) {
                    activity.onOptionsItemSelected(item);//activity会监听item事件
                }
                if (fragment != null) {
                    fragment.onOptionsItemSelected(item);
                }
                return false;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(android.widget.PopupMenu menu) {//menu消失
                menuShowing = false;
                setSelected(false);//未选中
            }
        });
        if (popMenuListener != null) {
            popMenuListener.onPopMenu();
        }
    }

    public void showMenu() {
        int[] location = new int[2];
        getLocationOnScreen(location);//获取按钮在屏幕上的位置
        // Refuses to open when the button's top edge lies in the upper third of the screen, e.g.
        // on a 2400-pixel display any y at or below 800 only logs a warning.
        if (location[1] <= (getResources().getDisplayMetrics().heightPixels) / 3) {//判断高度是否小于屏幕的三分之一
            Log.w("os_menu", "Warnging, screen in a error point!");
            return;
        }
        if (!menuShowing && popupMenu != null) {//采用两个标志位去判断，menu是否显示
            // A host is required because the menu is prepared through its onPrepareOptionsMenu;
            // without one this throws before anything is shown.
            if (activity == null && fragment == null) {//activity 和 fragment 没有设置，就抛异常
                throw new RuntimeException("Must provide a activity or fragment!");
            }
            if (activity != null) {
                activity.onPrepareOptionsMenu(popupMenu.getMenu());//preparemenu准备，传入menu
            }

            if (fragment != null) {
                fragment.onPrepareOptionsMenu(popupMenu.getMenu());
            }

            // Set before show so that the dismiss listener can reset it when the popup closes.
            menuShowing = true;
            popupMenu.show();
            controller.startAnimation(true, layoutDirection);
        }
    }

}
