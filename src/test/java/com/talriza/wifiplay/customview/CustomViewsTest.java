/*
 * Drives three custom views through Robolectric with hand-built touch events and layout passes,
 * and checks what each view reports. The two static helpers are used in a fixed order: layout
 * sizes and places a view first, so the coordinates that touch sends next are view-local and land
 * where the assertions expect. The seek bar test records every listener callback as a string, so
 * one assertion checks both the order of the callbacks and their arguments. The app bar test
 * changes the scroll position and re-lays out each time before asking the behavior whether a
 * nested scroll may start.
 */
package com.talriza.wifiplay.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.customview.bubbleseekbar.BubbleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The views the party and feedback screens use: the progress bar's drag and set paths, and the
 * picture tile's remove badge.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Builds a single-pointer event with equal down and event times and no meta state, sends it
     * through the view's normal touch path, then recycles it back to the pool, so the event must
     * not be kept after this returns.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * EXACTLY specs force the view to the given size whatever its own measuring would ask for, and
     * laying it out at the origin gives it bounds of 0..width by 0..height, e.g. 1000 by 100 for
     * the seek bar.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void seekBarReportsDragsAndSetValuesWithinItsXmlRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only bsb_max comes from the attribute set, so every other attribute keeps the view's
        // default; the first assertion checks that this XML maximum was read.
        BubbleSeekBar bar = new BubbleSeekBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bsb_max, "500").build());
        // The bar gets a parent before layout, as it would have inside a screen.
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(bar);
        layout(bar, 1000, 100);
        // Each callback appends one string, so the list's toString gives the whole sequence, e.g.
        // "[changed 250 true, up 250, finally 250 true]".
        final List<String> calls = new ArrayList<>();
        bar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
                calls.add("changed " + progress + " " + fromUser);
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat) {
                calls.add("up " + progress);
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
                calls.add("finally " + progress + " " + fromUser);
            }
        });

        assertEquals(500f, bar.getMax(), 0f);
        // A press at x 500 on the 1000-pixel bar is expected to map to 250, half of the maximum
        // 500, and dragging starts on the press, before any release.
        touch(bar, MotionEvent.ACTION_DOWN, 500, 50);
        assertTrue(bar.isDragging());
        // The release gives, in order, a user change, the action-up value and the final value, all
        // at 250.
        touch(bar, MotionEvent.ACTION_UP, 500, 50);
        assertEquals("[changed 250 true, up 250, finally 250 true]", calls.toString());

        calls.clear();
        // A value above the maximum is expected to clamp to 500, reported with fromUser false and
        // without the action-up callback, which only a release produces.
        bar.setProgress(900f);
        assertEquals("[changed 500 false, finally 500 false]", calls.toString());

        calls.clear();
        // Once the bar is disabled, a press produces no callback at all.
        bar.setEnabled(false);
        touch(bar, MotionEvent.ACTION_DOWN, 100, 50);
        assertEquals("[]", calls.toString());
    }

    @Test
    public void badgeCornerTapRemovesOnlyThroughTheCorner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The badge needs a parent first, because a corner tap removes it from that parent.
        BadgeImageView badge = new BadgeImageView(activity);
        parent.addView(badge);
        layout(badge, 200, 200);
        final List<MotionEvent> clicks = new ArrayList<>();

        // With no listener a corner tap removes the tile from its parent.
        touch(badge, MotionEvent.ACTION_UP, 100, 150);
        // On the 200-pixel tile, a tap at (100,150) is away from the corner and the tile keeps its
        // parent; the tap at (190,10), near the top-right corner, detaches it.
        assertEquals(parent, badge.getParent());
        touch(badge, MotionEvent.ACTION_UP, 190, 10);
        assertNull(badge.getParent());

        // The tile is added back for the listener case: with a listener set, the corner tap is
        // handed to the listener as its event and the tile stays in place.
        parent.addView(badge);
        badge.setOnBadgeClickListener(clicks::add);
        touch(badge, MotionEvent.ACTION_UP, 190, 10);
        assertEquals(1, clicks.size());
        assertEquals(parent, badge.getParent());
    }

    @Test
    public void appBarFollowsTheListOnlyAtTheListTopOrWhileNotCollapsed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        AppBarLayout appBar = new AppBarLayout(activity);
        View header = new View(activity);
        // The header's SCROLL flag lets the app bar scroll away with the content, which collapsing
        // needs.
        AppBarLayout.LayoutParams headerParams = new AppBarLayout.LayoutParams(-1, 300);
        headerParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        appBar.addView(header, headerParams);
        AppBarLayoutBehavior behavior = new AppBarLayoutBehavior();
        CoordinatorLayout.LayoutParams barParams = new CoordinatorLayout.LayoutParams(-1, -2);
        // The behavior under test is attached through layout params, so the coordinator layout
        // consults it for the app bar.
        barParams.setBehavior(behavior);
        parent.addView(appBar, barParams);
        RecyclerView list = new RecyclerView(activity);
        list.setTag("recyclerView");
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup group, int type) {
                View row = new View(group.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        CoordinatorLayout.LayoutParams listParams = new CoordinatorLayout.LayoutParams(-1, -1);
        // ScrollingViewBehavior places the list below the app bar, and the coordinator passes the
        // list's nested scrolls on to the app bar's behavior.
        listParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        parent.addView(list, listParams);
        layout(parent, 1000, 1000);
        int vertical = ViewCompat.SCROLL_AXIS_VERTICAL;
        long now = SystemClock.uptimeMillis();
        // One down event serves both checks; it goes to onInterceptTouchEvent before each
        // onStartNestedScroll, in the order a real gesture brings them.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 800, 0);

        // Collapsing without animation and moving the list take effect only on the next layout
        // pass, so each is followed by a layout.
        appBar.setExpanded(false, false);
        layout(parent, 1000, 1000);
        list.scrollToPosition(20);
        layout(parent, 1000, 1000);
        behavior.onInterceptTouchEvent(parent, appBar, down);
        // With the bar collapsed and the list scrolled to row 20, the behavior refuses a vertical
        // nested scroll, so the app bar does not follow the list.
        assertFalse(behavior.onStartNestedScroll(parent, appBar, list, list, vertical, ViewCompat.TYPE_TOUCH));

        list.scrollToPosition(0);
        layout(parent, 1000, 1000);
        behavior.onInterceptTouchEvent(parent, appBar, down);
        // Back at the list top, the same request is accepted.
        assertTrue(behavior.onStartNestedScroll(parent, appBar, list, list, vertical, ViewCompat.TYPE_TOUCH));
    }
}
