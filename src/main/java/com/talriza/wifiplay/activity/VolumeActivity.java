/*
 * Routes the hardware volume keys to a VolumeKeyInterceptor, but only while MyApp reports a
 * PartyServerNoNewNewServiceActivity instance. The interceptor is created in onCreate, rebuilt on
 * each configuration change, and destroyed in onDestroy. All other keys take the default path.
 */
package com.talriza.wifiplay.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.VolumeKeyInterceptor;

public class VolumeActivity extends BaseActivity{
    private VolumeKeyInterceptor volumeKeyHandler;
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The old interceptor is destroyed before the check runs again, so at most one is alive,
		// and none once the server activity is gone.
		if (volumeKeyHandler != null) {
			volumeKeyHandler.onDestroy();
			volumeKeyHandler = null;
		}
		if (MyApp.getInstance().hasActivity(PartyServerNoNewNewServiceActivity.class)) {
			volumeKeyHandler = new VolumeKeyInterceptor(this);
		}
	}
    
    
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApp.getInstance().hasActivity(PartyServerNoNewNewServiceActivity.class)) {
			volumeKeyHandler = new VolumeKeyInterceptor(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (volumeKeyHandler != null) {
			volumeKeyHandler.onDestroy();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without an interceptor, every key goes to the default handling.
        if (volumeKeyHandler == null) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            	// The interceptor's return value decides whether the event counts as handled.
            	return volumeKeyHandler.onKeyEvent(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
