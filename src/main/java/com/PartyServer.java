/*
 * Links a VolumeMonitor to a VolumeNetwork. start makes this object the monitor's listener. Each
 * volume it reports is wrapped in a "vol" message and sent to the clients that PlayController
 * lists at that moment.
 */
package com;

import android.content.Context;
import android.util.Log;

import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.POJOMessage;

/**
 * 音量Server端消息Service: the host's remote volume while a party runs. From start() to stop()
 * each change of the host's music volume is sent to every guest, whose VolumeClientService sets
 * its own music volume to it.
 **/
public class PartyServer implements VolumeMonitor.VolumeListener {
    private VolumeMonitor monitor;
    private VolumeNetwork network;

    public PartyServer(Context context) {
        monitor = new VolumeMonitor(context);
        network = new VolumeNetwork();
    }

    public void start() {
        monitor.setListener(this);
        monitor.register();
    }

    public void stop() {
        // Only unregisters; the listener set by start stays in place, so start can be called again
        // later.
        monitor.unregister();
    }

    @Override
    public void onVolumeChanged(float volume) {
        Log.d("PartyServer", "onVolumeChanged:" + volume);
        network.sendToClients(new POJOMessage("vol", new VolumeInfo(volume)),
                PlayController.getClientInfos());
    }
}
