/*
 * Declares the command surface of the play service: playback and queue commands, getters for the
 * current song, devices and play state, and add/remove pairs for thirteen listener interfaces. An
 * implementation extends the nested Stub, whose constructor attaches it under DESCRIPTOR. A client
 * turns the IBinder it receives into an IPlayControl with Stub.asInterface, which hands back that
 * same object. Every method declares the checked RemoteException, so each call site must catch or
 * rethrow it.
 */
package com.talriza.wifiplay.aidl;

import android.os.Bundle;

import java.util.List;

/**
 * Binder interface of the play service (PlayControlImpl). The service runs in the app's process,
 * so asInterface hands back the service's own object and the calls stay local.
 */
public interface IPlayControl extends android.os.IInterface {

    /**
     * Every implementation extends this class. Constructing it is the only step that attaches the
     * object under DESCRIPTOR, and without that attachment asInterface could not find the object
     * from its IBinder.
     */
    abstract class Stub extends android.os.Binder implements com.talriza.wifiplay.aidl.IPlayControl {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; the in-process binder returns the Stub itself.
         */
        public static com.talriza.wifiplay.aidl.IPlayControl asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object attached with a matching descriptor and null
            // for any other binder, so this cast cannot fail, but callers must still null-check
            // the result.
            return (com.talriza.wifiplay.aidl.IPlayControl) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder, so asInterface(stub.asBinder()) returns the very same
            // object.
            return this;
        }
    }

    /**
     * The no-argument commands from here down to play return void, so nothing about their outcome
     * reaches the caller apart from a thrown RemoteException.
     */
    void sync() throws android.os.RemoteException;
    void unlock() throws android.os.RemoteException;
    void lock() throws android.os.RemoteException;
    void reset() throws android.os.RemoteException;
    void flush() throws android.os.RemoteException;
    void unmute() throws android.os.RemoteException;
    void save() throws android.os.RemoteException;
    void finish() throws android.os.RemoteException;
    void release() throws android.os.RemoteException;
    void restart() throws android.os.RemoteException;
    void resume() throws android.os.RemoteException;
    void shutdown() throws android.os.RemoteException;
    void disconnect() throws android.os.RemoteException;
    void reconnect() throws android.os.RemoteException;
    void rewind() throws android.os.RemoteException;
    void fastForward() throws android.os.RemoteException;
    void skipPrevious() throws android.os.RemoteException;
    void skipNext() throws android.os.RemoteException;
    void bindService() throws android.os.RemoteException;
    void prepare() throws android.os.RemoteException;
    void play() throws android.os.RemoteException;
    /**
     * pause and stop differ from the other commands by returning an int to the caller.
     */
    int pause() throws android.os.RemoteException;
    int stop() throws android.os.RemoteException;
    int getRepeatMode() throws android.os.RemoteException;
    void cancelAll() throws android.os.RemoteException;
    void saveState() throws android.os.RemoteException;
    void clearHistory() throws android.os.RemoteException;
    void refresh() throws android.os.RemoteException;
    void cancel() throws android.os.RemoteException;
    void clear() throws android.os.RemoteException;
    /**
     * addSong returns an int, while queueSong, deleteSong and appendSong, which also take a Song,
     * return nothing.
     */
    int addSong(Song which) throws android.os.RemoteException;
    void queueSong(Song which) throws android.os.RemoteException;
    void playSong(Song which, boolean isSet) throws android.os.RemoteException;
    void setVolume(int level) throws android.os.RemoteException;
    int getLevelFor(int level) throws android.os.RemoteException;
    void clearQueue() throws android.os.RemoteException;
    /**
     * Unlike addSong, this takes the track's fields one by one instead of a Song; length is a
     * long.
     */
    void addTrack(String albumName, String songName, String deviceName, long length) throws android.os.RemoteException;
    void deleteSong(Song which) throws android.os.RemoteException;
    void playUrl(String url) throws android.os.RemoteException;
    void selectDevice(String token) throws android.os.RemoteException;
    /**
     * Settings arrive as one Bundle, so adding a setting needs no change to this interface.
     */
    void applySettings(Bundle bundle) throws android.os.RemoteException;
    String getCurrentPath() throws android.os.RemoteException;
    void chooseSong(ChooseSongInfo chooseSong) throws android.os.RemoteException;
    void sendEmoji(EmojiInfo emojiInfo) throws android.os.RemoteException;
    void connectDevice(String path, String token) throws android.os.RemoteException;
    void setTrackPosition(String path, long songPosition) throws android.os.RemoteException;
    int findSongIndex(String path, int position) throws android.os.RemoteException;
    int lookupSong(String s) throws android.os.RemoteException;
    /**
     * setLoop is overloaded with setLoop(boolean) below; a null argument can only bind to this
     * String version, since a boolean cannot be null.
     */
    void setLoop(String path) throws android.os.RemoteException;
    void appendSong(Song song) throws android.os.RemoteException;
    void setSource(String source) throws android.os.RemoteException;
    void setDeviceAlias(String deviceName, String nickName) throws android.os.RemoteException;
    /**
     * Takes a whole list of songs and two int positions and returns a single Song.
     */
    Song pickSong(List<Song> paths, int songIndex, int subPos) throws android.os.RemoteException;
    void setShuffle(boolean pickFront) throws android.os.RemoteException;
    void setLoop(boolean isEnableRepeat) throws android.os.RemoteException;
    /**
     * The returned Songs compare by path alone, so contains and indexOf on this list match a Song
     * built from just a path.
     */
    List<Song> getPlaylist() throws android.os.RemoteException;
    String getLyrics() throws android.os.RemoteException;
    long getTrackLength(String path) throws android.os.RemoteException;
    void setMute(boolean isServer) throws android.os.RemoteException;
    void setLyricsPath(String c) throws android.os.RemoteException;
    void setProgress(int num) throws android.os.RemoteException;
    void seekTo(long pos) throws android.os.RemoteException;
    Song getCurrentSong() throws android.os.RemoteException;
    List<DeviceInfo> getRecentDevices() throws android.os.RemoteException;
    String getDeviceName() throws android.os.RemoteException;
    String getAlbumTitle() throws android.os.RemoteException;
    String getToken() throws android.os.RemoteException;
    String getTitle() throws android.os.RemoteException;
    String getAlbumName() throws android.os.RemoteException;
    boolean isShuffle() throws android.os.RemoteException;
    int getBufferPercent() throws android.os.RemoteException;
    boolean isMuted() throws android.os.RemoteException;
    boolean isConnected() throws android.os.RemoteException;
    boolean isPlaying() throws android.os.RemoteException;
    void updateLibrary() throws android.os.RemoteException;
    /**
     * getPlaybackLength and getSeekPosition return int, while getTrackLength, getDurationMs and
     * getTimestamp return long, so values past Integer.MAX_VALUE only fit the latter.
     */
    int getPlaybackLength() throws android.os.RemoteException;
    int getCount() throws android.os.RemoteException;
    long getDurationMs() throws android.os.RemoteException;
    int getSeekPosition() throws android.os.RemoteException;
    int getSongCount() throws android.os.RemoteException;
    int getMode() throws android.os.RemoteException;
    int getState() throws android.os.RemoteException;
    String getSourceUrl() throws android.os.RemoteException;
    /**
     * Each add/remove pair takes one listener interface, and that type, not the method name,
     * decides which callbacks arrive: addLyricListener takes an OnSongChangedListener and
     * addVolumeListener an OnServerSocketCreatedListener.
     */
    void addLyricListener(OnSongChangedListener listener) throws android.os.RemoteException;
    void removeLyricListener(OnSongChangedListener listener) throws android.os.RemoteException;
    void addStateListener(OnPlayStatusChangedListener listener) throws android.os.RemoteException;
    void removeStateListener(OnPlayStatusChangedListener listener) throws android.os.RemoteException;
    void addPlaylistListener(OnDeviceLeavePartyListener listener) throws android.os.RemoteException;
    void removePlaylistListener(OnDeviceLeavePartyListener listener) throws android.os.RemoteException;
    void addVolumeListener(OnServerSocketCreatedListener listener) throws android.os.RemoteException;
    void removeVolumeListener(OnServerSocketCreatedListener listener) throws android.os.RemoteException;
    void addSongChangeListener(OnPcmConvertProgressListener listener) throws android.os.RemoteException;
    void removeSongChangeListener(OnPcmConvertProgressListener listener) throws android.os.RemoteException;
    void addProgressListener(OnClientFileReceiveProgressListener listener) throws android.os.RemoteException;
    void removeProgressListener(OnClientFileReceiveProgressListener listener) throws android.os.RemoteException;
    void addErrorListener(OnPlayListChangedListener listener) throws android.os.RemoteException;
    void removeErrorListener(OnPlayListChangedListener listener) throws android.os.RemoteException;
    /**
     * The pairs are not all adjacent or in add-then-remove order: removeDeviceListener, the
     * partner of this method, sits further down.
     */
    void addDeviceListener(IOnApCreatedListener listener) throws android.os.RemoteException;
    void removeCastListener(OnClientJoinPartyRequestResultListener listener) throws android.os.RemoteException;
    void addCastListener(OnClientJoinPartyRequestResultListener listener) throws android.os.RemoteException;
    void removeEqualizerListener(OnDeviceOffLineChangedListener listener) throws android.os.RemoteException;
    void addEqualizerListener(OnDeviceOffLineChangedListener listener) throws android.os.RemoteException;
    void removeDeviceListener(IOnApCreatedListener listener) throws android.os.RemoteException;
    void removeSleepListener(OnMusicDownloadAnimListener listener) throws android.os.RemoteException;
    void addConnectListener(OnEmojiPlayListener listener) throws android.os.RemoteException;
    void removeConnectListener(OnEmojiPlayListener listener) throws android.os.RemoteException;
    void removeModeListener(IOnChooseSongListener listener) throws android.os.RemoteException;
    void addModeListener(IOnChooseSongListener listener) throws android.os.RemoteException;
    void addSleepListener(OnMusicDownloadAnimListener listener) throws android.os.RemoteException;
    long getTimestamp() throws android.os.RemoteException;
    List<DeviceInfo> getDevices() throws android.os.RemoteException;
    List<DeviceInfo> getConnectedDevices() throws android.os.RemoteException;

    /**
     * Interface fields are implicitly public static final. Stub's constructor and asInterface both
     * key on this one string, so attachment and lookup always agree.
     */
    String DESCRIPTOR = "com.talriza.wifiplay.aidl.IPlayControl";
}
