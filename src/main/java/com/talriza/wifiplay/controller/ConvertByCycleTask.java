/*
 * Starts a cyclic music-to-PCM conversion at most once per PCM path while that path is in
 * PlayController's shared convertStatusMap. A key already present makes run return. Otherwise the
 * path is marked started and DecodeEngine gets a CycleConvertListener for the work.
 */
package com.talriza.wifiplay.controller;

import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.utils.LogUtils;

class ConvertByCycleTask implements Runnable {
    final String pcmPath;
    final String tag;
    final  String musicPath;
    final PlayController controller;

    ConvertByCycleTask(PlayController playController, String pcmPath, String tag, String musicPath) {
        this.controller = playController;
        this.pcmPath = pcmPath;
        this.tag = tag;
        this.musicPath = musicPath;
    }

    @Override
    public void run() {
        if (PlayController.convertStatusMap.containsKey(pcmPath)) {
            LogUtils.logDebug(tag, "convert return. pcmPath:" + pcmPath);
        } else {
            LogUtils.logDebug(tag, "convertMusicToPcmByCycle pcmPath:" + pcmPath);
            PlayController.convertStatusMap.put(pcmPath, controller.convertStartAction);
            // The one-slot Float array starts null so the listener can fill the bytes-per-mill
            // value on first use.
            DecodeEngine.getInstance().convertMusicFileToPcmByCycle(musicPath, pcmPath, new CycleConvertListener(this, new Float[]{null}));
        }
    }
}
