/*
 * A serializable playback command whose type comes from the MSG_TYPE constants, together with a
 * file name, duration, current position and an md5 string. It has only accessors and toString.
 */
package com.talriza.wifiplay.model;

import java.io.Serializable;

public class InstantMessage implements Serializable {
    /**
     * msgType is a free String, so receivers must compare against these constants with equals.
     * setMsgType accepts any value, not only these seven.
     */
    public static final String MSG_TYPE_PLAY = "msgTypePlay";
    public static final String MSG_TYPE_STOP = "msgTypeStop";
    public static final String MSG_TYPE_PAUSE = "msgTypePause";
    public static final String MSG_TYPE_SEEK = "msgTypeSeek";
    public static final String MSG_TYPE_TRACK = "msgTypeTrack";
    public static final String MSG_TYPE_PRE = "msgTypePre";
    public static final String MSG_TYPE_NEXT = "msgTypeNext";

    /**
     * A new instance has non-null default strings and the seek type, with duration and position at
     * -1 until they are set. A message sent without calling setMsgType is therefore read as a
     * seek.
     */
    private String fileName = "InstantMessageFileName";
    private String msgType = MSG_TYPE_SEEK;
    private int duration=-1;
    private int currentPosition=-1;
    private String md5Str = "InstantMessageMd5Str";

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMd5Str() {
        return md5Str;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMd5Str(String md5Str) {
        this.md5Str = md5Str;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        return "InstantMessage{" +
                "fileName='" + fileName + '\'' +
                ", msgType='" + msgType + '\'' +
                ", duration=" + duration +
                ", currentPosition=" + currentPosition +
                ", md5Str='" + md5Str + '\'' +
                '}';
    }
}
