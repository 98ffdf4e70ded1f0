/*
 * Bridges the IPlayControl binder interface to one PlayController. Incoming calls are forwarded
 * one-to-one to controller methods, mostly with no checks of their own. Controller events flow
 * back out through thirteen broadcaster classes, each feeding one RemoteCallbackList of remote
 * listeners. The constructor builds the two service helpers, hands them and the thirteen
 * broadcasters to PlayController.getInstance, then registers this object as the controller's play
 * listener. Each broadcaster takes its own lock object, so broadcasts on one list never overlap
 * while different event families can run in parallel.
 */
package com.talriza.wifiplay.aidl;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.utils.LogUtils;

import java.util.List;

/**
 * Extends the generated IPlayControl.Stub. Calls arriving from another process therefore run on
 * binder pool threads, several at a time, which is why the broadcasters and some methods below
 * lock.
 */
public class PlayControlImpl extends IPlayControl.Stub{

    /**
     * Both helpers receive this instance in the constructor. Only serverService is used again, by
     * shutdown2; clientService is otherwise only passed on to PlayController.getInstance.
     */
    private final MediaSessionManager clientService;
    private final AudioFocusManager serverService;
    /**
     * Log tag used by LogUtils and Log calls that do not supply their own tag string.
     */
    private String tag = PlayControlImpl.class.getSimpleName();
    private final PlayController playController;
    /**
     * Mirrors the last value passed to setMute and starts false. Its only reader is
     * EmojiCommandBroadcaster, which uses it to choose a log tag, so it does not change which
     * listeners are called.
     */
    private boolean serverMode = false;

    /**
     * There is one monitor per callback list, pairing by name with the list of the same event
     * family. Each broadcaster enters its monitor before beginBroadcast, so two threads firing the
     * same family wait for each other. Without this they would nest broadcasts on one list, and
     * RemoteCallbackList throws IllegalStateException when beginBroadcast is called while a
     * broadcast is open. Separate monitors keep unrelated families from blocking one another.
     */
    private Object lockPlaySongStatus = new Object();
    private Object lockPlaySong = new Object();
    private Object lockDeviceList = new Object();
    private Object lockPosition = new Object();
    private Object lockPlayMode = new Object();
    private Object lockToggle = new Object();
    private Object lockConnection = new Object();
    private Object lockServerEvent = new Object();
    private Object lockReply = new Object();
    private Object lockEmoji = new Object();
    private Object lockEmojiCommand = new Object();
    private Object lockChooseSong = new Object();
    private Object lockDeviceStatus = new Object();

    /**
     * These registries are filled by the add/remove methods at the end of the class.
     * RemoteCallbackList keys entries by binder, ignores a second register of the same listener,
     * and drops entries whose hosting process dies. playStatusListeners holds
     * OnSongChangedListener and is fed by PlaySongBroadcaster. playSongListeners holds
     * OnPlayStatusChangedListener and is fed by PlayStatusBroadcaster.
     */
    protected final RemoteCallbackList<OnSongChangedListener> playStatusListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnPlayStatusChangedListener> playSongListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnPlayListChangedListener> deviceListListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnServerSocketCreatedListener> playModeListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnDeviceOffLineChangedListener> toggleListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnDeviceLeavePartyListener> connectionListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnClientJoinPartyRequestResultListener> serverEventListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<IOnApCreatedListener> replyListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnClientFileReceiveProgressListener> positionListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnPcmConvertProgressListener> emojiListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnEmojiPlayListener> emojiCommandListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<IOnChooseSongListener> chooseSongListeners = new RemoteCallbackList<>();
    protected final RemoteCallbackList<OnMusicDownloadAnimListener> deviceStatusListeners = new RemoteCallbackList<>();

    /**
     * Receives song changes from the controller and passes the song, mute status and shuffle flag
     * unchanged to every registered OnSongChangedListener.
     */
    private class PlaySongBroadcaster implements PlayController.SongChangeListener{

        @Override
        public void onSongChanged(final Song song, int muteStatus, boolean shuffleEnabled) {
            synchronized (lockPlaySongStatus) {
                // beginBroadcast takes a snapshot of the registrations and returns its size.
                // Listeners registered or removed during the loop only take part from the next
                // event on.
                int N = playStatusListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnSongChangedListener listener = playStatusListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onSongChanged(song, muteStatus, shuffleEnabled);
                        } catch (RemoteException e) {
                            // A RemoteException, such as a listener whose process has just died,
                            // is printed and the loop continues with the next listener.
                            e.printStackTrace();
                        }
                    }
                }
                // Must follow every beginBroadcast. Otherwise the list stays in broadcast state
                // and every later beginBroadcast on it throws.
                playStatusListeners.finishBroadcast();
            }
        }
    }

    /**
     * Turns progress events into start/stop calls. Status 12 goes to onPlayStarted and status 14
     * to onPlayStopped. Any other status opens and closes the broadcast but calls no listener.
     * Example: onSongProgress(song, 3000, 14) reaches onPlayStopped(song, 3000, 14) on each
     * listener.
     */
    private class PlayStatusBroadcaster implements PlayController.SongProgressListener{

        @Override
        public void onSongProgress(final Song song, final int playPosition, final int status) {
            synchronized (lockPlaySong) {
                // This outer try logs a failure from beginBroadcast or the loop instead of letting
                // it reach the controller thread that fired the event.
                try {
                    int n = playSongListeners.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        OnPlayStatusChangedListener listener = playSongListeners.getBroadcastItem(i);
                        if (listener != null) {
                            try {
                                switch (status){
                                    case 12:
                                        listener.onPlayStarted(song,playPosition,status);
                                        break;
                                    case 14:
                                        listener.onPlayStopped(song,playPosition,status);
                                        break;
                                }
                            } catch (Exception e) {
                                Log.e(tag, "NotifyStatusChange listener error:" + e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                    playSongListeners.finishBroadcast();
                }catch (Exception e){
                    Log.e(tag, "NotifyStatusChange error:" + e.toString());
                }
            }
        }
    }

    /**
     * Relays the controller's ErrorListener.onDeviceStatus to onPlayListUpdated on each
     * OnPlayListChangedListener, passing status, name and flag unchanged.
     */
    private class DeviceListBroadcaster implements PlayController.ErrorListener{

        @Override
        public void onDeviceStatus(int deviceStatus, String deviceName, boolean isOn) {
            synchronized (lockDeviceList) {
                int N = deviceListListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnPlayListChangedListener listener = deviceListListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onPlayListUpdated(deviceStatus,deviceName,isOn);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                deviceListListeners.finishBroadcast();
            }
        }
    }

    /**
     * Relays position reports to onProgress on each OnClientFileReceiveProgressListener.
     * timeDeltaMs and totalLengthMs are passed as given, with no range check or conversion.
     */
    private class PositionBroadcaster implements PlayController.PositionListener{

        @Override
        public void onPosition(final long timeDeltaMs, final long totalLengthMs) {
            synchronized (lockPosition) {
                int N = positionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnClientFileReceiveProgressListener listener = positionListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onProgress(timeDeltaMs, totalLengthMs);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                positionListeners.finishBroadcast();
            }
        }
    }

    /**
     * Delivers socket-style events to OnServerSocketCreatedListener only when what is true. With
     * what false, or a status outside the five cases, the broadcast still opens and closes but no
     * listener is called. Example: onPcmState(true, 33, 7) calls onError(7) on every listener,
     * while onPcmState(false, 33, 7) calls nothing.
     */
    private class PlayModeBroadcaster implements PlayController.StateCallback{

        @Override
        public void onPcmState(final boolean what, final int status, final int playPos) {
            synchronized (lockPlayMode) {
                int N = playModeListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnServerSocketCreatedListener listener = playModeListeners.getBroadcastItem(i);
                    if (listener != null){
                        // Because this test sits inside the loop, it is repeated per listener, but
                        // its outcome is the same for all of them in one broadcast.
                        if (what) {
                            try {
                                // the event code (31-35) selects the callback, the value is passed on
                                switch (status) {
                                    case 31:
                                        listener.onStatusChanged(playPos);
                                        break;
                                    case 32:
                                        listener.onDataReceived(playPos);
                                        break;
                                    case 33:
                                        listener.onError(playPos);
                                        break;
                                    case 34:
                                        listener.onClientConnected(playPos);
                                        break;
                                    case 35:
                                        listener.onClientDisconnected(playPos);
                                        break;
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                playModeListeners.finishBroadcast();
            }
        }
    }

    /**
     * Relays AudioFocusCallback.onStateChanged to onSelfStatusChanged on each
     * OnDeviceOffLineChangedListener with the boolean unchanged.
     */
    private class ToggleBroadcaster implements PlayController.AudioFocusCallback{

        @Override
        public void onStateChanged(boolean enableAp) {
            synchronized (lockToggle) {
                int N = toggleListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnDeviceOffLineChangedListener listener = toggleListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onSelfStatusChanged(enableAp);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                toggleListeners.finishBroadcast();
            }
        }
    }

    /**
     * Maps five ServerEventListener events onto the single OnDeviceLeavePartyListener list.
     * onClientEvent goes to onDeviceLeft, onPlay to onPartyClosed, onPause to onLeaveRequested,
     * onClientPaused to onLeaveConfirmed, and onClientResumed to onKicked. All five enter
     * lockConnection, so two of these events never broadcast at the same time.
     */
    private class ConnectionBroadcaster implements PlayController.ServerEventListener{

        @Override
        public void onClientEvent(final String  deviceName, final String mac) {
            synchronized (lockConnection) {
                int N = connectionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnDeviceLeavePartyListener listener = connectionListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            // The only event in this family that carries data: the device name and
                            // mac are passed through without checks.
                            listener.onDeviceLeft(deviceName, mac);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectionListeners.finishBroadcast();
            }
        }

        @Override
        public void onPlay() {
            synchronized (lockConnection) {
                int N = connectionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnDeviceLeavePartyListener listener = connectionListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onPartyClosed();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectionListeners.finishBroadcast();
            }
        }

        @Override
        public void onPause() {
            synchronized (lockConnection) {
                int N = connectionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnDeviceLeavePartyListener listener = connectionListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onLeaveRequested();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectionListeners.finishBroadcast();
            }
        }

        @Override
        public void onClientPaused() {
            synchronized (lockConnection) {
                int N = connectionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnDeviceLeavePartyListener listener = connectionListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onLeaveConfirmed();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectionListeners.finishBroadcast();
            }
        }

        @Override
        public void onClientResumed() {
            synchronized (lockConnection) {
                int N = connectionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnDeviceLeavePartyListener listener = connectionListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onKicked();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                connectionListeners.finishBroadcast();
            }
        }
    }

    /**
     * Maps PlaybackListener.onStart to onAccept and onStop to onReject on each
     * OnClientJoinPartyRequestResultListener. The two share lockServerEvent, so their broadcasts
     * are serialized.
     */
    private class ServerEventBroadcaster implements PlayController.PlaybackListener{

        @Override
        public void onStart() {
            synchronized (lockServerEvent) {
                int N = serverEventListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnClientJoinPartyRequestResultListener listener = serverEventListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onAccept();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                serverEventListeners.finishBroadcast();
            }
        }

        @Override
        public void onStop() {
            synchronized (lockServerEvent) {
                int N = serverEventListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnClientJoinPartyRequestResultListener listener = serverEventListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onReject();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                serverEventListeners.finishBroadcast();
            }
        }
    }

    /**
     * Relays both AP-start variants to the same IOnApCreatedListener list, using the onApCreated
     * overload that matches. The variant with an ip sends five arguments and the one without sends
     * four.
     */
    private class ReplyBroadcaster implements PlayController.ApStateListener{

        @Override
        public void onApStarted(final int state, final String ip, final String ssid, final String mac, final boolean status) {
            synchronized (lockReply) {
                int N = replyListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IOnApCreatedListener listener = replyListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onApCreated(state, ip, ssid, mac, status);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                replyListeners.finishBroadcast();
            }
        }

        @Override
        public void onApStartedNoIp(final int state, final String ssid, final String mac, final boolean status) {
            synchronized (lockReply) {
                int N = replyListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IOnApCreatedListener listener = replyListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            // This four-argument overload carries no ip, so listeners must handle
                            // both overloads to see every AP start.
                            listener.onApCreated(state, ssid, mac, status);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                replyListeners.finishBroadcast();
            }
        }
    }

    /**
     * Relays controller progress to onPcmConvertProgress on each OnPcmConvertProgressListener. The
     * float progress and int status are forwarded without scaling or range checks.
     */
    private class EmojiBroadcaster implements PlayController.ProgressListener{

        @Override
        public void onProgress(String deviceName, final float progress, final int status) {
            synchronized (lockEmoji) {
                int N = emojiListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnPcmConvertProgressListener listener = emojiListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onPcmConvertProgress(deviceName, progress, status);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                emojiListeners.finishBroadcast();
            }
        }
    }

    /**
     * Relays emoji commands to OnEmojiPlayListener. It logs each step under a tag chosen from
     * serverMode before taking lockEmojiCommand.
     */
    private class EmojiCommandBroadcaster implements PlayController.EmojiListener{

        @Override
        public void onEmoji(EmojiCommand emojiCommand) {
            // The tag defaults to the client value and switches only while serverMode is true, as
            // set by the last setMute call.
            String emojiCommandTag = "ClientEmojiTag";
            if (serverMode) {
                emojiCommandTag = "ServerEmojiTag";
            }
            Log.d(emojiCommandTag, "NotifyPlayEmoji. notify. emojiCommand:" + emojiCommand);
            synchronized (lockEmojiCommand) {
                int N = emojiCommandListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnEmojiPlayListener listener = emojiCommandListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            Log.d(emojiCommandTag, "NotifyPlayEmoji. notify. listener.notify emojiCommand:" + emojiCommand);
                            listener.onEmojiPlay(emojiCommand);
                        } catch (Exception e) {
                            Log.d(emojiCommandTag, "NotifyPlayEmoji. notify. listener.notify emojiCommand:" + emojiCommand + " ; err:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                emojiCommandListeners.finishBroadcast();
            }
        }
    }

    /**
     * Maps four controller choose-song events onto the IOnChooseSongListener list. onChooseSong
     * goes to onSongReceived, onChooseSongAccepted to onSongAgreed, onChooseSongRemoved to
     * onSongRejected, and onChooseSongCleared to onSongRequested. All four share lockChooseSong.
     * The debug strings name other method names, so trace by the listener call, not the log text.
     */
    private class ChooseSongBroadcaster implements PlayController.ChooseSongListener{

        @Override
        public void onChooseSong(ChooseSongInfo chooseSong) {
            synchronized (lockChooseSong) {
                int N = chooseSongListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IOnChooseSongListener listener = chooseSongListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            Log.d("ChooseSongTag","PlayControlImpl.onClientReceiveServerReply execute.");
                            listener.onSongReceived(chooseSong);
                        }catch (Exception e){
                            Log.d("ChooseSongTag","PlayControlImpl.onClientReceiveServerReply execute. err:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                chooseSongListeners.finishBroadcast();
            }
        }

        @Override
        public void onChooseSongAccepted(ChooseSongInfo chooseSong) {
            synchronized (lockChooseSong) {
                int N = chooseSongListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IOnChooseSongListener listener = chooseSongListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            Log.d("ChooseSongTag","PlayControlImpl.onServerReceiveFileProgress execute.");
                            listener.onSongAgreed(chooseSong);
                        }catch (Exception e){
                            Log.d("ChooseSongTag","PlayControlImpl.onServerReceiveFileProgress execute. err:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                chooseSongListeners.finishBroadcast();
            }
        }

        @Override
        public void onChooseSongRemoved(ChooseSongInfo chooseSong) {
            synchronized (lockChooseSong) {
                int N = chooseSongListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IOnChooseSongListener listener = chooseSongListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            Log.d("ChooseSongTag","PlayControlImpl.onServerReceiveFileComplete execute.");
                            listener.onSongRejected(chooseSong);
                        }catch (Exception e){
                            Log.d("ChooseSongTag","PlayControlImpl.onServerReceiveFileComplete execute. err:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                chooseSongListeners.finishBroadcast();
            }
        }

        @Override
        public void onChooseSongCleared(ChooseSongInfo chooseSong) {
            synchronized (lockChooseSong) {
                int N = chooseSongListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IOnChooseSongListener listener = chooseSongListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            Log.d("ChooseSongTag","PlayControlImpl.onServerReceiveRequest execute.");
                            listener.onSongRequested(chooseSong);
                        }catch (Exception e){
                            Log.d("ChooseSongTag","PlayControlImpl.onServerReceiveRequest execute. err:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                chooseSongListeners.finishBroadcast();
            }
        }
    }

    private class DeviceStatusBroadcaster implements PlayController.FileListener{

        @Override
        public void onFileEvent(@NonNull String deviceName, @NonNull String msg, long positionMs) {
            synchronized (lockDeviceStatus) {
                int N = deviceStatusListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    OnMusicDownloadAnimListener listener = deviceStatusListeners.getBroadcastItem(i);
                    if (listener != null) {
                        try {
                            listener.onMusicDownloadProgress(deviceName, msg, positionMs);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                deviceStatusListeners.finishBroadcast();
            }
        }
    }

    /**
     * Order matters here. Both helpers are built first because getInstance takes them as
     * arguments, and setPlayListener runs last, once playController is assigned. The helpers
     * receive this before playController is set, so a call from them back into this object during
     * their own construction would find playController null.
     */
    public PlayControlImpl(Context context){
        clientService = new MediaSessionManager(context,this);
        serverService = new AudioFocusManager(context,this);
        // Each call creates a fresh set of broadcasters. Which controller getInstance returns, and
        // what it does with these arguments, is decided inside PlayController.
        playController = PlayController.getInstance(context,
                serverService ,
                clientService,
                new PlayStatusBroadcaster(),
                new PlaySongBroadcaster(),
                new DeviceListBroadcaster(),
                new PlayModeBroadcaster(),
                new ToggleBroadcaster(),
                new ConnectionBroadcaster(),
                new ServerEventBroadcaster(),
                new PositionBroadcaster(),
                new ReplyBroadcaster(),
                new EmojiBroadcaster(),
                new EmojiCommandBroadcaster(),
                new ChooseSongBroadcaster(),
                new DeviceStatusBroadcaster()
                );
        playController.setPlayListener(this);
    }


    /**
     * The no-argument commands from here down to clear each forward a single controller call, with
     * no state kept here and no return value. The interface names do not match the controller
     * methods they reach, for example lock reaches closeAp2 and unmute reaches openAp, so map
     * callers through these bodies rather than by name.
     */
    @Override
    public void sync() throws RemoteException {
        playController.initComponents();
    }

    @Override
    public void unlock() throws RemoteException {
        playController.startUdpSend();
    }

    @Override
    public void lock() throws RemoteException {
        playController.closeAp2();
    }

    /**
     * Logs under a fixed tag before togglePlayStatus, so toggles can be traced independently of
     * the class tag.
     */
    @Override
    public void reset() throws RemoteException {
        LogUtils.logDebug("ServerMsgTag", "PlayControlImpl togglePlayStatus");
        playController.togglePlayStatus();
    }

    @Override
    public void flush() throws RemoteException {
        playController.stopInstantMsgTimer();
    }

    @Override
    public void unmute() throws RemoteException {
        playController.openAp();
    }

    @Override
    public void save() throws RemoteException {
        playController.releaseAll();
    }

    @Override
    public void finish() throws RemoteException {
        playController.quitMainProcess();
    }

    @Override
    public void release() throws RemoteException {
        playController.clearNextSongPath();
    }

    @Override
    public void restart() throws RemoteException {
        playController.onAudioFocusGain();
    }

    @Override
    public void resume() throws RemoteException {
        playController.refreshLatency();
    }

    @Override
    public void shutdown() throws RemoteException {
        playController.stopAndRelease();
    }


    /**
     * disconnect and reconnect reach the gesture next/previous commands, while skipNext and
     * skipPrevious below reach the server-side next/previous commands.
     */
    @Override
    public void disconnect() throws RemoteException {
        playController.gesturePlayNext();
    }

    @Override
    public void reconnect() throws RemoteException {
        playController.gesturePrevious();
    }

    @Override
    public void rewind() throws RemoteException {
        playController.release();
    }

    /**
     * fastForward reaches serverStop. Note that stop further down reaches a different method,
     * serverStop2, which also returns a value.
     */
    @Override
    public void fastForward() throws RemoteException {
        playController.serverStop();
    }

    @Override
    public void skipPrevious() throws RemoteException {
        playController.serverPlayPre();
    }

    @Override
    public void skipNext() throws RemoteException {
        playController.serverPlayNext();
    }

    @Override
    public void bindService() throws RemoteException {
        playController.onGestureNext();
    }

    @Override
    public void prepare() throws RemoteException {
        playController.stopAll();
    }

    @Override
    public void play() throws RemoteException {
        playController.serverPlayOrPause();
    }

    /**
     * pause, stop, getRepeatMode, addSong, setVolume and getLevelFor all synchronize on this
     * instance. A binder thread in one of the six therefore blocks the others, while every other
     * method here takes no lock on this object.
     */
    @Override
    public synchronized int pause() {
        LogUtils.logDebug(tag, "serverPause");
        // The controller's int result is returned unchanged to the binder caller.
        return playController.serverPause();
    }

    @Override
    public synchronized int stop() {
        LogUtils.logDebug(tag, "serverStop");
        return playController.serverStop2();
    }

    /**
     * Despite the getter name, each call runs serverResume2 and returns its result, so calling it
     * has whatever effect serverResume2 has.
     */
    @Override
    public synchronized int getRepeatMode() {
        return playController.serverResume2();
    }

    @Override
    public void cancelAll() throws RemoteException {
        playController.resetPlayer();
    }

    @Override
    public void saveState() throws RemoteException {
        playController.gestureTogglePlay();
    }

    @Override
    public void clearHistory() throws RemoteException {
        playController.clearStopFlag();
    }

    @Override
    public void refresh() throws RemoteException {
        playController.refreshNotification();
    }

    @Override
    public void cancel() throws RemoteException {
        playController.stopPhoneStateListening();
    }

    /**
     * clear starts UDP through startUdp, while unlock near the top reaches startUdpSend.
     */
    @Override
    public void clear() throws RemoteException {
        playController.startUdp();
    }

    /**
     * Plays a song only if it matches the one the controller already holds as current, and returns
     * -1 when nothing is played.
     */
    @Override
    public synchronized int addSong(Song which) {
        LogUtils.logDebug(tag, "serverPlay(Song which)");
        // -1 is the result for both rejections: null input, and a path that differs from the
        // current song's.
        int silenceDuration = -1;
        if (which == null) {
            LogUtils.logDebug(tag, "serverPlay(Song which) which == null");
            return silenceDuration;
        }
        // getCurrentSong must return a non-null song with a non-null path, since equals is called
        // on that path. Only paths are compared, so other Song fields may differ. Example: with
        // current path a.mp3, passing a song with path a.mp3 returns serverPlay's value, and
        // passing b.mp3 returns -1.
        Song currentSong = playController.getCurrentSong();
        // only a song with the current song's path is handed to the controller
        if(currentSong.path.equals(which.path)) {
            LogUtils.logDebug(tag, "serverPlay(Song which) manager.serverPlay(which)");
            silenceDuration = playController.serverPlay(which);
        }
        return silenceDuration;
    }

    @Override
    public void queueSong(Song which) throws RemoteException {
        playController.setNextSongPath(which.path);
    }

    @Override
    public void playSong(Song which, boolean isSet) throws RemoteException {
        playController.playSongOrNext(which, isSet);
    }

    /**
     * The level argument becomes the controller's play mode. getLevelFor below reads it back
     * through the one-argument getPlayMode, while getCount uses the no-argument form.
     */
    @Override
    public synchronized void setVolume(int level) {
        playController.setPlayMode(level);
    }

    @Override
    public synchronized int getLevelFor(int level) {
        return playController.getPlayMode(level);
    }

    @Override
    public void clearQueue() {
        playController.stopPcmPlayback();
    }

    /**
     * The four values go straight to clientChooseSong with no validation. Results arrive later
     * through ChooseSongBroadcaster.
     */
    @Override
    public void addTrack(String albumName, String songName, String deviceName, long length) throws RemoteException {
        Log.d("ChooseSongTag","PlayControlImpl clientChooseSong");
        playController.clientChooseSong(albumName, songName, deviceName, length);
    }

    /**
     * List.remove(Object) removes only the first element equal to which by Song.equals, and does
     * nothing when there is no match.
     */
    @Override
    public void deleteSong(Song which) {
        playController.getPlayList().remove(which);
    }

    @Override
    public void playUrl(String url) {
        playController.selectSongByPath(url);
    }

    /**
     * selectDevice and setDeviceAlias both reach savePcmPath: the one-argument form here, and the
     * two-argument form in setDeviceAlias.
     */
    @Override
    public void selectDevice(String token) throws RemoteException {
        playController.savePcmPath(token);
    }

    @Override
    public void applySettings(Bundle bundle) throws RemoteException {
        playController.setBundle(bundle);
    }

    @Override
    public String getCurrentPath() throws RemoteException {
        return playController.getCurrentPath();
    }

    /**
     * Passes the reply for a chosen song to the controller. Resulting events come back through
     * ChooseSongBroadcaster.
     */
    @Override
    public void chooseSong(ChooseSongInfo chooseSong) throws RemoteException {
        Log.d("ChooseSongTag","PlayControlImpl serverReplyClientChooseSong");
        playController.serverReplyClientChooseSong(chooseSong);
    }

    /**
     * Outgoing emoji requests go through here. Incoming emoji commands come back through
     * EmojiCommandBroadcaster.
     */
    @Override
    public void sendEmoji(EmojiInfo emojiInfo) throws RemoteException {
        Log.d("ClientEmojiTag","PlayControlImpl clientNotifyServerPlayEmoji");
        playController.clientNotifyServerPlayEmoji(emojiInfo);
    }

    public void resumePlayback() {
        playController.releaseMultiCastLock();
    }

    @Override
    public void connectDevice(String path, String token) throws RemoteException {
        playController.updateSpecificMusicPath(path,token);
    }

    /**
     * The path and millisecond position are logged and then forwarded as given. Neither is checked
     * against the playlist or the track length here.
     */
    @Override
    public void setTrackPosition(String path, long songPosition) throws RemoteException {
        LogUtils.logDebug(tag,"TestServerSeek musicPath:"+path+";mills:"+songPosition);
        playController.serverSeek(path,songPosition);
    }

    /**
     * Always returns the position argument unchanged, whatever putSongIndex does with it. Example:
     * findSongIndex("a.mp3", 4) stores the pair and returns 4.
     */
    @Override
    public int findSongIndex(String path, int position) throws RemoteException {
        playController.putSongIndex(path,position);
        return position;
    }

    /**
     * Calls a static helper, so the result depends only on s and not on this instance's
     * controller.
     */
    @Override
    public int lookupSong(String s) throws RemoteException {
        return PlayController.getHashValue(s);
    }

    /**
     * This setLoop(String) and setLoop(boolean) below are unrelated. The string form clears a
     * static index cache entry, and the boolean form calls audioFocusLoss.
     */
    @Override
    public void setLoop(String path) throws RemoteException {
        PlayController.removeIndexCache(path);
    }

    @Override
    public void appendSong(Song song) throws RemoteException {
        playController.playNewPath(song);
    }

    @Override
    public void setSource(String source) throws RemoteException {
        playController.setPreviousSongPath(source);
    }

    @Override
    public void setDeviceAlias(String deviceName, String nickName) throws RemoteException {
        playController.savePcmPath(deviceName,nickName);
    }

    /**
     * Hands the list and both indices to setPlayList and returns whichever Song that method
     * selects.
     */
    @Override
    public Song pickSong(List<Song> paths, int songIndex, int subPos) {
        return playController.setPlayList(paths,songIndex,subPos);
    }

    @Override
    public void setShuffle(boolean pickFront) throws RemoteException {
        playController.setHeadsetInside(pickFront);
    }

    @Override
    public void setLoop(boolean isEnableRepeat) throws RemoteException {
        playController.audioFocusLoss(isEnableRepeat);
    }

    @Override
    public List<Song> getPlaylist() {
        return playController.getPlayList();
    }

    @Override
    public String getLyrics() throws RemoteException {
        return playController.getServerAddress();
    }

    @Override
    public long getTrackLength(String path) throws RemoteException {
        return playController.getCachedLength(path);
    }

    /**
     * The controller role is set first, then the local flag. The local flag only affects the emoji
     * log tag chosen in EmojiCommandBroadcaster.
     */
    @Override
    public void setMute(boolean isServer) throws RemoteException {
        playController.setServerRole(isServer);
        serverMode = isServer;
    }

    @Override
    public void setLyricsPath(String c) throws RemoteException {
        playController.setPendingPath(c);
    }

    @Override
    public void setProgress(int num) throws RemoteException {
        playController.setPcmVersion(num);
    }

    /**
     * seekTo and updateProgress both store a pending seek through setPendingSeek, so the two calls
     * have the same effect.
     */
    @Override
    public void seekTo(long pos) throws RemoteException {
        playController.setPendingSeek(pos);
    }

    @Override
    public Song getCurrentSong() {
        return playController.getCurrentSong();
    }

    /**
     * getRecentDevices, getDevices and getConnectedDevices return three separate controller lists:
     * client, online and alive devices.
     */
    @Override
    public List<DeviceInfo> getRecentDevices() throws RemoteException {
        return playController.getClientDeviceList();
    }

    @Override
    public String getDeviceName() throws RemoteException {
        return playController.getCurrentSongName();
    }

    @Override
    public String getAlbumTitle() throws RemoteException {
        return playController.getCurrentSongName2();
    }

    @Override
    public String getToken() throws RemoteException {
        return playController.getLocalIp();
    }

    @Override
    public String getTitle() throws RemoteException {
        return playController.getNextSongPath();
    }

    @Override
    public String getAlbumName() throws RemoteException {
        return playController.getCurrPcmPath();
    }

    /**
     * The interface names in this block do not match what they return. isShuffle reports isIdle,
     * isMuted reports isPlayable, and isConnected reports isPcmPlayerReady.
     */
    @Override
    public boolean isShuffle() throws RemoteException {
        return playController.isIdle();
    }

    @Override
    public int getBufferPercent() {
        return playController.getAudioPlayTimeMs();
    }

    @Override
    public boolean isMuted() throws RemoteException {
        return playController.isPlayable();
    }

    @Override
    public boolean isConnected() throws RemoteException {
        return playController.isPcmPlayerReady();
    }

    /**
     * Reads the controller's public isServer field directly, so the result tracks setMute as
     * applied by setServerRole.
     */
    @Override
    public boolean isPlaying() throws RemoteException {
        return playController.isServer;
    }

    @Override
    public void updateLibrary() throws RemoteException {
        playController.stopMonitor();
    }

    /**
     * getPlaybackLength returns the play state, getSeekPosition the channel mode, and getState the
     * current index. Callers must interpret these values through the controller, not by the
     * interface name.
     */
    @Override
    public int getPlaybackLength() {
        return playController.getPlayState();
    }

    @Override
    public int getCount() {
        return playController.getPlayMode();
    }

    @Override
    public long getDurationMs() throws RemoteException {
        return playController.getSongStartTimeMs();
    }

    @Override
    public int getSeekPosition() throws RemoteException {
        return playController.getChannelMode();
    }

    @Override
    public int getSongCount() throws RemoteException {
        return playController.getCurrentPlayCount();
    }

    @Override
    public int getMode() throws RemoteException {
        return playController.getAudioState();
    }

    @Override
    public int getState() {
        return playController.getCurrentIndex();
    }

    @Override
    public String getSourceUrl() throws RemoteException {
        return playController.buildPortsString();
    }

    /**
     * Releases the controller and the server-side service.
     */
    public void shutdown2() {
        // Only the notification receiver and audio focus are released. The listener registries are
        // left registered, and RemoteCallbackList.kill is never called in this class.
        playController.unregisterNotificationReceiver();
        if (serverService != null) {
            serverService.releaseFocus();
        }
    }

    /**
     * Same effect as refresh, but without the RemoteException declaration.
     */
    public void refreshPlayer() {
        playController.refreshNotification();
    }

    public Notification buildNotification(boolean initStop, @NonNull String songName, String albumName, String track, String imagePath) {
        return playController.createNotification2(initStop,songName,albumName,track,imagePath);
    }

    /**
     * Each add/remove pair below targets exactly one registry. The method names do not follow the
     * registry names: for example addSongChangeListener fills emojiListeners, and
     * addPlaylistListener fills connectionListeners. Unregistering a listener that was never added
     * just returns false inside RemoteCallbackList.
     */
    @Override
    public void addLyricListener(OnSongChangedListener listener) {
        playStatusListeners.register(listener);
    }
    @Override
    public void removeLyricListener(OnSongChangedListener listener) {
        playStatusListeners.unregister(listener);
    }
    @Override
    public void addStateListener(OnPlayStatusChangedListener listener) {
        playSongListeners.register(listener);
    }
    @Override
    public void removeStateListener(OnPlayStatusChangedListener listener) {
        playSongListeners.unregister(listener);
    }
    @Override
    public void addPlaylistListener(OnDeviceLeavePartyListener listener) throws RemoteException {
        connectionListeners.register(listener);
    }
    @Override
    public void removePlaylistListener(OnDeviceLeavePartyListener listener) throws RemoteException {
        connectionListeners.unregister(listener);
    }
    @Override
    public void addVolumeListener(OnServerSocketCreatedListener listener) {
        playModeListeners.register(listener);
    }
    @Override
    public void removeVolumeListener(OnServerSocketCreatedListener listener) {
        playModeListeners.unregister(listener);
    }
    @Override
    public void addSongChangeListener(OnPcmConvertProgressListener listener) {
        emojiListeners.register(listener);
    }
    @Override
    public void removeSongChangeListener(OnPcmConvertProgressListener listener) {
        emojiListeners.unregister(listener);
    }
    @Override
    public void addProgressListener(OnClientFileReceiveProgressListener listener) {
        positionListeners.register(listener);
    }
    @Override
    public void removeProgressListener(OnClientFileReceiveProgressListener listener) {
        positionListeners.unregister(listener);
    }
    @Override
    public void addErrorListener(OnPlayListChangedListener listener) {
        deviceListListeners.register(listener);
    }
    @Override
    public void removeErrorListener(OnPlayListChangedListener listener) {
        deviceListListeners.unregister(listener);
    }

    /**
     * addDeviceListener and removeDeviceListener pair on replyListeners, which receives the
     * AP-created events.
     */
    @Override
    public void addDeviceListener(IOnApCreatedListener listener) {
        replyListeners.register(listener);
    }

    /**
     * The cast pair works on serverEventListeners, which receives onAccept and onReject.
     */
    @Override
    public void removeCastListener(OnClientJoinPartyRequestResultListener listener) throws RemoteException {
        serverEventListeners.unregister(listener);
    }

    @Override
    public void addCastListener(OnClientJoinPartyRequestResultListener listener) throws RemoteException {
        serverEventListeners.register(listener);
    }

    /**
     * The equalizer pair works on toggleListeners, which receives onSelfStatusChanged.
     */
    @Override
    public void removeEqualizerListener(OnDeviceOffLineChangedListener listener) {
        toggleListeners.unregister(listener);
    }

    @Override
    public void addEqualizerListener(OnDeviceOffLineChangedListener listener) {
        toggleListeners.register(listener);
    }

    @Override
    public void removeDeviceListener(IOnApCreatedListener listener) {
        replyListeners.unregister(listener);
    }

    /**
     * The sleep pair works on deviceStatusListeners, which receives the music download progress
     * events.
     */
    @Override
    public void removeSleepListener(OnMusicDownloadAnimListener listener) throws RemoteException {
        deviceStatusListeners.unregister(listener);
    }

    /**
     * Same effect as seekTo: the value becomes the controller's pending seek.
     */
    public void updateProgress(long mills) {
        playController.setPendingSeek(mills);
    }

    /**
     * The connect pair works on emojiCommandListeners, and the mode pair below works on
     * chooseSongListeners.
     */
    @Override
    public void addConnectListener(OnEmojiPlayListener listener) throws RemoteException {
        emojiCommandListeners.register(listener);
    }

    @Override
    public void removeConnectListener(OnEmojiPlayListener listener) throws RemoteException {
        emojiCommandListeners.unregister(listener);
    }

    @Override
    public void removeModeListener(IOnChooseSongListener listener) throws RemoteException {
        chooseSongListeners.unregister(listener);
    }

    @Override
    public void addModeListener(IOnChooseSongListener listener) throws RemoteException {
        chooseSongListeners.register(listener);
    }

    @Override
    public void addSleepListener(OnMusicDownloadAnimListener listener) throws RemoteException {
        deviceStatusListeners.register(listener);
    }

    /**
     * Returns a static field of PlayController, so the value is the same for every PlayController
     * instance in the process.
     */
    @Override
    public long getTimestamp() throws RemoteException {
        return PlayController.deltaTimeCs;
    }

    @Override
    public List<DeviceInfo> getDevices() throws RemoteException {
        return playController.getOnlineDeviceList();
    }

    @Override
    public List<DeviceInfo> getConnectedDevices() throws RemoteException {
        return playController.getAliveClientList();
    }

}
