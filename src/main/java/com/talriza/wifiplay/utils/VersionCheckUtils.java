/*
 * Small predicates over nullable protocol version numbers, where null counts as zero. isAtLeastTwo
 * and isAtLeastTwoStrict return the same result for every input, and isVersionTagZero needs a
 * non-null ClientInfo.
 */
package com.talriza.wifiplay.utils;

import androidx.annotation.Nullable;

import com.talriza.wifiplay.model.ClientInfo;

public final class VersionCheckUtils {

    public static boolean isVersionTagZero(ClientInfo clientInfo) {
        return clientInfo.getVersionTag() == 0;
    }

    public static boolean isNullOrZero(@Nullable Integer versionNum) {
        if (versionNum == null || versionNum == 0) {
            return true;
        }

        return false;
    }

    public static boolean isAtLeastTwo(@Nullable Integer versionNum) {
        if (versionNum != null && versionNum >= 2) {
            return true;
        }

        return false;
    }

    public static boolean isOne(@Nullable Integer versionNum) {
        return versionNum != null && versionNum == 1;
    }

    public static boolean isAtLeastTwoStrict(@Nullable Integer versionNum) {
        return versionNum != null && versionNum >= 2;
    }
}
