/*
 * Holds process-wide app id state: one host app id and a set of registered ids, each reduced with
 * DeviceNetworkUtils.leadingFourDigits, so ids that share that value count as one.
 */
package com.transsion.athena.data;

import com.DeviceNetworkUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class AppIdStore {
    private static int hostAppId;
    private static CopyOnWriteArrayList<Integer> registeredIds = new CopyOnWriteArrayList<>();

    public static void setHostAppId(int appId) {
        // Zero counts as unset; a second call logs a warning but still overwrites the value.
        if (hostAppId != 0)
            DeviceNetworkUtils.logger.logBanner("The host appId has been set 2 times");
        hostAppId = appId;
    }

    public static boolean containsId(long id) {
        return registeredIds.contains(DeviceNetworkUtils.leadingFourDigits(id));
    }

    public static int getHostAppId() {
        return hostAppId;
    }

    public static boolean registerId(long id) {
        Integer less4Number = DeviceNetworkUtils.leadingFourDigits(id);
        // Returns false when the reduced value is already present.
        return !registeredIds.contains(less4Number) && registeredIds.add(less4Number);
    }
}
