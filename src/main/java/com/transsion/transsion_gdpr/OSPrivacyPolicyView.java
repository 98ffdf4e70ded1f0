/*
 * Shows the privacy announcement text with agree and refuse buttons, inflating its layout under
 * the theme chosen by the gdprTheme attribute. Inside the announcement, the user-agreement and
 * privacy-policy phrases become tappable links. These go to the callback set through
 * setCallbackListener, or to a built-in DefaultGdprCallback when none is set. The buttons react
 * only once a callback is set. Each constructor runs initViews, so the views and link text are
 * ready before any setter is called.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * desc  : A CustomView for Privacy Policy, Include:
 * 1. TextView The Announcement of this App;</br>
 * 2. Button Cancel for User's refuse agreement of this App;</br>
 * 3. Button Agree for User's agreement of this App;
 */
public class OSPrivacyPolicyView extends RelativeLayout {
    private PrivacyCallback callbackListener;
    /**
     * Fallback used only by the link spans, so its View-based handlers come from
     * DefaultGdprCallback and its Activity-based ones are left empty.
     */
    private final DefaultGdprCallback defaultCallback = new DefaultGdprCallback() {
        @Override
        public void onUserAgreement(Activity activity) {
        }

        @Override
        public void onPrivacyPolicy(Activity activity) {
        }
    };

    /**
     * Annunciant Content
     */
    private TextView contentView;

    /**
     * Refuse Btn
     */
    private Button cancelButton;

    /**
     * Agree Btn
     */
    private Button agreeButton;

    public OSPrivacyPolicyView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Used for Custom Call back
     *
     * @param callbackListener privacy Callback api
     */
    public void setCallbackListener(PrivacyCallback callbackListener) {
        // The link spans read callbackListener at tap time, so a later call here also changes
        // where link taps go.
        this.callbackListener = callbackListener;
        if (this.callbackListener != null) {
            // Agree calls onUserAgreement and refuse calls onPrivacyPolicy, both with a null
            // Activity, so the callback gets no activity to work with.
            agreeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OSPrivacyPolicyView.this.callbackListener.onUserAgreement((Activity) null);
                }
            });
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OSPrivacyPolicyView.this.callbackListener.onPrivacyPolicy((Activity) null);
                }
            });
        } else {
            // Passing null detaches both button actions; clicks then do nothing.
            agreeButton.setOnClickListener(null);
            cancelButton.setOnClickListener(null);
        }

    }


    private void initViews(Context context) {
        // Reads gdprTheme from the caller's theme; if it is not set, gdprDialogContent is used as
        // the style for the inflated views.
        TypedArray arr = context.obtainStyledAttributes(new int[]{R.attr.gdprTheme});
        int resId = arr.getResourceId(0, R.style.gdprDialogContent);
        // A TypedArray must be recycled after use so it returns to the shared pool.
        arr.recycle();
        final Context themeWrapperContext = new ContextThemeWrapper(context, resId);
        // Inflating through the wrapper context applies the chosen style only to this view's
        // children, and passing this as the root attaches them as children.
        inflate(themeWrapperContext, R.layout.os_gdpr_user_agreement_layout, this);
        contentView = findViewById(R.id.contentTv);
        cancelButton = findViewById(R.id.cancelBtn);
        agreeButton = findViewById(R.id.agreeBtn);

        // Must run after the lookups above, since it fills contentView.
        setupLinkText();
    }

    public OSPrivacyPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OSPrivacyPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void setupLinkText() {
        // If the layout lacks contentTv, no text or links are set.
        if (contentView != null) {
            Resources resources = getResources();
            String userAgreementKey = resources.getString(R.string.os_gdpr_user_agreement);
            String privateKey = resources.getString(R.string.os_gdpr_privacy_policy);
            String announcement = resources.getString(R.string.os_gdpr_privacy_announcement_splash);

            SpannableString ssb = new SpannableString(announcement);
            // Link phrases are found by plain substring search in the localized announcement,
            // first occurrence only. For example, with announcement "Read the User Agreement" and
            // key "User Agreement", the span covers indices 9 to 23. A phrase that does not appear
            // gets no link.
            int index = announcement.indexOf(userAgreementKey);
            if (index != -1) {
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Decided on each tap, so a callback set after construction is honored.
                        if (callbackListener != null) {
                            callbackListener.onUserAgreement(widget);
                        } else {
                            defaultCallback.onUserAgreement(widget);
                        }

                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Links keep the theme's link color but drop the default underline.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                }, index, index + userAgreementKey.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            int index1 = announcement.indexOf(privateKey);
            if (index1 != -1) {
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (callbackListener != null) {
                            callbackListener.onPrivacyPolicy(widget);
                        } else {
                            defaultCallback.onPrivacyPolicy(widget);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                }, index1, index1 + privateKey.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            contentView.setText(ssb);
            // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
