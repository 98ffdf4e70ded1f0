package com.talriza.wifiplay.model;

import java.io.File;
import java.io.Serializable;

/**
 * Header of a whole-file transfer: written with an ObjectOutputStream before the raw bytes of the
 * file. Holds only strings and numbers, which the guest's object-stream allow-list accepts.
 */
public class FileTransfer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String filePath;
    private String fileName;
    private long fileSize;
    private String md5;

    public FileTransfer(File file) {
        this.filePath = file.getAbsolutePath();
        this.fileName = file.getName();
        this.fileSize = file.length();
    }

    public String getFilePath() {
        return filePath;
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

    public void setMd5(String md5) {
        this.md5 = md5;
    }

}
