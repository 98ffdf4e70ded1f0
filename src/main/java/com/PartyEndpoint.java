/*
 * Holds a peer's IP and port, which Gson maps to the JSON keys "ip" and "pt".
 */
package com;

import com.google.gson.annotations.SerializedName;

public class PartyEndpoint {


    @SerializedName(value="ip")
    public String ip;
    @SerializedName(value="pt")
    public int port;

    public PartyEndpoint(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
