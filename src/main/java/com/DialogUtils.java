/*
 * Stateless helpers for screens and widgets: one styles a dialog's window, one reads a
 * configuration flag, and one draws a drawable into a bitmap.
 */
package com;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.talriza.wifiplay.R;
import com.transsion.transsion_gdpr.PrivacyDialogFragment;

/**
 * Window setup shared by the app's bottom dialogs, and the screen checks the widgets use.
 */
public class DialogUtils {

    /**
     * Applies the cancel flags and shows the dialog full width at the bottom, on the background
     * that fits the orientation and the navigation mode.
     */
    public static void setupAlertDialog(Context context, Dialog dialog, boolean cancelable,
                                        boolean canceledOnTouchOutside) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        // Without a window, only the two cancel flags are applied.
        if (window == null) return;
        int background;
        // Landscape wins over navigation mode, so gesture navigation is checked only in portrait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            background = R.drawable.os_dialog_background_land;
        } else if (PrivacyDialogFragment.isGestureNavigation(context)) {
            background = R.drawable.os_dialog_background_nav;
        } else {
            background = R.drawable.os_dialog_background;
        }
        // The background is chosen again on each call, so calling again after a rotation picks the
        // background for the new orientation.
        window.setBackgroundDrawableResource(background);
        window.setGravity(Gravity.BOTTOM);
        // Full width, only as tall as the content, and held at the bottom by the gravity set
        // above.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static boolean isCurvedScreen(Context context) {
        // Configuration.isScreenRound reports a round display; here that is the test for a curved
        // screen.
        return context.getResources().getConfiguration().isScreenRound();
    }

    /**
     * Draws the drawable into a new size x size bitmap.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable, int size) {
        // A size of zero or less makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds stretch the drawable to fill the square, whatever its own aspect ratio.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }
}
