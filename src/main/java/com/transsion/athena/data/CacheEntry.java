/*
 * Pairs a string key with a config callback held softly, so the garbage collector may clear it.
 */
package com.transsion.athena.data;

import com.Athena;

import java.lang.ref.SoftReference;

public class CacheEntry {
    public String key;
    public SoftReference<Athena.ConfigCallback> valueRef;
}
