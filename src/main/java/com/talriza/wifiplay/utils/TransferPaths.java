package com.talriza.wifiplay.utils;

import android.content.Context;

import java.io.File;

/**
 * The folder for received songs and their PCM files. The path ends with a separator, so a file
 * name can be appended directly.
 */
public class TransferPaths {
    public static String getTransferDirPath(Context context) {
        File dir = new File(context.getFilesDir(), "transfer");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
