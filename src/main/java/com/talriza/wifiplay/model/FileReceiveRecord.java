/*
 * A serializable holder for one file being received: its name, path, total size, bytes received so
 * far and its list of FileSegment pieces. It has only accessors and a toString for logging, and
 * keeping the fields consistent with each other is left to callers.
 */
package com.talriza.wifiplay.model;

import java.io.Serializable;
import java.util.List;

public class FileReceiveRecord implements Serializable {
    private String fileName = null;
    private String filePath = null;
    /**
     * fileSize and receivedBytes start at -1, so an unset value can be told apart from a real
     * 0-byte count.
     */
    private long fileSize = -1;
    private long receivedBytes = -1;
    /**
     * Null until a list is set. Java serialization of the record also needs the list's concrete
     * class to be serializable; FileSegment already is.
     */
    private List<FileSegment> fileSegments = null;

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public List<FileSegment> getFileSegments() {
        return fileSegments;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSegments(List<FileSegment> fileSegments) {
        this.fileSegments = fileSegments;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    @Override
    public String toString() {
        return "FileReceiveRecord{" +
                "fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", receivedBytes=" + receivedBytes +
                ", fileSegments=" + fileSegments +
                '}';
    }
}
