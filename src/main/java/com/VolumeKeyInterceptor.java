package com;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

public class VolumeKeyInterceptor {
    private Context context;
    private VolumeAdjustToast volumeDialog;

    public VolumeKeyInterceptor(Context context) {
        this.context = context;
        // dialog style resource
        this.volumeDialog = new VolumeAdjustToast(this.context, 2131821165);
    }

    /**
     * Returning true marks the key as consumed. Volume up and down go to the toast. Mute is consumed
     * without action. Every other key returns false so the caller handles it.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                this.volumeDialog.increaseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.volumeDialog.decreaseVolume();
                return true;
            default:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        Log.d("EventInterceptor", "KEYCODE_VOLUME_MUTE");
                        return true;
                    default:
                        return false;
                }
        }
    }

    public void onDestroy() {
        try {
            // Dismissal errors are only logged so teardown can go on.
            if (this.volumeDialog != null) {
                this.volumeDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d("EventInterceptor", "onDestroy err:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
