/*
 * Forwards hotspot state broadcasts to a listener. Every state value goes to onApStateChanged
 * first, and the values 10 to 14 each also trigger one more specific callback. startMonitoring
 * stores the listener and registers the action once. After unregister drops the listener,
 * onReceive returns at once.
 */
package com.talriza.wifiplay.receiver;

import android.content.Context;
import android.content.Intent;

import com.talriza.wifiplay.utils.LogUtils;

public class HotspotStatusChangedReceiver extends BaseBroadcastReceiver {

    private HotspotStateListener listener;

    public void startMonitoring(Context context, HotspotStateListener listener) {
        this.listener = listener;
        registerAction(context, "android.net.wifi.WIFI_AP_STATE_CHANGED");
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == this.listener) {
            return;
        }
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            // A missing extra reads as 0; that value reaches onApStateChanged but matches no case
            // below.
            int state = intent.getIntExtra("wifi_state", 0);
            LogUtils.logDebug("HotspotStatusChangedReceiver", "state:" + state);
            this.listener.onApStateChanged(state);
            // A value outside 10 to 14 gets only the generic callback. For example, 13 calls
            // onApStateChanged(13) and then onApEnabled.
            switch (state) {
                case 10:
                    this.listener.onApDisabling();
                    break;
                case 11:
                    this.listener.onApDisabled();
                    break;
                case 12:
                    this.listener.onApEnabling();
                    break;
                case 13:
                    this.listener.onApEnabled();
                    break;
                case 14:
                    this.listener.onApFailed();
                    break;
            }
        }

    }

    @Override
    public void unregister(Context context) {
        super.unregister(context);
        this.listener = null;
    }

    public interface HotspotStateListener {
        void onApStateChanged(int i);

        void onApEnabled();

        void onApDisabling();

        void onApDisabled();

        void onApEnabling();

        void onApFailed();
    }
}
