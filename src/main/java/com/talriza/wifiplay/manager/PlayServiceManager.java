/*
 * Binds to, unbinds from and stops PlayService using a Context; the static stop acts only while
 * PartyConfig.hotspotActive is set.
 */
package com.talriza.wifiplay.manager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.PartyConfig;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.LogUtils;

public class PlayServiceManager {
    private String logTag = "PlayServiceManager";

    private Context context;

    public PlayServiceManager(Context context) {
        this.context = context;
    }

    public static void stopPlayService(Context service) {
        // When hotspotActive is false, this call leaves the service running.
        if (PartyConfig.hotspotActive) {
            Intent intent = new Intent(service, PlayService.class);
            service.stopService(intent);
        }
    }

    public void unbindPlayService(ServiceConnection serviceConnection) {
        // Unbind failures, for example a connection that was never bound, are logged and not
        // rethrown.
        try {
            LogUtils.logDebug(logTag, "context.unbindService try");
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            LogUtils.logDebug(logTag, "context.unbindService err:" + e.getMessage());
        }
    }

    public void bindPlayService(ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, PlayService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
