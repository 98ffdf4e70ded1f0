/*
 * Groups the client's two extra ports, one for receiving emojis and one for receiving song
 * choices. Both are public and stay null until set.
 */
package com.talriza.wifiplay.model.port;

public class ClientExtraPort {

    public Port receiveEmojiPort;
    public Port receiveChooseSongPort;

    public Port getReceiveChooseSongPort() {
        return receiveChooseSongPort;
    }

    public Port getReceiveEmojiPort() {
        return receiveEmojiPort;
    }

    public void setReceiveChooseSongPort(Port receiveChooseSongPort) {
        this.receiveChooseSongPort = receiveChooseSongPort;
    }

    public void setReceiveEmojiPort(Port receiveEmojiPort) {
        this.receiveEmojiPort = receiveEmojiPort;
    }
}
