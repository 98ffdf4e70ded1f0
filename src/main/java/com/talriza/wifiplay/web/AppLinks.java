/*
 * Static helpers that open the app's store listing or an in-app legal page. openAppStore checks
 * whether the store app is installed and which version it has. Version 10162 or higher gets a
 * custom-scheme deep link. An older version, a missing app or any exception falls back to a
 * browser page. The two legal-page methods start WebActivity with a url read from a string
 * resource and a tag that WebActivity uses to choose its title.
 */
package com.talriza.wifiplay.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talriza.wifiplay.utils.DeviceUtils;
import com.talriza.wifiplay.utils.LogUtils;

public class AppLinks {
    public static void openAppStore(Context context) {
        if (!DeviceUtils.isAppInstalled(context, "com.transsnet.store")) {
            openPalmStoreWeb(context);
            return;
        }
        try {
            int version = DeviceUtils.getVersionCode(context, "com.transsnet.store");
            LogUtils.logDebug("JumpUtils", "versionCode:" + version);
            // The boundary is inclusive: 10162 opens the deep link, 10161 opens the web page.
            if (version >= 10162) {
                openPalmPlayDetail(context);
            } else {
                openPalmStoreWeb(context);
            }
        } catch (Exception e) {
            openPalmStoreWeb(context);
        }
    }

    private static void openPalmStoreWeb(Context context) {
        try {
            Uri uri = Uri.parse("http://m.palmplaystore.com/app/soft_detail?itemID=s_d63c94c3ef8a40b4b50e6120790dbb09");
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // A failure to open the browser is recorded to Crashlytics and otherwise ignored.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void openPrivacyPolicy(Context context) {
        String url = context.getResources().getString(2131755118);
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        // WebActivity.applyTitle compares against this exact tag; any other tag gets the user
        // agreement title.
        intent.putExtra("tag", "os_gdpr_privacy_policy");
        context.startActivity(intent);
    }

    private static void openPalmPlayDetail(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("palmplay://thirdlauncher.com/?entryType=AppDetail&name=YoParty&detailType=SOFT&_source=camon&utm_source=pushsdk&_mediatype=Install&packageName=com.talriza.wifiplay");
        intent.setData(uri);
        // Lets the deep link start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUserAgreement(Context context) {
        String url = context.getResources().getString(2131755128);
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("tag", "os_gdpr_user_agreement");
        context.startActivity(intent);
    }
}
