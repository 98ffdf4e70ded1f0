/*
 * Coordinator behaviour for an app bar that decides, gesture by gesture, whether nested scrolls
 * from a list may move the bar. onLayoutChild finds the list by its "recyclerView" tag and tracks
 * the bar's state through an offset listener. Each ACTION_DOWN records whether the list's first
 * item is fully visible and cancels any fling the base behaviour is running. The nested-scroll
 * callbacks pass through to the base behaviour only when the list is at its top or the bar is not
 * collapsed, and no non-touch scroll has blocked the gesture. onStopNestedScroll clears that
 * block.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.AppBarOffsetListener;
import com.google.android.material.appbar.AppBarLayout;
import com.talriza.wifiplay.utils.LogUtils;

import java.lang.reflect.Field;

public class AppBarLayoutBehavior extends AppBarLayout.Behavior {

  boolean isScrollBlocked;
  AppBarLayout appBarLayout;
  boolean isAtTop = false;
  AppBarOffsetListener.AppBarState appBarState = AppBarOffsetListener.AppBarState.EXPANDED;
  private View recyclerView;
  private boolean isNestedScrolling = false;

  /**
   * Locates the base behaviour's private scroller by reflection. It tries the field name
   * "mScroller" two superclasses up and, if that is absent, "scroller" three superclasses above
   * this class. If neither exists, the exception reaches the caller.
   */
  private Field getScrollerField() throws NoSuchFieldException {
    try {
      return getClass().getSuperclass().getSuperclass().getDeclaredField("mScroller");
    } catch (NoSuchFieldException e) {
      return AppBarLayoutBehavior.class.getSuperclass().getSuperclass().getSuperclass()
          .getDeclaredField("scroller");
    }
  }

  /**
   * Same two-step lookup for the private fling runnable, under "mFlingRunnable" or
   * "flingRunnable".
   */
  private Field getFlingRunnableField() throws NoSuchFieldException {
    try {
      return getClass().getSuperclass().getSuperclass().getDeclaredField("mFlingRunnable");
    } catch (NoSuchFieldException e) {
      return AppBarLayoutBehavior.class.getSuperclass().getSuperclass().getSuperclass()
          .getDeclaredField("flingRunnable");
    }
  }


  public AppBarLayoutBehavior() {
  }

  public AppBarLayoutBehavior(Context context, AttributeSet set) {
    super(context, set);
  }


  @Override
  public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child,
      MotionEvent ev) {
    // Recomputed on every event. A gesture is blocked while a non-touch (fling-driven) nested
    // scroll is still running, and the scroll callbacks then ignore it.
    isScrollBlocked = false;
    if (isNestedScrolling) {
      isScrollBlocked = true;
    }
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // 在这里去计算当前的滑动位置是否在顶部
      if (((RecyclerView) recyclerView).getLayoutManager() != null) {
        // Expects the tagged view to be a RecyclerView with a LinearLayoutManager. Position 0
        // being fully visible means the list is scrolled to its top.
        if (((LinearLayoutManager) ((RecyclerView) recyclerView).getLayoutManager())
            .findFirstCompletelyVisibleItemPosition() == 0) {
          isAtTop = true;
        } else {
          isAtTop = false;
        }
      }
      stopFling(child);
      // In the IDLE state the down event is intercepted, so the behaviour itself takes the rest of
      // the gesture.
      if (appBarState == AppBarOffsetListener.AppBarState.IDLE) {
        return true;
      }
    }

    return super.onInterceptTouchEvent(parent, child, ev);
  }

  @Override
  public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout child, int layoutDirection) {
    boolean b = super.onLayoutChild(parent, child, layoutDirection);

    if (recyclerView == null) {
      // Looked up once, on the first layout; onInterceptTouchEvent relies on it being set by then.
      recyclerView = parent.findViewWithTag("recyclerView");
    }
    if (appBarLayout == null) {
      appBarLayout = child;
      appBarLayout.addOnOffsetChangedListener(
          new AppBarOffsetListener() {

            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarState state) {
              LogUtils.logDebug("recyclerView", "state:" + state.name());
              // Cached state, read by every scroll gate in this class.
              appBarState = state;
            }
          });

    }
    return b;
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
      View target, int dx,
      int dy,
      int[] consumed, int type) {
    if (type == ViewCompat.TYPE_NON_TOUCH) {
      // Marks a fling in progress so the next intercepted touch event sets isScrollBlocked.
      isNestedScrolling = true;
    }
    if ((isAtTop || appBarState != AppBarOffsetListener.AppBarState.COLLAPSED)
        && !isScrollBlocked) {
      // 执行顶部滑动处理
      super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
      View directTargetChild, View target,
      int nestedScrollAxes, int type) {
    stopFling(child);
    // 列表在顶部或AppBar未折叠，且未被拦截时才开始嵌套滚动
    if ((isAtTop || appBarState != AppBarOffsetListener.AppBarState.COLLAPSED) && !isScrollBlocked) {
      return super
          .onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes,
              type);
    }

    return false;
  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout,
      View target, int dxConsumed,
      int dyConsumed, int dxUnconsumed, int dyUnconsumed,
      int type) {
    if ((isAtTop || appBarState != AppBarOffsetListener.AppBarState.COLLAPSED)
        && !isScrollBlocked) {
      super.onNestedScroll(coordinatorLayout, appBarLayout, target, dxConsumed, dyConsumed,
          dxUnconsumed, dyUnconsumed, type);
    }
  }

  @Override
  public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target,
      int type) {
    super.onStopNestedScroll(coordinatorLayout, abl, target, type);
    // Both flags are reset here so the next gesture starts unblocked.
    isNestedScrolling = false;
    isScrollBlocked = false;
  }

  /**
   * 停止fling的处理
   */
  private void stopFling(AppBarLayout child) {
    // Removes the base behaviour's pending fling runnable from the bar's queue and clears the
    // field, then aborts the scroller if it is still animating. Reflection failures are only
    // printed, which leaves any fling running.
    try {
      Field mFlingRunnable = getFlingRunnableField();
      Field mScroller = getScrollerField();
      mFlingRunnable.setAccessible(true);
      mScroller.setAccessible(true);
      Runnable mFlingRunnableObject = (Runnable) mFlingRunnable.get(this);
      OverScroller mScrollerObject = (OverScroller) mScroller.get(this);
      if (mFlingRunnableObject != null) {
        //如果flingRunnable不为空则需要停止掉列表的滑动
        LogUtils.logDebug("recyclerView", "存在flingRunnable");
        child.removeCallbacks(mFlingRunnableObject);
        mFlingRunnable.set(this, null);
      }
      if (mScrollerObject != null && !mScrollerObject.isFinished()) {
        mScrollerObject.abortAnimation();
      }
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }
}
