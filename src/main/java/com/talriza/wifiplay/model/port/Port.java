/*
 * Describes one network endpoint as a protocol string and a port number, which default to TCP and
 * port 0 when the no-arg constructor is used.
 */
package com.talriza.wifiplay.model.port;

public class Port {
    public String protocal = ProtocalType.TCP;
    public int port = 0;

    public int getPort() {
        return this.port;
    }

    public String getProtocal() {
        return this.protocal;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocal(String protocal) {
        this.protocal = protocal;
    }

    public Port() {
    }

    public Port(String protocal, int port) {
        this.protocal = protocal;
        this.port = port;
    }
}
