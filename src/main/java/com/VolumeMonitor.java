/*
 * Reports changes of the music stream volume to one listener as a fraction from 0.00 to 1.00.
 * register subscribes a receiver to the system volume-change action and to the app's
 * VOLUME_OFF_ACTION. On each broadcast, the receiver divides the current volume by the maximum
 * read at construction and rounds to two decimals before calling the listener. unregister removes
 * the receiver and clears the listener, and both calls do nothing when already in that state.
 */
package com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 音量监听
 **/
public class VolumeMonitor {
    private int maxVolume;
    private Context context;
    private AudioManager audioManager;
    private VolumeListener listener;
    private VolumeReceiver receiver;
    private boolean registered = false;

    public VolumeMonitor(Context context) {
        // The application context is kept so a registered receiver does not hold an Activity.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = getMaxVolume();
    }

    public int getMaxVolume() {
        // Falls back to 15 when no AudioManager is available.
        if (audioManager == null) return 15;
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void register() {
        if (registered) return;
        receiver = new VolumeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction("com.talriza.wifiplay.VOLUME_OFF_ACTION");
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public VolumeListener getListener() {
        return listener;
    }

    public void unregister() {
        if (!registered) return;
        context.unregisterReceiver(receiver);
        listener = null;
        registered = false;
    }

    public int getVolume() {
        // Returns -1 without an AudioManager; the receiver would then report a negative fraction,
        // e.g. -0.07 with a max of 15.
        if (audioManager == null) return -1;
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    private static class VolumeReceiver extends BroadcastReceiver {
        /**
         * Weak, so the registered receiver does not keep the monitor alive; broadcasts after it is
         * collected are ignored.
         */
        private WeakReference<VolumeMonitor> ref;

        public VolumeReceiver(VolumeMonitor monitor) {
            ref = new WeakReference<>(monitor);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The stream type extra filters out volume changes on other streams. VOLUME_OFF_ACTION
            // carries no such extra and is always accepted.
            if (("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction()) &&
                    (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) ==
                            AudioManager.STREAM_MUSIC))
            || "com.talriza.wifiplay.VOLUME_OFF_ACTION".equals(intent.getAction())) {
                VolumeMonitor monitor = ref.get();
                if (monitor != null) {
                    VolumeListener listener = monitor.getListener();
                    if (listener != null) {
                        int volume = monitor.getVolume();
                        // The English locale forces '.' as the decimal separator so
                        // Float.parseFloat accepts the text. For example, volume 7 of 15 gives
                        // 0.4666…, formatted as "0.47" and reported as 0.47f.
                        DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.ENGLISH);
                        df.applyPattern("0.00");
                        String str = df.format(1.0f * (volume / (monitor.maxVolume * 1.0f)));
                        try {
                            listener.onVolumeChanged(Float.parseFloat(str));
                        } catch (NumberFormatException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 音量变化监听回调接口
     * @param volume 当前音量系数 范围 0.0f - 1.0f
     */
    public interface VolumeListener {
        void onVolumeChanged(float volume);
    }
}
