/*
 * A static facade that links the privacy consent flow to analytics. It stores the
 * "new_agreed_privacy" flag in SharedPreferences and shows the consent dialog through
 * PrivacyDialogManager. It also wraps the app's callback so that accepting the agreement records
 * consent and turns tracking on. A SettingsObserver watches the user experience setting; on each
 * change it enables tracking, or disables and resets it, based on that setting and the stored
 * consent. Tracking calls go to the AnalyticsManager singleton, so initAthena must run before the
 * other tracking methods.
 */
package com.transsion.privacy;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LifecycleObserver;

import com.AthenaCallback;
import com.transsion.transsion_gdpr.DefaultGdprCallback;
import com.transsion.transsion_gdpr.PrivacyCallback;
import com.transsion.transsion_gdpr.PrivacyDialogManager;

import java.lang.ref.WeakReference;

public class MarkPointUtil implements LifecycleObserver {

    private static SharedPreferences prefs;
    private static String prefsName;
    private static int prefsMode = -1;
    private static SettingsObserver settingsObserver;
    private static String userExperienceKey = "user_experience";

    /**
     * True when either the System entry user_experience or the Global entry
     * os_supreme_user_experience equals 1; a missing entry reads as 0.
     */
    private static boolean isUserExperienceEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        return Settings.System.getInt(resolver, userExperienceKey, 0) == 1
                || Settings.Global.getInt(resolver, "os_supreme_user_experience", 0) == 1;
    }

    /**
     * With no name and mode set, falls back to private preferences named after the package, so
     * consent is stored per app.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs != null) return prefs;
        if (prefsName == null || "".equals(prefsName) || prefsMode == -1) {
            return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        } else {
            return context.getSharedPreferences(prefsName, prefsMode);
        }
    }

    public static boolean isPrivacyAgreed(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("new_agreed_privacy", false);
    }

    /**
     * The observer is created once and keeps the first caller's context weakly; each call
     * registers it with the resolver again.
     */
    public static void registerSettingsObserver(Context context) {
        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver(context);
        }
        registerObserver(context, settingsObserver);
    }

    /**
     * apply writes to disk in the background, but the in-memory value changes at once, so
     * isPrivacyAgreed returns true right after this call.
     */
    public static void setPrivacyAgreed(Context context) {
        SharedPreferences prefs = getPrefs(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("new_agreed_privacy", true);
        editor.apply();
    }

    /**
     * The observer instance is kept, so a later register call reuses it.
     */
    public static void unregisterSettingsObserver(Context context) {
        if (settingsObserver != null) {
            context.getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * athena_env becomes the tracker mode (0 Athena, 1 Firebase, 2 both), and enabled becomes the
     * initial enable flag.
     */
    public static void initAthena(Context context, String channel, int track_id,
                                  int athena_env, boolean enabled, boolean
                                          isDebug) {
        AnalyticsManager.getInstance().initWithFlags(context, channel, track_id, athena_env,
                enabled, isDebug);
    }

    public static void registerObserver(Context context, ContentObserver observer) {
        ContentResolver resolver = context.getContentResolver();
        Uri intentName = Settings.System.getUriFor(userExperienceKey);
        // Only the System user_experience URI is observed, without descendants.
        resolver.registerContentObserver(intentName, false, observer);
    }


    public static void showGdprDialog(FragmentManager manager) {
        PrivacyDialogManager.show(manager);
    }

    public static boolean isGdprShowing(FragmentManager manager) {
        return PrivacyDialogManager.isShowing(manager);
    }

    public static void flush() {
        AnalyticsManager.getInstance().flush();
    }

    /**
     * A null listener installs a default that only records consent and enables tracking when the
     * user accepts; any other listener is wrapped.
     */
    public static void setGdprListener(PrivacyCallback listener) {
        PrivacyCallback wrapper = listener == null ? new PrivacyAgreeCallback()
                : new GdprListenerWrapper(listener);
        PrivacyDialogManager.setCallback(wrapper);
    }

    public static void setTrackingEnabled(boolean enabled) {
        AnalyticsManager.getInstance().setEnabled(enabled);
    }

    public static void resetTracking() {
        AnalyticsManager.getInstance().reset();
    }

    private static class PrivacyAgreeCallback extends DefaultGdprCallback {
        @Override
        public void onPrivacyPolicy(Activity activity) {
            //do not need to impl anything
        }

        @Override
        public void onUserAgreement(Activity activity) {
            // Takes the application context from AnalyticsManager, so init must have run before
            // the user accepts.
            setPrivacyAgreed(AnalyticsManager.getInstance().getAppContext());
            AnalyticsManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Only the Activity form of onUserAgreement records consent; the View forms pass straight to
     * the delegate.
     */
    private static class GdprListenerWrapper implements PrivacyCallback {
        private final PrivacyCallback delegate;

        public GdprListenerWrapper(PrivacyCallback delegate) {
            this.delegate = delegate;
        }


        @Override
        public void onUserAgreement(View view) {
            delegate.onUserAgreement(view);
        }

        @Override
        public void onPrivacyPolicy(View view) {
            delegate.onPrivacyPolicy(view);
        }

        @Override
        public void onUserAgreement(Activity activity) {
            // Consent is recorded and tracking enabled before the delegate runs, so the delegate
            // already sees the agreed state.
            setPrivacyAgreed(AnalyticsManager.getInstance().getAppContext());
            AnalyticsManager.getInstance().setEnabled(true);
            delegate.onUserAgreement(activity);
        }

        @Override
        public void onPrivacyPolicy(Activity activity) {
            delegate.onPrivacyPolicy(activity);
        }
    }

    public static void postAthenaCallback(AthenaCallback callback) {
        AnalyticsManager.getInstance().runCallback(callback);
    }

    public static class SettingsObserver extends ContentObserver {
        /**
         * Held weakly; once the context has been collected, changes are ignored.
         */
        private WeakReference<Context> contextRef;

        public SettingsObserver(Context context) {
            // No Handler is given, so onChange runs on whatever thread delivers the notification.
            super(null);
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i("MarkPointUtil", "onchange: " + selfChange);
            Context context = contextRef.get();
            if (context != null) {
                // Tracking is turned off and reset only when the setting is off and consent was
                // never given. For example, user_experience 0, the global key 0 and no stored
                // consent lead to disable and reset, while stored consent alone turns tracking
                // back on.
                if (!isUserExperienceEnabled(context) &&
                        !isPrivacyAgreed(context)) {
                    AnalyticsManager.getInstance().setEnabled(false);
                    AnalyticsManager.getInstance().reset();
                } else {
                    AnalyticsManager.getInstance().setEnabled(true);
                }

            }

        }
    }
}
