/*
 * Reports Wi-Fi on and off changes to one listener from two broadcasts: the Wi-Fi state change and
 * the connectivity change. startMonitoring sets the listener and registers both actions in one
 * filter. onReceive then picks a branch by the broadcast's action.
 */
package com.talriza.wifiplay.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetWorkChangedReceiver extends BaseBroadcastReceiver {

    private NetWorkListener listener;

    public void startMonitoring(Context context, NetWorkListener listener) {
        this.listener = listener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        register(context,intentFilter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.e("NetWorkChangedReceiver", "wifiState:" + wifiState);
            // Only the disabled and enabled states reach the listener; enabling, disabling and
            // unknown states are logged and dropped. A missing extra reads as 0, which is
            // WIFI_STATE_DISABLING, so it is dropped as well.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    listener.onWifiStateChanged(false);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    listener.onWifiStateChanged(true);
                    break;
            }

        }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                Log.e("NetWorkChangedReceiver", "NetworkInfo:" + networkInfo.getState());
                // This branch can only report false, for a Wi-Fi network that has disconnected.
                // New connections, and changes on other network types, are logged but never passed
                // on.
                if (NetworkInfo.State.DISCONNECTED == networkInfo.getState() && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    listener.onWifiStateChanged(false);
                }
            }
        }
    }

    public interface NetWorkListener {
        void onWifiStateChanged(boolean open);
    }
}
