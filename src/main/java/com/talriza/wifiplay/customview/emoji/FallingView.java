/*
 * Animates batches of FallingEmoji objects. addEmojis builds each batch on a worker thread under a
 * new group index, starts the fade of the previous group and appends the batch to a copy-on-write
 * list. onDraw draws every emoji with one shared timestamp, schedules the next frame 8 ms later
 * and starts a thread that prunes hidden or fully faded emojis, releasing a group's bitmap once
 * its set in groupMap is empty. When the list is empty, drawing stops and the shared bitmap cache
 * is cleared.
 */
package com.talriza.wifiplay.customview.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.talriza.wifiplay.utils.ScreenUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FallingView extends View {

    private List<FallingEmoji> emojis;
    /**
     * -the invalidate task running in main-thread
     */
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Timestamp of the latest frame; the prune thread compares dismiss times against it rather
     * than against the current clock.
     */
    private long lastDrawTime;
    /**
     * Source of group indices; each addEmojis call takes the next one, starting at 0.
     */
    private AtomicInteger groupIndex = new AtomicInteger(0);
    /**
     * Maps group index to the emojis of that group; compound updates lock on this map.
     */
    private ConcurrentHashMap<Integer, Set<FallingEmoji>> groupMap = new ConcurrentHashMap<>();

    public FallingView(Context context) {
        super(context);
        initEmojiList();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The redraw loop lives only while emojis exist: each frame posts the next invalidate, so
        // an empty list ends the loop until addEmojis calls postInvalidate.
        if (emojis.size() > 0) {
            Log.d("EmojiCount", "FallingView onDraw. count:" + emojis.size());
            lastDrawTime = System.currentTimeMillis();
            for (FallingEmoji emoji : emojis) {
                emoji.draw(canvas, lastDrawTime);
            }

            // The 8 ms delay limits the loop to about 125 frames per second.
            postDelayed(invalidateTask, 8);

            // A new prune thread is started on every frame.
            removeDismissedEmojis();
        } else {
            Log.d("EmojiCount", "FallingView. onDraw. return for no fallObjects!");
            // Emptiness is checked again under the lock because addEmojis appends to the list
            // while holding it, so a batch being added is not caught by the cache clear.
            synchronized (groupMap) {
                if (emojis.isEmpty()) {
                    FallingEmoji.clearCache();
                    groupMap.clear();
                }
            }
        }
    }

    public FallingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initEmojiList();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defaultWidth = 600;
        int defaultHeight = 1000;
        int width = measureSize(defaultWidth, widthMeasureSpec);
        int height = measureSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        w = getMeasuredWidth();
        h = getMeasuredHeight();
    }

    /**
     * EXACTLY uses the spec size, AT_MOST the smaller of the default and the spec (e.g. 600
     * against 400 gives 400), and UNSPECIFIED the default.
     */
    private int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }

        return result;
    }

    private void initEmojiList() {
        // Added and pruned from worker threads while onDraw walks it on the UI thread.
        emojis = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns false when there was nothing to remove (the caches are still cleared) and true
     * otherwise. Removing from the copy-on-write list while iterating is allowed because the
     * iterator walks a snapshot. If an emoji's group is absent, the exception is logged and that
     * emoji stays in the list.
     */
    public boolean clearEmojis() {
        if (emojis == null || emojis.isEmpty()) {
            FallingEmoji.clearCache();

            groupMap.clear();
            return false;
        }

        Iterator<FallingEmoji> iterator = emojis.iterator();
        while (iterator.hasNext()) {
            FallingEmoji emoji = iterator.next();
            try {
                Set<FallingEmoji> group = null;
                group = groupMap.get(emoji.keyIndex);
                group.remove(emoji);

                if (groupMap.get(emoji.keyIndex).isEmpty()) {
                    emoji.release();
                    groupMap.remove(emoji.keyIndex);
                }

                emojis.remove(emoji);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FallingEmoji.clearCache();
        groupMap.clear();
        return true;
    }

    /**
     * Runs off the UI thread. An emoji stays while it is visible and either not dismissed or still
     * fading; e.g. dismissed at t with the 1000 ms duration and a last frame at t+1200, it is
     * removed.
     */
    public void removeDismissedEmojis() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (emojis == null || emojis.isEmpty())
                        return;

                    Iterator<FallingEmoji> iterator = emojis.iterator();

                    while (iterator.hasNext()) {
                        FallingEmoji emoji = iterator.next();
                        if (emoji.isVisible() && (emoji.getDismissTime() <= 0
                                || emoji.getDismissTime() > 0
                                && (lastDrawTime - emoji.getDismissTime()) < emoji
                                    .getDismissDuration())) {
                            continue;
                        }

                        // Group removal and the empty check run under the lock, so they cannot
                        // interleave with addEmojis or with the cache clear in onDraw.
                        synchronized (groupMap) {
                            Set<FallingEmoji> group = groupMap.get(emoji.keyIndex);
                            if (group != null) {
                                group.remove(emoji);
                                if (group.isEmpty()) {
                                    emoji.release();

                                    groupMap.remove(emoji.keyIndex);
                                }
                            }
                        }

                        emojis.remove(emoji);
                    }
                } catch (Exception e) {
                    Log.d("removeFallObject", "err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Emojis are sized to the real screen, not to this view, and each batch joins the list as a
     * whole, under the lock, after all its emojis are built.
     */
    public void addEmojis(FallingEmoji.Builder builder, int count) {

        setVisibility(VISIBLE);
        // Create the emojis on a worker thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                int addKey = 0;
                Set<FallingEmoji> addFalls = new HashSet<>();
                // Each call gets its own index, so concurrent calls build separate groups.
                addKey = groupIndex.getAndIncrement();

                for (int i = 0; i < count; i++) {
                    FallingEmoji emojiObject = new FallingEmoji(builder, ScreenUtils
                        .getRealScreenWidth(
                            getContext()), ScreenUtils
                        .getRealScreenHeight(
                            getContext()), addKey);
                    addFalls.add(emojiObject);
                }

                synchronized (groupMap) {
                    groupMap.put(addKey, addFalls);

                    // Adding a batch dismisses the previous group only: its emojis take the
                    // current time as their dismiss time and fade out over their dismiss duration.
                    if (addKey > 0) {
                        long currentTime = System.currentTimeMillis();
                        Set<FallingEmoji> historyGroup = groupMap.get(addKey - 1);
                        if (historyGroup != null && !historyGroup.isEmpty()) {
                            for (FallingEmoji modifyEmoji : historyGroup) {
                                modifyEmoji.setDismissTime(currentTime);
                            }
                        }
                    }

                    emojis.addAll(addFalls);
                }
                Log.d("EmojiCount",
                    "FallingView. onPreDraw. addSize:" + addFalls.size() + " ; invalidate()");

                // Restarts the draw loop, which has stopped if the list was empty.
                postInvalidate();
            }
        }).start();
    }
}
