/*
 * Wraps one SharedPreferences file named "party" with typed getters and setters that reopen the
 * file on every call. Writes use commit, which is synchronous and blocks the caller until the
 * value is stored; its success flag is ignored.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private Context context;
    private String prefsName = "party";

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns -1 when the key is absent. A stored value of another type makes getInt throw
     * ClassCastException.
     */
    public Integer getInt3(String key) {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE)
                .getInt(key, -1);
    }

    public void putInt(String key, int value) {
        // Mode 0 equals Context.MODE_PRIVATE used by the getters, so reads and writes reach the
        // same private file.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.prefsName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Reads the same store as getInt3, but with a default chosen by the caller.
     */
    public Integer getInt2(String key, int defaultValue) {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE)
                .getInt(key, defaultValue);
    }

    public Boolean getBoolean2(String key, boolean defaultValue) {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.prefsName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
