/*
 * Watches for airplane-mode broadcasts and passes the current setting to one listener.
 * startMonitoring must run first, because it stores the context that isAirplaneModeOn reads
 * through; it also saves the listener and registers once. unregister drops the listener, so later
 * deliveries are ignored.
 */
package com.talriza.wifiplay.receiver;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirPlaneModeChangedReceiver extends BaseBroadcastReceiver {



    private AirPlaneModeListener listener;

    private Context context;
    public void startMonitoring(Context context,AirPlaneModeListener listener){
        this.context = context;
        this.listener = listener;
        registerAction(context,"android.intent.action.AIRPLANE_MODE");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if("android.intent.action.AIRPLANE_MODE".equalsIgnoreCase(intent.getAction())){
            boolean airplaneModeOn = isAirplaneModeOn(); //飞行模式状态
            if(listener!=null) listener.onAirplaneModeChanged(airplaneModeOn);
        }

    }
    @Override
    public void unregister(Context context) {
        super.unregister(context);
        listener = null;
    }

    /**
     * Reads the airplane-mode setting with a default of 0, so a missing value counts as off; only
     * 1 counts as on.
     */
    private boolean isAirplaneModeOn() {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    public interface AirPlaneModeListener{

        public void onAirplaneModeChanged(boolean on);
    }
}
