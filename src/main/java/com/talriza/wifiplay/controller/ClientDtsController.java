/*
 * Wires the client screen's DTS button and its label to a DtsController. The constructor looks up
 * both views through the Context cast to an Activity, and init must run next: it sets subscribed,
 * registers, attaches the click handler, reads the version code and installs either a mode
 * listener or a state listener. Both listeners end in updateDtsIcon. updateDtsMode, showDtsView
 * and unsubscribe act only after init has set subscribed. setDtsViewVisible hides or shows the
 * button and moves the label and button margins through applyMargins.
 */
package com.talriza.wifiplay.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.DimenRes;

import com.PartyStatistics;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.DtsController;
import com.talriza.wifiplay.utils.LogUtils;

/**
 * Shows the DTS button on the client screen and keeps its icon in step with the state
 * DtsController reports. Every DTS call is skipped unless init found DTS installed.
 */
public class ClientDtsController {
    private static final String TAG = "ClientDtsController";
    private View dtsView;
    private View dtsLabelView;
    private DtsController dtsManager;
    /**
     * Stays -1 until init reads the version code. A version of 3 or more uses the mode API, and
     * anything lower uses the legacy on/off state API.
     */
    private int dtsVersion = -1;
    /**
     * True only after init found DTS installed and registered. unsubscribe does not reset it.
     */
    private boolean subscribed;
    private Context context;

    /**
     * Swaps only the button background. It is reached from the mode and state listener callbacks.
     */
    private void updateDtsIcon(boolean dtsEnabled) {
        if (dtsEnabled) {
            dtsView.setBackgroundResource(R.drawable.bg_btn_dts_enabled);
        } else {
            dtsView.setBackgroundResource(R.drawable.bg_btn_dts);
        }
    }

    /**
     * The Context must be an Activity whose content view is already set, or the cast throws and
     * findViewById returns null.
     */
    public ClientDtsController(Context context) {
        Log.d(TAG, "ClientDtsController");
        this.context = context;
        dtsManager = new DtsController(this.context);
        dtsView = ((Activity)this.context).findViewById(R.id.client_dts);
        dtsLabelView = ((Activity)this.context).findViewById(R.id.client_text_dts);
    }

    /**
     * Does nothing until init has subscribed. Version 3 or newer queries the mode and older
     * versions query the legacy state. In both cases onDtsStateUpdate(false) follows.
     */
    public void updateDtsMode() {
        LogUtils.logDebug(TAG, "requestUpdateDtsMode:" + subscribed);
        if (this.subscribed && dtsManager != null) {
            if (dtsManager.isDtsInstalled()) {
                LogUtils.logDebug(TAG, "requestUpdateDtsMode---->");
                if (dtsVersion >= 3) {
                    dtsManager.queryDtsMode();
                } else {
                    dtsManager.queryDtsState();
                }
                dtsManager.onDtsStateUpdate(false);
            }
        }
    }

    public void unsubscribe(){
        Log.d(TAG, "unsubscribe:"+subscribed);
        // Unregisters only if init registered.
        if (this.subscribed && dtsManager != null) {
            dtsManager.unregister();
        }
    }

    public void showDtsView() {
        LogUtils.logDebug(TAG, "showDtsView:"+subscribed);
        if (subscribed) {
            // Acts only when the button is currently GONE, so calls while it is visible don't
            // reapply margins. An INVISIBLE button is left alone.
            if (dtsView.getVisibility() == View.GONE && dtsManager.isDtsInstalled()) {
                LogUtils.logDebug(TAG, "dts:visible");
                setDtsViewVisible(View.VISIBLE);
            }
        }
    }
    /**
     * Handles only GONE and VISIBLE, and other values change nothing. The label start margin is
     * qb_px_56 in both cases. Hidden gives label end qb_px_55 and button end zero, and shown gives
     * qb_px_54 and qb_px_52.
     */
    private void setDtsViewVisible(int visibility){
        if (View.GONE == visibility) {
            dtsView.setVisibility(View.GONE);
            applyMargins(R.dimen.qb_px_56, R.dimen.qb_px_55, R.dimen.zero);
        } else if (visibility == View.VISIBLE) {
            dtsView.setVisibility(View.VISIBLE);
            applyMargins(R.dimen.qb_px_56, R.dimen.qb_px_54, R.dimen.qb_px_52);
        }
    }
    /**
     * Resolves each dimension to pixels. Both views' layout params are cast to
     * LinearLayout.LayoutParams, so both views must sit directly in a LinearLayout.
     */
    private void applyMargins(@DimenRes int marginStartResId, @DimenRes int marginEndResId, @DimenRes int marginFullResId) {
        Resources res = context.getResources();
        int marginStart = res.getDimensionPixelSize(marginStartResId);
        int marginEnd = res.getDimensionPixelSize(marginEndResId);
        int marginFull = res.getDimensionPixelSize(marginFullResId);
        LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) dtsLabelView.getLayoutParams();
        paramsLeft.setMarginStart(marginStart);
        paramsLeft.setMarginEnd(marginEnd);
        LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) dtsView.getLayoutParams();
        paramsRight.setMarginEnd(marginFull);
        // Setting the mutated params back makes the views request a new layout pass.
        dtsLabelView.setLayoutParams(paramsLeft);
        dtsView.setLayoutParams(paramsRight);
    }

    /**
     * Meant to run once after construction. Each call registers again and replaces the click
     * handler and listener.
     */
    public void init(){
        Log.d(TAG, "initDts");
        if (!dtsManager.isDtsInstalled()) {
            Log.d(TAG, "!isDtsInstalled");
            // Without DTS the button is hidden and every later DTS call stays skipped.
            subscribed = false;
            setDtsViewVisible(View.GONE);
        } else {
            Log.d(TAG, "subscribe");
            subscribed = true;
            dtsManager.register();
            dtsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PartyStatistics.getInstance().postClickDTSEvent("client");
                    dtsManager.launchDts();
                }
            });
            dtsVersion = dtsManager.getDtsVersionCode();
            Log.d(TAG, "dts versionCode:" + dtsVersion);

            // Uses the same version split as updateDtsMode, so the listener installed here matches
            // the query sent there.
            if (dtsVersion >= 3) {
                dtsManager.setDtsModeListener(new DtsController.DtsModeListener() {
                    @Override
                    public void onDtsMode(String mode) {
                        Log.d(TAG,"mode:" + mode);
                        // "Smart" and "Music" light the icon. Any other mode, null included, shows
                        // the plain icon.
                        if ("Smart".equals(mode) || "Music".equals(mode)){
                            updateDtsIcon(true);
                        } else {
                            updateDtsIcon(false);
                        }
                    }
                });
            } else {
                dtsManager.setDtsStateListener(new DtsController.DtsStateListener() {
                    @Override
                    public void onGetResult(boolean success, boolean enabled) {
                        // On a failed query the icon keeps whatever state it had.
                        if (success) {
                            updateDtsIcon(enabled);
                            Log.d(TAG,"OnGetDtsState: dtsEnabled = " + enabled);
                        } else {
                            Log.e(TAG,"Failed to get DTS state");
                        }
                    }

                });
            }
        }
    }

}
