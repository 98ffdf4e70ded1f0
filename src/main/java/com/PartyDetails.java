package com;

import com.talriza.wifiplay.utils.DeviceUtils;

public class PartyDetails {
    @JsonField(value="dn")
   public String deviceName;
    @JsonField(value="ip")
    public   String ip;
    @JsonField(value="qr")
    public   String qrCode;
    @JsonField(value="ss")
    public   String songArtist;
    @JsonField(value="sn")
    public   String songTitle;
    @JsonField(value="ci")
    public   byte[] coverImage;

    /**
     * Gson calls this no-arg constructor first, so the local name remains when the JSON carries no
     * name.
     */
    public PartyDetails(){
        deviceName = DeviceUtils.getDeviceName();
    }

}
