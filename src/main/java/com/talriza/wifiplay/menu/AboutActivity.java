/*
 * Shows an about screen with the app version and three link rows, keeping the window in an
 * immersive mode with a light status bar. onCreate makes the status bar transparent, inflates the
 * layout, sets the first system UI flags and then wires the views in setupViews. The activity is
 * the one click listener for all four clickable views and dispatches on view id. onResume applies
 * the flags again each time the screen comes back, and drops the hide-navigation flag when gesture
 * navigation is reported on Android 9 and later.
 */
package com.talriza.wifiplay.menu;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.BaseActivity;
import com.talriza.wifiplay.utils.DeviceUtils;
import com.transsion.transsion_gdpr.PrivacyDialogFragment;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.StatusBarUtils;
import com.talriza.wifiplay.web.AppLinks;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    // true 时额外隐藏导航栏
    private void applyStatusBarStyle(boolean isDarkMode) {
        // Both branches keep the light status bar and sticky immersive flags, and only the
        // navigation flag differs. setSystemUiVisibility replaces the whole flag set, so any flag
        // not listed here is cleared.
        int flagSet = isDarkMode ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flagSet);
    }

    /**
     * Must run after setContentView, because every findViewById here reads the inflated
     * activity_about layout. A missing id yields null, and the following setText or
     * setOnClickListener call then throws.
     */
    private void setupViews() {
        TextView tvVersion = findViewById(R.id.tvVersion);
        View privacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        View userAgreement = findViewById(R.id.tvUserAgreement);
        View appStore = findViewById(R.id.tvAppStore);
        View backButton = findViewById(R.id.backButton);

        ((TextView) findViewById(androidx.media.R.id.title)).setText(R.string.about);
        // The fixed prefix is joined to whatever DeviceUtils reports with no space; for example, a
        // version name of 2.1.0 shows as Version:2.1.0.
        tvVersion.setText("Version:" + DeviceUtils.getVersionName(this));
        privacyPolicy.setOnClickListener(this);
        userAgreement.setOnClickListener(this);
        appStore.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Pushes the title bar below the status bar, which is transparent and lets content draw
        // under it. The existing params object is changed in place while the view has not yet been
        // laid out.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.
                LayoutParams) findViewById(R.id.title_bar).getLayoutParams();

        layoutParams.topMargin = ScreenUtils.getStatusBarHeight(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch matches one of the four views registered in setupViews, and any other id
        // does nothing.
        if (v.getId() == R.id.tvPrivacyPolicy) {
            AppLinks.openPrivacyPolicy(this);
        } else if (v.getId() == R.id.tvAppStore) {
            AppLinks.openAppStore(this);
        } else if (v.getId() == R.id.tvUserAgreement) {
            AppLinks.openUserAgreement(this);
        } else if (v.getId() == R.id.backButton) {
            // An exception thrown while finishing is reported to Crashlytics and printed instead
            // of propagating.
            try {
                finish();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarTransparent(this);
        setContentView(R.layout.activity_about);
        // onResume runs right after onCreate and overwrites these flags every time the activity
        // comes to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getWindow().getDecorView() != null) {
            // Defaults to hiding the navigation bar as well. It stays true below Android 9, and
            // also when the gesture check returns null or false.
            boolean isDarkMode = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The result is a boxed Boolean that can be null, so it is tested for null before
                // it is unboxed.
                Boolean isGestureNavigation = PrivacyDialogFragment.
                        isGestureNavigation(this);

                if (isGestureNavigation != null && isGestureNavigation) {
                    isDarkMode = false;
                }
            }

            applyStatusBarStyle(isDarkMode);
        }
    }

}
