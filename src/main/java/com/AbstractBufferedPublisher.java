/*
 * Holds one shared default buffer size, read once from system property rx2.buffer-size (default
 * 128), raised to at least 1.
 */
package com;

import org.reactivestreams.Publisher;

public abstract class AbstractBufferedPublisher<T> implements Publisher<T> {
    static final int defaultBufferSize;

    static {
        int max = Math.max(1, Integer.getInteger("rx2.buffer-size", 128).intValue());
        defaultBufferSize = max;
    }

    public static int getDefaultBufferSize() {
        return defaultBufferSize;
    }
}
