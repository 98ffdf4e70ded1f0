/*
 * Bottom bar that turns a menu resource into a row of icon-and-label item views inside a
 * horizontal container. Clicks report each item's menu index to one listener. In action-bar mode,
 * menus at or past the visible limit keep their first items in the row, add a trailing "more"
 * view, and list the rest in a ListPopupWindow whose rows report their absolute menu index.
 * Styling comes from XML attributes and theme attributes, and applyBarStyle reapplies
 * rotation-dependent padding and heights on every measure. A shared pre-draw listener hides the
 * bar before it draws, and showBar slides it up once; the barAdded and animating flags guard that
 * entry.
 */
package com.transsion.widgetslib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import com.DialogUtils;
import com.transsion.transsion_gdpr.PrivacyDialogFragment;
import com.transsion.widgetslib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FootOperationBar extends FrameLayout {
    private Context context;
    /**
     * Cached display width in pixels, refreshed by refreshLayout; half of it caps the popup width
     * measured in setupPopup.
     */
    private int screenWidth;
    /**
     * Null unless the last setMenu overflowed; setMenu resets it before rebuilding.
     */
    private ListPopupWindow morePopup;
    private LinearLayout container;
    private View gestureView;
    private View moreView;
    /**
     * Titles of overflow items only, so a non-empty list means the "more" view occupies one
     * container slot.
     */
    private List<String> itemTitles;
    /**
     * Indexed from 0 for the menu item at overflowStart; PopupAdapter reads it by row.
     */
    private boolean[] itemEnabled;
    /**
     * Menu index of the first item moved to the popup; popup row i reports index i +
     * overflowStart.
     */
    private int overflowStart;
    /**
     * Set when showBar starts the slide-in and never cleared here, so showBar animates at most
     * once per instance.
     */
    private boolean barAdded = false;
    private boolean animating = false;
    /**
     * Read from foot_init_show; makes the first onPreDraw pass start the slide-in.
     */
    private boolean showOnInit = false;
    /**
     * Views of the items shown directly in the row, in menu order; the "more" view and popup rows
     * are not included, so setItemSelectState positions match menu indexes only below
     * overflowStart.
     */
    private List<View> itemViews = new ArrayList<>();
    private OnFootOptBarClickListener clickListener;
    private boolean isActionBar;
    private boolean hasClickImageColor;
    private int clickImageColor;
    private boolean hasNormalImageColor;
    private int normalImageColor;
    private int clickTextColor;
    private int textColor;
    private boolean hasTextColor;
    /**
     * Clamped to at least 3 in the constructor, default 5.
     */
    private int maxVisibleTabCount;
    private int itemBackgroundRes;
    private int moreIconRes;
    private int itemIconTint = -1;

    /**
     * One instance for the bar's lifetime; onPreDraw removes it after each run, so it is re-added
     * whenever another pass is wanted.
     */
    private final BarPreDrawListener preDrawListener;

    public FootOperationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        LayoutInflater.from(context).inflate(R.layout.os_foot_opt_bar_root, this);
        container = findViewById(R.id.os_foot_opt_bar_container);
        gestureView = findViewById(R.id.os_guesture_view);
        // The same gesture-navigation check is repeated in refreshLayout so the strip follows
        // navigation-mode changes.
        if (PrivacyDialogFragment.isGestureNavigation(context)) {
            gestureView.setVisibility(View.VISIBLE);
        } else {
            gestureView.setVisibility(View.GONE);
        }
        itemTitles = new ArrayList<>();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FootOperationBar);
        isActionBar = ta.getBoolean(R.styleable.FootOperationBar_isFootActionBar, false);
        // Recorded separately because action-bar items only override the layout's text color when
        // this attribute was given.
        hasTextColor = ta.hasValue(R.styleable.FootOperationBar_foot_text_color);
        textColor = ta.getColor(R.styleable.FootOperationBar_foot_text_color, getResources().getColor(R.color.os_text_secondary_color));
        itemBackgroundRes = ta.getResourceId(R.styleable.FootOperationBar_foot_item_background, R.drawable.os_foot_option_bar_item_bg);
        itemIconTint = ta.getColor(R.styleable.FootOperationBar_foot_item_icon_tint, ContextCompat.getColor(this.context, R.color.os_fill_icon_primary_color));

        // Index 0 is the basic platform color and index 1 the "more" icon, matching the getColor
        // and getResourceId indexes below.
        TypedArray tintColor = context.obtainStyledAttributes(
                new int[]{R.attr.os_platform_basic_color, R.attr.os_foot_more});
        int defaultClickColor = tintColor.getColor(0,
                getResources().getColor(R.color.os_platform_basic_color_hios));

        moreIconRes = tintColor.getResourceId(1, R.drawable.os_ic_foot_more_hios);
        tintColor.recycle();

        clickTextColor = ta.getColor(R.styleable.FootOperationBar_foot_click_text_color, defaultClickColor);

        // The selected-state tint list in setImageColorStateList is built only when both image
        // colors are present.
        hasClickImageColor = ta.hasValue(R.styleable.FootOperationBar_foot_click_image_color);

        if (hasClickImageColor) {
            clickImageColor = ta.getColor(R.styleable.FootOperationBar_foot_click_image_color, 0xFFFFFFFF);
        }

        hasNormalImageColor = ta.hasValue(R.styleable.FootOperationBar_foot_normal_image_color);
        if (hasNormalImageColor) {
            normalImageColor = ta.getColor(R.styleable.FootOperationBar_foot_normal_image_color, 0xFFFF0000);
        }

        // A value below 3 is raised to 3; for example, 2 becomes 3, so maxVisibleTabCount - 1
        // leaves at least two items in the row.
        maxVisibleTabCount = ta.getInt(R.styleable.FootOperationBar_foot_max_visible_tab_count, 5);
        if (maxVisibleTabCount < 3) {
            maxVisibleTabCount = 3;
        }

        // setMenu runs afterwards and its setContainerWidth overwrites the start/end container
        // padding set here.
        applyBarStyle(context);

        // The menu is built only after the mode, colors, tab limit and icon resources are read,
        // since setMenu and createItemView depend on them.
        if (ta.hasValue(R.styleable.FootOperationBar_foot_opt_menu)) {
            int menu = ta.getResourceId(R.styleable.FootOperationBar_foot_opt_menu, 0);
            inflateMenu(menu);
        }
        showOnInit = ta.getBoolean(R.styleable.FootOperationBar_foot_init_show, false);

        ta.recycle();

        // Registered so the bar is moved out of sight and hidden before its first frame.
        preDrawListener = new BarPreDrawListener(this);
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Picks container width and horizontal padding from an item count. One item gets a fixed width
     * and no padding. Two or three get full width with the base padding. Any other count,
     * including 0, adds the curved-screen inset to the base padding.
     */
    private void setContainerWidth(int itemCount) {
        int containerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int padding;
        switch (itemCount) {
            case 1:
                containerWidth = context.getResources().getDimensionPixelSize(R.dimen.os_foot_bar_one_item_width);
                padding = 0;
                break;
            case 2:
            case 3:
                padding = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_padding);
                break;
            default:
                padding = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_padding);
                if (DialogUtils.isCurvedScreen(context)) {
                    padding += context.getResources().getDimensionPixelSize(R.dimen.os_curve_land);
                }
                break;
        }

        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = containerWidth;
        container.setLayoutParams(params);

        container.setPadding(padding, container.getPaddingTop(), padding, container.getPaddingBottom());
    }

    /**
     * Does nothing unless both image colors were set. The selected state is listed first because
     * the empty state set matches any view and would otherwise win.
     */
    private void setImageColorStateList(ImageView imageView) {
        if (hasClickImageColor && hasNormalImageColor) {
            int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
            int[] colors = new int[]{clickImageColor, normalImageColor};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            imageView.setImageTintList(colorStateList);
        }
    }

    @SuppressLint("RestrictedApi")
    private void setMenu(MenuBuilder menu) {
        container.removeAllViews();
        itemTitles.clear();
        // Cleared so a rebuilt menu without overflow leaves no popup from a previous menu.
        morePopup = null;
        final int count = menu.size();

        // Sized from the full menu count, not from the number of views actually placed in the row.
        setContainerWidth(count);

        // Overflow starts once count reaches maxVisibleTabCount; for example, 5 items with the
        // default limit 5 already produce a "more" view.
        if (isActionBar && count > (maxVisibleTabCount - 1)) {
            overflowStart = maxVisibleTabCount > 5 ? 4 : maxVisibleTabCount - 1;

            addMenuItems(menu, overflowStart);

            moreView = createItemViewFromRes(moreIconRes, context.getResources()
                    .getString(R.string.os_foot_opt_bar_more));
            // morePopup is assigned by populateItems further down, before any click can arrive.
            moreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreView.setSelected(true);
                    morePopup.show();
                }
            });
            // Added after the regular items, so it is always the last child and is not tracked in
            // itemViews.
            container.addView(moreView);
            populateItems(menu, count);
        } else {
            addMenuItems(menu, count);
        }
    }

    /**
     * With overflow, the child count includes the "more" view, so one is subtracted before adding
     * the popup titles. For example, 4 items + "more" + 2 titles gives 5 + 2 - 1 = 6, the menu
     * size.
     */
    public int getItemCount() {
        int itemCount;
        if (itemTitles.size() > 0) {
            itemCount = container.getChildCount() + itemTitles.size() - 1;
        } else {
            itemCount = container.getChildCount();
        }
        return itemCount;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
        if (barAdded) {
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        applyBarStyle(getContext());
    }

    /**
     * Takes a color resource id, not a color value; the gesture strip is recolored only if it is
     * visible at the time of the call.
     */
    public void setContainerBackground(int colorId) {
        setBackgroundColor(context.getResources().getColor(colorId));
        if (gestureView != null && gestureView.getVisibility() == VISIBLE) {
            gestureView.setBackgroundColor(context.getResources().getColor(colorId));
        }
    }

    /**
     * Ignored in action-bar mode; the new color takes effect at the next setItemSelectState call.
     */
    public void setFootOptBarClickTextColor(@ColorInt int clickColor) {
        if (!isActionBar) {
            clickTextColor = clickColor;
        }
    }

    /**
     * Ignored in action-bar mode; used by items created later and by setItemSelectState.
     */
    public void setFootOptBarTextColor(@ColorInt int color) {
        if (!isActionBar) {
            textColor = color;
        }
    }

    /**
     * Colors the item at position with clickTextColor and marks its icon selected, which drives
     * the tint list; every other item gets textColor. A position outside itemViews leaves every
     * item unselected.
     */
    public void setItemSelectState(int position) {
        if (itemViews != null) {
            for (int i = 0; i < itemViews.size(); i++) {
                TextView itemTextView = itemViews.get(i).findViewById(R.id.os_foot_opt_bar_item_text);
                ImageView itemIcon = itemViews.get(i).findViewById(R.id.os_foot_opt_bar_item_icon);
                if (i == position) {
                    itemTextView.setTextColor(clickTextColor);
                    itemIcon.setSelected(true);
                } else {
                    itemTextView.setTextColor(textColor);
                    itemIcon.setSelected(false);
                }
            }
        }
    }

    public void setOnFootOptBarClickListener(OnFootOptBarClickListener listener) {
        clickListener = listener;
    }

    @SuppressLint("RestrictedApi")
    private void populateItems(MenuBuilder menu, int count) {
        itemEnabled = new boolean[count];

        // Recomputed with the same formula as setMenu, so both agree on where the popup begins.
        overflowStart = maxVisibleTabCount > 5 ? 4 : maxVisibleTabCount - 1;
        for (int i = overflowStart; i < count; i++) {
            MenuItem item = menu.getItem(i);
            itemTitles.add(item.getTitle().toString());
            itemEnabled[i - overflowStart] = true;
        }
        // Called after the titles are filled so the adapter and width measurement see every
        // overflow row.
        setupPopup();
    }

    /**
     * The popup is modal, anchored to the container, and aligned to its end edge, where the "more"
     * view sits. Its width is the widest row, capped at half the screen width.
     */
    private void setupPopup() {
        final PopupAdapter adapter = new PopupAdapter();
        morePopup = new ListPopupWindow(getContext(),
                null,
                0,
                R.style.OsFootOptPopupStyle);
        morePopup.setAdapter(adapter);

        int contentWidth = measureContentWidth(adapter, screenWidth / 2);
        morePopup.setContentWidth(contentWidth);
        morePopup.setModal(true);
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the selected state set by the "more" view's click handler.
                moreView.setSelected(false);
            }
        });
        morePopup.setAnchorView(container);
        morePopup.setDropDownGravity(Gravity.END);
        int offset = 0;
        Drawable background;
        // On curved screens (API 30+), the rotation picks a matching background and widens the
        // popup by a rotation-specific offset. Rotations 90 and 270 use the landscape offset, and
        // any other rotation uses the portrait one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && DialogUtils.isCurvedScreen(context)) {
            int rotation = context.getDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                    background = ContextCompat.getDrawable(context, R.drawable.os_foot_opt_popup_background_curse_90);
                    offset = context.getResources().getDimensionPixelSize(R.dimen.os_curse_offset_land);
                    break;
                case Surface.ROTATION_270:
                    background = ContextCompat.getDrawable(context, R.drawable.os_foot_opt_popup_background_curse_270);
                    offset = context.getResources().getDimensionPixelSize(R.dimen.os_curse_offset_land);
                    break;
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                default:
                    background = ContextCompat.getDrawable(context, R.drawable.os_foot_opt_popup_background_curse_0_180);
                    offset = context.getResources().getDimensionPixelSize(R.dimen.os_curse_offset_portrait);
                    break;
            }
            morePopup.setContentWidth(contentWidth + offset);
            morePopup.setBackgroundDrawable(background);
        }
    }

    private void slideIn() {
        // Animates translationY from the full height to 0 over 120 ms.
        ObjectAnimator in = ObjectAnimator.ofFloat(FootOperationBar.this, "translationY", getHeight(), 0);
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(120);
        in.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(View.VISIBLE);
                // Re-registering makes onPreDraw run again on the next frame. Because barAdded is
                // already true, its showBar call returns without starting a second animation.
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only animating is cleared here; barAdded stays set.
                animating = false;
            }
        });
        in.start();
    }

    /**
     * Sets minimum heights, a theme background when none exists, and, on curved screens, start/end
     * container padding by rotation. Top and bottom padding are preserved. The rotation checks
     * read the field context, not the parameter.
     */
    private void applyBarStyle(Context context) {
        if (context == null) {
            return;
        }
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.os_foot_bar_min_height));

        int guestureHeight = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_guesture_height);
        int paddingStart = 0;
        int paddingEnd = 0;
        int paddingTop = container.getPaddingTop();
        int paddingBottom = container.getPaddingBottom();

        // A background set by the caller is kept; only a missing one is filled from
        // OsAltitudePrimary, falling back to os_altitude_primary_color.
        if (getBackground() == null) {
            TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.OsAltitudePrimary});
            int defaultColor = context.getResources().getColor(R.color.os_altitude_primary_color);
            setBackgroundColor(ta.getColor(0, defaultColor));
            if (gestureView != null && gestureView.getVisibility() == VISIBLE) {
                gestureView.setBackgroundColor(ta.getColor(0, defaultColor));
            }

            ta.recycle();
        }

        // On curved screens the container padding follows the display rotation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && DialogUtils.isCurvedScreen(this.context)) {
            int rotation = this.context.getDisplay().getRotation();
            switch (rotation) {
                // At 90 the inset goes on the start side and at 270 on the end side. Both
                // landscape cases also use taller curve-specific heights, while 0 and 180 apply
                // the same inset to both sides.
                case Surface.ROTATION_90:
                    paddingStart = this.context.getResources().getDimensionPixelSize(R.dimen.os_curve_land);
                    setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.os_foot_bar_min_height_curve_land));
                    guestureHeight = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_guesture_height_curve_land);
                    break;
                case Surface.ROTATION_270:
                    paddingEnd = this.context.getResources().getDimensionPixelSize(R.dimen.os_curve_land);
                    setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.os_foot_bar_min_height_curve_land));
                    guestureHeight = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_guesture_height_curve_land);
                    break;
                case Surface.ROTATION_180:
                    paddingStart = paddingEnd = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_padding)
                            + this.context.getResources().getDimensionPixelSize(R.dimen.os_curve_land);
                    break;
                case Surface.ROTATION_0:
                default:
                    paddingStart = paddingEnd = getResources().getDimensionPixelSize(R.dimen.os_foot_bar_padding)
                            + this.context.getResources().getDimensionPixelSize(R.dimen.os_curve_land);
                    break;
            }
            container.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        // The gesture height applies even on flat screens, using the default dimension.
        if (gestureView != null) {
            gestureView.setMinimumHeight(guestureHeight);
        }
    }

    /**
     * Public hook also called from onConfigurationChanged. The new screenWidth only affects popups
     * created later. Width is chosen from the container's child count, which includes the "more"
     * view; for example, 4 items plus "more" gives 5 and takes the default branch.
     */
    public void refreshLayout() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        setContainerWidth(container.getChildCount());
        if (PrivacyDialogFragment.isGestureNavigation(context)) {
            gestureView.setVisibility(View.VISIBLE);
        } else {
            gestureView.setVisibility(View.GONE);
        }
        // An open popup is dismissed because its anchor geometry may have changed; it is not
        // reopened.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }
    }

    @SuppressLint("RestrictedApi")
    public void inflateMenu(int menuId) {
        MenuInflater menuInflater = new MenuInflater(getContext());
        MenuBuilder menuBuilder = new MenuBuilder(getContext());
        menuInflater.inflate(menuId, menuBuilder);

        setMenu(menuBuilder);
    }

    @SuppressLint("RestrictedApi")
    private void addMenuItems(MenuBuilder menu, int totalItems) {
        itemViews.clear();
        for (int i = 0; i < totalItems; i++) {
            MenuItem item = menu.getItem(i);
            int index = i;
            View child = createItemView(item.getIcon(), item.getTitle().toString());
            addItemView(child, index);
        }
    }

    /**
     * The click reports the captured menu index. Selection is updated only when a listener is set
     * and the bar is not in action-bar mode.
     */
    private void addItemView(View view, final int index) {
        itemViews.add(view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(index);
                    if (!isActionBar) {
                        setItemSelectState(index);
                    }
                }
            }
        });
        container.addView(view);
    }

    /**
     * Each item gets its own background drawable from itemBackgroundRes. The layout depends on the
     * mode, and both layouts are expected to contain the icon and text ids looked up below.
     */
    private View createItemView(Drawable icon, String text) {
        View view = null;
        if (isActionBar) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.os_foot_action_bar_item, container, false);

        } else {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.os_foot_opt_bar_item, container, false);
        }
        view.setBackground(ContextCompat.getDrawable(getContext(), itemBackgroundRes));

        ImageView iconView = view.findViewById(R.id.os_foot_opt_bar_item_icon);
        TextView textView = view.findViewById(R.id.os_foot_opt_bar_item_text);

        if (icon != null) {
            // mutate keeps the tint from changing other users of the same drawable resource.
            icon.mutate();
            if (isActionBar) {
                icon.setTint(itemIconTint);
            }
            iconView.setImageDrawable(icon);
            // In action-bar mode, normalImageColor, when set, replaces itemIconTint, so there is
            // no selected-state tint. Other bars tint through the state list instead.
            if (isActionBar) {
                if (hasNormalImageColor) {
                    icon.setTint(normalImageColor);
                }
            } else {
                setImageColorStateList(iconView);
            }
        }

        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            // Action-bar items keep the layout's text color unless foot_text_color was given
            // explicitly.
            if (!isActionBar || hasTextColor) {
                textView.setTextColor(textColor);
            }
        }

        return view;
    }

    private View createItemViewFromRes(int iconRes, String text) {
        return createItemView(context.getDrawable(iconRes), text);
    }

    /**
     * Disabled views are drawn at 40% opacity.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * Measures each row unconstrained, reusing the previous view only while the view type is
     * unchanged. Returns the widest row, stopping early at maxWidth. For example, with maxWidth
     * 540, rows of 200 and 310 give 310, a row of 600 gives 540, and an empty adapter gives 0.
     */
    private int measureContentWidth(ListAdapter adapter, int maxWidth) {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        View emptyViewForMeasure = null;
        int parentWidth = 0;
        int type = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            int positionType = adapter.getItemViewType(i);
            if (positionType != type) {
                type = positionType;
                // Recycled views will not be provided if they are a different type.
                emptyViewForMeasure = null;
            }
            emptyViewForMeasure = adapter.getView(i, emptyViewForMeasure, null);
            emptyViewForMeasure.measure(widthSpec, heightSpec);
            int itemWidth = emptyViewForMeasure.getMeasuredWidth();
            if (itemWidth >= maxWidth) {
                parentWidth = maxWidth;
                break;
            } else if (itemWidth > parentWidth) {
                parentWidth = itemWidth;
            }
        }
        return parentWidth;
    }

    public void showBar() {
        // Both flags block repeats: animating during the slide, and barAdded permanently after the
        // first call.
        if (!animating && !barAdded) {
            animating = true;
            barAdded = true;
            this.slideIn();
        }
    }

    /**
     * Holds the bar weakly so a pending registration in the tree observer does not keep the bar
     * alive.
     */
    private static class BarPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        private final WeakReference<FootOperationBar> barRef;

        BarPreDrawListener(FootOperationBar bar) {
            barRef = new WeakReference<>(bar);
        }

        @Override
        public boolean onPreDraw() {
            FootOperationBar bar = barRef.get();
            if (bar != null) {
                // Removes itself so each registration runs only once.
                bar.getViewTreeObserver().removeOnPreDrawListener(this);
                // Move the bar out of sight before its first draw, then slide it in if requested
                bar.offsetTopAndBottom(bar.getMeasuredHeight());
                bar.setVisibility(GONE);
                if (bar.showOnInit || bar.barAdded) {
                    bar.setVisibility(VISIBLE);
                    bar.showBar();
                }
            }
            // Returning true lets the current frame draw.
            return true;
        }
    }

    public interface OnFootOptBarClickListener {
        /**
         * Receives menu indexes, including overflow items, which are offset by overflowStart.
         */
        void onItemClick(int index);
    }

    private class PopupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return itemTitles.size();
        }

        @Override
        public Object getItem(int i) {
            return itemTitles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final PopupItemHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.os_foot_opt_bar_popup_item, viewGroup, false);
                holder = new PopupItemHolder();

                holder.titleView = view.findViewById(R.id.os_foot_opt_bar_popup_item_text);

                view.setTag(holder);
            } else {
                holder = (PopupItemHolder) view.getTag();
            }

            holder.titleView.setText(itemTitles.get(i));
            setViewEnabled(view, itemEnabled[i]);

            final int position = i + overflowStart;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position);
                    }
                    morePopup.dismiss();
                }
            });
            return view;
        }

        private class PopupItemHolder {
            private TextView titleView;
        }
    }
}
