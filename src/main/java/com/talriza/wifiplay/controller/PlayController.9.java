package com.talriza.wifiplay.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.manager.PlayNotificationManager;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.DeviceRoleUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.MulticastHelper;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.PlayPcmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import org.json.JSONObject;

public class PlayController {
    public List<Song> playList = Collections.synchronizedList(new ArrayList<>());
    public int currentSongIndex = 0;
    public boolean isServer = true;
    
    private boolean autoResume = true, autoPlay;
    private static Context appContext;
    private int playMode = 21;
    private int playState;
    public Map<String, Long> cachedLengths = new HashMap<>();
    public AudioManager audioManager;

    public static MulticastHelper apCallbackStatic;
    private final AudioFocusManager serviceHelper;
    private final MediaSessionManager serviceCallback;
    private final ErrorListener fileCallback;
    private final ApStateListener apCallback;
    final PlayEventListener playEventListener;
    public static HashMap<String, Integer> hashIntMap;

    private ClientNetUtils clientNetUtils;
    private Map<String, String> clientParams = new HashMap<>();
    ThreadPoolExecutor pcmExecutor = null;
    CallStateListener phoneStateListener;
    TelephonyManager telephonyManager;

    public interface SongProgressListener {
        void onSongProgress(Song song, int progress, int duration);
    }

    public void saveFileHash(String name, String key) {
        LogUtils.logDebug("PlayController", "saveFileHashStr path:" + name + ";fileHashStr:" + key);
        // A later call with the same name replaces the stored key.
        this.clientParams.put(name, key);
    }

    public void sendClientMessage(String message) {
        clientNetUtils.send(message);
    }

    public int getPreviousSongIndex(int currentSongIndex) {
        if (playList != null && playList.size() > 0) {
            int previousSongIndex = 0;
            // With a single song, the previous song is always index 0.
            if (playList.size() == 1) {
                LogUtils.logDebug("PlayController", "serverGetPreSongIndexByOld return 0");
                return previousSongIndex;
            }
            int playMode = this.playMode;
            if (playMode != 23) {
                // Other modes wrap backwards: with 5 songs, index 0 gives 4 and index 3 gives 2.
                previousSongIndex = (currentSongIndex == 0) ? playList.size() - 1 : currentSongIndex - 1;
            } else {
                Random random = new Random();
                previousSongIndex = currentSongIndex;
                // Shuffle mode draws until the result differs from the current index. This ends
                // because the list has at least two songs at this point.
                while (previousSongIndex == currentSongIndex) {
                    previousSongIndex = random.nextInt(playList.size());
                }
            }
            if (previousSongIndex < -1) {
                previousSongIndex = -1;
            }
            LogUtils.logDebug("PlayController", "serverGetPreSongIndexByOld return " + previousSongIndex + " ; mCurrentSong:" + this.currentSongIndex + "\nnewPath:" + this.playList.get(previousSongIndex).path + " ; oriPath:" + this.playList.get(this.currentSongIndex).path);
            return previousSongIndex;
        } else {
            LogUtils.logDebug("PlayController", "serverGetPreSongIndexByOld return -1");
            // A null or empty list gives -1.
            return -1;
        }
    }

    private void playPcmAfterDelay(final long delayMillis, final String oriPath, final String pcmPath, final boolean changeStatus) {
        LogUtils.logDebug("PlayController", "serverPlayPcmDelay");
        if (!ExecutorUtils.isAlive(this.pcmExecutor)) {
            LogUtils.logDebug("PlayController", "serverPlayPcmDelay return 1");
        } else if (!isIdle()) {
            Log.d("PlayController", "serverPlayPcmDelay return for !isCallStateIdle");
        } else {
            this.pcmExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Callers passing -1 skip the sleep. An interrupt only cuts the sleep short
                    // and playback continues.
                    if (delayMillis > 0) {
                        try {
                            Thread.sleep(delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Wait briefly for the converter to register this PCM file
                    if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay !pcmConvertParams.containsKey(pcmPath)");
                        // After the first check fails, there are two more checks 300 ms apart, so
                        // this waits at most about 600 ms. If the file is still not registered,
                        // playback is dropped and clients hear nothing.
                        for (int i = 0; i < 2; i++) {
                            LogUtils.logDebug("PlayController", "pcmConvertParams Sleep times:" + i);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                                break;
                            }
                        }
                        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                            LogUtils.logDebug("PlayController", "!pcmConvertParams.containsKey(pcmPath) PCM data not prepared ,play fail");
                            return;
                        }
                    }
                    // The "not allowed" state is broadcast before playback starts.
                    setKillAllowed(false);
                    PlayPcmUtils.serverPlayPCM(pcmPath);
                    currentSongPath = oriPath;
                    setPlayState(10);
                    // With changeStatus set, a pending autoPlay is still reported as a song
                    // change, and only a plain resume reports status 12. autoPlay is cleared in
                    // every path that reaches here, so it fires at most once.
                    if (changeStatus) {
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay mNotifyStatusChanged.notify STATUS_START");
                        if (isServer) {
                            LogUtils.logDebug("PlayController", "主机play耗时 serverResume:" + (SystemClock.elapsedRealtime() - lastActionTime) + "ms");
                        }
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay resume firstPlay:" + autoPlay);
                        if (autoPlay) {
                            LogUtils.logDebug("PlayController", "serverPlayPcmDelay resume 1");
                            autoPlay = false;
                            songChanged(new Song(oriPath), currentSongIndex, autoResume);
                            notifyClientSongChanged(oriPath);
                            return;
                        }
                        LogUtils.logDebug("PlayController", "serverPlayPcmDelay resume 2");
                        statusChange(new Song(oriPath), currentSongIndex, 12, new String[0]);
                        notifyClientPlayOrPause(oriPath, 12);
                        return;
                    }
                    if (autoPlay) {
                        autoPlay = false;
                    }
                    LogUtils.logDebug("PlayController", "serverPlayPcmDelay mNotifySongChanged.notify");
                    if (isServer) {
                        LogUtils.logDebug("PlayController", "主机play耗时 serverChangeSong:" + (SystemClock.elapsedRealtime() - lastActionTime) + "ms");
                    }
                    songChanged(new Song(oriPath), currentSongIndex, autoResume);
                    notifyClientSongChanged(oriPath);
                }
            });
        }
    }

    public static Map<String, String> convertStatusMap;

    private long lastPlayTimestamp = -1;

    public void setPendingSeek(long position) {
        this.lastPlayTimestamp = position;
    }

    public static long deltaTimeCs;

    public void playNewPath(Song songInfo) {
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path);
        if (!new File(songInfo.path).exists()) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 1");
            ToastUtils.postToast(appContext, R.string.not_find_folder);
            // A missing file falls back to nextSongPath if that file exists, and the path is
            // cleared after use. If the fallback is also missing, the failure is reported and
            // nothing plays.
            if (this.nextSongPath != null) {
                if (new File(this.nextSongPath).exists()) {
                    Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 1.1");
                    playNewPath(new Song(this.nextSongPath));
                    this.nextSongPath = null;
                    appContext.sendBroadcast(new Intent("action_curr_music_repeat_play").putExtra("name_curr_music_repeat_play", 1));
                    return;
                }
                fileCallback.onDeviceStatus(0, this.nextSongPath, true);
                return;
            }
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 1.2");
            // With no fallback, this goes to the missing-file branch of playSongOrNext, which
            // picks another entry from the list.
            playSongOrNext(songInfo, true);
            return;
        }
        // This is -1 when the song is not in the list, and playFromStart then reports failure and
        // shows a toast.
        int newIndex = this.playList.indexOf(songInfo);
        // When already in state 14, the pause step is skipped. Both paths set state 15 before
        // starting.
        if (getServerPlayState() == 14) {
            Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 2");
            LogUtils.logDebug("PlayController", "serverPlaySpecific STATUS_STOP newIndex:" + newIndex);
            setPlayState(15);
            playFromStart(newIndex, true, true);
            return;
        }
        Log.d("QueryLinkedMusicTag", "PlayController serverPlayNewPath. path:" + songInfo.path + " ; 3");
        LogUtils.logDebug("PlayController", "serverPlaySpecific newIndex != mCurrentSong");
        serverCheckAndPause();
        setPlayState(15);
        playFromStart(newIndex, true, true);
    }

    public void savePcmPath(String audioPath, String pcmPath) {
        clientNetUtils.clientStartTimeSyncWithServerPortsAndServerIp(audioPath, pcmPath);
    }

    private String nextSongPath = null;
    private String previousSongPath = null;

    private void stopPcmConvertAndDeleteFiles(String oriPath, String pcmPath, String bakPath) {
        LogUtils.logDebug("PlayController", "clientStopPcmConvertAndDeleteOtherFileCV2 mIsSameNameSong = " + isSameNameSong + ";musicPath:" + oriPath);
        // For a same-name song, every other conversion is stopped and every status entry is
        // cleared. The keep list below stays empty, so the whole transfer folder is deleted.
        if (!isSameNameSong) {
            DecodeEngine.getInstance().checkWhetherOnReceiving(pcmPath, bakPath);
        } else {
            DecodeEngine.getInstance().stopOtherConvertThreads(new String[0]);
        }
        stopServerThreadPool();
        if (!isSameNameSong) {
            CollectionUtils.retainKeys(convertStatusMap, pcmPath, bakPath);
        } else {
            removeConvertStatus("all_remove");
        }
        // Files in this list are kept; everything else in the transfer folder is deleted
        List arrayList = new ArrayList();
        if (!isSameNameSong) {
            arrayList.add(oriPath);
            arrayList.add(pcmPath);
            arrayList.add(bakPath);
        }
        FileUtils.deleteFiles(new File(TransferPaths.getTransferDirPath(appContext.getApplicationContext())), arrayList);
    }

    public static void initUdpMulticast(boolean isMain) {
        // The helper is created once from the static appContext, which must already be set. start
        // runs only until hasInit is true.
        if (apCallbackStatic == null) {
            LogUtils.logDebug("PlayController", "udpTag initUdpMulticastStr step 1");
            apCallbackStatic = new MulticastHelper(appContext);
        }
        if (!apCallbackStatic.hasInit) {
            LogUtils.logDebug("PlayController", "udpTag initUdpMulticastStr step 2");
            apCallbackStatic.start(isMain);
        }
    }

    @SuppressLint("LongLogTag")
    private void playPcmFile(String oldMusicPath, String pcmPath, boolean resume) {
        Log.d("PlayController", "serverPlayPcm:musicPath = " + oldMusicPath + "pcmPath = " + pcmPath + "resume = " + resume);
        ensurePcmCheckExecutor();
        // True when a different source file maps to the same PCM file as the previous call,
        // because the PCM name keeps only the base name. This must be read before lastPcmPath and
        // apName are overwritten at the end of this method.
        isSameNameSong = pcmPath.equals(lastPcmPath) && !oldMusicPath.equals(apName);
        deleteSongFiles(oldMusicPath, pcmPath);
        // No status means conversion has not begun, so it is started with a 1000 ms delay. With a
        // "start" status this call plays nothing. Any unrecognised status also plays nothing.
        if (convertStatusMap.get(pcmPath) == null) {
            LogUtils.logDebug("PlayController", "serverPlayPcm null convertMusicToPcm");
            try {
                convertMusicToPcm(resume, oldMusicPath, 1000L);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logError("PlayController", "serverPlayPcm null convertMusicToPcm err:" + e.getMessage()+";musicPath:"+oldMusicPath);
            }
        } else {
            // Playback may begin while conversion is still in progress, not only after it
            // completes.
            if (convertStatusMap.get(pcmPath).equalsIgnoreCase(this.convertStartAction)) {
                LogUtils.logDebug("PlayController", "serverPlayPcm convertStart wait");
            } else if (convertStatusMap.get(pcmPath).equalsIgnoreCase(this.convertProgressAction)) {
                LogUtils.logDebug("PlayController", "serverPlayPcm convertProgress play");
                playPcmAfterDelay(-1, oldMusicPath, pcmPath, resume);
            } else if (convertStatusMap.get(pcmPath).equalsIgnoreCase(this.convertCompleteAction)) {
                LogUtils.logDebug("PlayController", "serverPlayPcm convertComplete play");
                playPcmAfterDelay(-1, oldMusicPath, pcmPath, resume);
            }
        }
        lastPcmPath = pcmPath;
        apName = oldMusicPath;
    }

    String convertStartAction = "convertStart";
    String convertProgressAction = "convertProgress";
    String convertCompleteAction = "convertComplete";

    private long clientPauseStart = 0;
    private boolean isPaused2 = false;

    public static boolean isSameNameSong = false;
    ExecutorService executor;

    private boolean hotspotRunning = false;

    private void setKillAllowed(Boolean allow) {
        // A broadcast is sent only on a change of hotspotRunning: 1 when killing is not allowed, 0
        // when it is. If appContext is null, the flag still flips but no broadcast goes out, so
        // that change is never sent.
        if (allow) {
            LogUtils.logDebug("PlayController", "allowKill");
            if (this.hotspotRunning) {
                Intent intent = new Intent("com.talriza.wifiplay.state_change");
                intent.putExtra("state", 0);
                intent.putExtra("pkg", "com.talriza.wifiplay");
                Context context = appContext;
                if (context != null) {
                    context.sendBroadcast(intent);
                    LogUtils.logDebug("PlayController", "allowKill:sendBroadcast");
                }
                this.hotspotRunning = false;
            }
            return;
        }
        LogUtils.logDebug("PlayController", "!allowKill");
        if (!this.hotspotRunning) {
            Intent intent2 = new Intent("com.talriza.wifiplay.state_change");
            intent2.putExtra("state", 1);
            intent2.putExtra("pkg", "com.talriza.wifiplay");
            Context context2 = appContext;
            if (context2 != null) {
                context2.sendBroadcast(intent2);
                LogUtils.logDebug("PlayController", "!allowKill:sendBroadcast");
            }
            this.hotspotRunning = true;
        }
    }

    PlayNotificationManager focusManager = null;
    private String currentSongPath = null;

    private void pauseForServerMessage(JSONObject message) {
        LogUtils.logDebug("PlayController", "clientPauseForServerMsg start");
        // The paused flag is set even when nothing is playing. Audio is stopped only in state 10.
        this.isPaused2 = true;
        if (this.playState == 10) {
            LogUtils.logDebug("PlayController", "clientPauseForServerMsg if");
            realClientPause("clientPauseForServerMsg", message.toString());
        } else {
            LogUtils.logDebug("PlayController", "clientPauseForServerMsg else");
        }
    }

    private void realClientPause(String... args) {
        LogUtils.logDebug("PlayController", "realClientPause start");
        // The pause start time is recorded before pausing. The local state becomes 13, while 14 is
        // reported.
        this.clientPauseStart = SystemClock.elapsedRealtime();
        this.serviceCallback.updatePlaybackState();
        pausePcm();
        this.playState = 13;
        // args[0] is always required. args[1] is also required when args[0] is
        // "clientPauseForAudioFocusLoss".
        if ("clientPauseForAudioFocusLoss".equalsIgnoreCase(args[0])) {
            statusChange(new Song(getPcmPathFromJson(args[1])), this.currentSongIndex, 14, args);
        } else {
            statusChange(null, this.currentSongIndex, 14, args);
        }
    }

    public Notification createNotification2(boolean isServer, String line1, String line2, String line3, String line4) {
        Log.d("TagNotification", "PlayController createNotification");
        // A single notification manager is reused. Later calls only update the server flag, and
        // aidlCallback is taken only at first creation.
        if (this.focusManager == null) {
            this.focusManager = new PlayNotificationManager(appContext, this.aidlCallback, isServer);
            this.focusManager.init();
        } else {
            this.focusManager.setServer(isServer);
        }
        return this.focusManager.build(line1, line2, line3, line4);
    }

    public Notification createDefaultNotification(boolean isServer) {
        Log.d("TagNotification", "PlayController createNotification only params isServer");
        if (this.focusManager == null) {
            this.focusManager = new PlayNotificationManager(appContext, this.aidlCallback, isServer);
            this.focusManager.init();
        } else {
            this.focusManager.setServer(isServer);
        }
        return this.focusManager.buildDefault();
    }

    public void saveDeltaTime(long deltaTime) {
        LogUtils.logDebug("PlayController", "saveDeltaTimeCS deltaTimeCS:" + deltaTime);
        deltaTimeCs = deltaTime;
    }

    public void playFromStart(int index, boolean autoStart, boolean report) {
        LogUtils.logDebug("PlayController", "serverPlayFromStart");
        // A null or empty list, or an index out of range, is reported as a failure and plays
        // nothing.
        if (this.playList == null || this.playList.size() <= 0 || this.playList.size() <= index || index < 0) {
            this.fileCallback.onDeviceStatus(index, null, report);
            // A Toast needs a Looper, so a new thread prepares one, because this may run off the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.makeText(PlayController.appContext, PlayController.appContext.getText(R.string.not_find_folder), 0).show();
                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }).start();
            return;
        }
        this.currentSongIndex = index;
        String str = this.playList.get(this.currentSongIndex).path;
        if (new File(str).exists()) {
            // A metadata failure is ignored and a playback-state failure is only logged. Neither
            // stops playback.
            try {
                this.serviceCallback.updateMetadataForPath(str);
            } catch (Exception unused) {
            }
            this.serviceHelper.requestFocus();
            this.apStarting = false;
            try {
                this.serviceCallback.updatePlaybackState();
            } catch (Exception e) {
                LogUtils.logError("PlayController", "serverPlayFromStart updatePlaybackState err:" + e.getMessage());
                e.printStackTrace();
            }
            // The PCM path is the transfer directory plus the source's base name with its
            // extension swapped for ".pcm", so "/sdcard/Music/a.mp3" becomes the transfer
            // directory followed by "a.pcm". Two sources with the same base name therefore share
            // one PCM file.
            playPcmFile(str, TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + str.substring(str.lastIndexOf(File.separator) + 1, str.lastIndexOf(".")) + ".pcm", false);
            return;
        }
        this.fileCallback.onDeviceStatus(index, str, report);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(PlayController.appContext, PlayController.appContext.getText(R.string.not_find_folder), 0).show();
                Looper.loop();
                Looper.myLooper().quit();
            }
        }).start();
    }

    private String lastConvertKey = null;
    String lastPcmPath;
    private String apName;

    public void stopPhoneStateListening() {
        if (this.telephonyManager != null && this.phoneStateListener != null) {
            // LISTEN_NONE unregisters the listener. If either reference is null, nothing happens.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private String apSsid = null;
    private boolean isClientPaused = false;
    Lock readLock;

    public int putSongIndex(String key, int index) {
        if (hashIntMap == null) {
            hashIntMap = new HashMap<>();
        }
        // Any existing entry for the key is cleared before storing the new one. When the key is
        // this device's UUID, the index also sets the stereo channel.
        removeIndexCache(key);
        hashIntMap.put(key, index);
        if (key.equalsIgnoreCase(DeviceRoleUtils.getDeviceUuid(appContext))) {
            setStereoChannel(index);
        }
        return index;
    }

    public void playSongOrNext(Song song, boolean preferAnother) {
        LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother. ");
        if (new File(song.path).exists()) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file Exist.");
            serverPlaySpecific(song);
            return;
        }
        LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file is not Exist. and the file path is:" + song.path);
        // A missing file can be replaced only if the list has at least two songs and this song is
        // in it.
        if (this.playList == null || this.playList.size() <= 1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return mPlayList's size is too short");
            return;
        }
        int indexOf = this.playList.indexOf(song);
        if (indexOf == -1) {
            LogUtils.logDebug("PlayController", "serverPlaySpecificOrAnother file no Exist. return specificIndex is -1->1");
        } else if (preferAnother) {
            playSpecificOrAnother(indexOf);
        } else {
            playSpecificOrNeighbor(indexOf);
        }
    }

    boolean apStarting = false;
    private IPlayControl aidlCallback = null;

    private long lastActionTime = 0;
}
