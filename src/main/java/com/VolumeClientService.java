/*
 * Receives volume messages from the network and applies them to the local music stream.
 * startReceiving picks a free port, records it in PartyConfig.delayMsStep6 and starts
 * VolumeNetwork's receiver thread. That thread posts JSON payloads as message 100 to a main-looper
 * WeakHandler, and onMessage parses them into VolumeInfo and scales them to this device's range.
 * stopReceiving closes the socket, which ends that thread.
 */
package com;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.talriza.wifiplay.activity.PartyClientActivity;

/**
 * 音量Client端消息Service
 **/
public class VolumeClientService implements WeakHandler.MessageListener {
    private Context context;
    private int maxVolume;

    private Gson gson;
    private WeakHandler handler;

    private AudioManager audioManager;
    private VolumeNetwork network;

    public VolumeClientService(Context context) {
        Log.e("VolumeClientService", "" + Thread.currentThread());
        this.context = context;
        gson = new Gson();
        // The main looper makes onMessage run on the UI thread, even though messages come from
        // VolumeNetwork's socket thread.
        handler = new WeakHandler(Looper.getMainLooper(), this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        network = new VolumeNetwork();
    }

    public void startReceiving() {
        Log.d("VolumeClientService", "receiveVolumeMessage");
        // The guest announces this port to the host as "vap" in its time-sync request.
        int port = PartyConfig.delayMsStep6 = network.findFreePort();
        network.startReceiving(handler, port);
    }

    public void stopReceiving() {
        network.stop();
    }

    @Override
    public void onMessage(Message msg) {
        Log.d("VolumeClientService", "handleMsg:");
        switch (msg.what) {
            case 100:
                try {
                    if (msg.obj != null) {
                        VolumeInfo volumeInfo = gson.fromJson(msg.obj.toString(),
                                VolumeInfo.class);
                        // Scales the received fraction by the local maximum and rounds it. For
                        // example, 0.47 with a max of 15 gives 7.05, which is set as 7.
                        int value = Math.round(volumeInfo.volume * maxVolume);
                        Log.d("VolumeClientService", "msg.obj.toString():" + msg.obj.toString()
                                + "   volume:" + value);
                        boolean running = ActivityUtils.
                                isActivityRunning(context,
                                        PartyClientActivity.class.getName());
                        // The system volume UI is shown only while PartyClientActivity is running;
                        // otherwise the change is silent.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value,
                                running ? AudioManager.FLAG_SHOW_UI : 0);
                    }
                } catch (com.google.gson.JsonSyntaxException e) {
                    // Malformed JSON is logged and the message is skipped, leaving the volume
                    // unchanged.
                    e.printStackTrace();
                }
                break;
        }
    }
}
