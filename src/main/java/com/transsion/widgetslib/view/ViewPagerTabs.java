/*
 * A horizontally scrolling strip of checkable text tabs, filled either from a title array or from
 * a ViewPager adapter's page titles. Tabs are inflated into an inner IndicatorLayout, which tracks
 * the selected child index, restyles tabs as checked or unchecked, and draws a stroke near its
 * bottom edge. Pager events pass through PageChangeListener to the dispatch and notify methods,
 * which forward them to an optional external listener, center the selected tab and update the
 * container's selection. A tab click goes the other way, through selectTab to the click listener
 * and the pager. In right-to-left locales, child indices and adapter positions are mirrored
 * through toDisplayIndex.
 */
package com.transsion.widgetslib.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.transsion.widgetslib.R;

import java.util.ArrayList;
import java.util.Locale;

public class ViewPagerTabs extends HorizontalScrollView {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabClickListener itemClickListener;

    private IndicatorLayout tabContainer;
    private Paint paint;
    private int[] selectedTabColors;
    private int horizontalMargin;
    private int footBarLineHeight;
    /**
     * Screen width minus 16dp; used as the end x of the stroke drawn in IndicatorLayout.onDraw.
     */
    private int availableWidth;
    /**
     * After initFromAttributes, the screen width minus both horizontal margins; balanced tabs
     * split this evenly.
     */
    private int screenWidth;
    private int tabHeight;
    /**
     * Two-element [left, right] arrays filled by computeTabBounds during onDraw.
     */
    private int[] currentIndicatorBounds = new int[2];
    private int[] targetIndicatorBounds = new int[2];
    /**
     * Measured text width per child index, stored after any truncation; onDraw reads it by the
     * same index.
     */
    private ArrayList<Float> tabTextWidths;
    /**
     * -1 until tabs are built; setSelectedTabColors treats -1 as "no tab count known yet".
     */
    private int tabCount = -1;
    private int averageTabPadding;
    private int tabTextPadding;
    private boolean isRtl;
    private boolean tabBalanced;
    private Context context;

    private int currentPosition;

    public void setOnScrollListener(OnScrollChangeListener onScrollListener) {}

    public void setSelectTextColor(int selectTextColor) {}

    public void setUnSelectTextColor(int unSelectTextColor) {}



    /**
     * Mirrors the container's selected child index back to an adapter position; in RTL with 3
     * children and selectedPosition 0 this returns 2.
     */
    public int getDefaultViewPagerItemIndex() {
        return toDisplayIndex(tabContainer.selectedPosition);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The locale may differ from the one seen at construction, so the direction is read again
        // on attach.
        isRtl = isRtlLocale();
        if (tabContainer != null) {
            // Sending IDLE makes notifyScrollStateChanged restyle the tabs and inform any external
            // listener.
            dispatchScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown nulls tabContainer, context and both bound arrays; setLineColor, setUnreadTip,
        // setTabHeight and setTabChildEnable check for a null container.
        super.onDetachedFromWindow();
        if(tabTextWidths != null) {
            tabTextWidths.clear();
            tabTextWidths = null;
        }
        if(tabContainer != null) {
            tabContainer.removeAllViews();
            tabContainer = null;
        }

        if(itemClickListener != null) {
            itemClickListener = null;
        }
        if(tabContainer != null) {
            tabContainer.removeAllViews();
        }
        removeAllViews();
        if (viewPager != null) {
            // Clears the pager's listener so the pager stops calling back into this view.
            viewPager.setOnPageChangeListener(null);
        }
        context = null;
        currentIndicatorBounds = null;
        targetIndicatorBounds = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setItemClickListener(OnTabClickListener listener) {
        itemClickListener = listener;
    }

    public ViewPagerTabs(Context context) {
        this(context, null);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Must run before addView, because it creates tabContainer and sets tabHeight, which the
        // layout params below use.
        initFromAttributes(attrs);
        isRtl = isRtlLocale();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, tabHeight);
        // The 16dp margins on each side match the 2 * horizontalMargin that initFromAttributes
        // subtracts from screenWidth.
        lp.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        addView(tabContainer, lp);
        // Stretches the container to at least the viewport width when the tabs together are
        // narrower.
        setFillViewport(true);
    }

    private int dpToPx(int dip) {
        DisplayMetrics r = context.getResources().getDisplayMetrics();
        float dp = dip;
        // For example, 16dp at density 2.0 gives 32px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r);
    }

    // Maps between adapter position and child index, mirrored for right-to-left layouts.
    private int toDisplayIndex(int index) {
        // Applying it twice returns the original index: with 4 children in RTL, 0 and 3 swap and 1
        // and 2 swap; in LTR it is the identity.
        return isRtl ? tabContainer.getChildCount() - 1 - index : index;
    }

    private void dispatchScrollStateChanged(int state) {
        notifyScrollStateChanged(state);
    }

    private void dispatchPageSelected(int position) {
        scrollToTab(position);
    }

    private boolean isRtlLocale() {
        // Compares against 1, the value of View.LAYOUT_DIRECTION_RTL.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
    }

    private void updateTabBalance(int count) {
        // Only clears the flag, so balanced layout applies only when setTabBalanced(true) was
        // called and the count is 2, 3 or 4. Once cleared, it stays false for later builds until
        // setTabBalanced is called again.
        if (count < 2 || count > 4) {
            tabBalanced = false;
        }
    }

    public void selectTab(final int position) {
        // The click gives a child index; mirroring turns it into an adapter position, and that
        // position is what the listener and the pager receive.
        int newPosition = toDisplayIndex(position);
        if (itemClickListener != null) {
            itemClickListener.onTabClick(newPosition);
        }
        if (viewPager != null) {
            // Jumps without animation; if the item changes, the pager's onPageSelected moves the
            // highlight.
            viewPager.setCurrentItem(newPosition, false);
        }
    }

    private void initFromAttributes(AttributeSet attrs) {
        Resources r = getResources();
        Resources.Theme theme = context.getTheme();
        tabTextPadding = r.getDimensionPixelOffset(R.dimen.os_viewpager_tab_text_padding);
        averageTabPadding = r.getDimensionPixelOffset(R.dimen.os_viewpager_average_tab_text_padding);
        tabHeight = r.getDimensionPixelOffset(R.dimen.os_tab_height);
        footBarLineHeight = r.getDimensionPixelOffset(R.dimen.os_foot_bar_line_height);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        horizontalMargin = dpToPx(16);
        // Example: width 1080px at density 3 gives horizontalMargin 48, availableWidth 1032 and
        // screenWidth 984.
        availableWidth = screenWidth - dpToPx(16);
        screenWidth = screenWidth - 2 * horizontalMargin;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerTabs);
        // The osTabHeight attribute, if set, overrides the dimension resource.
        tabHeight = a.getDimensionPixelOffset(R.styleable.ViewPagerTabs_osTabHeight, tabHeight);
        a.recycle();

        // Created here, before the constructor adds it as the only child.
        tabContainer = new IndicatorLayout(context);
        float density = r.getDisplayMetrics().density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        int[] attributes = new int[]{R.attr.OsBgPrimary};
        TypedArray array = context.obtainStyledAttributes(attributes);
        // Takes the background from the theme's OsBgPrimary attribute, falling back to the
        // os_bg_primary_color resource.
        int  osBgPrimaryColor = array.getColor(0, ContextCompat.getColor(context,R.color.os_bg_primary_color));
        this.setBackgroundColor(osBgPrimaryColor);
        array.recycle();
    }

    private void updateTabStyles() {
        // Checks only the child at selectedPosition and gives it the medium weight; every other
        // child is unchecked and regular.
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            CheckedTextView tab = (CheckedTextView) tabContainer.getChildAt(i);
            if (i != tabContainer.selectedPosition) {
                tab.setChecked(false);
                tab.setTextAppearance(R.style.os_regular_fontweight);
            } else {
                tab.setChecked(true);
                tab.setTextAppearance(R.style.os_medium_fontweight);
            }
        }
    }

    public void scrollToTab(int position) {
        // The external listener hears onPageSelected from here, before the tab scrolls.
        if(pageChangeListener != null) pageChangeListener.onPageSelected(position);
        int tabIndex = toDisplayIndex(position);
        int tabStripChildCount = tabContainer.getChildCount();
        if (tabStripChildCount != 0 && tabIndex >= 0 && tabIndex < tabStripChildCount) {
            View selectedChild = tabContainer.getChildAt(tabIndex);
            // Centers the tab in the viewport. Example: a child at left 600 with width 200, in a
            // view 1000 wide, gives 600 - 400 = 200, placing it at 400..600 on screen.
            // HorizontalScrollView clamps values outside the scroll range.
            int scrollAmountX = selectedChild.getLeft() - (getWidth() - selectedChild.getWidth()) / 2;
            smoothScrollTo(scrollAmountX, 0);
        }
    }

    private void refreshTabsFromAdapter() {
        // Requires a pager with an adapter; the adapter count becomes the tab count.
        tabCount = viewPager.getAdapter().getCount();
        // Resizes the colors to the page count, keeping existing entries and padding with white: 2
        // colors for 4 pages gives [c0, c1, WHITE, WHITE]; more colors than pages are cut off.
        if (selectedTabColors != null && selectedTabColors.length != tabCount) {
            int[] selectedTabColors_ = new int[tabCount];
            for (int i = 0; i < tabCount; i++) {
                selectedTabColors_[i] = i <= selectedTabColors.length - 1 ? selectedTabColors[i] : Color.WHITE;
            }
            selectedTabColors = selectedTabColors_;
        }
        buildTabsFromAdapter();
        setHorizontalScrollBarEnabled(false);
    }

    private void dispatchPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        notifyPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    private void truncateText(final TextView textView, float screeWidth) {
        if (textView == null) {
            return;
        }
        String titleText = (String) textView.getText();
        if (titleText == null) {
            return;
        }
        final Paint paint = textView.getPaint();
        float textWidth = paint.measureText(titleText);
        // Text that already fits is left untouched.
        if (textWidth <= screeWidth) {
            return;
        }
        // breakText returns how many leading characters fit. One of them is dropped to make room
        // for "..": a break index of 10 keeps 9 characters plus "..". An index of 0 leaves the
        // text unchanged.
        int breakIndex = paint.breakText(titleText, 0, titleText.length(), true, screeWidth, null);
        if (breakIndex > 0) {
            try {
                textView.setText(titleText.substring(0, breakIndex - 1) + "..");
            } catch (StringIndexOutOfBoundsException e) {
                Log.w("ViewPagerTabs", "OS ViewPagerTabs # breakTitleText() Catch Exception e = " + e);
            }
        }
    }

    public void setTabs(CharSequence[] tabTitles) {
        // Null or empty input keeps the existing tabs.
        if (tabTitles == null || tabTitles.length == 0){
            return;
        }
        tabCount = tabTitles.length;
        if (selectedTabColors != null && selectedTabColors.length != tabCount) {
            int[] selectedTabColors_ = new int[tabCount];
            for (int i = 0; i < tabCount; i++) {
                selectedTabColors_[i] = i <= selectedTabColors.length - 1 ? selectedTabColors[i] : Color.WHITE;
            }
            selectedTabColors = selectedTabColors_;
        }
        // A null entry in tabTitles is replaced with "" in the caller's own array during the
        // build.
        buildTabs(tabTitles);
        setHorizontalScrollBarEnabled(false);
    }

    public void setUnreadTip(int... params) {
        // Arguments only trigger a redraw of the container; their values are not stored.
        if (null != params && 0 != params.length) {
            if (null != tabContainer) {
                tabContainer.invalidate();
            }
        }
    }

    public void setViewPager(final ViewPager viewPager) {
        this.viewPager = viewPager;
        // Defers the hookup until the next layout pass, so the tab widths and positions are known.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the body runs once per setViewPager call.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (ViewPagerTabs.this.viewPager != null) {
                    // Replaces any listener set directly on the pager; outside code should
                    // register through this view's setOnPageChangeListener instead.
                    viewPager.setOnPageChangeListener(new PageChangeListener());
                    refreshTabsFromAdapter();
                    // Jumps, without animation, to the adapter position of the tab currently
                    // marked selected.
                    viewPager.setCurrentItem(getDefaultViewPagerItemIndex(), false);
                }
            }
        });
    }

    private void buildTabs(CharSequence[] tabTitles) {
        // Rebuilds from scratch, so calling it again replaces all tabs and their widths.
        tabContainer.removeAllViews();
        final int count = tabTitles.length;
        updateTabBalance(count);
        if (tabTextWidths != null) {
            tabTextWidths.clear();
        } else {
            tabTextWidths = new ArrayList<>(count);
        }
        // count is at least 1 here, because setTabs rejects empty input. Example: screenWidth 984
        // with 3 tabs gives 328px each, and truncation targets 328 - 2 * averageTabPadding.
        final int tabWidth = screenWidth / count;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < count; i++) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            final CheckedTextView tab = (CheckedTextView) layoutInflater.inflate(R.layout.tab_textview, null);
            if (tabTitles[i] == null) {
                tabTitles[i] = "";
            }
            tab.setText(tabTitles[i].toString().trim());
            tab.setChecked(false);
            tab.setTextAppearance(R.style.os_regular_fontweight);
            tab.setSingleLine(true);
            tab.setGravity(Gravity.CENTER);
            if (tabBalanced) {
                truncateText(tab, tabWidth - averageTabPadding * 2);
            }
            // Measured after truncation, so the stored width matches the displayed text that
            // onDraw centers against.
            float textWidth = measureTextWidth(tab);
            tabTextWidths.add(textWidth);

            if (tabBalanced) {
                tab.setWidth(tabWidth);
            } else {

                // Unbalanced tabs size to their text: text 120 with padding 24 gives 168.
                tab.setWidth((int)(tabTextPadding * 2 + textWidth));
                tab.setPadding(tabTextPadding, 0, tabTextPadding, 0);
            }

            tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            // Keeps the checked state of the previously selected index across a rebuild.
            if (i == tabContainer.selectedPosition) {
                tab.setChecked(true);
                tab.setTextAppearance(R.style.os_medium_fontweight);
            }
            tabContainer.addView(tab, lp);
        }
    }

    private float measureTextWidth(TextView textView) {
        // Width in pixels of the whole text, using the tab's paint with its current text
        // appearance.
        return textView.getPaint().measureText((String) textView.getText());
    }

    private class IndicatorLayout extends LinearLayout {
        /**
         * Child index of the selected tab; mirrored from the adapter position in RTL.
         */
        private int selectedPosition;
        /**
         * Fraction from 0 toward 1 of progress to the next tab; PageChangeListener always passes
         * 0.
         */
        private float selectedOffset;
        private Paint indicatorPaint;
        /**
         * In RTL the first tab sits at the right end, so the first draw scrolls there once.
         */
        private boolean needsInitialScroll = true;
        private LinearInterpolator interpolator;

        public IndicatorLayout(Context context) {
            super(context);
            indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint.setColor(context.getColor(R.color.os_gray_tertiary_color));
            // SRC_ATOP draws only where the destination already has pixels.
            indicatorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            indicatorPaint.setStyle(Paint.Style.STROKE);
            indicatorPaint.setStrokeWidth(footBarLineHeight);
            indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
            indicatorPaint.setDither(true);
            interpolator = new LinearInterpolator();
            ArgbEvaluator evaluator = new ArgbEvaluator();
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // fullScroll belongs to the enclosing HorizontalScrollView; the flag keeps this a
            // one-time scroll.
            if (needsInitialScroll && isRtl) {
                fullScroll(View.FOCUS_RIGHT);
                needsInitialScroll = false;
            }
            int tabCount = getChildCount();
            // With no children there is nothing to index, so drawing stops before tabTextWidths is
            // read.
            if (tabCount <= 0) {
                return;
            }
            CheckedTextView selectedTextView = (CheckedTextView) getChildAt(selectedPosition);
            int selectedTitleWidth = (int) tabTextWidths.get(selectedPosition).floatValue();    //选中字体实际宽度
            computeTabBounds(selectedTextView, selectedTitleWidth, currentIndicatorBounds);

            // The next tab in reading direction exists only if the selection is not at the end:
            // index + 1 in LTR, index - 1 in RTL.
            final boolean drawIndicate = isRtl ? selectedPosition > 0 : selectedPosition < tabCount - 1;

            if (selectedOffset > 0 && drawIndicate) {
                // A linear interpolator returns its input, so the offset is used as-is.
                float offset = interpolator.getInterpolation(selectedOffset);
                CheckedTextView nextTitle = (CheckedTextView) getChildAt(selectedPosition + (isRtl ? -1 : 1));
                int nextTitleWidth = (int) tabTextWidths.get(selectedPosition + (isRtl ? -1 : 1)).floatValue();
                computeTabBounds(nextTitle, nextTitleWidth, targetIndicatorBounds);

                // Linear blend of the two bounds: current [100, 200], target [300, 420] and offset
                // 0.25 give [150, 255].
                currentIndicatorBounds[0] = (int) (targetIndicatorBounds[0] * offset + currentIndicatorBounds[0] * (1 - offset));
                currentIndicatorBounds[1] = (int) (targetIndicatorBounds[1] * offset + currentIndicatorBounds[1] * (1 - offset));
                nextTitle.setChecked(false);
                nextTitle.setTextAppearance(R.style.os_regular_fontweight);
            }
            selectedTextView.setChecked(true);
            selectedTextView.setTextAppearance(R.style.os_medium_fontweight);

            // A round-capped stroke from x 0 to availableWidth, spanning footBarLineHeight
            // vertically at the container's bottom.
            canvas.drawLine(0.0F, getBottom() - footBarLineHeight, availableWidth, getBottom(), indicatorPaint);
        }

        void updateSelection(int position, float posOffset) {
            // Stores the new selection, then restyles every child to match it.
            selectedPosition = position;
            selectedOffset = posOffset;
            updateTabStyles();
        }

        private void computeTabBounds(TextView tab, int contentWidth, int[] result) {
            // Null input returns silently, leaving the result array as it was.
            if (tab == null || result == null) {
                return;
            }
            if (result.length != 2) {
                throw new IllegalArgumentException("Wrong arguments, array's length must be 2!");
            }
            // Centers the content width inside the padded area. Example: a tab at left 0, width
            // 200, padding 24 on each side and content 120 give distanceX 16, so the result is
            // [40, 160], exactly 120 wide.
            final int distanceX = (tab.getWidth() - tab.getPaddingLeft() - tab.getPaddingRight() - contentWidth) / 2;
            result[0] = tab.getLeft() + tab.getPaddingLeft() + distanceX;
            result[1] = tab.getRight() - tab.getPaddingRight() - distanceX;
        }
    }

    /**
     * Bridges pager callbacks into the dispatch methods; installed on the pager by setViewPager.
     */
    private class PageChangeListener  implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            ViewPagerTabs.this.dispatchScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ViewPagerTabs.this.dispatchPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Stored as the adapter position, not mirrored.
            currentPosition = position;
            ViewPagerTabs.this.dispatchPageSelected(position);
            if (ViewPagerTabs.this.tabContainer != null) {
                // Called after dispatchPageSelected, so the strip scrolls first and then the
                // selection moves to the mirrored child index with zero offset.
                ViewPagerTabs.this.tabContainer.updateSelection(toDisplayIndex(position), 0);
            }
        }
    }

    public interface OnTabClickListener {
        /**
         * Receives the adapter position computed in selectTab.
         */
        void onTabClick(int index);
    }

    public void setLineColor(int color){
        if (context != null && tabContainer != null && tabContainer.indicatorPaint != null){
            // Takes a color resource id, resolved through getColor. It does not redraw; the new
            // color appears on the next draw.
            tabContainer.indicatorPaint.setColor(context.getColor(color));
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.pageChangeListener = onPageChangeListener;
    }

    public void setSelectedTabColors(int[] selectedTabColors) {
        if (selectedTabColors != null && selectedTabColors.length != 0) {
            int count = selectedTabColors.length;
            // Once tabs exist, the length follows the tab count: 5 colors for 3 tabs keeps the
            // first 3.
            if (tabCount != -1 && count != tabCount) {
                count = tabCount;
            }

            // Reuses the current array when the length already matches, so the caller's array is
            // copied, not kept.
            if (this.selectedTabColors == null || this.selectedTabColors.length != count) {
                this.selectedTabColors = new int[count];
            }

            for(int i = 0; i < count; ++i) {
                // Missing entries become -1, which as ARGB is opaque white, the same fill setTabs
                // and refreshTabsFromAdapter use; 1 color for 3 tabs gives [c0, -1, -1].
                this.selectedTabColors[i] = i <= selectedTabColors.length - 1 ? selectedTabColors[i] : -1;
            }
            tabContainer.invalidate();
        }
    }

    public void setTabBalanced(boolean tabBalanced) {
        // Takes effect on the next build, where updateTabBalance may clear it again.
        this.tabBalanced = tabBalanced;
    }

    public void setTabChildEnable(boolean enable) {
        try {
            if(tabContainer != null) {
                int childCount = tabContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    // Focus is removed from every tab, whatever the value of enable.
                    tabContainer.getChildAt(i).setFocusable(false);
                    tabContainer.getChildAt(i).setEnabled(enable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTabHeight(int height) {
        if (tabContainer == null)
            return;

        // height is taken in dp, so 48 at density 3 becomes 144px.
        tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                getResources().getDisplayMetrics());
        // LayoutParams here is the FrameLayout type inherited through HorizontalScrollView,
        // matching how the constructor added the container.
        LayoutParams lp = (LayoutParams) tabContainer.getLayoutParams();
        if (lp != null) {
            lp.height = tabHeight;
            tabContainer.setLayoutParams(lp);
        } else {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabHeight);
            tabContainer.setLayoutParams(flp);
        }
    }

    /**
     * oldState carries the state the pager just entered.
     */
    public void notifyScrollStateChanged(final int oldState) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(oldState);
        }

        // Restyling on IDLE makes the checked tab match the selection once a swipe settles.
        if (oldState == ViewPager.SCROLL_STATE_IDLE) {
            updateTabStyles();
        }
    }

    /**
     * The arguments keep the pager's order: newState is the position, oldState the offset fraction
     * and newPosition the offset in pixels.
     */
    public void notifyPageScrolled(final int newState, final float oldState, final int newPosition) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(newState, oldState, newPosition);
        }
    }

    /**
     * Holds one int position after the superclass state; the read order in the constructor must
     * match the write order.
     */
    static class SavedState extends BaseSavedState {
        public SavedState(Parcel source) {
            super(source);
            position = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public int position;
    }

    private void buildTabsFromAdapter() {
        // context is null after detach, so a late layout callback builds nothing.
        if (context == null) {
            return;
        }
        tabContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter.getCount();
        updateTabBalance(count);
        if (tabTextWidths != null) {
            tabTextWidths.clear();
        } else {
            tabTextWidths = new ArrayList<Float>(count);
        }
        // Guards the division for an empty adapter; with 0 pages the loop adds no tabs.
        final int tabWidth = count > 0 ? screenWidth / count : 0;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < count; i++) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            final CheckedTextView tab = (CheckedTextView) layoutInflater.inflate(R.layout.tab_textview, null);
            // In RTL the children are filled from the last page down: with 3 pages, child 0 shows
            // page 2. The click handler's selectTab mirrors the index back.
            CharSequence title = adapter.getPageTitle(isRtl ? count - 1 - i : i);
            if (title == null) {
                title = "";
            }
            tab.setText(title.toString().trim());
            tab.setChecked(false);
            tab.setTextAppearance(R.style.os_regular_fontweight);
            tab.setSingleLine(true);
            tab.setGravity(Gravity.CENTER);
            if (tabBalanced) {
                truncateText(tab, tabWidth - averageTabPadding * 2);
            }
            // Measured after any truncation, as in buildTabs, so onDraw centers against the
            // displayed text.
            float textWidth = measureTextWidth(tab);
            tabTextWidths.add(textWidth);
            if (tabBalanced) {
                tab.setWidth(tabWidth);
            }else{
                tab.setWidth((int) (tabTextPadding * 2 + textWidth));
                tab.setPadding(tabTextPadding, 0, tabTextPadding, 0);
            }
            tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            // Keeps the previous selection's checked style when rebuilding from a changed adapter.
            if (i == tabContainer.selectedPosition) {
                tab.setChecked(true);
                tab.setTextAppearance(R.style.os_medium_fontweight);
            }
            tabContainer.addView(tab, lp);
        }
    }
}
