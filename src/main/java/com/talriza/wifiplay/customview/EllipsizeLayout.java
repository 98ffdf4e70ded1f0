/*
 * Keeps a horizontal row within its exact width by shrinking one ellipsizing TextView, so later
 * children are not pushed out. onMeasure first measures each visible child to total the space the
 * row needs. If that total exceeds the available width, it caps the text's max width by the
 * overflow, then runs the normal LinearLayout measurement. Rows with weighted children, or with
 * more than one or no ellipsizing TextView, are left to LinearLayout alone.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EllipsizeLayout extends LinearLayout {
    public EllipsizeLayout(Context context) {
        this(context, null);
    }

    public EllipsizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(getOrientation() == HORIZONTAL && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // 必须是水平方向, 并且宽度已有精确宽度
            // 只有一个可省略的 TextView, 且没有子项有 weight 时, 才限制它的最大宽度
            boolean callSuper = false;
            int count = getChildCount();
            TextView ellipsizeTextView = null;
            int consumedWidth = 0;

            for (int i = 0; i < count && !callSuper; i++) {
                final View child = getChildAt(i);
                if (child != null && child.getVisibility() != View.GONE) {
                    if(child instanceof TextView) {
                        TextView childView = (TextView)child;
                        if(childView.getEllipsize() != null) {
                            if(ellipsizeTextView == null) {
                                // The cap from an earlier pass is lifted first so this measurement
                                // shows the text's natural width. Without this, the text could not
                                // grow back when more room appears.
                                childView.setMaxWidth(Integer.MAX_VALUE);
                                ellipsizeTextView = childView;
                            }
                            else
                                callSuper = true;
                        }
                    }

                    final LinearLayout.LayoutParams child_lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    // 有 weight 的子项, 直接交给父类处理
                    callSuper |= child_lp.weight > 0;

                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    // Each child is measured against the full width as if it were alone, and its
                    // horizontal margins are added to the total.
                    consumedWidth += child.getMeasuredWidth() + child_lp.leftMargin + child_lp.rightMargin;
                }
            }
            callSuper |= ellipsizeTextView == null || consumedWidth == 0;

            if(!callSuper) {
                int allowedWidth = MeasureSpec.getSize(widthMeasureSpec);
                if(consumedWidth > allowedWidth) {
                    // Example: 300 px available, children needing 360, and text measured at 200
                    // give a max width of 140; a negative result is clamped to 0.
                    int requiredWidth = ellipsizeTextView.getMeasuredWidth() - (consumedWidth - allowedWidth);
                    ellipsizeTextView.setMaxWidth((requiredWidth < 0)?0:requiredWidth);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
