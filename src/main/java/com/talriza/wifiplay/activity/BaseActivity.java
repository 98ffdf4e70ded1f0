/*
 * Extends AppCompatActivity with helpers that subclasses call for bar colours and title bar
 * changes. Two flags follow the lifecycle: resumed follows onResume and onPause, and windowFocused
 * follows focus changes. isVisibleAndFocused needs both flags to be true. Configuration changes
 * are passed to the onConfigurationUpdated hook after the platform has handled them.
 */
package com.talriza.wifiplay.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talriza.wifiplay.R;

/**
 * Base of the app's screens: bar colours, the shared title bar and the focus state.
 */
public class BaseActivity extends AppCompatActivity {
    private boolean resumed;
    private boolean windowFocused;

    /** Colours the status and navigation bars. */
    public void setupStatusBar(int statusColor, int navColor) {
        Window window = getWindow();
        // Translucent bars would not show the colours. Clearing those flags and asking to draw the
        // bar backgrounds lets the colours take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);
        // Replaces all system UI flags with only the light status bar flag, which clears any light
        // navigation bar flag set before. Call setSystemUiFlagBit after this.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Hides the right action icon of the shared title bar. */
    public void hideRightIcon() {
        // Looked up in this activity's content; the null check skips screens that have no shared
        // title bar.
        View rightIcon = findViewById(R.id.right_icon);
        if (rightIcon != null) {
            rightIcon.setVisibility(View.GONE);
        }
    }

    public void openActivity(Class<? extends Activity> cls) {
        startActivity(new Intent(this, cls));
    }

    /** True while this screen is resumed and its window holds the focus. */
    public boolean isVisibleAndFocused() {
        // A dialog or another window taking the focus makes this false while the screen is still
        // resumed.
        return resumed && windowFocused;
    }

    /** Called on every configuration change, so screens can reapply texts and layout direction. */
    public void onConfigurationUpdated(@NonNull Configuration newConfig) {
    }

    public int getColorValue(@ColorRes int colorRes) {
        // ContextCompat resolves the colour against this activity's theme on every API level.
        return ContextCompat.getColor(this, colorRes);
    }

    /** Sets or clears the light-navigation-bar flag (dark navigation icons). */
    public void setSystemUiFlagBit(Activity activity, boolean light) {
        // Works on the window of the given activity, which need not be this one.
        View decorView = activity.getWindow().getDecorView();
        // Reads the current flags and changes only one bit, so other flags such as the light
        // status bar are kept.
        int flags = decorView.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The hook runs after super, so the platform's own handling is done before subclasses
        // react.
        onConfigurationUpdated(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so it is still false while the superclass's resume runs.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
    }
}
