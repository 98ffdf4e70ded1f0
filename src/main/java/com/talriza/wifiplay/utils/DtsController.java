/*
 * Talks to an external audio-effect app over broadcasts. Query methods send intents carrying this
 * instance's requestId, and the registered receiver routes each reply action to the matching
 * listener only when the reply echoes that requestId. register must run before a query for its
 * reply to be caught, and unregister should pair with it; the registered flag makes repeated calls
 * of either harmless. State-changed broadcasts are forwarded without a requestId check. Package
 * lookups report whether the app is installed, give its version code and launch its main screen.
 */
package com.talriza.wifiplay.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class DtsController {

    /**
     * Tag that replies must echo back; the constructor builds it from the package name and a
     * static counter.
     */
    private String requestId;
    private Context appContext;
    private static final String TAG = "O0000OoO";
    /**
     * Shared by all instances and never reset, so each controller in the process gets a distinct
     * suffix: the first gets the package name plus "1", the next the package name plus "2".
     */
    private static int requestCounter = 1;
    private SetResultListener setResultListener;
    private DtsStateListener dtsStateListener;
    private DtsStateChangedListener stateChangedListener;
    private DtsSdkInfoListener sdkInfoListener;
    private DtsModeListener dtsModeListener;

    /**
     * Keeps the receiver from being registered twice or unregistered while not registered; the
     * platform rejects the second case with an exception.
     */
    private boolean registered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String rid = intent.getStringExtra("requestId");
            // Missing extras read as null strings or false booleans, so a reply without resultCode
            // is reported as a failure and one without dtsState as off.
            if ("dts.dtssdk.intent.status.SET_DTS_RESULT".equals(action)) {

                final String resultCode = intent.getStringExtra("resultCode");

                dispatchSetResult(rid, resultCode);

            } else if ("dts.dtssdk.intent.status.GET_DTS_RESULT".equals(action)) {
                Log.d(TAG, "Received broadcast in Helper class");
                final String resultCode = intent.getStringExtra("resultCode");

                final boolean state = intent.getBooleanExtra("dtsState", false);

                dispatchGetResult(rid, resultCode, state);

            } else if ("dts.dtssdk.intent.status.GET_SDK_INFO_RESULT".equals(action)) {
                String sdkVersion = intent.getStringExtra("sdkVersion");
                String appPackage = intent.getStringExtra("appPackage");

                dispatchSdkInfo(rid,sdkVersion, appPackage);
            } else if ("dts.dtssdk.intent.status.DTS_STATE_CHANGED".equals(action)) {
                Log.d(TAG, "Inside OnReceive INTENT_STATUS_CHANGED_DTS_STATE");
                final boolean state = intent.getBooleanExtra("dtsState", false);
                dispatchDtsState(state);
            } else if ("com.transsion.action.SEND_DTS_MODE".equals(action)){
                Log.d(TAG, "OnReceive INTENT_STATUS_SEND_DTS_MODE");
                final String dtsMode = intent.getStringExtra("currentMode");
                dispatchDtsMode(rid, dtsMode);
            }
        }

    };




    public void launchDts() {
        try {
            Intent launchIntent = new Intent();
            //Passing MainActivity class name directly
            launchIntent.setComponent(new ComponentName("com.transsion.dtsaudio", "com.transsion.dtsaudio.activities.MainActivity"));
            // Needed because the activity is started from the application context rather than from
            // an activity; if the target app is absent or the start fails, the exception is only
            // logged.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(launchIntent);
        } catch (Exception e) {
            Log.i(TAG, "dts can not be launched");
        }
    }

    public DtsController(Context context) {
        // The application context outlives any activity, so holding it here does not keep a screen
        // alive.
        appContext = context.getApplicationContext();
        requestId = appContext.getPackageName() + (requestCounter++);
    }

    public void register() {
        if (registered) return;

        registered = true;

        IntentFilter filter = new IntentFilter();

        // result intent actions
        filter.addAction("dts.dtssdk.intent.status.SET_DTS_RESULT");
        filter.addAction("dts.dtssdk.intent.status.GET_DTS_RESULT");
        filter.addAction("dts.dtssdk.intent.status.GET_SDK_INFO_RESULT");
        filter.addAction("dts.dtssdk.intent.status.DTS_STATE_CHANGED");
        filter.addAction("com.transsion.action.SEND_DTS_MODE");


        // With the permission argument, only senders holding that permission can deliver these
        // actions to the receiver.
        appContext.registerReceiver(receiver, filter, "com.dts.permission.DTS_EFFECT", null);
    }

    public void unregister() {
        if (registered == false) return;

        registered = false;

        appContext.unregisterReceiver(receiver);
    }

    public void queryDtsState() {
        Intent intent = new Intent("dts.dtssdk.intent.action.GET_DTS_STATE");
        intent.putExtra("requestId", requestId);
        // Lets the broadcast reach receivers in apps that are in the stopped state, such as an app
        // installed but never opened.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "Sent implicit broadcast !!");
        sendBroadcastWithPermission(intent, "com.dts.permission.DTS_EFFECT");
    }

    public void queryDtsMode() {
        Intent intent = new Intent("com.transsion.action.QUERY_DTS_MODE");
        intent.putExtra("requestId", requestId);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "Sent implicit broadcast !!");
        sendBroadcastWithPermission(intent, "com.dts.permission.DTS_EFFECT");
    }


    private void dispatchDtsState(boolean state) {
        if (stateChangedListener != null)
            stateChangedListener.onDtsStateChanged(state);
    }

    private void dispatchSetResult(String rid, String resultCode) {
        // The comparison is null-safe: a null or mismatched rid drops the reply, and any
        // resultCode other than "OK", including null, reports failure.
        if (requestId.equals(rid) && setResultListener != null)
            setResultListener.onSetResult("OK".equals(resultCode));
    }

    public void onDtsStateUpdate(boolean state) {
    }

    public void setDtsStateListener(DtsStateListener listener) {
        dtsStateListener = listener;
    }

    public void setDtsModeListener(DtsModeListener listener){
        dtsModeListener = listener;
    }

    public boolean isDtsInstalled() {
        boolean packageInstall = false;
        try {
            // Throws when the package is unknown, leaving the flag false; GET_UNINSTALLED_PACKAGES
            // also matches a package that was removed with its data kept.
            appContext.getPackageManager().getApplicationInfo("com.transsion.dtsaudio", PackageManager.GET_UNINSTALLED_PACKAGES);
            packageInstall = true;
        } catch (Exception e) {
        }
        return packageInstall;
    }

    private void dispatchGetResult(String rid, String resultCode, boolean state) {
        if (requestId.equals(rid) && dtsStateListener != null)
            dtsStateListener.onGetResult("OK".equals(resultCode), state);
    }

    private void dispatchSdkInfo(String rid, String sdkVersionCode, String appPackage) {
        if (requestId.equals(rid) && sdkInfoListener != null)
            sdkInfoListener.onSdkInfo(sdkVersionCode, appPackage);
    }

    private void dispatchDtsMode(String rid, String mode){
        Log.d(TAG, "requestId:"+ rid + "   dtsMode:" + mode);
        if(requestId.equals(rid) && dtsModeListener != null)
            dtsModeListener.onDtsMode(mode);
    }


    private void sendBroadcastWithPermission(Intent intent, String permission) {

        // From API 26 most implicit broadcasts no longer reach manifest-declared receivers, so
        // each resolved receiver gets its own explicit copy; if none resolve, nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //find list of broadcast receivers who can respond to this intent.
            List<ResolveInfo> resolveInfos = appContext.getPackageManager().queryBroadcastReceivers(intent, 0);

            for (ResolveInfo resolveInfo : resolveInfos) {
                Intent explicitIntent = new Intent(intent);
                // Setting the component makes the copy explicit while it keeps the original
                // action, extras and flags.
                ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                explicitIntent.setComponent(cn);
                //send broadcast to each broadcast receiver explicitly
                Log.d(TAG, "Send explicit broadcast from Helper class");
                appContext.sendBroadcast(explicitIntent, permission);
            }

        }else {
            appContext.sendBroadcast(intent, permission);
            Log.i(TAG, "Implicit broadcast sent : " + System.currentTimeMillis());
        }

    }


    public int getDtsVersionCode() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo("com.transsion.dtsaudio", 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached only when the package lookup throws NameNotFoundException.
        return -1;
    }


    public interface SetResultListener {

        void onSetResult(boolean success);
    }
    public interface DtsStateListener {

        void onGetResult(boolean success, boolean state);
    }


    public interface DtsStateChangedListener {

        void onDtsStateChanged(boolean state);
    }


    public interface DtsSdkInfoListener {

        void onSdkInfo(String sdkVersionCode, String appPackage);
    }
    public interface DtsModeListener{
        void onDtsMode(String mode);
    }
}
