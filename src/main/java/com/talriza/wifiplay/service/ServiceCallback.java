/*
 * Declares the events a RemoteServiceConnection hands to its client, each method taking the
 * arguments of one remote listener call unchanged.
 */
package com.talriza.wifiplay.service;

import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.Song;

public interface ServiceCallback {
    /**
     * These five methods are invoked on the host activity's UI thread; every other method here is
     * invoked on the binder thread that delivered the event.
     */
    void onSongStatus(Song newSong, int curPos, boolean isPlaying);
    void onSongProgress(Song newSong, int curPos, int listSize);
    void onSongItemChanged(int changeType, String desc, boolean isCurrentPlaying);
    void onSongTransfer(Song currentSong, int currentIndex, int playlistSize);
    void onSongTransferDone(Song taskSong, int taskResult, int taskId);

    /**
     * Each receives the ChooseSongInfo of one choose-song event, after a debug log line.
     */
    void onChooseSongReply(ChooseSongInfo command);
    void onServerRequestSong(ChooseSongInfo command);
    void onServerFileProgress(ChooseSongInfo command);
    void onServerFileReceived(ChooseSongInfo command);

    void onSeek(int clientId);
    void onProgressSeek(int pos);
    void onVolumeChanged(int code);
    void onPlaybackModeChanged(int mode);
    void onPlaybackStateChanged(int status);
    void onStopPlayback();
    void onClientDisconnected();
    void onServerStateChanged(String clientAddress, String clientData);

    void onMetricReported(String content, float code, int signal);
    /**
     * Which of these two is called depends on the onApCreated overload the service uses; only the
     * detailed form carries a protocol.
     */
    void onFileReceived(int sequence, String address, String token, boolean isNetworkOn);
    void onFileReceivedDetailed(int sequence, String address, String token, String protocol, boolean isNetworkOn);

    void onSettingToggled(boolean isConnected);
    void onSettingChanged(String device, boolean isConnected);

    void onServerRequest();
    void onServerError();
    void onServerReady();

    void onEmojiReceived(EmojiCommand command);

    void onNextRequested();
    void onPrevRequested();

    void onTransferProgress(String clientIP, String clientSN, long uid);

    /**
     * Values arrive as sent, with no check that total is non-zero.
     */
    void onProgressUpdated(long progress, long total);
}
