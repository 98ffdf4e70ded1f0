package com.talriza.wifiplay.utils;

import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;

/**
 * Playback operations a player implements. Callers drive the playlist, status, seeking, volume,
 * shuffle, repeat, speed and emoji commands through it.
 */
public interface PlayListener {
    void insertIntoPlaylist(ChooseSongInfo chooseSongInfo);

    void addToPlaylist(ChooseSongInfo chooseSongInfo);

    void removeFromPlaylist(ChooseSongInfo chooseSongInfo);

    boolean isPlaying();

    String getPlaybackStatus();

    String getCurrentTitle();

    void seekTo(int total_seconds);

    void sendMessage(String title, String msg);

    void setVolume(int percent);

    void setShuffleMode(int mode);

    void setRepeatMode(int mode);

    void setSpeed(int current_playback_speed);

    void sendEmojiCommand(EmojiCommand command);
}
