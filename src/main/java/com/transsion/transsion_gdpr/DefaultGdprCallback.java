/*
 * Gives PrivacyCallback default handling for the View-based link callbacks. In mode 0 each handler
 * opens a fixed settings action; in any other mode it opens a VIEW intent for a URL read from a
 * string resource. Subclasses still supply the Activity-based callbacks.
 */
package com.transsion.transsion_gdpr;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

public abstract class DefaultGdprCallback implements PrivacyCallback {
    private static final int defaultPrivacyLinkRes = R.string.os_gdpr_default_privacy_link;
    private static final int userAgreementLinkRes = R.string.os_gdpr_user_agreement_link;
    /**
     * 0 selects the settings-action intents; any other value makes both handlers open the URLs
     * from privacyLinkRes and userAgreementRes instead.
     */
    private int linkMode = 0;
    private int privacyLinkRes = defaultPrivacyLinkRes;
    private int userAgreementRes = userAgreementLinkRes;

    @Override
    public void onUserAgreement(View view) {
        Intent intent;
        if (linkMode == 0) {
            intent = new Intent("android.settings.USER_DISCLAIMER");
        } else {
            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            // The resource string is taken as the whole URI for the intent data, with no checking
            // or completion.
            Uri uri = Uri.parse(view.getContext().getString(userAgreementRes));
            intent.setData(uri);
        }
        // startActivity throws when no activity resolves the intent; the error is only logged, so
        // a tap on the link then does nothing visible.
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e("DefaultGdprCallback", "onUserAgreementCallback: " + e.getMessage());
        }
    }

    @Override
    public void onPrivacyPolicy(View view) {
        Intent intent;
        if (linkMode == 0) {
            intent = new Intent("com.transsion.settings.PrivacyPolicy");
        } else {
            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(view.getContext().getString(privacyLinkRes));
            intent.setData(uri);
        }
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e("DefaultGdprCallback", "onPrivacyAgreementCallback: " + e.getMessage());
        }
    }
}
