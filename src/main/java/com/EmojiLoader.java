/*
 * Builds the emoji list from app resources looked up by name: one string giving a type shared by
 * all entries, and one string array of values. Both resource names are derived from the
 * "emoji_3.0" directory name, and getInstance lazily creates one shared loader with double-checked
 * locking.
 */
package com;

import android.content.Context;

import com.talriza.wifiplay.aidl.EmojiInfo;

import java.util.ArrayList;
import java.util.List;

public class EmojiLoader {
    /**
     * Volatile, so the second null check in getInstance sees a fully constructed instance.
     */
    private static volatile EmojiLoader instance;

    private EmojiLoader() {
    }

    public static EmojiLoader getInstance() {
        if (instance == null) {
            synchronized (EmojiLoader.class) {
                if (instance == null) {
                    instance = new EmojiLoader();
                }
            }
        }
        return instance;
    }

    public String getValuesKey(String assetsDir) {
        return assetsDir + "_path_values";
    }

    public String getTypeKey(String assetsDir) {
        return assetsDir + "_path_type";
    }

    /**
     * Resolves "emoji_3.0_path_type" as a string and "emoji_3.0_path_values" as an array at
     * runtime. If either name is missing, getIdentifier yields 0 and the following get call throws
     * Resources.NotFoundException.
     */
    public List<EmojiInfo> loadEmojis(Context context) {
        String emojiAssetsDir = "emoji_3.0";
        String typeKey = getTypeKey(emojiAssetsDir);
        int resId = context.getResources().getIdentifier(typeKey, "string", context.getPackageName());
        String type = context.getResources().getString(resId);

        String imageKey = getValuesKey(emojiAssetsDir);
        resId = context.getResources().getIdentifier(imageKey, "array", context.getPackageName());
        String[] values = context.getResources().getStringArray(resId);

        List<EmojiInfo> emojiList = new ArrayList<>();
        if (values != null && values.length > 0) {
            for (String value : values) {
                EmojiInfo emoji = new EmojiInfo(type, value);
                emojiList.add(emoji);
            }
        }
        return emojiList;
    }
}
