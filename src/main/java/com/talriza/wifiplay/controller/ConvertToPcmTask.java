/*
 * Decodes one music file into a PCM file, skipped when convertStatusMap already tracks the PCM
 * path. For a new path it records the start action and takes an elapsed-realtime start time so the
 * listener can log decode duration. It then hands DecodeEngine a PcmConvertListener, which reads
 * the autoPlay flag and song index from this task.
 */
package com.talriza.wifiplay.controller;

import android.os.SystemClock;

import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.utils.LogUtils;

class ConvertToPcmTask implements Runnable {
    final String pcmPath;
    final String tag;
    final String musicPath;
    final boolean autoPlay;
    final int songIndex;
    final PlayController controller;

    ConvertToPcmTask(PlayController playController, String pcmPath, String tag, String musicPath, boolean autoPlay, int songIndex) {
        this.controller = playController;
        this.pcmPath = pcmPath;
        this.tag = tag;
        this.musicPath = musicPath;
        this.autoPlay = autoPlay;
        this.songIndex = songIndex;
    }

    @Override
    public void run() {
        if (PlayController.convertStatusMap.containsKey(pcmPath)) {
            LogUtils.logDebug(tag, "convert return");
        } else {
            LogUtils.logDebug(tag, "convertMusicToPcm pcmPath:" + pcmPath);
            PlayController.convertStatusMap.put(pcmPath, controller.convertStartAction);
            // 1开始转换
            long startTime = SystemClock.elapsedRealtime();
            //2.数组用于控制playPcm命令只被调用一次
            DecodeEngine.getInstance().decodeMusicFileToPcm(musicPath, pcmPath, new PcmConvertListener(
                    this, new boolean[]{true}, new Float[]{null}, startTime));
        }
    }
}
