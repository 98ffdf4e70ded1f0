/*
 * Keeps the known clients in a list, one entry per uuid, filled from time-sync messages.
 * addOrUpdateClientInfo searches by uuid and either appends a new ClientInfo built from the
 * message or refreshes the matching one. removeClientInfo drops the first entry with a given uuid,
 * and setClientLastOnlineTime stamps the first entry whose ip matches. Each change except the
 * timestamp logs the whole list as JSON. None of the methods synchronize, so callers on several
 * threads must share a lock of their own.
 */
package com.talriza.wifiplay.model;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.talriza.wifiplay.utils.StringUtils;

import java.util.ArrayList;

public class ClientInfoList extends ArrayList<ClientInfo> {
    private final String TAG = "ClientInfoList";
    private Gson mGson = new Gson();

    /**
     * Copies every message field into a new entry. lastOnlineTimeStamp stays 0 here and is set
     * only later by setClientLastOnlineTime.
     */
    private void addClientInfo(String clientIp, TimeSyncMessage timeSyncMessage) {
        ClientInfo clientInfo = new ClientInfo();

        clientInfo.setUuid(timeSyncMessage.getUuid());
        clientInfo.setIp(clientIp);
        clientInfo.setVolumePort(timeSyncMessage.getVolumeAdjustPort());
        clientInfo.setInstantPort(timeSyncMessage.getInstantPort());
        clientInfo.setVersionTag(timeSyncMessage.getVersionTag());
        clientInfo.setDeviceName(timeSyncMessage.getClientName());
        clientInfo.setClientStereo(timeSyncMessage.getClientStereo());
        add(clientInfo);

        Log.d(TAG, mGson.toJson(this));
    }

    private void updateClientInfo(int index, TimeSyncMessage targetMessage) {
        ClientInfo clientInfo = get(index);

        if (clientInfo.getVolumePort() != targetMessage.getVolumeAdjustPort()) {
            clientInfo.setVolumePort(targetMessage.getVolumeAdjustPort());
        }
        // The compare uses the getter, which reports 5000 for a stored 0. If the entry holds 0 and
        // the message carries 5000, nothing is written and the field stays 0. If the entry holds
        // 6000 and the message carries 0, the field becomes 0 and later reads as 5000.
        if (clientInfo.getInstantPort() != targetMessage.getInstantPort()) {
            clientInfo.setInstantPort(targetMessage.getInstantPort());
        }
        // uuid, deviceName and lastOnlineTimeStamp are kept from the first add. Only ports,
        // version tag and stereo are refreshed here; the caller refreshes ip.
        clientInfo.setVersionTag(targetMessage.getVersionTag());
        clientInfo.setClientStereo(targetMessage.getClientStereo());
        Log.d(TAG, mGson.toJson(this));
    }

    /**
     * A linear search by uuid on each call. A match updates the entry instead of appending, so
     * adding only through this method keeps one entry per uuid. The message's uuid must be
     * non-null because equals is called on it.
     */
    public void addOrUpdateClientInfo(String clientIp, TimeSyncMessage targetMessage) {
        Log.d(TAG, "updateClientInfo----->uuid:" +  targetMessage.getUuid() +
                "   vport:" + targetMessage.getVolumeAdjustPort() + "   iport:" +
                targetMessage.getInstantPort() + "   deviceName:" +
                targetMessage.getClientName() + "   clientStereo:" +
                targetMessage.getClientStereo());

        int clientCount = this.size();
        int targetMessageIndex = -1;

        for (int i = 0; i < clientCount; i++) {
            if (targetMessage.getUuid().equals(get(i).getUuid())) {
                targetMessageIndex = i;

                break;
            }
        }

        if (targetMessageIndex == -1) {
            addClientInfo(clientIp, targetMessage);
        } else {
            get(targetMessageIndex).setIp(clientIp);
            updateClientInfo(targetMessageIndex, targetMessage);
        }
    }

    /**
     * Removes only the first entry whose uuid equals the argument, and an unknown uuid leaves the
     * list unchanged. Because the index is an int, remove binds to ArrayList.remove(int) and not
     * remove(Object).
     */
    public void removeClientInfo(String uuid) {
        Log.d(TAG, "removeClientInfo---->uuid:" + uuid);
        int targetMessageIndex = -1;
        int clientCount = size();

        for (int i = 0; i < clientCount; i++) {
            if (uuid.equals(get(i).getUuid())) {
                targetMessageIndex = i;
                break;
            }
        }

        if (targetMessageIndex != -1) {
            remove(targetMessageIndex);
        }
        Log.d(TAG, mGson.toJson(this));
    }

    /**
     * Matches by ip, not uuid, and stamps only the first match, so when two entries share an ip
     * the later one is never updated. Returns early on an empty list and logs when nothing
     * matches.
     */
    public void setClientLastOnlineTime(@NonNull String clientIp, long onlineTimeStamp) {
        if (isEmpty()) {
            Log.d(TAG, "setClientLastOnlineTime. err. return for empty.");
            return;
        }

        for (ClientInfo clientInfo : this) {
            if (StringUtils.isEqual(clientInfo.getIp(), clientIp)) {
                Log.d(TAG, "setClientLastOnlineTime. match. ip:" + clientIp + " ; uuid:" + clientInfo.getUuid());
                clientInfo.setLastOnlineTimeStamp(onlineTimeStamp);
                return;
            }
        }

        Log.d(TAG, "setClientLastOnlineTime. err. no match!");
    }

}
