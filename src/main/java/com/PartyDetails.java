/*
 * Carries one device's party info (name, IP, QR text, song title and artist, cover bytes) that
 * Gson writes and reads under the short JSON keys given.
 */
package com;

import com.google.gson.annotations.SerializedName;

import com.talriza.wifiplay.utils.DeviceUtils;

public class PartyDetails {
    @SerializedName(value="dn")
   public String deviceName;
    @SerializedName(value="ip")
    public   String ip;
    @SerializedName(value="qr")
    public   String qrCode;
    @SerializedName(value="ss")
    public   String songArtist;
    @SerializedName(value="sn")
    public   String songTitle;
    @SerializedName(value="ci")
    public   byte[] coverImage;

    /**
     * Gson uses this no-arg constructor, so deviceName keeps the DeviceUtils value unless the JSON
     * has a "dn" key.
     */
    public PartyDetails(){
        deviceName = DeviceUtils.getDeviceName();
    }

}
