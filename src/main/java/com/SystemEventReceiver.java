/*
 * Reacts to system broadcasts and to an in-app track event to drive Athena tracking. Screen on and
 * off toggle the shared DeviceNetworkUtils.enabled flag, which the connectivity branch also
 * requires before flushing all queues. Track-event intents are rebuilt from their extras and
 * tracked under their tid. Location provider changes forward a delayed message when the permission
 * is held and a provider is on.
 */
package com;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import com.transsion.athena.data.TrackData;

@TargetApi(17)
class SystemEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("android.intent.action.SCREEN_OFF".equals(action)) {
            DeviceNetworkUtils.enabled = false;
            // Sent with zero delay, unlike the 3000 ms message in the location branch.
            Athena.forTid(9999).sendMessage(501, 0L);
        }
        else if ("android.intent.action.SCREEN_ON".equals(action)) {
            DeviceNetworkUtils.enabled = true;
        }
        else if ("com.transsion.athena.track_event".equals(action)) {
            DeviceNetworkUtils.logger.info("Athena receive action = " + action);
            try {
                // tid defaults to 0 when the extra is absent.
                long tid = intent.getLongExtra("tid", 0L);
                String name = intent.getStringExtra("eventName");
                TrackData td = intent.getParcelableExtra("trackData");
                String sid = intent.getStringExtra("sessionId");
                // A non-empty session id is copied into the event's params under scode; a missing
                // trackData extra leaves td null and ends in the catch below.
                if (!TextUtils.isEmpty(sid)) {
                    td.getParams().put("scode", sid);
                }
                Athena.getOrCreate(tid).track(name, td, tid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            try {
                // Flushes only while enabled is true, which SCREEN_OFF clears and SCREEN_ON sets.
                if (DeviceNetworkUtils.isNetworkConnected(context) && DeviceNetworkUtils.enabled) {
                    Athena.flushAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ("android.location.PROVIDERS_CHANGED".equals(action)) {
            if (DeviceNetworkUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                try {
                    LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService("location");
                    // The ternaries only test each boolean, so either provider being on is enough.
                    if ((locationManager.isProviderEnabled("gps") ? 1 : 0) != 0 || (locationManager.isProviderEnabled("network") ? 1 : 0) != 0) {
                        Athena.forTid(9999).sendMessage(502, 3000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
