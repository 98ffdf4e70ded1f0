/*
 * Keeps the activity passed at construction. Each fall call looks up that activity's falling view,
 * picks a random emoji and finds its drawable by resource name. After release, later calls return
 * at once.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.EmojiInfo;
import com.talriza.wifiplay.customview.emoji.FallingEmoji;
import com.talriza.wifiplay.customview.emoji.FallingView;

import java.util.List;
import java.util.Random;

/**
 * Rains one of the party emojis (EmojiLoader's list, picked at random) on the falling view of the
 * screen it was made with, fifteen at a time, as a received emoji does.
 */
public class EmojiPlayer {
    private Activity activity;
    private final Random random = new Random();

    public EmojiPlayer(Context context) {
        // The context must be an Activity; any other context throws ClassCastException here.
        activity = (Activity) context;
    }

    public void fall() {
        if (activity == null) {
            return;
        }
        FallingView fallingView = activity.findViewById(R.id.falling_view);
        List<EmojiInfo> emojis = EmojiLoader.getInstance().loadEmojis(activity);
        if (fallingView == null || emojis.isEmpty()) {
            return;
        }
        EmojiInfo emoji = emojis.get(random.nextInt(emojis.size()));
        // The emoji's value is used as the resource name and its key as the resource type, both
        // looked up in this app's package. An unknown name gives 0.
        int resId = activity.getResources().getIdentifier(emoji.value, emoji.key, activity.getPackageName());
        FallingEmoji.Builder builder = new FallingEmoji.Builder(resId, activity.getDrawable(resId), 150, 150);
        builder.setSpeed(5, true);
        builder.setScale(150, 150, true);
        builder.setSwing(4, true, true);
        builder.setFlip(false);
        fallingView.setVisibility(View.VISIBLE);
        fallingView.addEmojis(builder, 15);
    }

    public void release() {
        activity = null;
    }
}
