/*
 * Shows the unsupported-format toast on whatever thread runs it, cancelling and replacing any
 * status toast PlayController holds. It prepares a Looper because Toast.makeText needs one off the
 * main thread, then loops so the toast is handled. PlayService.instance must be non-null.
 */
package com.talriza.wifiplay.controller;

import android.os.Looper;
import android.widget.Toast;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.service.PlayService;

class ShowToastRunnable implements Runnable {
    ShowToastRunnable(PcmConvertListener pcmConvertListener) {
    }

    @Override
    public void run() {
        Looper.prepare();
        String failedMsg = PlayService.instance.getString(R.string.file_format_not_support);
        if (PlayController.statusToast != null) {
            PlayController.statusToast.cancel();
            PlayController.statusToast = null;
        }
        if (PlayController.statusToast == null){
            PlayController.statusToast = Toast.makeText(PlayService.instance, failedMsg, Toast.LENGTH_SHORT);
        }
        PlayController.statusToast.show();
        Looper.loop();
        Looper.myLooper().quit();
    }
}
