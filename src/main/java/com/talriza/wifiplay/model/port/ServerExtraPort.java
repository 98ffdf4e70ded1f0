/*
 * Groups the server's extra ports: one for receiving emojis and, unlike the client side, two for
 * song choices, one carrying the file and one carrying the message. Each field is public, starts
 * null, and can be read or replaced directly or through its accessor.
 */
package com.talriza.wifiplay.model.port;

public class ServerExtraPort {

    public Port receiveEmojiPort;
    public Port receiveChooseSongFilePort;
    public Port receiveChooseSongMessagePort;

    public Port getReceiveChooseSongFilePort() {
        return receiveChooseSongFilePort;
    }

    public Port getReceiveChooseSongMessagePort() {
        return receiveChooseSongMessagePort;
    }

    public Port getReceiveEmojiPort() {
        return receiveEmojiPort;
    }

    public void setReceiveChooseSongFilePort(Port receiveChooseSongFilePort) {
        this.receiveChooseSongFilePort = receiveChooseSongFilePort;
    }

    public void setReceiveChooseSongMessagePort(Port receiveChooseSongMessagePort) {
        this.receiveChooseSongMessagePort = receiveChooseSongMessagePort;
    }

    public void setReceiveEmojiPort(Port receiveEmojiPort) {
        this.receiveEmojiPort = receiveEmojiPort;
    }
}
