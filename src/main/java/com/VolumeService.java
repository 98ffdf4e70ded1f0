package com;

import android.content.Context;
import android.util.Log;

import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.POJOMessage;

/**
 * 音量Server端消息Service: each change of the host's music volume is sent to every guest, whose
 * VolumeClientService sets its own music volume to it.
 **/
public class VolumeService implements VolumeMonitor.VolumeListener {
    private VolumeMonitor monitor;
    private VolumeNetwork network;

    public VolumeService(Context context) {
        monitor = new VolumeMonitor(context);
        network = new VolumeNetwork();
    }

    public void startSending() {
        monitor.setListener(this);
        monitor.register();
    }

    public void stopSending() {
        monitor.unregister();
    }

    @Override
    public void onVolumeChanged(float volume) {
        Log.d("VolumeService", "onVolumeChanged:" + volume);
        network.sendToClients(new POJOMessage("vol", new VolumeInfo(volume)),
                PlayController.getClientInfos());
    }
}
