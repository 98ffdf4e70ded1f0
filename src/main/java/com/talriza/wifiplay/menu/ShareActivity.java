/*
 * Lets the user share the installed APK file through the system chooser and, when showStoreLink is
 * true, a store link as plain text. onCreate chooses one of two layouts by that flag, makes the
 * status bar transparent, sets immersive flags and then wires the buttons in setupViews. onClick
 * dispatches by view id to shareApk, shareLink or finish. apkShareButton is disabled when a share
 * starts and enabled again in onResume, which also applies the system UI flags again depending on
 * gesture navigation.
 */
package com.talriza.wifiplay.menu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.activity.BaseActivity;
import com.transsion.transsion_gdpr.PrivacyDialogFragment;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.StatusBarUtils;

import java.io.File;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private View apkShareButton;
    /**
     * Read in both onCreate and setupViews, so it must hold the same value in both places. It
     * chooses the inflated layout, and the link views are looked up only when it is true, so they
     * must exist in activity_share_apk.
     */
    private boolean showStoreLink = false;

    // true 时额外隐藏导航栏
    private void applyStatusBarStyle(boolean isDarkMode) {
        // true also hides the navigation bar. setSystemUiVisibility replaces every flag, so flags
        // not listed here are cleared.
        int flagSet = isDarkMode ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flagSet);
    }

    private void setupViews() {
        // The link views are looked up and wired only when the store-link layout was inflated.
        if (showStoreLink) {
            View linkShareButton = findViewById(R.id.linkShareButton);
            TextView tvLink = findViewById(R.id.tvLink);

            linkShareButton.setOnClickListener(this);
            tvLink.setText("http://m.palmplaystore.com/app/soft_detail?itemID=s_d63c94c3ef8a40b4b50e6120790dbb09");
        }

        // Kept in a field because shareApk disables it and onResume enables it again; onResume
        // would throw if this lookup did not run first.
        apkShareButton = findViewById(R.id.apkShareButton);
        apkShareButton.setOnClickListener(this);
        ((TextView) findViewById(androidx.media.R.id.title)).setText(R.string.share_app);

        View backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(this);

        // The title bar must be a direct child of a ConstraintLayout for this cast to succeed. Its
        // top margin is set to the status bar height so it clears the transparent status bar.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.title_bar).getLayoutParams();

        layoutParams.topMargin = ScreenUtils.getStatusBarHeight(this);
    }

    /**
     * Finds the app's own installed APK through ApplicationInfo.sourceDir. FileProvider uses the
     * package name as its authority, so a provider with that authority whose paths cover the APK's
     * directory must be declared, or getUriForFile throws IllegalArgumentException.
     * NameNotFoundException goes up to the catch in shareApk.
     */
    private Uri getApkUri() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().
                getPackageInfo(getPackageName(), 0);

        File sourceFile = new File(packageInfo.applicationInfo.sourceDir);

        // Android 7.0及之后，需通过FileProvider获取文件Uri。
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(this, getPackageName(), sourceFile) :
                Uri.fromFile(sourceFile);
    }

    /**
     * Disables the button first so that a second tap cannot open another chooser before this
     * activity pauses. If building the Uri or starting the chooser throws, the error is recorded
     * and the button stays disabled until the next onResume.
     */
    private void shareApk() {
        apkShareButton.setEnabled(false);

        try {
            final Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);
            // The package-archive MIME type lets receiving apps filter on APKs, and EXTRA_STREAM
            // carries the content or file Uri.
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_STREAM, getApkUri());

            // createChooser always shows the picker, titled with share_by, instead of going
            // straight to a default app.
            startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends the same store address shown in tvLink as plain text, straight to startActivity
     * without a chooser. If no app handles it, the ActivityNotFoundException is caught and
     * recorded.
     */
    private void shareLink() {
        try {
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "http://m.palmplaystore.com/app/soft_detail?itemID=s_d63c94c3ef8a40b4b50e6120790dbb09");
            intent.setType("text/plain");

            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // linkShareButton gets this listener only when showStoreLink is true. The back branch
        // calls finish with no catch around it.
        if (v.getId() == R.id.linkShareButton) {
            shareLink();
        } else if (v.getId() == R.id.apkShareButton) {
            shareApk();
        } else if (v.getId() == R.id.backButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarTransparent(this);

        if (showStoreLink) {
            setContentView(R.layout.activity_share_apk);
        } else {
            setContentView(R.layout.activity_share_apk_only);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes sharing possible again after returning from the chooser. The field is always set,
        // because onCreate runs setupViews before the first onResume.
        apkShareButton.setEnabled(true);
        if (getWindow().getDecorView() != null) {
            // true keeps the navigation bar hidden, and only a non-null true from the gesture
            // check on Android 9 or later turns that off.
            boolean isDarkMode = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
