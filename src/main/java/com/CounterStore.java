/*
 * Keeps per-key integer counters in a concurrent map, where each key joins a prefix and suffix
 * with an underscore; missing keys read as zero.
 */
package com;

import java.util.concurrent.ConcurrentHashMap;

public class CounterStore {
    private ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<>();

    /**
     * Different pairs can give the same key, e.g. ("a_b","c") and ("a","b_c") both give "a_b_c"
     * and so share one counter.
     */
    private String buildKey(String prefix, String suffix) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(prefix);
        stringBuffer.append("_");
        stringBuffer.append(suffix);
        return stringBuffer.toString();
    }

    public void increment(String prefix, String suffix) {
        String buildKey = buildKey(prefix, suffix);
        // merge stores 1 for a new key and otherwise adds 1 as one atomic step of
        // ConcurrentHashMap, so concurrent increments are not lost.
        this.counters.merge(buildKey, Integer.valueOf(1), Integer::sum);
    }

    public int getCount(String prefix, String suffix) {
        String key = buildKey(prefix, suffix);
        return this.counters.getOrDefault(key, Integer.valueOf(0)).intValue();
    }

    public void remove(String prefix, String suffix) {
        removeKey(buildKey(prefix, suffix));
    }

    private void removeKey(String key) {
        if (this.counters.containsKey(key)) {
            this.counters.remove(key);
        }
    }
}
