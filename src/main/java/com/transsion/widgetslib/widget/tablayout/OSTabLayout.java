/*
 * Wraps an inflated layout that holds a TabLayout, an underline view and an overflow button, and
 * adds an optional overflow menu shown as a popup list. The constructor takes the background from
 * the attribute, else from the theme's primary background, else from a colour resource. It also
 * hides the underline for first-level tabs. The button does nothing until setOverFlowMenuItem
 * runs. That method loads the string array, marks every item enabled, builds the adapter and
 * popup, and sizes the popup to its widest row. A row click goes to the registered listener with
 * the row position, and then the popup closes.
 */
package com.transsion.widgetslib.widget.tablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.transsion.widgetslib.R;

import java.util.Arrays;
import java.util.List;

public class OSTabLayout extends LinearLayout implements View.OnClickListener {
    private TabLayout tabLayout;
    private ImageView overflowButton;
    private OnItemClickListener onItemClickListener;
    private List<String> overflowItems;
    private ListPopupWindow overflowPopup;
    private boolean[] itemEnabled;
    private boolean firstLevel;

    public OSTabLayout(Context context) {
        this(context, null);
    }

    public OSTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutParams mParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(mParams);

        View view = LayoutInflater.from(context).inflate(R.layout.os_tab_layout, null);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OSTabLayout);

        // Kept in a field because getTabLayout passes it on to the inner TabLayout.
        firstLevel = typedArray.getBoolean(R.styleable.OSTabLayout_osIsFirstLevelTab, false);

        // Theme lookup for the primary background; the colour resource is the fallback when the
        // theme does not define it.
        TypedArray tArray = context.obtainStyledAttributes(new int[]{R.attr.OsBgPrimary});
        int bgColor = tArray.getColor(0, context.getResources().getColor(R.color.os_bg_primary_color));
        tArray.recycle();
        view.setBackgroundColor(typedArray.getColor(R.styleable.OSTabLayout_osTabLayoutBackground, bgColor));
        typedArray.recycle();

        View view1 = view.findViewById(R.id.tablayout_underline);

        if (firstLevel) {
            view1.setVisibility(View.GONE);
        } else {
            view1.setVisibility(View.VISIBLE);
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        overflowButton = (ImageView) view.findViewById(R.id.overFlowButton);

        //返回相应的drawable
        int overFlowSelect = R.drawable.os_foot_bar_anim_selector_more;
        overflowButton.setBackground(getResources().getDrawable(overFlowSelect));
        overflowButton.setOnClickListener(this);

        // The same params object that sizes this layout also sizes the inflated child: full width,
        // with height wrapping the content.
        addView(view, mParams);

    }

    /**
     * 获取TabLayout
     */
    public TabLayout getTabLayout() {
        // The flag is pushed each time the inner TabLayout is fetched, so callers always receive
        // it configured.
        tabLayout.setFirstLevelTab(firstLevel);
        return tabLayout;
    }

    @Override
    public void onClick(View v) {
        if (v == overflowButton) {
            // Before any menu is set there is no popup, so a tap on the button does nothing.
            if (overflowPopup != null) {
                overflowPopup.show();
            }
        }
    }

    /**
     * 设置背景资源
     */
    public void setBackground(int background) {
        // Takes a resource id, unlike the inherited overload that takes a Drawable.
        setBackgroundResource(background);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    /**
     * 初始化menu
     */
    public void setOverFlowMenuItem(@ArrayRes int resId) {
        overflowButton.setVisibility(View.VISIBLE);
        // The array order gives the positions reported to the listener.
        overflowItems = Arrays.asList(getResources().getStringArray(resId));
        updateItemEnabled(overflowItems);
        ListAdapter listAdapter = new OverflowAdapter();
        overflowPopup = new ListPopupWindow(getContext(), null, 0, R.style.OSTabOverflow);
        overflowPopup.setAnchorView(overflowButton);
        overflowPopup.setAdapter(listAdapter);
        // The width is that of the widest measured row, capped at half the screen width.
        int w = measureMaxWidth(listAdapter, getResources().getDisplayMetrics().widthPixels / 2);
        overflowPopup.setContentWidth(w);
    }

    /**
     * 设置图标
     */
    public void setOverflowImage(@DrawableRes int resId) {
        if (overflowButton != null) {
            overflowButton.setBackground(getResources().getDrawable(resId));
        }
    }

    private class OverflowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return overflowItems.size();
        }

        @Override
        public Object getItem(int position) {
            return overflowItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OverflowAdapter.ViewHolder viewHolder;
            View view;
            // Rows are inflated once and then reused; the holder stored as the tag saves looking
            // up the text view again.
            if (convertView == null) {
                viewHolder = new OverflowAdapter.ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.os_tab_overflow_popup_item, parent, false);
                viewHolder.text = (TextView) view.findViewById(R.id.os_tab_overflow_popup_item_text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            viewHolder.text.setText(overflowItems.get(position));
            setItemEnabled(view, itemEnabled[position]);
            // A new listener is set on each bind, so a recycled row reports its current position.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                    overflowPopup.dismiss();
                }
            });

            return view;
        }

        private class ViewHolder {
            private TextView text;
        }
    }

    private void updateItemEnabled(List<String> data) {
        if (data != null) {
            // Sized from the stored list; with a null argument the previous array is kept.
            itemEnabled = new boolean[overflowItems.size()];
            for (int i = 0; i < data.size(); i++) {
                itemEnabled[i] = true;
            }
        }
    }

    private int measureMaxWidth(ListAdapter adapter, int limit) {
        View view = null;
        int maxWidth = 0;
        int type = 0;
        int wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            int positionType = adapter.getItemViewType(i);
            // A reused view only fits rows of the same view type, so the cached view is dropped
            // when the type changes.
            if (positionType != type) {
                type = positionType;
                view = null;
            }
            view = adapter.getView(i, view, null);
            view.measure(wSpec, hSpec);
            int width = view.getMeasuredWidth();
            // Stops at the first row that reaches the cap: with a 540 px cap, rows of 300 and 420
            // give 420, but a 600 px row returns 540 at once.
            if (width >= limit) {
                return limit;
            }
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return maxWidth;

    }

    private void setItemEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled rows are drawn at 30% opacity.
        view.setAlpha(enabled ? 1.0f : 0.3f);
    }

    public interface OnItemClickListener {
        void onItemClick(int itemPosition);
    }
}
