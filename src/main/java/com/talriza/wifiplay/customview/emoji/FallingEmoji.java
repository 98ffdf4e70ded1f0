/*
 * Models one falling, swinging emoji sprite whose bitmap is shared through a static cache keyed by
 * resource id and size. A Builder renders or reuses the cached bitmap and carries the speed,
 * swing, scale and restart settings; each FallingEmoji copies them and picks a random start above
 * the view. On every draw call it moves itself, fades out once a dismiss time is set, and draws
 * the scaled bitmap at its position. A second static map records which group indices use each
 * bitmap key, so release recycles a bitmap only after its last group lets go, while clearCache
 * empties both maps.
 */
package com.talriza.wifiplay.customview.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class FallingEmoji {

    /**
     * Shared by all instances; keys have the form "resId:width:height", e.g. resource 7 at 64×64
     * gives "7:64:64".
     */
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * For each bitmap key, the set of group indices still using it; release recycles the bitmap
     * when this set becomes empty.
     */
    private static Map<String, HashSet<Integer>> bitmapKeys = new HashMap<>();
    private int viewWidth;
    private int viewHeight;
    private float fallSpeed;
    private int startX;
    private int startY;
    /**
     * Copied from the builder's swing value; updateAngle derives the swing angle from it.
     */
    public int speedValue;
    private boolean randomScale;
    private boolean randomSpeed;
    private boolean randomSwing;
    private boolean randomFlip;
    private float swingAngle;
    private Random random;
    public float posX;
    public float posY;
    public String bitmapKey = null;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private boolean alwaysFall = true;
    private Paint paint;
    private boolean visible;
    private long dismissDuration;
    /**
     * Vertical step added to posY on each draw, derived from groupKey in updateScale.
     */
    public float scaledHeight;
    /**
     * Holds the builder speed, not a group id; the group this emoji belongs to is keyIndex.
     */
    public int groupKey;
    /**
     * Group index this emoji was added with; it is registered in bitmapKeys and used by
     * FallingView as the groupMap key.
     */
    public int keyIndex = 0;
    /**
     * minX and maxX bound the horizontal range; updatePosition resets them to minus the bitmap
     * width and the view width plus the bitmap width.
     */
    int minX = 0;
    int maxX;
    /**
     * -1 means not dismissed; once set to a timestamp, draw fades the emoji over dismissDuration
     * ms and then stops drawing it.
     */
    private long dismissTime = -1;
    public Builder builder;

    /**
     * Order matters here: the view size must be stored before the random start is chosen, and
     * bitmapKey before registerKey. startY lies in [-height, 0), so each emoji begins above the
     * top edge, e.g. height 1000 gives -1000 to -1.
     */
    public FallingEmoji(Builder builder, int width, int height, int keyIndex) {
        maxX = viewWidth;
        dismissDuration = 1000;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.visible = true;
        random = new Random();

        viewWidth = width;
        viewHeight = height;
        // Random.nextInt throws IllegalArgumentException if the width or height is not positive.
        startX = random.nextInt(viewWidth);
        this.keyIndex = keyIndex;
        startY = random.nextInt(viewHeight) - viewHeight;
        posX = startX;
        posY = startY;

        this.builder = builder;
        bitmapKey = builder.bitmapKey;
        registerKey();

        this.randomScale = builder.randomScale;
        applyBuilder(this.builder);

        speedValue = builder.swing;

        this.alwaysFall = builder.alwaysFall;

        this.randomSpeed = builder.randomSpeed;
        this.randomSwing = builder.randomSwing;
        this.randomFlip = builder.randomFlip;
        // groupKey must be set before updateScale, which derives the fall step from it.
        groupKey = builder.speed;
        updateScale();
        updateAngle();
    }

    private static String bitmapKey(int emojiResId, int width, int height) {
        return emojiResId + ":" + width + ":" + height;
    }

    /**
     * When a bitmap already exists for the same resource and size, it is returned and the drawable
     * argument is not used. Otherwise the drawable is rendered into a new bitmap: ARGB_8888 unless
     * the drawable reports itself opaque, in which case RGB_565 is used.
     */
    public static Bitmap createBitmap(int emojiResId, Drawable emojiDrawable, int width,
            int height) {

        String bitmapKey = bitmapKey(emojiResId, width, height);
        if (bitmapCache.containsKey(bitmapKey)) {
            return bitmapCache.get(bitmapKey);
        }

        Bitmap emojiBitmap = Bitmap.createBitmap(width, height, emojiDrawable.getOpacity() !=
            PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(emojiBitmap);
        emojiDrawable.setBounds(0, 0, width, height);
        emojiDrawable.draw(canvas);

        bitmapCache.put(bitmapKey, emojiBitmap);
        Log.d("ShowCreateBitmap", "bitmapKey:" +
            bitmapKey + " ; width:" + emojiBitmap.getWidth() + " ; height:" + emojiBitmap
            .getHeight());
        return bitmapCache.get(bitmapKey);
    }

    /**
     * Recycles every cached bitmap and empties both maps; a failure on one entry is logged and
     * that entry stays in its map. Live emojis then find no bitmap, and draw skips them.
     */
    public static void clearCache() {

        Iterator<Map.Entry<String, Bitmap>> cacheIterator = bitmapCache.entrySet().iterator();
        while (cacheIterator.hasNext()) {
            Map.Entry<String, Bitmap> cacheEntry = cacheIterator.next();
            try {
                cacheEntry.getValue().recycle();
                cacheIterator.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Iterator<Map.Entry<String, HashSet<Integer>>> keyIterator = bitmapKeys.entrySet()
            .iterator();
        while (keyIterator.hasNext()) {
            Map.Entry<String, HashSet<Integer>> keyEntry = keyIterator.next();
            try {
                keyEntry.getValue().clear();
                keyIterator.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs once per drawn frame: swing, then fall, then the bounds check. With a 64 px bitmap in a
     * 1080 px view, the emoji counts as gone when posX < -64, posX > 1144 or posY > viewHeight; it
     * then either restarts at the top (alwaysFall) or is hidden.
     */
    private void updatePosition() {
        swing();
        fall();
        if (bitmapCache.containsKey(bitmapKey)) {
            minX = -bitmapCache.get(bitmapKey).getWidth();
            maxX = viewWidth - minX;
        }

        if (posY > viewHeight || posX < minX || posX > maxX) {
            if (alwaysFall) {
                resetPosition();
            } else {
                this.setVisible(false);
            }
        }
    }

    private void swing() {
        // Horizontal drift is 10·sin(angle) px per frame, e.g. an angle of 0.2 rad gives about
        // 1.99 px.
        posX += Math.sin(swingAngle) * 10;
        if (randomFlip) {
            // With randomFlip the angle takes a random walk of at most 0.0025 rad per frame.
            swingAngle += (random.nextBoolean() ? -1 : 1) * Math.random() * 0.0025;
        }

    }

    private void fall() {
        posY += scaledHeight;
    }

    /**
     * The angle is speedValue/50, with a random sign and magnitude when randomSwing is set; e.g.
     * swing 10 gives 0.2 rad. Clamping to ±π/2 keeps the drift within ±10 px per frame.
     */
    private void updateAngle() {

        if (randomSwing) {
            swingAngle = (float) ((random.nextBoolean() ? -1 : 1) * Math.random() * speedValue /
                50.0f);
        } else {
            swingAngle = speedValue / 50.0f;
        }
        if (swingAngle > Math.PI / 2) {
            swingAngle = (float) (Math.PI / 2);
        } else if (swingAngle < -Math.PI / 2) {
            swingAngle = (float) (-Math.PI / 2);
        }
    }

    /**
     * With randomSpeed the fall step is the speed times 1.1, 1.2 or 1.3, e.g. speed 10 gives about
     * 11, 12 or 13 px per frame; otherwise it equals the speed.
     */
    private void updateScale() {

        if (random == null) {
            random = new Random();
        }
        if (randomSpeed) {
            float ratio = (float) ((random.nextInt(3) + 1) * 0.1 + 1.0);
            scaledHeight = groupKey * ratio;
        } else {
            scaledHeight = groupKey;
        }
    }

    /**
     * Picks a new x, fall step and angle, so a restarted emoji does not repeat its previous path.
     */
    private void resetPosition() {
        posY = -fallSpeed;
        posX = random.nextInt(viewWidth);
        updateScale();
        updateAngle();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDismissTime(long dismissTimeStamp) {
        Log.d("DismissTimeTag", "setDismissTimeStamp dismissTimeStamp:" + dismissTimeStamp);
        dismissTime = dismissTimeStamp;
    }

    public long getDismissTime() {
        return dismissTime;
    }

    /**
     * Adds keyIndex to the set for this bitmap key, creating the set on first use; the HashSet
     * absorbs duplicates, so many emojis of one group register once.
     */
    private void registerKey() {
        if (bitmapKeys.get(bitmapKey) == null) {

            HashSet<Integer> booleanRef = new HashSet<>();
            booleanRef.add(keyIndex);
            bitmapKeys.put(bitmapKey, booleanRef);
        } else {
            bitmapKeys.get(bitmapKey).add(keyIndex);
        }
    }

    /**
     * With randomScale both axes share one factor in [0.4, 1.0), which keeps the aspect ratio;
     * e.g. a builder scale of 1.5 and a factor of 0.5 give 0.75.
     */
    private void applyBuilder(Builder builder) {
        float randomScale = 1f;
        if (this.randomScale) {
            Random random = new Random();
            randomScale = (float) (random.nextFloat() * 0.6 + 0.4);
        }
        this.scaleX = builder.scaleX * randomScale;
        this.scaleY = builder.scaleY * randomScale;
    }

    public long getDismissDuration() {
        return dismissDuration;
    }

    /**
     * Returns without drawing for hidden emojis, missing bitmaps and emojis whose fade has
     * finished. Position advances only when the emoji is drawn, so its speed is per frame rather
     * than per millisecond.
     */
    public void draw(Canvas canvas, long drawTime) {

        if (!this.visible) {
            return;
        }

        if (bitmapCache.get(bitmapKey) == null) {
            Log.d("EmojiView", "EmojiObject drawObject return for bitmap is null");
            return;
        }
        if (this.dismissTime > 0) {
            if ((drawTime - this.dismissTime) >= this.dismissDuration) {
                return;
            }
        }

        if (this.dismissTime > 0) {
            // Alpha fades linearly: 250 ms after dismissal with the 1000 ms duration gives (1 -
            // 0.25)·255, truncated to 191.
            paint.setAlpha((int) ((1.0f - (float) (drawTime - this.dismissTime)
                * 1.0f / this.dismissDuration) * 255));
        } else {
            paint.setAlpha(255);
        }

        updatePosition();
        canvas.save();
        // Translates to the centre of the scaled sprite, scales about that point and then draws
        // the bitmap centred on it, so the scaled sprite's top-left corner lands at (posX, posY).
        canvas.translate((float) (this.posX + (this.bitmapCache.get(this
            .bitmapKey)).getWidth() * scaleX / 2.0f),
            (float) (this.posY + (this.bitmapCache.get(this
                    .bitmapKey))
                .getHeight() * scaleY / 2.0f));

        canvas.scale(scaleX, scaleY, 0.0f, 0.0f);
        canvas.drawBitmap(this.bitmapCache.get(this.bitmapKey),
            (float) (-(this.bitmapCache.get(this
                .bitmapKey)).getWidth() / 2), (
                float) (-(this.bitmapCache.get(this.bitmapKey)).getHeight() / 2),
            this.paint);
        canvas.restore();
    }

    /**
     * Removes this emoji's group from the key's users and recycles the shared bitmap only when no
     * group still uses it. If the key is no longer in bitmapKeys, e.g. after clearCache, the first
     * line throws NullPointerException.
     */
    public void release() {
        bitmapKeys.get(bitmapKey).remove(keyIndex);
        if (bitmapKeys.get(bitmapKey).isEmpty()) {
            bitmapKeys.remove(bitmapKey);
            try {
                bitmapCache.get(bitmapKey).recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmapCache.remove(bitmapKey);

        }
    }

    /**
     * Describes one batch of emojis. Constructing it already renders and caches the bitmap, so
     * setScale targets are measured against that construction size.
     */
    public static final class Builder {
        private int speed;
        private int swing;
        private boolean randomScale;
        private boolean randomSpeed;
        private boolean randomSwing;
        private boolean randomFlip;

        private boolean alwaysFall = true;

        private int bitmapWidth = 0;
        private int bitmapHeight = 0;
        private float scaleX = 1.0f;
        private float scaleY = 1.0f;
        private String bitmapKey = null;

        public Builder(int emojiResID, Drawable emojiDrawable, int width, int height) {
            resetDefaults();
            this.bitmapKey = FallingEmoji.bitmapKey(emojiResID, width, height);
            FallingEmoji.createBitmap(emojiResID, emojiDrawable, width, height);
            bitmapWidth = width;
            bitmapHeight = height;
            scaleX = 1.0f;
            scaleY = 1.0f;
        }

        private void resetDefaults() {
            speed = 10;
            swing = 0;
            randomSpeed = false;
            randomScale = false;
            randomSwing = false;
            randomFlip = false;
        }

        /**
         * True (the default) makes an emoji that leaves the view restart at the top; false hides
         * it instead.
         */
        public Builder setFlip(boolean flipAfterFall) {
            this.alwaysFall = flipAfterFall;
            return this;
        }

        public Builder setSpeed(int speed, boolean randomSpeed) {
            this.speed = speed;
            this.randomSpeed = randomSpeed;
            return this;
        }

        /**
         * randomPivot turns on the per-frame random walk of the swing angle.
         */
        public Builder setSwing(int swing, boolean randomSwing, boolean randomPivot) {
            this.swing = swing;
            this.randomSwing = randomSwing;
            this.randomFlip = randomPivot;
            return this;
        }

        /**
         * Each scale is the target size over the bitmap size, e.g. a 64×64 bitmap with a 96×32
         * target gives 1.5 and 0.5.
         */
        public Builder setScale(int width, int height, boolean isRandomScale) {
            this.randomScale = isRandomScale;
            this.scaleX = width * 1.0f / bitmapWidth;
            this.scaleY = height * 1.0f / bitmapHeight;
            return this;
        }

    }
}
