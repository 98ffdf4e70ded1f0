/*
 * A serializable summary of how a file is split for transfer: its name, size, duration, segment
 * count, nominal bytes per segment, the end offset of each segment, a hash of the whole file and a
 * charset. It has only accessors and toString, and making segmentCount agree with the length of
 * the end-offset list is left to whoever fills it.
 */
package com.talriza.wifiplay.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FileSegmentInfo implements Serializable {
    /**
     * A fixed serialVersionUID lets Java deserialization read instances written by other builds as
     * long as the fields change compatibly. Changing the number makes earlier serialized instances
     * unreadable.
     */
    private static final long serialVersionUID=4868520935997746403L;

    private String fileName=null;
    private long fileSize=-1;
    /**
     * duration, fileSize, segmentCount and bytesPerSegment all start at -1 when never set.
     */
    private long duration=-1;
    private int segmentCount =-1;//分片数量
    private long bytesPerSegment=-1; //每片的字节数
    /**
     * Declared as ArrayList, which is serializable, so the field serializes with the class. Its
     * elements are boxed Longs and may be null.
     */
    private ArrayList<Long> segmentEndBytes=null;//每片末尾的字节序号
    private String fileHash=null;
    private String charset=null;

    public long getBytesPerSegment() {
        return bytesPerSegment;
    }

    public String getCharset() {
        return charset;
    }

    public long getDuration() {
        return duration;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public ArrayList<Long> getSegmentEndBytes() {
        return segmentEndBytes;
    }

    public void setBytesPerSegment(long bytesPerSegment) {
        this.bytesPerSegment = bytesPerSegment;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setSegmentEndBytes(ArrayList<Long> segmentEndBytes) {
        this.segmentEndBytes = segmentEndBytes;
    }

    @Override
    public String toString() {
        return "FileSegmentInfo{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", duration=" + duration +
                ", segmentCount=" + segmentCount +
                ", bytesPerSegment=" + bytesPerSegment +
                ", segmentEndBytes=" + segmentEndBytes +
                ", fileHash='" + fileHash + '\'' +
                ", charset='" + charset + '\'' +
                '}';
    }
}
