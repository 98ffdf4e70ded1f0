/*
 * A Gson-mapped record of one remote client, with short JSON keys mapped onto fields by
 * @SerializedName. Every field is a plain get/set pair, except the instant port, whose getter
 * substitutes a default.
 */
package com.talriza.wifiplay.model;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {

    /**
     * uuid and ip start as empty strings, not null. Gson keeps those initial values when the JSON
     * has no such key, because the implicit no-arg constructor runs the initializers.
     */
    @SerializedName(value = "uuid")
    private String uuid="";

    @SerializedName(value = "ip")
    private String ip="";

    @SerializedName(value = "vp")
    private int volumePort;

    @SerializedName(value = "itp")
    private int instantPort;

    @SerializedName(value = "cvTag")
    private int versionTag;

    @SerializedName(value = "name")
    private String deviceName;

    @SerializedName(value = "stereo")
    private int clientStereo;

    /**
     * Stays 0 until setLastOnlineTimeStamp is called. ClientInfoList sets it by matching ip, not
     * when the entry is created.
     */
    @SerializedName(value = "onTs")
    private long lastOnlineTimeStamp;

    public int getClientStereo() {
        return clientStereo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * A stored 0, the int default when nothing was set, reads back as 5000: setInstantPort(0) then
     * gives 5000, while setInstantPort(6000) gives 6000. Gson writes the raw field under itp, so
     * it emits 0 and not the default.
     */
    public int getInstantPort() {
        if(instantPort == 0){
            return 5000;
        }else {
            return instantPort;
        }
    }

    public String getIp() {
        return ip;
    }

    public long getLastOnlineTimeStamp() {
        return lastOnlineTimeStamp;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersionTag() {
        return versionTag;
    }

    public int getVolumePort() {
        return volumePort;
    }

    public void setClientStereo(int stereo) {
        this.clientStereo = stereo;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setInstantPort(int instantPort) {
        this.instantPort = instantPort;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLastOnlineTimeStamp(long lastOnlineTimeStamp) {
        this.lastOnlineTimeStamp = lastOnlineTimeStamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionTag(int version) {
        this.versionTag = version;
    }

    public void setVolumePort(int volumePort) {
        this.volumePort = volumePort;
    }
}
