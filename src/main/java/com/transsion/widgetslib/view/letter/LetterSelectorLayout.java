/*
 * Draws a vertical column of letters along one side edge of the layout and lets the user pick one
 * by touching or dragging along that strip. Touch events go through onTouchEvent into
 * beginSelection and moveSelection, which hit-test the cached LetterItem rows via findItemAt,
 * notify the LetterSelectListener, and record touchY. draw then lays the rows out lazily, advances
 * the ShowHideAnimator timelines from uptime, bends rows near the finger into an arc, and paints a
 * circle or bitmap indicator holding the selected letter. The items, pressed, touchY, selectedItem
 * and animator flags are shared between the touch and drawing paths, and draw keeps invalidating
 * the indicator strip while a press or animation is active.
 */
package com.transsion.widgetslib.view.letter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.transsion.widgetslib.R;

import io.github.inflationx.calligraphy3.HasTypeface;

import java.util.ArrayList;

public class LetterSelectorLayout extends FrameLayout implements HasTypeface {
    /**
     * Created in init before any draw; it eases the letter-arc timeline in draw and must not be
     * null by then.
     */
    Interpolator interpolator;

    /**
     * 侧边文字Y坐标情况下，文字所在矩阵区域
     */
    public class LetterItem {
        /**
         * centerY is the top of a row's text box: text is drawn with its baseline at centerY +
         * normalTextHeight, while the hit band top..bottom spans half a row pitch on each side of
         * centerY.
         */
        public String letter;
        public int index;
        /**
         * centerX is the left x where drawText starts, chosen so that narrower glyphs sit centered
         * in a column as wide as the widest letter.
         */
        public float centerX, centerY;
        public float textWidth, halfTextWidth;
        public float top, bottom;
        /**
         * Set once the listener has been told about this row and cleared when the finger leaves
         * its band or the gesture ends, so staying on one row produces no repeated callbacks.
         */
        public boolean locked = false;

        /**
         * Arc state: offset runs from 0 to fisheyeRange in pixels, scale is offset / fisheyeRange
         * in 0..1, and animating is true only while the finger is within range.
         */
        public float offset = 0, scale = 1;
        public boolean animating = false;

        public boolean tryLock() {
            if (locked) {
                return false;
            }
            locked = true;
            return true;
        }

        public boolean tryUnlock() {
            if (!locked) {
                return false;
            }
            locked = false;
            return true;
        }

        /**
         * Both ends are inclusive, and adjacent rows share a boundary, so a y exactly on it
         * matches two rows; findItemAt then keeps the later, lower one.
         */
        public boolean isInRange(float y) {
            return y >= top && y <= bottom;
        }


        public boolean isAbove(float y) {
            return y < top;
        }


        public boolean isBelow(float y) {
            return y > bottom;
        }


        /**
         * 更新offset弧形和动画
         */
        public void updateOffset(float yOffset) {
            // Example with fisheyeRange 200: a yOffset of -50 gives offset 150 and scale 0.75,
            // while a yOffset of ±200 or more resets the row to rest.
            float absOffset = Math.abs(yOffset);
            if (absOffset >= fisheyeRange) {
                offset = 0;
                scale = 1f;
                animating = false;
            } else {
                offset = fisheyeRange - absOffset;
                scale = offset / fisheyeRange;
                animating = true;
            }
        }


    }

    /**
     * A fixed fraction of the arc range; it places the indicator horizontally and is the arc
     * amount used when the sine in drawLetters is zero.
     */
    private static final float LETTER_TEXT_SCALE_UP_SMALL = 0.76394373f;

    private Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the selected text size, and drawLetters shrinks it with a canvas scale, so one paint
     * covers every size between normal and selected.
     */
    private Paint scaledLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * measureTextHeights leaves this paint at indicatorTextSize, which drawIndicator relies on to
     * center the indicator letter.
     */
    private Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint indicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Milliseconds; the letter-arc timeline uses the full value and the indicator-alpha timeline
     * uses 80% of it.
     */
    private long animDuration = 180;
    /**
     * Minimum time, measured from touch-down, that the indicator stays fully visible before it
     * starts fading.
     */
    private long hideDelay = 1000;
    private boolean indicatorOnLeft = false;
    private boolean preferLeftIndicator = true;


    private String[] letters = new String[]{"♥", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Width of the edge strip that accepts a touch-down; touchAreaInset excludes the outermost 2
     * px of the edge.
     */
    private float touchAreaWidth = 0;
    private float touchAreaInset = 0;
    /**
     * Stays null until the first layoutItems; shouldDelegateTouch treats null or empty as "ignore
     * touches", which keeps touch code from reading it early.
     */
    private LetterItem[] items = null;

    /**
     * Set by onMeasure and by any size change, and consumed by layoutItems.
     */
    private boolean layoutDirty = false;
    private int viewWidth = 0, viewHeight = 0;
    private int topPadding, bottomPadding, edgePadding;
    private float normalTextSize, selectedTextSize, indicatorTextSize;
    private float normalTextHeight, selectedTextHeight, indicatorTextHeight;
    private int indicatorRadius;
    private int indicatorWidth;
    private int indicatorBitmapSize;
    private Bitmap indicatorBitmap;
    private boolean useBitmapIndicator;

    private int normalColor = 0xFF7A7A7A;
    private int highlightColor = 0xFF00B2ED;
    private int indicatorTextColor = 0xFFFFFFFF;
    private int highlightedTextColor = 0xFF7A7A7A;
    private boolean highlightEnabled = true;
    /**
     * When true, isTouchInside skips the top and bottom padding check and accepts any y.
     */
    private boolean ignoreVerticalBounds = false;
    private String focusLetter;
    private ArrayList<String> highlightedLetters;

    private LetterSelectListener listener;
    private RectF indicatorRect = new RectF();

    /**
     * Scaled system slop; movement beyond it on either axis turns a press into a drag.
     */
    private float touchSlop = 0;
    /**
     * When false, the arc follows the finger from the moment it presses down instead of waiting
     * for the slop to be crossed.
     */
    private boolean slopCheckEnabled = true;
    private boolean interceptEnabled = true;
    /**
     * Lets draw continue even when interception is off.
     */
    private boolean redrawRequested = false;
    /**
     * Set in layoutItems as indicatorWidth - edgePadding: how far, in pixels along y, from the
     * finger a row is still bent.
     */
    private float fisheyeRange;
    private float maxOffset;
    /**
     * Added to the x of every letter drawn, shifting the whole column sideways.
     */
    private int contentOffsetX = 0;


    private class ShowHideAnimator {
        /**
         * The hide fields time the indicator's alpha, which rises while pressed and falls
         * otherwise; the show fields time the letter-arc amplitude through the interpolator.
         */
        public boolean hiding = false;
        public float hideProgress;
        public long hideStartTime;

        public boolean showing = false;
        public float showProgress;
        public long showStartTime;

        public boolean showRequested = false;

        /**
         * If a run is still in progress at progress p, the start is moved back by
         * animDuration*(1-p). With 180 ms and p 0.25 it moves back 135 ms, so the new run begins
         * at 0.75; draw flips direction with pressed, so the visible value carries on without a
         * jump.
         */
        private void startShow() {
            showStartTime = SystemClock.uptimeMillis();
            if (showing && showProgress < 1.0f) {
                long startTime = (long) (animDuration * (1.0f - showProgress));
                showStartTime -= startTime;
            }
            showing = true;
        }

        /**
         * Same continuity rule as startShow, applied to the indicator-alpha timeline.
         */
        public void startHide() {
            hideStartTime = SystemClock.uptimeMillis();
            if (hiding && hideProgress < 1.0f) {
                long startTime = (long) (animDuration * (1.0f - hideProgress));
                hideStartTime -= startTime;
            }
            hiding = true;
        }

        /**
         * Only the first call after forceShow starts a run; updateItemOffsets calls this on every
         * move, and the latch keeps it from restarting the ramp each time.
         */
        public void requestShow() {
            if (showRequested) {
                return;
            }
            showRequested = true;
            startShow();
        }

        /**
         * Clears the latch and restarts; used when a touch ends so the arc ramps back down.
         */
        public void forceShow() {
            showRequested = false;
            startShow();
        }
    }

    private ShowHideAnimator animator = new ShowHideAnimator();
    private LetterItem selectedItem = null;

    boolean pressed = false;        //是否已经确认选中（否则只是单击）
    boolean hasMoved = false;       //是否当前有移动
    boolean letterNotified = false; //是否已经通知了按键

    /**
     * touchDownX and touchDownY feed the slop test; touchY is the latest y, read by the arc and
     * the indicator.
     */
    float touchDownX, touchDownY, touchY;
    long touchDownTime;
    /**
     * True while hideRunnable is posted; draw then skips the alpha timeline and drawIndicator
     * paints at full alpha.
     */
    boolean hidePending = false;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePending = false;
            animator.startHide();
            invalidateIndicator();
        }
    };


    private void invalidateIndicator() {
        // Pads the strip by the larger of the circle radius and half the bitmap size. With
        // indicatorWidth 92 dp and a 64 dp bitmap, a 124 dp strip is redrawn.
        int range = Math.round(Math.max(indicatorRadius, indicatorBitmapSize * 0.5f));
        if (indicatorOnLeft) {
            invalidate(
                    0,
                    0,
                    indicatorWidth + range,
                    viewHeight
            );
        } else {
            invalidate(
                    viewWidth - indicatorWidth - range,
                    0,
                    viewWidth,
                    viewHeight
            );
        }
    }

    /**
     * When this returns true, touches are handed to FrameLayout: interception is off, no rows
     * exist, or the listener reports letters disabled.
     */
    private boolean shouldDelegateTouch() {
        if (!interceptEnabled) {
            return true;
        }
        if (items == null || items.length == 0) {
            return true;
        }

        LetterSelectListener listener = this.listener;
        return listener != null && !listener.isLetterEnabled();
    }

    private void layoutItems() {
        if (viewWidth != getWidth() || viewHeight != getHeight()) {
            layoutDirty = true;
        }

        if (!layoutDirty) {
            return;
        }

        String[] letters = this.letters;
        updateIndicatorSide();
        layoutDirty = false;
        viewWidth = getWidth();
        viewHeight = getHeight();

        // The rows fill the area between the paddings. Example: height 1000, paddings 100, 27
        // letters, text height 20 gives spacing (800-540)/26 = 10 and a pitch of 30.
        float totalHeight = viewHeight - topPadding - bottomPadding;
        float itemHeight = normalTextHeight;
        float spacing = 0;
        boolean createItems = true;
        int length = letters.length;
        if (length > 1) {
            // A single letter gets no spacing and sits at the bottom; an empty array yields an
            // empty items array.
            spacing = (totalHeight - itemHeight * length) / (length - 1);
        }
        itemHeight += spacing;
        float halfHeight = itemHeight * 0.5f;

        LetterItem[] oldItems = items;
        // Existing LetterItem objects, along with their lock and arc state, are kept when the
        // letters match ignoring case; the letter is still reassigned below, so case changes take
        // effect.
        if (oldItems != null && oldItems.length == length) {
            createItems = false;
            for (int i = 0; i < length; i++) {
                if (!letters[i].equalsIgnoreCase(oldItems[i].letter)) {
                    createItems = true;
                    break;
                }
            }
        }
        //equals比较出要重建，再初始化数组
        LetterItem[] items2 = createItems ? new LetterItem[length] : null;
        // Rows are placed bottom to top. In the example above the last row starts at 880 and the
        // first at 880 - 26*30 = 100, exactly topPadding.
        float letterY = viewHeight - bottomPadding - normalTextHeight;
        float maxWidth = 0;
        for (int i = length - 1; i >= 0; i--) {
            String letter = letters[i];
            LetterItem item;
            if (createItems) {
                item = new LetterItem();
                items2[i] = item;
            } else {
                item = oldItems[i];
            }
            item.letter = letter;
            item.index = i;
            item.centerY = letterY;                             //y中心坐标
            item.top = letterY - halfHeight;
            item.bottom = letterY + halfHeight;
            item.textWidth = letterPaint.measureText(letter);   //字符宽
            item.halfTextWidth = item.textWidth * 0.5f;
            maxWidth = Math.max(maxWidth, item.textWidth);
            letterY -= itemHeight;
        }
        if (createItems) {
            items = items2;
        }
        // Needs maxWidth from the full first pass, so it runs as a separate loop.
        for (int i = length - 1; i >= 0; i--) {
            LetterItem item = items[i];
            if (indicatorOnLeft) {
                item.centerX = edgePadding + (maxWidth - item.textWidth) * 0.5f;
            } else {
                item.centerX = viewWidth - edgePadding - (maxWidth - item.textWidth) * 0.5f - item.textWidth;
            }
        }

        fisheyeRange = indicatorWidth - edgePadding;
        maxOffset = fisheyeRange;
    }

    /**
     * Must run after the text sizes are set; init calls it last.
     */
    private void measureTextHeights() {
        measurePaint.setTextSize(normalTextSize);
        normalTextHeight = computeBaseline(measurePaint);

        measurePaint.setTextSize(selectedTextSize);
        selectedTextHeight = computeBaseline(measurePaint);

        measurePaint.setTextSize(indicatorTextSize);
        indicatorTextHeight = computeBaseline(measurePaint);
    }

    private void updateItemOffsets() {
        // Each row's distance is measured from half a text height above the finger. With touchY
        // 415 and text height 20, a row at centerY 400 gets yOffset 5, close to full bend.
        float newOffset = touchY - normalTextHeight * 0.5f;
        int length = items.length;
        for (int i = 0; i < length; i++) {
            LetterItem item = items[i];
            item.updateOffset(newOffset - item.centerY);
        }

        animator.requestShow();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Nothing extra is drawn when interception is off and no redraw was requested, or when the
        // listener disables letters.
        if (!interceptEnabled && !redrawRequested || (listener != null && !listener.isLetterEnabled())) {
            return;
        }

        layoutItems();

        float t1 = 0f, t2 = 0f;
        float ap1 = 1f, ap2 = 1f;
        boolean a1End = false, a2End = false;

        ShowHideAnimator animator1 = this.animator;
        // The indicator-alpha timeline runs on 80% of animDuration, so with 180 ms it ends after
        // 144 ms.
        float animDuration = this.animDuration * 0.8f;

        if (!hidePending && animator1.hiding) {
            long elapsed = SystemClock.uptimeMillis() - animator1.hideStartTime;
            if (elapsed < animDuration) {
                animator1.hideProgress = t1 = elapsedRatio(elapsed, (long) animDuration);
                // While pressed the indicator fades in (t1); after release it fades out (1 - t1).
                ap1 = pressed ? t1 : (1f - t1);
            } else {
                animator1.hiding = false;
                a1End = true;
            }
        } else {
            a1End = true;
        }

        if (animator1.showing) {
            long elapsed = SystemClock.uptimeMillis() - animator1.showStartTime;
            if (elapsed < this.animDuration) {
                animator1.showProgress = t2 = elapsedRatio(elapsed, this.animDuration);
                t2 = pressed ? t2 : (1f - t2);
                ap2 = interpolator.getInterpolation(t2);
            } else {
                animator1.showing = false;
                a2End = true;

                // Once the release ramp finishes, every row returns to rest so it is drawn in the
                // plain branch again.
                if (!pressed) {
                    resetItemOffsets();
                }
            }
        } else {
            a2End = true;
        }

        // The indicator is drawn after the letters so it sits on top of them.
        drawLetters(canvas, ap2, a2End);
        drawIndicator(canvas, ap1, a1End);

        // Each frame asks for the next one while anything is still moving, and stops once both
        // timelines end and the finger is up.
        if (pressed || animator1.hiding || animator1.showing) {
            invalidateIndicator();
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Draws rows that are near the finger bent and resized, and draws the rest as plain text, with
     * highlight colors when enabled and not pressed.
     */
    private void drawLetters(Canvas canvas, float ap2, boolean a2End) {
        float textHeight;
        final float accountOffset = contentOffsetX;
        final float range = fisheyeRange;
        final float maxOffset = this.maxOffset;
        float offset;
        float angle;

        float scale;
        float scaleOffsetY;
        float textScale;
        float scaledTextHeight;
        double cos;
        int alpha;

        textHeight = normalTextHeight;
        int length = items.length;
        for (int i = 0; i < length; i++) {
            LetterItem item = items[i];
            if (item.animating) {
                //文字原offsetY变化，偏移量和比例值随相位计算
                offset = item.offset;
                scale = item.scale;
                if (!a2End) {
                    // During the arc ramp both values are multiplied by the eased progress, so the
                    // bend grows in and dies away smoothly.
                    offset *= ap2;
                    scale *= ap2;
                }

                // A row right under the finger fades: scale 0.75 gives alpha 63.
                alpha = toAlpha(1 - scale);

                //文字大小按比例在常规字号与选中字号之间变化
                textScale = normalTextSize + (selectedTextSize - normalTextSize) * scale;
                // A fraction of the selected size. With 11 sp and 40 sp at scale 0.5: 25.5 / 40 =
                // 0.6375.
                textScale /= selectedTextSize;

                scaledTextHeight = normalTextHeight;
                scaledTextHeight += (selectedTextHeight - normalTextHeight) * scale;
                // The baseline below works out to the average of the normal and scaled heights, so
                // a row grows half up and half down.
                scaleOffsetY = (scaledTextHeight - textHeight) * 0.5f;

                //根据offset计算弧形X中心偏移量，1.2为弧度系数，手指正对处偏移量最大
                angle = Math.abs(range - offset);
                cos = angle * (Math.PI * 0.5) / range;
                scale = (float) Math.sin(cos);
                if (scale == 0) {
                    scale = LETTER_TEXT_SCALE_UP_SMALL * maxOffset;
                } else {
                    scale = angle * 1.2f / scale;
                }
                scale *= (float) Math.cos(cos);

                // The shift always points away from the edge, into the view.
                if (indicatorOnLeft) {
                    offset = scale;
                } else {
                    offset = -scale;
                }

                //文字透明度
                scaledLetterPaint.setAlpha(alpha);

                int saveCount = canvas.save();
                //偏移
                canvas.translate(
                        accountOffset + item.centerX + offset,
                        item.centerY + scaledTextHeight - scaleOffsetY    //平移所以画出来的文字看不出有微小位置差异
                );
                //缩放默认从0,0开始，所以文字会跑到左上角去所以缩放前设置平移
                canvas.scale(textScale, textScale);
                canvas.drawText(item.letter, 0, 0, scaledLetterPaint);
                canvas.restoreToCount(saveCount);
            } else {
                //初始无动态字体
                if (!highlightEnabled || pressed) {
                    canvas.drawText(item.letter, accountOffset + item.centerX, item.centerY + textHeight, letterPaint);
                } else {
                    //初始有动态字体
                    if (item.letter.equalsIgnoreCase(focusLetter)) {
                        canvas.drawText(item.letter, accountOffset + item.centerX, item.centerY + textHeight, highlightPaint);
                    } else if (highlightedLetters != null && highlightedLetters.contains(item.letter)) {
                        canvas.drawText(item.letter, accountOffset + item.centerX, item.centerY + textHeight, highlightPaint);
                    } else {
                        canvas.drawText(item.letter, accountOffset + item.centerX, item.centerY + textHeight, letterPaint);
                    }
                }
            }
        }
    }

    private int toAlpha(float scale) {
        // Truncates, so 0.5 maps to 127.
        return (int) (scale * 255);
    }


    public LetterSelectorLayout(Context context) {
        super(context);
        init();
    }

    public LetterSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LetterSelectorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Converts every size to pixels, configures the paints, and measures the text heights last
     * because that step reads the sizes.
     */
    private void init() {
        interpolator = new DecelerateInterpolator();
        setWillNotDraw(false);
        setClickable(true);
        touchAreaWidth = dpToPx(16 + 32);
        topPadding = dpToPx(72);
        bottomPadding = dpToPx(72);
        edgePadding = dpToPx(9);
        touchAreaInset = 2.0f;

        normalTextSize = toPixels(TypedValue.COMPLEX_UNIT_SP, 11);
        selectedTextSize = toPixels(TypedValue.COMPLEX_UNIT_SP, 40);
        indicatorTextSize = toPixels(TypedValue.COMPLEX_UNIT_SP, 30);
        indicatorBitmapSize = dpToPx(9);
        indicatorRadius = getContext().getResources().getDimensionPixelOffset(R.dimen.letter_indicator_radius);


        indicatorWidth = dpToPx(92);

        letterPaint.setTextSize(normalTextSize);
        letterPaint.setColor(normalColor);
        letterPaint.setStyle(Paint.Style.FILL);

        scaledLetterPaint.setTextSize(selectedTextSize);
        scaledLetterPaint.setColor(normalColor);
        highlightPaint.setColor(highlightedTextColor);
        highlightPaint.setTextSize(normalTextSize);

        indicatorTextPaint.setColor(indicatorTextColor);
        indicatorTextPaint.setTextSize(indicatorTextSize);

        circlePaint.setColor(withAlpha(0.5f, highlightColor));
        circlePaint.setStyle(Paint.Style.FILL);

        touchSlop =
                ViewConfiguration.get(getContext().getApplicationContext()).getScaledTouchSlop();

        // This later assignment overrides the 9 dp value set above.
        indicatorBitmapSize = dpToPx(64);

        useBitmapIndicator = indicatorBitmap != null;

        measureTextHeights();
    }

    private void updateIndicatorSide() {
        // Works as an exclusive-or. The indicator goes left for an RTL layout that prefers left,
        // or for an LTR layout that does not; with the default preference, LTR puts it on the
        // right.
        boolean rtl = (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
        indicatorOnLeft = rtl && preferLeftIndicator ||
                !rtl && !preferLeftIndicator;
    }

    private int withAlpha(float alpha, int color) {
        // Keeps the RGB channels and replaces only the alpha, so 0.5 gives 127.
        return Color.argb((int) (255 * alpha) & 0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * 判断是否在侧边栏移动触发区域range内（宽{@link #touchAreaWidth} + 高）
     * 也就是否在序号栏区域内
     */
    private boolean isTouchInside(float x, float y) {
        //Y坐标不在正常范围内
        if (!ignoreVerticalBounds && (y < topPadding || y > viewHeight - bottomPadding))
            return false;
        //根据侧边位置，算出触发对其位置对应长度区域
        //false 放在右边， true 放在左边
        if (indicatorOnLeft && x <= touchAreaWidth && x >= touchAreaInset) {
            return true;
        } else if (!indicatorOnLeft && x >= viewWidth - touchAreaWidth && x <= viewWidth - touchAreaInset) {
            return true;
        }

        return false;
    }

    /**
     * Only a hit on a row starts a press: it cancels any pending hide and restarts the alpha
     * timeline, which fades the indicator in while pressed.
     */
    private void beginSelection(float y, int kbdType) {
        LetterItem item = findItemAt(y, kbdType);
        if (item != null) {
            selectedItem = item;

            pressed = true;
            hidePending = false;
            getHandler().removeCallbacks(hideRunnable);
            animator.startHide();

            if (!slopCheckEnabled) {
                updateItemOffsets();
            }
        }
    }


    private void moveSelection(float y, int kbdType) {
        // If y lies in no band, the previous selectedItem stays; the arc is updated either way.
        LetterItem item = findItemAt(y, kbdType);
        if (item != null) {
            selectedItem = item;
        }

        updateItemOffsets();

    }

    private void resetItemOffsets() {
        int length = items.length;
        for (int i = 0; i < length; i++) {
            // One pixel beyond the range puts every row at rest: offset 0, scale 1, not animating.
            items[i].updateOffset(fisheyeRange + 1);
        }
    }

    private void finishTouch() {
        long elapsed = SystemClock.uptimeMillis() - touchDownTime;
        if (pressed) {
            // The indicator stays for at least hideDelay after touch-down. With 1000 ms and 300 ms
            // elapsed, the hide is posted 700 ms later.
            if (elapsed < hideDelay) {
                hidePending = true;
                getHandler().postDelayed(hideRunnable, hideDelay - elapsed);
            } else {
                animator.startHide();
            }
        }

        if (listener != null){
            //2：抬起
            listener.onLetterSelected(null, 0, 2);
        }

        // Restarts the arc timeline; with pressed about to become false, draw runs it in reverse
        // so the bend relaxes.
        animator.forceShow();
        int length = items.length;
        for (int i = 0; i < length; i++) {
            items[i].tryUnlock();
        }
        pressed = false;
    }

    private void notifyListener(LetterItem item, int kbdType) {
        if (listener != null) {
            // Fires on the first hit of a gesture, or when this row has not been locked yet, so
            // each newly entered row is reported once.
            if (!letterNotified || !item.locked) {
                listener.onLetterSelected(String.valueOf(item.letter), item.index, kbdType);
                letterNotified = true;
            }
        }
        item.tryLock();
    }

    private LetterItem findItemAt(float y, int kbdType) {
        LetterItem letterItem = null;
        int length = items.length;

        for (int i = 0; i < length; i++) {
            LetterItem item = items[i];
            if (item.isInRange(y)) {
                notifyListener(item, kbdType);
                letterItem = item;
            } else if (pressed && i == 0 && item.isAbove(y)) {
                notifyListener(item, kbdType);
                letterItem = item;
            } else if (pressed && i == length - 1 && item.isBelow(y)) {
                notifyListener(item, kbdType);
                letterItem = item;
            } else {
                // Unlocking rows the finger has left means that re-entering them notifies again.
                item.tryUnlock();
            }
        }
        return letterItem;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        // A gesture already under way is finished before the event is handed on, so the listener
        // still gets its release callback.
        if (shouldDelegateTouch()) {
            if (pressed) {
                finishTouch();
            }
            return super.onTouchEvent(ev);
        }
        //回调的触摸类型：1按下，3移动
        int kbdType = 1;

        touchY = y;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down outside the strip lets the event reach the rest of
                // the layout.
                if (!isTouchInside(x, y)) return false;
                requestDisallowInterceptTouchEvent(true);
                touchDownTime = SystemClock.uptimeMillis();
                touchDownX = x;
                touchDownY = y;
                hasMoved = false;
                letterNotified = false;
                beginSelection(y, kbdType);
                break;
            case MotionEvent.ACTION_UP:
                finishTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pressed) {
                    // A move with no press yet, such as one that started in the padding, can still
                    // begin a selection, reported as type 3.
                    beginSelection(y, 3);
                } else if (!slopCheckEnabled || hasMoved) {
                    moveSelection(y, 3);
                } else {
                    float dy = y - touchDownY;
                    float dx = x - touchDownX;
                    if (Math.abs(dy) > touchSlop || Math.abs(dx) > touchSlop) {
                        hasMoved = true;
                    }

                    if (hasMoved) {
                        moveSelection(y, 3);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                finishTouch();
                break;
        }

        invalidateIndicator();

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (shouldDelegateTouch()) {
            return super.onInterceptTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claims downs inside the strip so child views do not also receive the gesture.
                if (isTouchInside(ev.getX(), ev.getY())) {
                    requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces layoutItems to recompute on the next draw even if the size is unchanged.
        layoutDirty = true;
    }

    private int toPixels(int unit, int size) {
        return (int) TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
    }

    private float elapsedRatio(long time, long total) {
        // Example: 90 ms of a 180 ms run gives 0.5.
        return time * 1f / total;
    }

    private float computeBaseline(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Text size minus half the extra font height. Example: size 30 with top-to-bottom 36 gives
        // 27.
        return p.getTextSize() + (-(fm.bottom - fm.top - p.getTextSize()) * 0.5f);
    }

    private void drawIndicator(Canvas canvas, float ap1, boolean a1End) {
        // The indicator is kept while pressed, while a hide is pending, or while the fade-out
        // runs.
        if (selectedItem == null || !pressed && !hidePending && a1End) {
            return;
        }

        float offset = touchY;
        //防选中的指示器越界画在页面外
        if (items.length > 2) {
            float minY, maxY;
            minY = items[0].centerY + normalTextHeight * 0.5f;
            maxY = items[items.length - 1].centerY + normalTextHeight * 0.5f;
            if (offset < minY) {
                offset = minY;
            }
            if (offset > maxY) {
                offset = maxY;
            }
        }

        int alpha = a1End ? 255 : toAlpha(ap1);

        indicatorTextPaint.setAlpha(alpha);
        circlePaint.setAlpha((int) (alpha * 0.93f));

        float textPaintX = -measurePaint.measureText(selectedItem.letter) * 0.5f;
        float distance;
        if (indicatorOnLeft) {
            // Horizontal center of the indicator: a fixed fraction of the arc range in from the
            // edge padding, mirrored for the right side.
            distance = edgePadding + (indicatorWidth - edgePadding) * LETTER_TEXT_SCALE_UP_SMALL;
        } else {
            distance = viewWidth - (edgePadding + (indicatorWidth - edgePadding) * LETTER_TEXT_SCALE_UP_SMALL);
        }
        textPaintX += distance;


        if (useBitmapIndicator) {
            int halfSize = indicatorBitmapSize >> 1;
            indicatorRect.set(distance - halfSize, offset - halfSize, distance + halfSize, offset + halfSize);
            canvas.drawBitmap(indicatorBitmap, null, indicatorRect, circlePaint);
        } else {
            // The circle's alpha is 93% of the indicator text's alpha.
            canvas.drawCircle(distance, offset, indicatorRadius, circlePaint);
        }

        canvas.drawText(
                selectedItem.letter,
                textPaintX,
                offset + indicatorTextHeight * 0.5f,
                indicatorTextPaint
        );
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (letterPaint != null) {
            letterPaint.setTypeface(tf);
        }
        if (scaledLetterPaint != null) {
            scaledLetterPaint.setTypeface(tf);
        }
        if (measurePaint != null) {
            measurePaint.setTypeface(tf);
        }
        if (circlePaint != null) {
            circlePaint.setTypeface(tf);
        }
        if (indicatorTextPaint != null) {
            indicatorTextPaint.setTypeface(tf);
        }
        if (highlightPaint != null) {
            highlightPaint.setTypeface(tf);
        }
    }
}
