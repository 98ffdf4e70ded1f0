/*
 * Handles DecodeEngine callbacks for one music-to-PCM decode and ties them to playback on the
 * server side. On progress it may start playback early once, if the controller is the server, its
 * lastPcmPath equals this PCM path ignoring case, the one-time flag is still set and apStarting is
 * false. Status and progress then follow the map-guarded pattern with a cached bytes-per-mill
 * value. On failure it adds the music path to convertingPaths, shows a toast through
 * ShowToastRunnable and, on the server, moves to another song.
 */
package com.talriza.wifiplay.controller;

import android.os.SystemClock;
import android.util.Log;

import com.ConvertCallback;
import com.talriza.wifiplay.service.PlayService;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;

class PcmConvertListener implements ConvertCallback {
    final ConvertToPcmTask task;
    /**
     * Shared one-slot flag from the task that stays true until the early playback call is made.
     */
    final boolean[] pendingSeek;
    final Float[] gainBytesPerMill;
    final long startTime;

    PcmConvertListener(ConvertToPcmTask convertToPcmTask, boolean[] pendingSeek, Float[] gainBytesPerMill, long startTime) {
        this.task = convertToPcmTask;
        this.pendingSeek = pendingSeek;
        this.gainBytesPerMill = gainBytesPerMill;
        this.startTime = startTime;
    }

    @Override
    public void onProgress(int progress) {
        String convertProgressAction = "进度:" + progress;
        LogUtils.logDebug(task.tag, "转换进度 progress:" + progress + " path:" + task.musicPath);
        PlayController playController = task.controller;
        // needSeek also keeps lastPcmPath from being null before equalsIgnoreCase is called on it.
        boolean needSeek = playController.isServer && playController.lastPcmPath != null;
        // This check runs before the map guard, so early playback can start even if the path has
        // left convertStatusMap.
        if (needSeek && task.controller.lastPcmPath.equalsIgnoreCase(task.pcmPath) && pendingSeek[0] && !task.controller.apStarting) {
            pendingSeek[0] = false;
            // Clearing the flag before the call stops later progress callbacks from starting
            // playback again.
            task.controller.playPcmAfterDelay(-1L, task.musicPath, task.pcmPath, task.autoPlay);
        }
        // 在列表中，表示仍具有转码流程
        // 1开始转换时，添加起始状态
        // 2转换成功时，更新为结束状态
        if (!PlayController.convertStatusMap.containsKey(task.pcmPath)) {
            LogUtils.logDebug(task.tag, "updateDecodeProgress return musicConvertStatus has no key-value for:" + task.pcmPath);
        } else {
            PlayController.convertStatusMap.put(task.pcmPath, task.controller.convertProgressAction);
            if (progress > 0) {
                // 1将每个千分比对应的字节数缓存起来, 当前请求只会做一次
                if (gainBytesPerMill[0] == null) {
                    gainBytesPerMill[0] = task.controller.getGainBytesPerMill(task.pcmPath);
                }
                if (gainBytesPerMill[0] > 0 && task.controller.progressCallback != null) {
                    task.controller.progressCallback.onProgress(task.musicPath, gainBytesPerMill[0], progress);

                    task.controller.showNotificationWhenConvert(task.musicPath);
                }
            }
        }
    }

    @Override
    public void onSuccess() {
        String tag = task.tag;
        LogUtils.logDebug(tag, "转换PCM Success! path:" + task.musicPath);
        long nowTime = SystemClock.elapsedRealtime();
        String performance = task.musicPath + "; 转PCM耗时:" + (nowTime - startTime) + "ms; 原始音频大小:" + FileUtils.formatFileSize(task.musicPath) + "; pcm文件大小:" + FileUtils.formatFileSize(task.pcmPath);
        //在列表middle中，只有转换成功后，才能更新已转换状态
        if (!PlayController.convertStatusMap.containsKey(task.pcmPath)) {
            LogUtils.logDebug(task.tag, "decodeSuccess return musicConvertStatus has no key-value for:" + task.pcmPath);
        } else {
            PlayController.convertStatusMap.put(task.pcmPath, task.controller.convertCompleteAction);

            if (gainBytesPerMill[0] == null) {
                gainBytesPerMill[0] = task.controller.getGainBytesPerMill(task.pcmPath);
            }
            // Success reports 100 and, if no positive progress arrived earlier, fetches the
            // bytes-per-mill value here first.
            if (gainBytesPerMill[0] > 0 && task.controller.progressCallback != null) {
                task.controller.progressCallback.onProgress(task.musicPath, gainBytesPerMill[0], 100);
            }
        }
    }

    @Override
    public void onFail() {
        String tag = task.tag;
        LogUtils.logDebug(tag, "convert PCM fail! path:" + task.musicPath);
        if (!PlayController.convertStatusMap.containsKey(task.pcmPath)) {
            LogUtils.logDebug(task.tag, "decodeFail return musicConvertStatus has no key-value for:" + task.pcmPath);
        } else {
            task.controller.convertingPaths.add(task.musicPath);
            if (PlayService.instance != null) {
                try {
                    Log.e("getTrackFormatTag1", "try to make toast in new process");
                    // Unlike the cyclic listener, the toast appears whichever track is current.
                    new Thread(new ShowToastRunnable(this)).start();
                } catch (Exception e) {
                    LogUtils.logError("getTrackFormatTag1", "showToast err:" + e.getMessage());
                }
            } else {
                LogUtils.logDebug("getTrackFormatTag1", "showToast PlayService.playServiceApp=null");
            }
            // Only the server advances. A failed song before the current index moves next, and an
            // equal or later index moves back. For example, songIndex 2 with currentSongIndex 3
            // calls serverPlayNext, and 3 with 3 calls serverPlayPre.
            if (task.controller.isServer) {
                LogUtils.logDebug("getTrackFormatTag1", "serverPlayNext");
                if (task.controller.playList != null && task.controller.playList.size() > 0) {
                    if (task.songIndex < task.controller.currentSongIndex) {
                        task.controller.serverPlayNext();
                    } else {
                        task.controller.serverPlayPre();
                    }
                }
            }
        }
    }
}
