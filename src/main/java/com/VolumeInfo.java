/*
 * A plain mutable holder with one public field and no check on its range.
 */
package com;

/**
 * 音量消息内容: the data of a "vol" message, the host's music volume from 0.0 to 1.0.
 **/
public class VolumeInfo {
    public float volume;

    public VolumeInfo(float volume) {
        this.volume = volume;
    }
}
