/*
 * A lazily created singleton that sends analytics commands to an Athena tracker, a Firebase
 * tracker, or both, as trackerMode selects. initTrackers or initWithFlags must run first: they set
 * the application context and the mode, and build only the trackers that the mode asks for. After
 * that, reset, flush, setEnabled and runCallback check that setup happened and then pass the call
 * to each tracker the mode includes.
 */
package com.transsion.privacy;

import android.content.Context;

import com.AthenaCallback;

public class AnalyticsManager implements Tracker {

    /**
     * Shared by all callers and created only by getInstance.
     */
    private static AnalyticsManager instance;

    private Context appContext;
    private AthenaImpl athenaTracker;
    private FirebaseTracker firebaseTracker;
    // 0: Athena only, 1: Firebase only, 2: both
    private int trackerMode = 2;

    private AnalyticsManager() {

    }

    private void setup(Context context, int type){
        appContext = context.getApplicationContext();
        trackerMode = type;
    }

    /**
     * Passes when at least one tracker exists. Before any init call both are null, so reset,
     * flush, setEnabled and runCallback throw IllegalStateException. A mode outside 0 to 2, such
     * as 3, matches no branch and builds neither tracker, so these methods keep throwing even
     * after init.
     */
    private void ensureInitialized(){
        if (athenaTracker == null && firebaseTracker == null){
            throw new IllegalStateException("you have not been called init method");
        }
    }
    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static AnalyticsManager getInstance(){
        if(instance == null){
            synchronized (AnalyticsManager.class){
                if (instance == null){
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    public void reset(){
        ensureInitialized();
        if(trackerMode == 0 || trackerMode == 2){
            // Athena is switched offline, while Firebase data is cleared.
            athenaTracker.disableAthena();
        }
        if (trackerMode == 1 || trackerMode == 2){
            firebaseTracker.resetAnalytics();
        }
    }

    /**
     * Only Athena has a flush step, so in mode 1 this does nothing once the check passes.
     */
    public void flush(){
        ensureInitialized();
        if(trackerMode == 0 || trackerMode == 2){
            athenaTracker.flush();
        }
    }
    public Context getAppContext(){
        return appContext;
    }

    /**
     * Each call replaces the trackers that the new mode selects. A tracker built under an earlier
     * mode that the new mode skips stays assigned.
     */
    public void initTrackers(Context context, String channel, int tid, boolean isDebug, int type) {
        setup(context,type);
        if(trackerMode == 0 || trackerMode == 2){
            athenaTracker = new AthenaImpl(appContext, channel, isDebug, tid);
        }
        if (trackerMode == 1 || trackerMode == 2){
            firebaseTracker = new FirebaseTracker(appContext,channel);
        }
    }

    /**
     * The single enableAthena flag goes to both trackers after they are built.
     */
    public void initWithFlags(Context context, String channel, int tid, int type, boolean enableAthena, boolean isDebug){
        initTrackers(context, channel, tid, isDebug, type);
        if(trackerMode == 0 || trackerMode == 2){
            athenaTracker.setTrackingEnabled(enableAthena);
        }
        if (trackerMode == 1 || trackerMode == 2){
            firebaseTracker.setEnabled(enableAthena);
        }
    }

    public void setEnabled(boolean enabled) {
        ensureInitialized();
        if(trackerMode == 0 || trackerMode == 2){
            athenaTracker.setAthenaEnabled(enabled);
        }
        if (trackerMode == 1 || trackerMode == 2){
            firebaseTracker.setCollectionEnabled(enabled);
        }

    }

    public void runCallback(AthenaCallback callback) {
        ensureInitialized();
        if(trackerMode == 0 || trackerMode == 2){
            athenaTracker.runCallback(callback);
        }
    }

}
