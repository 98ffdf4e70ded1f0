/*
 * Holds system audio focus for playback through an IPlayControl and reacts to focus changes.
 * requestFocus and releaseFocus both notify the player through findSongIndex with the id kept in
 * currentPath, and release also switches off the party audio parameters that the constructor
 * switched on. onAudioFocusChange records a full or transient loss in two flags, and a later gain
 * calls restart on the player for each flag that is set.
 */
package com.talriza.wifiplay.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.LogUtils;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private String TAG = "AudioFocusManager";
    /**
     * Set on every loss and on release; cleared on gain and on request.
     */
    private boolean focusLost;
    /**
     * Set by a full loss; cleared only once a later gain has resumed playback.
     */
    private boolean resumeAfterLoss;
    private boolean resumeAfterTransientLoss;

    private String currentPath = "";
    private final IPlayControl player;
    private final AudioManager audioManager;

    public AudioFocusManager(Context context, IPlayControl player) {
        this.player = player;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // currentPath holds the device id from DeviceRoleUtils, not a file path; it is what both
        // focus calls pass to the player.
        currentPath = DeviceRoleUtils.getDeviceUuid(context);

        this.audioManager.setParameters("party_drc_stereo_support=on;");
    }

    private void resumePlayback() {
        try {
            LogUtils.logDebug(TAG, "play audioFocusGain");
            this.player.restart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void releaseFocus() {
        this.focusLost = true;
        this.audioManager.abandonAudioFocus(this);
        try {
            if (this.player != null) {
                this.player.findSongIndex(currentPath, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        this.audioManager.setParameters("party_channel=off;");
        this.audioManager.setParameters("party_drc_stereo_support=off;");

    }

    /**
     * @return 是否获取成功
     */
    public boolean requestFocus() {
        // Cleared before asking, so the flag reads false even when the request is refused.
        this.focusLost = false;
        try {
            if (this.player != null) {
                this.player.findSongIndex(this.currentPath, this.player.lookupSong(this.currentPath));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // True only when requestAudioFocus returns 1. The player has already been notified above,
        // whatever the outcome.
        return 1 == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtils.logDebug(TAG, "onAudioFocusChange focusChange:" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.focusLost = false;
                Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                // focusLost was just set false, so each check rests on its resume flag alone. If
                // both flags are set, restart is called twice.
                if (!this.focusLost && this.resumeAfterTransientLoss) {
                    resumePlayback();
                }
                if (!(this.focusLost || !this.resumeAfterLoss)) {
                    resumePlayback();
                    this.resumeAfterLoss = false;
                }
                // resumeAfterLoss is cleared only inside its branch, but resumeAfterTransientLoss
                // is always cleared here.
                this.resumeAfterTransientLoss = false;
                return;
            case AudioManager.AUDIOFOCUS_LOSS:
                this.focusLost = true;
                Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                if (this.focusLost) {
                    // false marks a full loss, and resumeAfterLoss is then set so the next gain
                    // restarts playback.
                    forceStop(false);
                    this.resumeAfterLoss = true;
                    return;
                }
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.focusLost = true;
                Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                if (this.focusLost) {
                    forceStop(true);
                    this.resumeAfterTransientLoss = true;
                    return;
                }
                return;
            // Ducking is only logged, and playback goes on unchanged.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                return;
            default:
        }
    }

    private void forceStop(boolean isTransient) {
        try {
            LogUtils.logDebug(TAG, "forceStop audioFocusLoss isTransient:" + isTransient);
            // The transient flag is passed straight to setLoop; on a remote error the trace is
            // printed and nothing else happens.
            this.player.setLoop(isTransient);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
