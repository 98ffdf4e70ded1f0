/*
 * Turns wired-headset plug broadcasts and Bluetooth headset connection broadcasts into one
 * plugged-in or unplugged callback. startMonitoring stores the listener and registers both actions
 * on one filter through the base class. Each broadcast then reaches onReceive, which checks for a
 * null listener before calling it.
 */
package com.talriza.wifiplay.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HeadsetChangeReceiver extends BaseBroadcastReceiver {

    private HeadsetListener listener;

    public void startMonitoring(Context context, HeadsetListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG); //有线耳机
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED); // 蓝牙耳机
        register(context,filter);
    }

    public interface HeadsetListener {
        void onHeadsetStateChanged(boolean plugIn);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(action)) { //有线耳机
            // A missing state extra reads as 0. Only 1 counts as plugged in; every other value
            // reports unplugged.
            int state = intent.getIntExtra("state", 0);
            switch (state) {
                default: //耳机拔出
                    if (listener != null) listener.onHeadsetStateChanged(false);
                    break;
                case 1://耳机插入
                    if (listener != null) listener.onHeadsetStateChanged(true);
                    break;
            }
        }else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)){
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Rather than reading this broadcast's extras, asks the adapter for the headset
            // profile's current state. Connecting, connected and disconnecting all differ from
            // STATE_DISCONNECTED, so each of them reports true.
            int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);// 可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
            if (a2dp == BluetoothProfile.STATE_DISCONNECTED) { //蓝牙设备已断开
                if (listener != null) listener.onHeadsetStateChanged(false);
            }else{
                if (listener != null) listener.onHeadsetStateChanged(true);
            }
        }
    }
}
