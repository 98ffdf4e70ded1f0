package com.talriza.wifiplay.utils;

import java.io.Closeable;
import java.io.IOException;

public class StreamCloser {
    /** Closes each stream or socket in order; nulls are skipped and close errors ignored. */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
