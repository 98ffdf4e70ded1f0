package com;

/**
 * IP and port of a listening socket, exchanged between peers as JSON.
 */
public class PartyEndpoint {


    @JsonField(value="ip")
    public String ip;
    @JsonField(value="pt")
    public int port;

    public PartyEndpoint(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
