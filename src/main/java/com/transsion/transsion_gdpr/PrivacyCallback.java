/*
 * Declares user-agreement and privacy-policy handlers, each in an Activity form and a View form.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.view.View;

public interface PrivacyCallback {

    void onUserAgreement(Activity activity);

    void onUserAgreement(View view);

    void onPrivacyPolicy(Activity activity);

    void onPrivacyPolicy(View view);
}
