/*
 * Detects whether the device runs MIUI by looking for the ro.miui.ui.version.name system property.
 * The answer is cached in a static field, so the file read or reflective lookup happens only on
 * the first call. It also converts sp and dp sizes to pixels using the system display metrics.
 */
package com.talriza.wifiplay.customview.bubbleseekbar;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 获取是否为小米的类
 */
class MiuiUtils {

    /**
     * Null until the first isMiui call; afterwards it holds the result and later calls return it
     * without detecting again.
     */
    private static Boolean miuiCache=null;
    private static Properties buildProp = new Properties();

    // 判断是否为小米
    static boolean isMiui() {
        if (miuiCache != null )
            return miuiCache;
        // Below Android O the property is looked up in build.prop under the system root directory;
        // if the file cannot be opened, buildProp stays empty and the result is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                buildProp.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            miuiCache=buildProp.containsKey("ro.miui.ui.version.name");
        } else {
            try {
                // From Android O on, the hidden SystemProperties.get(String) is called by
                // reflection; an empty value counts as not MIUI, and any reflection failure also
                // yields false.
                @SuppressLint("PrivateApi") Class<?> spClz = Class.forName("android.os.SystemProperties");
                Method method = spClz.getDeclaredMethod("get", String.class);
                String value = (String) method.invoke(null, "ro.miui.ui.version.name");
                miuiCache= !TextUtils.isEmpty(value);
            } catch (Exception e) {
                miuiCache=false;
            }
        }
        return miuiCache;
    }

    // 缩放字体
    static int sp2px(int textSize) {
        // The cast truncates toward zero, e.g. 14 sp with a scaled density of 2.0 gives 28 px.
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, Resources.getSystem().getDisplayMetrics());
    }

    // 系统单位缩放
    static int dp2px(int dpValue) {
        // Uses display density without the user's font scale; the result is truncated like sp2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, Resources.getSystem().getDisplayMetrics());
    }
}
