/*
 * Shows a top-anchored dialog with a seek bar bound to the music stream volume and hides it after
 * a quiet period. Volume keys step the volume through adjustVolume, which moves the seek bar.
 * onProgressChanged then writes the value to AudioManager and rearms the hide timer. Hiding is
 * done by message 1000 on a WeakHandler, which reaches onMessage and calls dismiss. Each path
 * first removes any pending 1000, so only the latest delay counts.
 */
package com;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.talriza.wifiplay.R;
import com.talriza.wifiplay.utils.ScreenUtils;

/**
 * 音量调节Dialog
 **/
public class VolumeAdjustToast extends Dialog implements WeakHandler.MessageListener, SeekBar.OnSeekBarChangeListener {

    private Context context;
    private AudioManager audioManager;
    private SeekBar seekBar;

    private WeakHandler handler;

    public VolumeAdjustToast(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // The handler holds this dialog weakly, so a pending hide message does not keep it alive.
        handler = new WeakHandler(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.popup_volume_tip);
        positionWindow();
        initSeekBar();
    }

    /**
     * 调整音量
     * 通过调整当前播放音量来改变音量大小
     *
     * @param isIncrease true为增大音量, false为减小音量
     */
    private void adjustVolume(boolean isIncrease) {
        //获取当前播放值
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Steps one unit from the system volume, not from the bar, so the bar follows the stream
        // even if the volume was changed elsewhere. Lowering from 0 gives -1, and raising from max
        // gives max+1.
        volume = isIncrease ? ++volume : --volume;

        //如果当前拖动条值与系统播放值相同, 直接调用拖动条进度改变函数刷新UI显示
        if (seekBar.getProgress() == volume) {
            // setProgress fires onProgressChanged only when the value changes. With no change, the
            // callback is run by hand so the volume is still written and the hide timer rearmed.
            onProgressChanged(seekBar, volume, false);
        }

        // Stepping below zero broadcasts VOLUME_OFF_ACTION, limited to this app's package, which
        // VolumeMonitor listens for.
        if (volume == -1){
            Intent intent = new Intent("com.talriza.wifiplay.VOLUME_OFF_ACTION");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }

        showTemporarily();
        // 会触发onProgressChanged回调
        seekBar.setProgress(volume);
    }

    private void initSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.sb_volume);
        // The bar range 0..max matches the music stream's steps, so progress is used directly as
        // the stream volume.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void positionWindow() {
        Window dialogWindow = VolumeAdjustToast.this.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Full real screen width minus 32dp, placed 40dp below the top edge.
            lp.width = ScreenUtils.getRealScreenWidth(context) - ScreenUtils.dpToPx(context, 32.0f);
            lp.y = ScreenUtils.dpToPx(context, 40.0f);
            dialogWindow.setAttributes(lp);
        }
    }

    /**
     * context为空或弹窗已在显示时返回true, 此时不再调用show
     */
    private boolean canShow() {
        return context == null || isShowing();
    }

    public void decreaseVolume() {
        adjustVolume(false);
    }

    public void increaseVolume() {
        adjustVolume(true);
    }

    public void muteVolume(){
        // Moving the bar to 0 runs onProgressChanged, which sets the stream to 0. No broadcast is
        // sent here, unlike when stepping below zero.
        seekBar.setProgress(0);
        showTemporarily();
    }

    @Override
    public void dismiss() {
        // Drops a pending hide so it cannot fire after the dialog is gone.
        handler.removeMessages(1000);
        super.dismiss();
    }

    /**
     * 处理音量加、音量减和静音按键
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Handled keys return true, so the event is consumed and not passed on. Keys arrive here
        // only while the dialog has focus.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("VolumeAdjustToast", "KEYCODE_VOLUME_UP");
                increaseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("VolumeAdjustToast", "KEYCODE_VOLUME_DOWN");
                decreaseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.d("VolumeAdjustToast", "KEYCODE_VOLUME_MUTE");
                muteVolume();
                return true;
            default:
                Log.d("VolumeAdjustToast", "onKeyDown(keyCode,event)");
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (audioManager != null) {
            Log.d("VolumeAdjustToast", "progress:" + progress);
            // Flag 0 changes the volume without any system UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
            if (wiredHeadsetOn) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.d("VolumeAdjustToast", "progress:" + progress + "    volume:" + volume);
                // 插入耳机时音量未被设置成功, 带标志位重新设置并还原拖动条
                if (volume < progress) {
                    // The retry uses flag 1024. The bar is then set to the volume read before the
                    // retry, with the listener detached so that setProgress does not re-enter this
                    // method.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 1024);
                    this.seekBar.setOnSeekBarChangeListener(null);
                    this.seekBar.setProgress(volume);
                    this.seekBar.setOnSeekBarChangeListener(this);
                    // The hide is rescheduled after only 10 ms, so the dialog closes almost at
                    // once after the retry.
                    handler.removeMessages(1000);
                    handler.sendEmptyMessageDelayed(1000, 10L);
                }else {
                    handler.removeMessages(1000);
                    handler.sendEmptyMessageDelayed(1000, 3000L);
                }
            }else {
                handler.removeMessages(1000);
                handler.sendEmptyMessageDelayed(1000, 3000L);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void show() {
        if (canShow()) return;
        super.show();
    }

    public void showTemporarily() {
        // Rearms a 3000 ms hide before showing, so repeated key presses keep the dialog up.
        handler.removeMessages(1000);
        handler.sendEmptyMessageDelayed(1000, 3000L);
        show();
        Log.d("VolumeAdjustToast", "showByEvent");
    }

    @Override
    public void onMessage(Message msg) {
        // Only what 1000 is acted on; any other code is ignored.
        if (msg == null) return;
        switch (msg.what) {
            case 1000:
                dismiss();
                break;
        }
    }
}
