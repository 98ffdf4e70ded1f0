/*
 * Tracks app sessions and page entries from activity lifecycle callbacks, using delayed runnables
 * on the main thread as timers. Pause and resume drive the session: a pause arms a timer of
 * AppSession.getSessionTimeout(), and a resume before it fires cancels it. Moving between
 * activities therefore keeps one session, while a longer absence clears the session id and the
 * next resume issues a new one. Start and stop keep a count of trackable activities, and the first
 * start reports a page_enter event. Only after that count has stayed at zero for the same timeout
 * is firstEnter reset, so another page_enter can fire.
 */
package com;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.transsion.athena.data.TrackData;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of started trackable activities; onActivityStarted and onActivityStopped apply the
     * same isTrackable test, so increments and decrements pair up.
     */
    private int activityCount;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the first resume in the process is not treated as a return from background
     * and sets no new session id.
     */
    private boolean isForeground = true;
    private boolean paused = true;
    private Runnable pendingIdle;
    private Runnable pendingPause;
    private long pageTid;
    private boolean firstEnter = true;

    @Override
    public void onActivityResumed(Activity activity) {
        if (!AppSession.isSessionEnabled()) {
            return;
        }
        this.paused = false;
        boolean wasBackground = !this.isForeground;
        this.isForeground = true;

        if (this.pendingPause != null) {
            this.handler.removeCallbacks(this.pendingPause);
        }
        // Only a return after the pause timer has fired gets a fresh id; for example, pause then
        // resume within the timeout leaves isForeground true and the id unchanged.
        if (wasBackground) {
            AppSession.setSessionId(DeviceNetworkUtils.generateUuid());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!AppSession.isSessionEnabled()) {
            return;
        }
        this.paused = true;

        if (this.pendingPause != null) {
            this.handler.removeCallbacks(this.pendingPause);
        }
        this.handler.postDelayed(this.pendingPause = new Runnable() {
            @Override
            public void run() {
                // Both checks matter: a resume in the meantime sets paused back to false, and
                // isForeground keeps the clearing from running twice.
                if (ActivityLifecycleTracker.this.isForeground && ActivityLifecycleTracker.this.paused) {
                    ActivityLifecycleTracker.this.isForeground = false;
                    AppSession.setSessionId("");
                }
            }
        }, AppSession.getSessionTimeout());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isTrackable(activity)) {
            try {
                String pageName = activity.getClass().getSimpleName();

                this.activityCount += 1;
                // firstEnter gates the event, so switching activities with the count going 1→0→1
                // inside the timeout reports nothing more; pageTid stays 0 unless setPageTid ran
                // first.
                if (this.activityCount <= 1 && this.firstEnter) {
                    TrackData trackData = new TrackData().add("purl", pageName);
                    Athena.getOrCreate(this.pageTid).track("page_enter", trackData, this.pageTid);
                }
                this.firstEnter = false;
                if (this.pendingIdle != null) {
                    this.handler.removeCallbacks(this.pendingIdle);
                    this.pendingIdle = null;
                }
            } catch (Exception e) {
                DeviceNetworkUtils.logger.error(Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isTrackable(activity)) {
            this.activityCount -= 1;
            // Only the last stop arms the idle timer, and a start before it fires cancels it in
            // onActivityStarted.
            if (this.activityCount == 0) {
                if (this.pendingIdle != null) {
                    this.handler.removeCallbacks(this.pendingIdle);
                }
                this.handler.postDelayed(this.pendingIdle = new Runnable() {
                    @Override
                    public void run() {
                        ActivityLifecycleTracker.this.firstEnter = true;
                    }
                }, AppSession.getSessionTimeout());
            }
        }
    }

    void setPageTid(long pageTid) {
        this.pageTid = pageTid;
    }

    private boolean isTrackable(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Athena.isExcludedClass(activity.getClass())) {
            return false;
        }

        // Windows of at most 1x1 pixel are not counted as visible pages
        Window windows = activity.getWindow();
        if (windows != null) {
            WindowManager.LayoutParams atts = windows.getAttributes();
            // Returns false only when both dimensions are exactly 1; MATCH_PARENT and WRAP_CONTENT
            // are negative and pass the <= 0 tests.
            return (atts.width <= 0 || atts.width > 1 || atts.height <= 0 || atts.height > 1);
        }
        // An activity with no window is not counted.
        return false;
    }
}
