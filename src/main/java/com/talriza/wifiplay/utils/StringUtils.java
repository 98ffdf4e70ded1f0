package com.talriza.wifiplay.utils;

import android.text.TextUtils;

public final class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(CharSequence str) {
        return str == null || TextUtils.getTrimmedLength(str) == 0;
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
