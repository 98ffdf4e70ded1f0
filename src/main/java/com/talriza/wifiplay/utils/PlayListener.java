package com.talriza.wifiplay.utils;

import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;

/**
 * The host's player as ServerNetUtils and ServerMessenger see it: what is playing and where, and
 * the events of the server sockets (ports opened, clients leaving, emojis, song requests).
 */
public interface PlayListener {
    boolean isPlaying();

    String getCurrentSongPath();

    /** "bytesCount:timestamp" of the current playback. */
    String getTimestampInfo();

    void onExceptionPortReady(int port);

    void onFileSenderPortReady(int port);

    void onInstantMsgPortReady(int port);

    void onTimeSyncPortReady(int port);

    void onHeartBeatPortReady(int port);

    void onClientLeaveParty(String mac, String ip);

    void playCurrEmoji(EmojiCommand command);

    void onServerReceiveRequest(ChooseSongInfo chooseSongInfo);

    void onChooseSongFileProgress(ChooseSongInfo chooseSongInfo);

    void onChooseSongFileReceived(ChooseSongInfo chooseSongInfo);
}
