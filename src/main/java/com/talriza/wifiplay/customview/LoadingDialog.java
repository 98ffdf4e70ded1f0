/*
 * Shows a centered, nearly full-width dialog with an endlessly spinning loading icon; show starts
 * the spin and dismiss stops it. It must be created with a PartyClientActivity as its context,
 * which it uses for sizing and to leave the screen. Pressing back once only shows a hint, and a
 * second press within two seconds calls finishToChooser on the activity.
 */
package com.talriza.wifiplay.customview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.PartyClientActivity;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.ToastUtils;

public class LoadingDialog extends Dialog {

    private PartyClientActivity activity;
    private ObjectAnimator rotateAnimator;
    private ImageView loadingIcon;
    private long lastBackPressTime;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The cast throws ClassCastException for any other kind of context.
        activity = (PartyClientActivity) context;
        setContentView(R.layout.layout_dialog_loading);
        setupWindow();
        findViews();
        createAnimator();
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // Full real screen width less 32 dp, leaving 16 dp on each side when centered.
            lp.width = ScreenUtils.getRealScreenWidth(activity) - ScreenUtils.dpToPx(activity, 32);
            window.setAttributes(lp);
        }
    }

    private void findViews() {
        loadingIcon = findViewById(R.id.loadingIcon);
    }

    private void createAnimator() {
        // Rotates from 0 to 359 degrees every 750 ms. The linear interpolator and restart mode
        // keep the speed constant across loops.
        rotateAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 359f);
        rotateAnimator.setDuration(750);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    private void startRotation() {
        if (rotateAnimator != null)
            rotateAnimator.start();
    }

    private void cancelAnimation() {
        if (rotateAnimator != null)
            rotateAnimator.cancel();
    }

    @Override
    public void dismiss() {
        cancelAnimation();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        long timeCurrent = SystemClock.elapsedRealtime();
        // 两秒内连按两次返回键才退出
        if ((lastBackPressTime >= 0) && ((timeCurrent - lastBackPressTime) < 2000L)) {
            activity.finishToChooser();
            lastBackPressTime = -1L;
        }
        else {
            ToastUtils.showToast(R.string.back_press_hint);
            lastBackPressTime = timeCurrent;
        }
    }

    @Override
    public void show() {
        super.show();
        // The spin starts only after the dialog is shown, and dismiss cancels it before the window
        // closes.
        startRotation();
    }
}
