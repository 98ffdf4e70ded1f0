/*
 * Pixel conversion and screen measurement read from the Context's resources and default Display.
 * The real-size getters use getRealSize on API 17 and later, which counts areas such as virtual
 * key bars, while getScreenWidth and getScreenHeight report DisplayMetrics, which can be smaller.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenUtils {
    /**
     * Scales by display density and adds 0.5 before the int cast to round to nearest, e.g. 10 dp
     * at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getRealScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // -1 tells the caller no WindowManager was returned.
        if (windowManager == null) {
            return -1;
        }

        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize exists from API 17; older versions fall back to getSize, which can leave out
        // system decoration.
        if (Build.VERSION.SDK_INT >= 17) {
            // 可能有虚拟按键的情况
            display.getRealSize(outPoint);
        } else {
            display.getSize(outPoint);
        }
        int ret = outPoint.x;
        return ret;
    }

    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int ret = outMetrics.widthPixels;
        return ret;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int ret = outMetrics.heightPixels;
        return ret;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimen by name; a miss yields id 0, for which
        // getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return -1;
        }

        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            // 可能有虚拟按键的情况
            display.getRealSize(outPoint);
        } else {
            display.getSize(outPoint);
        }
        int ret = outPoint.y;
        return ret;
    }
}
