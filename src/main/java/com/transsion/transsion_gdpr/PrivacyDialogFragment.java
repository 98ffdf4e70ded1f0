/*
 * Shows a privacy consent dialog whose OK and Cancel buttons, back key and two inline links all
 * report to one static PrivacyCallback shared by every instance. The theme is resolved on attach,
 * and createDialog picks a portrait or landscape layout and wires the listeners. showDialog must
 * run first, because reshow reuses the FragmentManager and tag it stores. On configuration or
 * multi-window changes, reshow dismisses the dialog, rebuilds it and posts a re-show through
 * DelayedShowHandler, which also clears the pendingShow guard after a delay. Listeners, spans and
 * the handler hold the fragment weakly and do nothing once it has been collected.
 */
package com.transsion.transsion_gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

// Show PrivacyDialog.
public class PrivacyDialogFragment extends BaseDialogFragment {
    /**
     * Theme resource read from the gdprTheme attribute, defaulting to gdprDialogContent; it wraps
     * the inflated content and supplies the link colour.
     */
    private int themeResId;
    private Activity activity;
    /**
     * Captured by resolveTheme; createDialog, checkScreenPinned and LinkSpan all read it, so they
     * need a prior attach.
     */
    private Context context;
    /**
     * Static, so one callback serves every instance; setCallback keeps the old one when handed
     * null and installs a no-op only if none exists yet.
     */
    private static PrivacyCallback callback;
    /**
     * When true, Cancel and back skip the screen-pinning check and always dismiss.
     */
    private boolean mandatory;
    /**
     * Created lazily by whichever of onConfigurationChanged or reshow needs it first.
     */
    private DelayedShowHandler handler;
    /**
     * While true, reshow returns at once; it is set below N on a configuration change and cleared
     * by message 0 after 400 ms.
     */
    private boolean pendingShow;
    /**
     * Stored with tag by showDialog and refreshed in reshow, so message 1 can call show again with
     * the same manager and tag.
     */
    private FragmentManager fragmentManager;
    private String tag;

    /**
     * On M and above the framework calls this overload, so the theme is resolved here; the
     * opposite version checks in the two overloads make it resolve once per attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resolveTheme(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is stored on every release, because it is the Activity passed to the agree
        // (onUserAgreement) and disagree (onPrivacyPolicy) callbacks.
        this.activity = activity;

        // Below M only this overload runs, so the theme is resolved from the Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            resolveTheme(activity);
        }
    }

    /**
     * Reads gdprTheme from the given context's theme; if the theme does not set it, getResourceId
     * returns the gdprDialogContent fallback, and the TypedArray is recycled after that single
     * read.
     */
    private void resolveTheme(Context context) {
        this.context = context;
        int resId = R.attr.gdprTheme;
        TypedArray ta = context.obtainStyledAttributes(new int[] {resId});
        themeResId = ta.getResourceId(0, R.style.gdprDialogContent);
        ta.recycle();
    }

    public static PrivacyDialogFragment newInstance() {
        return new PrivacyDialogFragment();
    }

    /**
     * The manager and tag are kept so a later reshow can show the fragment again in the same
     * place; mandatory decides whether dismissal paths check for screen pinning.
     */
    public void showDialog(FragmentManager manager, String tag, boolean mandatory) {
        show(manager, tag);
        this.mandatory = mandatory;
        this.fragmentManager = manager;
        this.tag = tag;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation rebuilds the dialog with multiWindow false, so orientation alone chooses the
        // layout.
        reshow(false);
        // Below N, block further re-showing for a short while after a configuration change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            pendingShow = true;

            if (handler == null) {
                handler = new DelayedShowHandler(this);
            }
            // Message 0 only clears the guard; it shows nothing.
            handler.sendEmptyMessageDelayed(0, 400L);
        }
    }

    /**
     * Acts only while attached (getFragmentManager non-null). It dismisses the current dialog,
     * builds a new one and queues message 1 instead of showing directly, so show runs after the
     * current lifecycle callback returns.
     */
    private void reshow(boolean multiWindow) {
        // We should not reshow the dialog in case of the transient state.
        if (pendingShow) {
            return;
        }
        if (getFragmentManager() != null) {
            fragmentManager = getFragmentManager();
            this.onDismiss(dialog);
            createDialog(multiWindow);
            // Show the dialog again from the handler.
            if (handler == null) {
                    handler = new DelayedShowHandler(this);
            }
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Uses the Looper of the thread that creates it; the weak reference lets the fragment be
     * collected even with messages pending. Message 0 clears pendingShow, message 1 re-shows with
     * the stored manager and tag, and other codes are ignored.
     */
    private static class DelayedShowHandler extends Handler {
        private final WeakReference<PrivacyDialogFragment> fragmentRef;

        DelayedShowHandler(PrivacyDialogFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrivacyDialogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    fragment.pendingShow = false;
                    break;
                case 1:
                    fragment.show(fragment.fragmentManager, fragment.tag);
                    break;
                default:
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Only entering multi-window triggers a rebuild, which forces the landscape layout;
        // leaving it does nothing here.
        if (isInMultiWindowMode) {
            reshow(true);
        }
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public Dialog createDialog(boolean multiWindow) {
        int layout;
        View content;
        boolean isTranos = OsVersionUtils.isTranosOs();

        // When OsVersionUtils.isTranosOs() is true the newer layouts are used, otherwise the _old
        // ones. Landscape or multi-window picks the _land variant; for example, multi-window in
        // portrait with isTranos false gives os_gdpr_dialog_fragment_privacy_land_old.
        int portrait = isTranos ? R.layout.os_gdpr_dialog_fragment_privacy : R.layout.os_gdpr_dialog_fragment_privacy_old;
        layout = (multiWindow || context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE)
                ? isTranos ? R.layout.os_gdpr_dialog_fragment_privacy_land : R.layout.os_gdpr_dialog_fragment_privacy_land_old
                : portrait;
        // Inflating through the resolved theme makes the layout's themed attributes follow
        // gdprTheme.
        Context wrapper = new ContextThemeWrapper(context, themeResId);
        content = View.inflate(wrapper, layout, null);

        // The navigation background applies only when isTranos is true, gesture navigation is on
        // and the screen is in portrait; landscape keeps the layout's own background.
        if (isTranos && isGestureNavigation(context) &&
                context.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
            content.setBackgroundResource(R.drawable.os_gdpr_dialog_background_nav);
        }

        TextView textView = content.findViewById(R.id.mWebview);
        TextView title = content.findViewById(R.id.mtvTitle);
        TextView tvAnnounce = content.findViewById(R.id.tv_announcement);
        Button cancel = content.findViewById(R.id.mbtnCancel);
        Button ok = content.findViewById(R.id.mbtnOk);

        title.setText(R.string.os_gdpr_privacy_title);

        // The policy body scrolls inside its own TextView rather than in a scroll container.
        textView.setMovementMethod(new ScrollingMovementMethod());

        // For every language except Arabic, the title is pinned to the left edge and the button
        // row is forced left-to-right, overriding start-relative rules that a right-to-left locale
        // would mirror; Arabic keeps the layout's start alignment.
        if (!"ar".equals(context.getResources().getConfiguration().locale.getLanguage())) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) title.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMarginEnd(0);
            title.setLayoutParams(lp);

            View parent = (View) content.findViewById(R.id.mbtnCancel).getParent();
            parent.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // The announcement takes the user-agreement and privacy-policy phrases as format
        // arguments, and linkify later searches for those same phrases to make them clickable.
        String text = getString(R.string.os_gdpr_privacy_announcement,
                getString(R.string.os_gdpr_user_agreement), getString(R.string.os_gdpr_privacy_policy));
        tvAnnounce.setText(linkify(text));
        tvAnnounce.setClickable(true);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would draw
        // but not respond.
        tvAnnounce.setMovementMethod(LinkMovementMethod.getInstance());


        // One listener serves both buttons and branches on the view id.
        View.OnClickListener listener = new ButtonClickListener(this);
        cancel.setOnClickListener(listener);
        ok.setOnClickListener(listener);

        DialogFactory.DialogBuilder builder = DialogFactory.createBuilder(context);
        builder.setContentView(content);
        // Outside touches do not close the dialog; the back key is handled by BackKeyListener.
        builder.setCanceledOnTouchOutside(false);
        builder.useFullWidth();

        Dialog dialog = builder.build();
        dialog.setOnKeyListener(new BackKeyListener(this));
        return dialog;
    }

    /**
     * Returns true when the app is in lock-task (screen pinning) mode, after showing a toast whose
     * wording depends on gesture navigation; callers then keep the dialog open. Below Lollipop it
     * always returns false.
     */
    private boolean checkScreenPinned() {
        boolean locked = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                locked = true;
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (am.isInLockTaskMode()) {
                locked = true;
            }
        }
        if (locked) {
            if (isGestureNavigation(context)) {
                Toast.makeText(context, R.string.os_gdpr_tip_screen_pin_gesture, 
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.os_gdpr_tip_screen_pin, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    /**
     * A null argument never clears an installed callback: setCallback(null) on first use installs
     * NoOpCallback, and a later setCallback with a real callback replaces it.
     */
    public static void setCallback(PrivacyCallback callback) {
        if (callback != null) {
            PrivacyDialogFragment.callback = callback;
        }
        if (PrivacyDialogFragment.callback == null) {
            PrivacyDialogFragment.callback = new NoOpCallback();
        }
    }

    /**
     * Links the first occurrence of each phrase in the formatted text, so each phrase must appear
     * in the source for its span to be placed.
     */
    private CharSequence linkify(String source) {
        final SpannableString spannableString = new SpannableString(source);
        applyLinkSpan(spannableString, source, getString(R.string.os_gdpr_user_agreement), LinkSpan.LINK_TYPE_USER_AGREEMENT);
        applyLinkSpan(spannableString, source, getString(R.string.os_gdpr_privacy_policy), LinkSpan.LINK_TYPE_PRIVACY_POLICY);
        return spannableString;
    }

    private void applyLinkSpan(Spannable sp, String source, String what, int type) {
        final int start = source.indexOf(what);
        // end is exclusive, so the span covers exactly the phrase; SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge out of the link.
        final int end = start + what.length();
        sp.setSpan(new LinkSpan(this, type), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Clicks go straight to the static callback with the tapped view rather than the Activity, and
     * do not dismiss the dialog; the fragment reference is used only for colouring.
     */
    public static class LinkSpan extends ClickableSpan {
        private final WeakReference<PrivacyDialogFragment> fragmentRef;
        private final int linkType;

        public static final int LINK_TYPE_USER_AGREEMENT = 0;
        public static final int LINK_TYPE_PRIVACY_POLICY = 1;

        public LinkSpan(PrivacyDialogFragment fragmentRef, int linkType) {
            this.fragmentRef = new WeakReference<>(fragmentRef);
            this.linkType = linkType;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (callback == null) {
                return;
            }
            switch (linkType) {
                case LINK_TYPE_USER_AGREEMENT:
                    callback.onUserAgreement(widget);
                    break;
                case LINK_TYPE_PRIVACY_POLICY:
                    callback.onPrivacyPolicy(widget);
                    break;
                default:
            }
        }

        /**
         * Colour comes from contentLinkTextColor in the fragment's theme, falling back to
         * os_gdpr_blue, and the underline is removed; if the fragment is gone, the default link
         * style from super remains.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            PrivacyDialogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            int[] contentLinkTextColorAttr = {R.attr.contentLinkTextColor};
            TypedArray ta = fragment.context.obtainStyledAttributes(fragment.themeResId, contentLinkTextColorAttr);
            int linkColor = ta.getColor(0, fragment.context.getResources().getColor(R.color.os_gdpr_blue));
            ta.recycle();
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Cancel reports onPrivacyPolicy and OK reports onUserAgreement, each with the host Activity
     * after dismissing; dismissAllowingStateLoss lets this work even after state has been saved.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private final WeakReference<PrivacyDialogFragment> fragmentRef;

        ButtonClickListener(PrivacyDialogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {
            PrivacyDialogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (v.getId() == R.id.mbtnCancel) {
                // A non-mandatory dialog stays open under screen pinning, and the toast from
                // checkScreenPinned is the only feedback.
                if (!fragment.mandatory && fragment.checkScreenPinned()) {
                    return;
                }
                fragment.dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onPrivacyPolicy(fragment.activity);
                }
            } else if (v.getId() == R.id.mbtnOk) {
                fragment.dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onUserAgreement(fragment.activity);
                }
            }
        }
    }

    /**
     * Back is handled like Cancel: it runs the same pinning check, then dismisses and reports
     * onPrivacyPolicy.
     */
    private static class BackKeyListener implements DialogInterface.OnKeyListener {
        private final WeakReference<PrivacyDialogFragment> fragmentRef;

        BackKeyListener(PrivacyDialogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            PrivacyDialogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            // Acting only on the first key-up means one press dismisses once; key-down events and
            // repeats fall through.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                if (!fragment.mandatory && fragment.checkScreenPinned()) {
                    // Consuming the key keeps a pinned, non-mandatory dialog open.
                    return true;
                }
                fragment.dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onPrivacyPolicy(fragment.activity);
                }
            }
            // Returns false even after dismissing, so the dialog's default key handling still
            // runs.
            return false;
        }
    }

    /**
     * Empty agreement and policy handlers that setCallback installs when no callback has been
     * supplied.
     */
    @SuppressLint("ParcelCreator")
    private static class NoOpCallback extends DefaultGdprCallback {
        @Override
        public void onUserAgreement(Activity activity) {
        }

        @Override
        public void onPrivacyPolicy(Activity activity) {
        }
    }

    /**
     * Reads the secure navigation_mode setting, treating a missing value as 0; only the value 2
     * counts as gesture navigation.
     */
    public static boolean isGestureNavigation(Context context) {
        int navigationMode = Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0);
        return (navigationMode == 2);
    }
}
