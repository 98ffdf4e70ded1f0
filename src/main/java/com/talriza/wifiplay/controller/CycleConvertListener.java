/*
 * Turns DecodeEngine callbacks for one cyclic conversion into updates of PlayController's shared
 * convertStatusMap and progressCallback. Each callback first checks that the PCM path is still in
 * the map, and a missing key means the conversion is no longer tracked, so it only logs. Progress
 * and success report through progressCallback with a bytes-per-mill figure fetched once and cached
 * in a slot shared by this conversion's callbacks. Failure adds the music path to convertingPaths
 * and, when that file is the controller's current one, shows an unsupported-format toast from a
 * new thread.
 */
package com.talriza.wifiplay.controller;

import android.os.Looper;
import android.widget.Toast;

import com.ConvertCallback;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.LogUtils;

class CycleConvertListener implements ConvertCallback {
    final ConvertByCycleTask task;
    final Float[] gainBytesPerMill;

    CycleConvertListener(ConvertByCycleTask convertByCycleTask, Float[] gainBytesPerMill) {
        this.task = convertByCycleTask;
        this.gainBytesPerMill = gainBytesPerMill;
    }

    @Override
    public void onProgress(int progress) {
        LogUtils.logDebug(task.tag, "转换进度 progress:" + progress + " musicPath:" + task.musicPath);
        if (!PlayController.convertStatusMap.containsKey(task.pcmPath)) {
            LogUtils.logDebug(task.tag, "updateDecodeProgress return musicConvertStatus has no key-value for:" + task.pcmPath);
        } else {
            PlayController.convertStatusMap.put(task.pcmPath, task.controller.convertProgressAction);
            // A progress of 0 only updates the status, with no lookup, report or notification.
            if (progress > 0) {
                // 1将每个千分比对应的字节数缓存起来, 当前请求只会做一次
                if (gainBytesPerMill[0] == null) {
                    gainBytesPerMill[0] = task.controller.getGainBytesPerMill(task.pcmPath);
                }
                // A value of 0 or less suppresses both the report and the notification, and
                // because it stays cached it is not fetched again.
                if (gainBytesPerMill[0] > 0 && task.controller.progressCallback != null) {
                    task.controller.progressCallback.onProgress(task.musicPath, gainBytesPerMill[0], progress);
                    task.controller.showNotificationWhenConvert(task.musicPath);
                }
            }
        }
    }

    @Override
    public void onSuccess() {
        LogUtils.logDebug(task.tag, "转换PCM Success! musicPath:" + task.musicPath);
        //在列表middle中，只有转换成功后，才能更新已转换状态
        if (!PlayController.convertStatusMap.containsKey(task.pcmPath)) {
            LogUtils.logDebug(task.tag, "decodeSuccess return musicConvertStatus has no key-value for:" + task.pcmPath);
        } else {
            PlayController.convertStatusMap.put(task.pcmPath, task.controller.convertCompleteAction);

            // Success still fetches the figure if no positive progress came first, then reports
            // 100. Unlike onProgress, no notification is posted.
            if (gainBytesPerMill[0] == null) {
                gainBytesPerMill[0] = task.controller.getGainBytesPerMill(task.pcmPath);
            }
            if (gainBytesPerMill[0] > 0 && task.controller.progressCallback != null) {
                task.controller.progressCallback.onProgress(task.musicPath, gainBytesPerMill[0], 100);
            }

        }
    }

    @Override
    public void onFail() {
        LogUtils.logDebug(task.tag, "convert PCM fail! musicPath:" + task.musicPath);
        if (!PlayController.convertStatusMap.containsKey(task.pcmPath)) {
            LogUtils.logDebug(task.tag, "decodeFail return musicConvertStatus has no key-value for:" + task.pcmPath);
        } else {
            LogUtils.logDebug(task.tag, "decodeFail musicConvertStatus has key-value for:" + task.pcmPath);
            task.controller.convertingPaths.add(task.musicPath);
            // currentMusicPath must be non-null because equals is called on it. The toast shows
            // only for the track currently in the controller.
            if (task.controller.currentMusicPath.equals(task.musicPath)) {
                if (PlayService.instance != null) {
                    try {
                        // Toast.makeText needs a Looper on the calling thread, so this thread
                        // prepares one and then loops to handle the toast's messages.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                String failedMsg = PlayService.instance.getString(R.string.file_format_not_support);
                                // The previous status toast is cancelled and replaced, and the
                                // static field is shared with ShowToastRunnable.
                                if (PlayController.statusToast != null) {
                                    PlayController.statusToast.cancel();
                                    PlayController.statusToast = null;
                                }
                                if (PlayController.statusToast == null) {
                                    PlayController.statusToast = Toast.makeText(PlayService.instance, failedMsg, Toast.LENGTH_SHORT);
                                }
                                PlayController.statusToast.show();
                                Looper.loop();
                                Looper.myLooper().quit();
                            }
                        }).start();
                    } catch (Exception e) {
                        LogUtils.logError(task.tag, "showToast err:" + e.getMessage());
                    }
                } else {
                    LogUtils.logDebug(task.tag, "showToast PlayService.playServiceApp=null");
                }
            }
        }
    }
}
