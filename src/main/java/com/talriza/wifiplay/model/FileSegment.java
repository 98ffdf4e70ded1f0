/*
 * A serializable description of one piece of a file: the file it belongs to, its index among all
 * pieces, the byte range it covers, whether its transfer finished, and an md5 string and charset.
 * It holds data only, with accessors and a toString that prints every field.
 */
package com.talriza.wifiplay.model;

import java.io.Serializable;

public class FileSegment implements Serializable {
    private String fileName = null;
    private long fileSize = -1;
    /**
     * Index and count start at -1, so a default instance cannot be mistaken for a real position
     * within a known number of pieces.
     */
    private int segmentIndex = -1;
    private int segmentCount = -1;
    /**
     * Unlike the other numeric fields, startBytes and endBytes default to 0, so an unset segment
     * looks like the range 0 to 0. This class does not fix whether endBytes is inclusive.
     */
    private long startBytes;
    private long endBytes;
    /**
     * Only a flag; nothing here checks it against the byte range or the md5.
     */
    private boolean transferComplete = false;
    private String md5 = null;
    private String charset = null;

    public String getCharset() {
        return charset;
    }

    public long getEndBytes() {
        return endBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMd5() {
        return md5;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public long getStartBytes() {
        return startBytes;
    }

    public boolean isTransferComplete() {
        return transferComplete;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setEndBytes(long endBytes) {
        this.endBytes = endBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public void setStartBytes(long startBytes) {
        this.startBytes = startBytes;
    }

    public void setTransferComplete(boolean transferComplete) {
        this.transferComplete = transferComplete;
    }

    @Override
    public String toString() {
        return "FileSegment{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", segmentIndex=" + segmentIndex +
                ", segmentCount=" + segmentCount +
                ", startBytes=" + startBytes +
                ", endBytes=" + endBytes +
                ", transferComplete=" + transferComplete +
                ", md5='" + md5 + '\'' +
                ", charset='" + charset + '\'' +
                '}';
    }
}
