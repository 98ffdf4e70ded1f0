/*
 * Bridges a bound play-control service to one ServiceCallback: the constructor builds thirteen
 * AIDL listener stubs, onServiceConnected registers them with the IPlayControl proxy, and
 * unregisterCallbacks removes them again. Each stub forwards its remote events to matching
 * callback methods with the arguments unchanged. Three stubs post to the host activity's UI
 * thread; the rest call the callback directly on the thread that delivered the binder call. The
 * activity field is an on/off switch shared by all stubs: while it is null every incoming event is
 * dropped. The connection callback hears about every connect and disconnect, whether or not
 * listeners were registered.
 */
package com.talriza.wifiplay.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ServiceConnectionCallback;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IOnApCreatedListener;
import com.talriza.wifiplay.aidl.IOnChooseSongListener;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.OnClientFileReceiveProgressListener;
import com.talriza.wifiplay.aidl.OnClientJoinPartyRequestResultListener;
import com.talriza.wifiplay.aidl.OnDeviceLeavePartyListener;
import com.talriza.wifiplay.aidl.OnDeviceOffLineChangedListener;
import com.talriza.wifiplay.aidl.OnEmojiPlayListener;
import com.talriza.wifiplay.aidl.OnMusicDownloadAnimListener;
import com.talriza.wifiplay.aidl.OnPcmConvertProgressListener;
import com.talriza.wifiplay.aidl.OnPlayListChangedListener;
import com.talriza.wifiplay.aidl.OnPlayStatusChangedListener;
import com.talriza.wifiplay.aidl.OnServerSocketCreatedListener;
import com.talriza.wifiplay.aidl.OnSongChangedListener;

public class RemoteServiceConnection implements ServiceConnection {
    private OnSongChangedListener.Stub songListener;
    private OnPlayListChangedListener.Stub songEventListener;
    /**
     * Non-null only while events should be delivered. Every stub returns early when it is null,
     * and it is cleared by unregisterCallbacks or when no ServiceCallback is given.
     */
    private Activity activity;

    private ServiceConnectionCallback connectionListener;
    private OnPlayStatusChangedListener.Stub songTransferListener;

    private OnServerSocketCreatedListener.Stub playbackListener;

    private OnDeviceOffLineChangedListener.Stub settingsListener;

    private OnDeviceLeavePartyListener.Stub serverStateListener;
    private OnClientJoinPartyRequestResultListener.Stub simpleEventListener;
    private IOnApCreatedListener.Stub fileListener;
    private OnClientFileReceiveProgressListener.Stub progressListener;
    private OnPcmConvertProgressListener.Stub metricListener;
    private OnEmojiPlayListener.Stub emojiListener;
    private IOnChooseSongListener.Stub chooseSongListener;
    private OnMusicDownloadAnimListener.Stub transferListener;
    /**
     * May be null. The constructor then nulls activity, so the activity checks in the stubs also
     * keep this field from being dereferenced.
     */
    private ServiceCallback callback;
    /**
     * Set on connection and never cleared afterwards; unregisterCallbacks relies on it being
     * non-null.
     */
    private IPlayControl remoteService;
    /**
     * connectionCallback must be non-null because both service connection methods call it without
     * a check. The stubs read the activity and callback fields at event time, not the constructor
     * arguments, so clearing activity later silences them.
     */
    public RemoteServiceConnection(@Nullable ServiceCallback listener, ServiceConnectionCallback connectionCallback, @Nullable Activity hostActivity){
        this.activity=hostActivity;
        this.callback=listener;

        // Without a ServiceCallback, nulling the activity turns every stub into a no-op and stops
        // onServiceConnected from registering them at all.
        if(listener==null){
            this.activity=null;
        }
        connectionListener = connectionCallback;
        songListener=new OnSongChangedListener.Stub() {

            @Override
            public void onSongChanged (final com.talriza.wifiplay.aidl.Song newSong, final int curPos, final boolean isPlaying) {
                // After the shared off-switch check, the event is posted to the activity's UI
                // thread, so onSongStatus runs there rather than on the binder thread.
                if(activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSongStatus(newSong,curPos,isPlaying);
                    }
                });
            }
        };
        // Both playlist events go through the UI thread: onPlayListSongChanged to onSongProgress
        // and onPlayListUpdated to onSongItemChanged.
        songEventListener=new OnPlayListChangedListener.Stub() {

            @Override
            public void onPlayListSongChanged (final com.talriza.wifiplay.aidl.Song newSong, final int curPos,
                                               final int listSize) {
                if(activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSongProgress(newSong,curPos,listSize);
                    }
                });
            }
            @Override
            public void onPlayListUpdated (final int changeType, final String desc,
                                           final boolean isCurrentPlaying) {
                if(activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSongItemChanged(changeType,desc,isCurrentPlaying);
                    }
                });
            }
        };
        // onPlayStarted is forwarded to onSongTransfer and onPlayStopped to onSongTransferDone,
        // both posted to the UI thread.
        songTransferListener=new OnPlayStatusChangedListener.Stub() {
            @Override
            public void onPlayStarted (final com.talriza.wifiplay.aidl.Song currentSong, final int currentIndex,
                                       final int playlistSize) {
                if(activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSongTransfer(currentSong,currentIndex,playlistSize);
                    }
                });
            }
            @Override
            public void onPlayStopped (final com.talriza.wifiplay.aidl.Song taskSong, final int taskResult,
                                       final int taskId) {
                if(activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSongTransferDone(taskSong,taskResult,taskId);
                    }
                });
            }
        };
        // From here on the stubs call the callback directly on the binder thread, so those
        // callback methods must switch threads themselves before touching views. Each of these
        // five events passes its single int on: onClientConnected to onSeek, onClientDisconnected
        // to onProgressSeek, onDataReceived to onPlaybackModeChanged, onError to
        // onPlaybackStateChanged and onStatusChanged to onVolumeChanged.
        playbackListener=new OnServerSocketCreatedListener.Stub() {
            @Override
            public void onClientConnected (int clientId) throws RemoteException {
                if(activity==null) return;
                callback.onSeek(clientId);
            }
            @Override
            public void onClientDisconnected (int pos) throws RemoteException {
                if(activity==null) return;
                callback.onProgressSeek(pos);
            }
            @Override
            public void onDataReceived (int mode) throws RemoteException {
                if(activity==null) return;
                callback.onPlaybackModeChanged(mode);
            }
            @Override
            public void onError (int status) throws RemoteException {
                if(activity==null) return;
                callback.onPlaybackStateChanged(status);
            }
            @Override
            public void onStatusChanged (int code) throws RemoteException {
                if(activity==null) return;
                callback.onVolumeChanged(code);
            }
        };

        // onSelfStatusChanged goes to onSettingToggled; onDeviceStatusChanged goes to
        // onSettingChanged with the device string as received.
        settingsListener=new OnDeviceOffLineChangedListener.Stub() {
            @Override
            public void onSelfStatusChanged(boolean isConnected)  throws RemoteException{
                if(activity==null) return;
                callback.onSettingToggled(isConnected);
            }

            @Override
            public void onDeviceStatusChanged(String device, boolean isConnected)  throws RemoteException{
                if(activity==null) return;
                callback.onSettingChanged(device,isConnected);
            }
        };

        // Five argument-less or string events: onKicked to onClientDisconnected, onLeaveConfirmed
        // to onServerRequest, onLeaveRequested to onServerError, onPartyClosed to onServerReady,
        // and onDeviceLeft to onServerStateChanged.
        serverStateListener=new OnDeviceLeavePartyListener.Stub() {

            @Override
            public void onKicked()  throws RemoteException{
                if(activity==null) return;
                callback.onClientDisconnected();
            }

            @Override
            public void onLeaveConfirmed()  throws RemoteException{
                if(activity==null) return;
                callback.onServerRequest();
            }

            @Override
            public void onLeaveRequested()  throws RemoteException{
                if(activity==null) return;
                callback.onServerError();
            }

            @Override
            public void onPartyClosed()  throws RemoteException{
                if(activity==null) return;
                callback.onServerReady();
            }

            @Override
            public void onDeviceLeft(String clientAddress, String clientData) throws RemoteException {
                if(activity==null) return;
                callback.onServerStateChanged(clientAddress, clientData);
            }
        };

        // onAccept maps to onPrevRequested, onReject to onStopPlayback and onTimeout to
        // onNextRequested.
        simpleEventListener=new OnClientJoinPartyRequestResultListener.Stub() {

            @Override
            public void onAccept()  throws RemoteException{
                if(activity==null) return;
                callback.onPrevRequested();
            }

            @Override
            public void onReject()  throws RemoteException{
                if(activity==null) return;
                callback.onStopPlayback();
            }

            @Override
            public void onTimeout()  throws RemoteException{
                if(activity==null) return;
                callback.onNextRequested();
            }
        };

        // Two overloads of onApCreated, told apart by the extra protocol string: the four-argument
        // form goes to onFileReceived, the five-argument form to onFileReceivedDetailed.
        fileListener=new IOnApCreatedListener.Stub() {
            @Override
            public void onApCreated (final int sequence, final String address, final String token, final boolean isNetworkOn) throws RemoteException {
                if(activity==null) return;
                callback.onFileReceived(sequence,address,token,isNetworkOn);
            }

            @Override
            public void onApCreated (final int sequence, final String address, final String token, final String protocol, final boolean isNetworkOn) throws RemoteException {
                if(activity==null) return;
                callback.onFileReceivedDetailed(sequence,address,token,protocol,isNetworkOn);
            }
        };

        // progress and total are forwarded raw; no ratio is computed here, so a total of zero
        // reaches the callback unchanged.
        progressListener=new OnClientFileReceiveProgressListener.Stub() {
            @Override
            public void onProgress (final long progress, final long total)  throws RemoteException{
                if(activity==null) return;
                callback.onProgressUpdated(progress,total);
            }
        };

        metricListener=new OnPcmConvertProgressListener.Stub() {
            @Override
            public void onPcmConvertProgress (final String content, final float code, final int signal)  throws RemoteException{
                if(activity==null) return;
                callback.onMetricReported(content,code,signal);
            }
        };

        // The debug log is written only when the event is actually delivered, after the activity
        // check.
        emojiListener=new OnEmojiPlayListener.Stub() {
            @Override
            public void onEmojiPlay (final EmojiCommand command)  throws RemoteException{
                if(activity==null) return;
                Log.d("ServerOrClientEmoji","serviceCallback.playEmoji. emojiCommand:"+command);
                callback.onEmojiReceived(command);
            }
        };

        // Each of the four choose-song events logs under the same tag and forwards its
        // ChooseSongInfo: onSongReceived to onChooseSongReply, onSongRejected to
        // onServerFileReceived, onSongAgreed to onServerFileProgress, onSongRequested to
        // onServerRequestSong.
        chooseSongListener=new IOnChooseSongListener.Stub() {

            @Override
            public void onSongReceived(ChooseSongInfo command) throws RemoteException {
                if(activity==null) return;
                Log.d("ChooseSongTag","ServiceConnection onClientReceiveServerReply");
                callback.onChooseSongReply(command);
            }

            @Override
            public void onSongRejected(ChooseSongInfo command) throws RemoteException {
                if(activity==null) return;
                Log.d("ChooseSongTag","ServiceConnection onServerReceiveFileComplete");
                callback.onServerFileReceived(command);
            }

            @Override
            public void onSongAgreed(ChooseSongInfo command) throws RemoteException {
                if(activity==null) return;
                Log.d("ChooseSongTag","ServiceConnection onServerReceiveFileProgress");
                callback.onServerFileProgress(command);
            }

            @Override
            public void onSongRequested(ChooseSongInfo command) throws RemoteException {
                if(activity==null) return;
                Log.d("ChooseSongTag","ServiceConnection onServerReceiveRequest");
                callback.onServerRequestSong(command);
            }
        };

        transferListener=new OnMusicDownloadAnimListener.Stub() {
            @Override
            public void onMusicDownloadProgress(String clientIP, String clientSN, long uid) throws RemoteException {
                if(activity==null) return;
                callback.onTransferProgress(clientIP, clientSN,uid);
            }
        };
    }
    @Override
    public void onServiceConnected(ComponentName className,IBinder serviceBinder) {
        // asInterface returns a proxy for a binder in another process, or the local implementation
        // when the service runs in the same process.
        remoteService = IPlayControl.Stub.asInterface(serviceBinder);
        // Listeners are registered only when events can be delivered. After unregisterCallbacks
        // activity stays null, so a reconnect through this same object registers nothing.
        if(activity!=null&&callback!=null) {
            // The add calls run in order inside one try, so a RemoteException from any of them
            // skips the remaining registrations and is only printed.
            try {
                remoteService.addStateListener(songTransferListener);
                remoteService.addLyricListener(songListener);
                remoteService.addErrorListener(songEventListener);

                remoteService.addVolumeListener(playbackListener);

                remoteService.addEqualizerListener(settingsListener);
                remoteService.addPlaylistListener(serverStateListener);
                remoteService.addCastListener(simpleEventListener);
                remoteService.addDeviceListener(fileListener);

                remoteService.addProgressListener(progressListener);

                remoteService.addSongChangeListener(metricListener);
                remoteService.addConnectListener(emojiListener);
                remoteService.addModeListener(chooseSongListener);
                remoteService.addSleepListener(transferListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Runs even when registration was skipped or failed part way.
        connectionListener.onServiceConnected(className,serviceBinder);
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // remoteService is null only if the service never connected, and this guard keeps
        // unregisterCallbacks from dereferencing it in that case.
        if (remoteService != null) {
            unregisterCallbacks();
        }
        connectionListener.onServiceDisconnected(className);
    }

    /**
     * Must be called after onServiceConnected, since remoteService is used without a null check.
     * Each remove pairs with the add of the same stub, so a new stub needs both calls.
     */
    public void unregisterCallbacks(){
        // Clearing the activity makes the listeners ignore any further events.
        activity=null;
        // A failing removal stops the remaining ones; because activity is already null, stubs
        // still registered with the service drop whatever they receive.
        try {
            remoteService.removeStateListener(songTransferListener);
            remoteService.removeLyricListener(songListener);
            remoteService.removeErrorListener(songEventListener);
            remoteService.removeVolumeListener(playbackListener);
            remoteService.removeEqualizerListener(settingsListener);
            remoteService.removePlaylistListener(serverStateListener);
            remoteService.removeCastListener(simpleEventListener);
            remoteService.removeDeviceListener(fileListener);
            remoteService.removeProgressListener(progressListener);
            remoteService.removeSongChangeListener(metricListener);
            remoteService.removeConnectListener(emojiListener);
            remoteService.removeModeListener(chooseSongListener);
            remoteService.removeSleepListener(transferListener);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
