/*
 * Detects Tranos OS by reading the ro.tranos.version system property through reflection on the
 * hidden SystemProperties class; a non-empty value means Tranos.
 */
package com.transsion.transsion_gdpr;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class OsVersionUtils {

    private static String getTranosVersion() {
        String tranosVersion = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            tranosVersion = (String) method.invoke(clazz, "ro.tranos.version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tranosVersion;
    }


    public static boolean isTranosOs() {
        return !TextUtils.isEmpty(getTranosVersion());
    }
}
