/*
 * Turns a path into a buffered file stream for writers such as PcmToWav. A failure to open is
 * logged with the path and reported as null, which callers must check before writing.
 */
package com.teltator.audioedit.util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class OutputStreamFactory {

    /**
     * Opens path for writing from its start, or returns null when it cannot be opened.
     */
    public static BufferedOutputStream openBufferedOutputStream(String path) {
        try {
            return new BufferedOutputStream(new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            LogUtil.e("openBufferedOutputStream err:" + e.getMessage() + ";path:" + path);
            return null;
        }
    }
}
