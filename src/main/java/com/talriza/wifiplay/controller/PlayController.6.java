package com.talriza.wifiplay.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import com.ClientEventService;
import com.VolumeClientService;
import com.talriza.wifiplay.aidl.ChooseSongInfo;
import com.talriza.wifiplay.aidl.EmojiCommand;
import com.talriza.wifiplay.aidl.IPlayControl;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.model.ClientInfoList;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.model.TimeSyncMessage;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionManager;
import com.talriza.wifiplay.utils.ClientNetUtils;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.ServerNetUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.PlayPcmUtils;
import com.teltator.audioedit.util.DecodeEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayController {

    private static Context appContext;
    private static String returnTag = "TagReturn";
    public static volatile PlayController instance;
    public static HashMap<String, Integer> hashIntMap;
    public static boolean isSameNameSong;
    private static ClientInfoList clientInfoList;
    private static Object clientInfoLock;
    public static Map<String, String> convertStatusMap;
    private static int offsetTimeBound;
    public AudioManager audioManager;
    private String apName;
    String lastPcmPath;
    private VolumeClientService eventCallback;
    public Bundle bundle;
    private ServerNetUtils pcmPlayer;
    private ClientNetUtils clientNetUtils;
    private boolean pcmPausedFlag;
    private ClientEventService clientEventService;
    public int currentSongIndex = 0;
    public List<Song> playList = Collections.synchronizedList(new ArrayList<>());
    private boolean autoResume = true;
    private boolean switchingSong = false;
    private Map<String, String> clientParams = new HashMap<>();
    public boolean isServer = true;
    private boolean seekPending = false;
    private int retryCount = 0;
    private boolean firstPlay = true;
    private int syncCount = 0;
    private int lastIndex = -1;
    private int nextIndex = -1;
    private int previousIndex = -1;
    private int pendingIndex = -1;
    private String pendingSongPath = null;
    public Boolean isPartyStarted = false;
    public Map<String, Long> cachedLengths = new HashMap<>();
    private int playMode = 21;
    private String pendingPath = null;
    private String previousSongPath = null;
    private IPlayControl aidlCallback = null;
    String convertStartAction = "convertStart";
    ThreadPoolExecutor convertExecutor = null;
    ThreadPoolExecutor clientPcmPool = null;
    String lastCommand = "";
    private final AudioFocusManager serviceHelper;
    private final MediaSessionManager serviceCallback;
    private final ChooseSongListener chooseSongCallback;
    private int playState;

    public interface ProgressListener {
        void onProgress(String pcmPath, float f2, int bytesPerFrame);
    }

    public interface PositionListener {
        void onPosition(long j, long j2);
    }

    public interface ApStateListener {
        void onApStarted(int bytesPerFrame, String err, String clientId, String status, boolean z);

        void onApStartedNoIp(int bytesPerFrame, String err, String clientId, boolean status);
    }

    public interface ClientStateListener {
        void onClientStart();

        void onClientStop();
    }

    public interface ServerEventListener {
        void onClientEvent(String clientId, String status);

        void onPause();

        void onClientPaused();

        void onClientResumed();

        void onPlay();
    }

    public interface AudioFocusCallback {
        void onStateChanged(boolean bl);
    }

    public interface StateCallback {
        void onPcmState(boolean isPlaying, int state, int offset);
    }

    public interface ErrorListener {
        void onDeviceStatus(int i, String s, boolean b);
    }

    public interface SongChangeListener {
        void onSongChanged(Song s, int state, boolean bl);
    }

    public interface SongProgressListener {
        void onSongProgress(Song song, int error, int progress);
    }

    public interface FileListener {
        void onFileEvent(@NonNull String fileHash, @NonNull String status, long length);
    }

    public interface ChooseSongListener {
        void onChooseSong(ChooseSongInfo chooseSongInfo);

        void onChooseSongRemoved(ChooseSongInfo chooseSongInfo);

        void onChooseSongAccepted(ChooseSongInfo chooseSongInfo);

        void onChooseSongCleared(ChooseSongInfo chooseSongInfo);
    }

    public interface EmojiListener {
        void onEmoji(EmojiCommand command);
    }

    /**
     * Missing entries and an empty or null map both give 0.
     */
    public static int getHashValue(String songHash) {
        HashMap<String, Integer> map = hashIntMap;
        if (map != null && map.size() > 0 && hashIntMap.get(songHash) != null) {
            return hashIntMap.get(songHash).intValue();
        }
        return 0;
    }

    public int serverPlay(@NonNull Song song) {
        for (int i = 0; i < playList.size(); i++) {
        }
        LogUtils.logDebug("PlayController", "serverPlay(@NonNull Song song)");
        // indexOf matches by equals and gives -1 when the song is not in the list.
        return playSongAtIndex(playList.indexOf(song));
    }

    /**
     * Local playback is paused and the conversion and client pcm pools are shut down before the
     * server side is torn down.
     */
    public void release() {
        pausePcm();
        PlayPcmUtils.resetAndRelease();
        ExecutorUtils.shutdownAll(new ExecutorService[]{convertExecutor, clientPcmPool});
        // The stop-party notice goes out before the executor shuts down and the clients are
        // disconnected. An interrupted sleep is only logged, and the disconnect still happens.
        ServerNetUtils player = pcmPlayer;
        if (player != null) {
            player.notifyStopParty();
            pcmPlayer.shutdownExecutor();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pcmPlayer.disconnectAllClients();
            pcmPlayer = null;
        }
    }

    /**
     * Any failure returns null, including a missing duration, because Long.parseLong(null) throws.
     */
    private SongInfo readSongInfo(@NonNull String pcmPath) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(pcmPath);
            String songName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String songArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            SongInfo mSongInfo = new SongInfo();
            mSongInfo.setData(pcmPath);
            mSongInfo.setTitle(songName);
            mSongInfo.setArtist(songArtist);
            mSongInfo.setDuration(Long.parseLong(duration));
            return mSongInfo;
        } catch (Exception e) {
            LogUtils.logError("PlayController", "gainSongInfo err:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("LongLogTag")
    private void clientPlayPcm(JSONObject jSONObject) {
        try {
            int serverLatency = jSONObject.getInt("serverLatency");
            String filePath = jSONObject.getString("fileName");
            String fullPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + filePath;
            String strippedName = filePath.substring(0, filePath.lastIndexOf("."));
            String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + strippedName + ".pcm";
            String transferDir = TransferPaths.getTransferDirPath(appContext.getApplicationContext());
            // Both the source path and the derived pcm path are resolved under the transfer dir,
            // and the message is dropped unless both stay inside it.
            if (!isInsideDir(transferDir, fullPath) || !isInsideDir(transferDir, pcmPath)) {
                LogUtils.logDebug(returnTag, "clientPlayPcm fileName outside transfer dir");
                return;
            }
            // Two source files with the same base name, such as "a.mp3" and "a.flac", map to the
            // same "a.pcm". This flag makes that case count as a song change even though the pcm
            // path is unchanged.
            isSameNameSong = pcmPath.equals(lastPcmPath) && !fullPath.equals(apName);
            LogUtils.logDebug("PlayController", "clientPlayPcm name:" + strippedName + "mIsSameNameSong " + isSameNameSong);
            // Playback needs a conversion status entry and an existing pcm file. Otherwise the
            // client pauses and waits.
            if (convertStatusMap.get(pcmPath) == null || !new File(pcmPath).exists()) {
                LogUtils.logDebug("PlayController", "client will not platy:the curr PCM doesn't exist");
                pauseForNoPcmOrTooShort(fullPath);
                return;
            }

            // A status of "convertStart" means conversion is still running. It is treated the same
            // as a file that is too short.
            if (convertStatusMap.get(pcmPath).equalsIgnoreCase(convertStartAction)) {
                LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
                pauseForNoPcmOrTooShort(fullPath);
                return;
            }

            long currentBytesCount = jSONObject.getLong("currentBytesCount");
            long currentTimestamp = jSONObject.getLong("currentTimestamp");
            long serverBytesCount = PlayPcmUtils.getServerCurrBytesCount(currentBytesCount, currentTimestamp, pcmPath);
            if (serverBytesCount == PlayPcmUtils.ERROR_LONG_VALUE) {
                LogUtils.logDebug(returnTag, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
                return;
            }

            // The local pcm must already extend past the server's current byte position, or there
            // is nothing to play from that point.
            if (FileUtils.getFileLength(pcmPath) <= serverBytesCount) {
                LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
                pauseForNoPcmOrTooShort(fullPath);
                return;
            }

            // A null current pcm path means this client has not played anything yet.
            if (PlayPcmUtils.currPcmPath == null) {
                retryTimeSync();
                LogUtils.logDebug("PlayController", "client will play the music for the first time. pcmPath:" + pcmPath);
                serviceHelper.requestFocus();
                serviceCallback.updateMetadataForPath(fullPath);
                serviceCallback.updatePlaybackState();
                deleteSongFiles(fullPath, pcmPath);
                CollectionUtils.retainKeys(clientParams, fullPath);
                PlayPcmUtils.clientPlayPCM(pcmPath, currentBytesCount, currentTimestamp);
                if (Math.abs(PlayPcmUtils.latencyMs - serverLatency) >= 100) {
                    offsetTimeBound = 90;
                } else {
                    offsetTimeBound = 90;
                }
                Log.d("PlayController", "first play pcm: mPlayState = " + playState);
                statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                playState = 10;
                songChanged(new Song(fullPath), currentSongIndex, autoResume);
                return;
            }

            // A different pcm, or a same-named one from another source, restarts playback from the
            // server position instead of correcting drift.
            if (!PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmPath) || isSameNameSong) {
                serviceCallback.updateMetadataForPath(fullPath);
                serviceHelper.requestFocus();
                serviceCallback.updatePlaybackState();
                retryTimeSync();
                LogUtils.logDebug("clientSeek", "PlayPcmUtils.latencyMs:" + PlayPcmUtils.latencyMs + ",serverLatency:" + serverLatency);
                if (Math.abs(PlayPcmUtils.latencyMs - serverLatency) >= 100) {
                    offsetTimeBound = 90;
                } else {
                    offsetTimeBound = 90;
                }
                LogUtils.logDebug("PlayController", "client will play the music for changeSong. pcmPath:" + pcmPath);
                deleteSongFiles(fullPath, pcmPath);
                CollectionUtils.retainKeys(clientParams, fullPath);
                PlayPcmUtils.clientPlayPCM(pcmPath, currentBytesCount, currentTimestamp);
                statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                playState = 10;
                songChanged(new Song(fullPath), currentSongIndex, autoResume);
                // Recording the path and source here lets the next sync message for the same song
                // fall through to the drift check.
                lastPcmPath = pcmPath;
                apName = fullPath;
                return;
            }

            // Same song already playing: compare progress with the server and correct drift
            String conversionParams = DecodeEngine.pcmConvertParams.get(pcmPath);
            if (StringUtils.isEmpty(conversionParams)) {
                LogUtils.logDebug(returnTag, "clientPlayPcm StringUtils.isEmpty");
                return;
            }
            // The entry is read as "channels:bitDepth:sampleRate" in that order, and each part
            // must parse as an int.
            String[] paramParts = conversionParams.split(":");
            int channelCount = Integer.parseInt(paramParts[0]);
            int bitDepth = Integer.parseInt(paramParts[1]);
            int sampleRate = Integer.parseInt(paramParts[2]);
            int bytesPerFrame = channelCount * (bitDepth / 8);
            LogUtils.logDebug("clientSeek", "client channelCount" + channelCount + " ,bitNumber" + bitDepth + " ,sampleRate:" + sampleRate);
            // offsetBound is the drift tolerance in bytes for offsetTimeBound ms. For example, 2
            // channels at 16 bits and 44100 Hz give bytesPerFrame 4, offsetBound 44100*4*90/1000 =
            // 15876 and bytesPerMillisecond 15876/90 = 176, truncated from 176.4 by integer
            // division.
            long offsetBound = sampleRate * bytesPerFrame * offsetTimeBound / 1000;
            long bytesPerMillisecond = offsetBound / offsetTimeBound;
            long serverProgress = PlayPcmUtils.getServerCurrBytesCount(currentBytesCount, currentTimestamp, pcmPath);
            if (serverProgress == PlayPcmUtils.ERROR_LONG_VALUE) {
                LogUtils.logDebug(returnTag, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
                return;
            }
            long clientProgress = PlayPcmUtils.getCurrPcmPlayLengthWithOffset();
            // This converts the gap between the client and server output latencies into bytes and
            // adds it to the drift. A client whose latency is 20 ms larger at 176 bytes/ms is
            // treated as 3520 bytes further behind.
            long latencyOffset = (PlayPcmUtils.latencyMs - serverLatency) * bytesPerMillisecond;
            long offsetBytesCount = serverProgress - clientProgress + latencyOffset;
            LogUtils.logDebug("clientSeek", "offsetBytesCount:" + Math.abs(offsetBytesCount) + ",offsetTimeBound:" + offsetTimeBound + ",offsetBound:" + offsetBound);
            // Drift within the bound only resumes playback. Larger drift either restarts a stopped
            // player at the server position or seeks a running one.
            if (Math.abs(offsetBytesCount) <= offsetBound) {
                LogUtils.logDebug("PlayController", "client doesn't need to modify the play progress. offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + offsetBound);
                PlayPcmUtils.resumePCM();
                // Status change and time sync fire only on the transition into state 10, not on
                // every sync message while already playing.
                if (playState != 10) {
                    statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                    retryTimeSync();
                }
                playState = 10;
            } else {
                long adjustedOffset = offsetBytesCount / bytesPerMillisecond;
                LogUtils.logDebug("clientSeek", "progress. server:" + serverProgress + ";client:" + clientProgress
                        + ";offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + offsetBound);
                LogUtils.logDebug("clientSeek", "progress. bytesPerFrame:" + bytesPerFrame + ";bytesPerMill:" + bytesPerMillisecond
                        + ";offsetBytesCount:" + offsetBytesCount + ";timeOffset:" + offsetBytesCount / bytesPerMillisecond + "ms;");
                if (PlayPcmUtils.isStop) {
                    if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
                        LogUtils.logDebug(returnTag, "!pcmConvertParams.containsKey(pcmPath)");
                        return;
                    }
                    LogUtils.logDebug("PlayController", "client will resumePlay the music. pcmPath:" + pcmPath);
                    PlayPcmUtils.clientResumePcm(pcmPath, currentBytesCount, currentTimestamp);
                    statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                    retryTimeSync();
                    playState = 10;
                } else {
                    LogUtils.logDebug("clientSeek", "client will play the music for seek. pcmPath:" + pcmPath);
                    LogUtils.logDebug("PlayController", "client will useLatencyOffset clientPlayPCMForSeek");
                    PlayPcmUtils.clientPlayPCMForSeek(pcmPath, currentBytesCount, currentTimestamp, latencyOffset);
                    if (playState != 10) {
                        statusChange(new Song(fullPath), currentSongIndex, 12, new String[0]);
                        retryTimeSync();
                    }
                    playState = 10;
                }
            }
            lastPcmPath = pcmPath;
            apName = fullPath;
        } catch (JSONException e) {
            Log.e("PlayController", "clientPlayPcm jsonErr:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void notifyClientPlayOrPause(String musicPath, int i) {
        LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause status:" + i + ";musicPath:" + musicPath);
        // Only the server with a live pcmPlayer forwards play and pause. Status 12 starts, 14
        // stops, and any other code is ignored.
        if (!isServer || pcmPlayer == null) {
            LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause else");
            return;
        }
        if (musicPath != null) {
            LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause musicPath:" + musicPath);
            if (i == 12) {
                pcmPlayer.startPlay(musicPath);
            } else if (i == 14) {
                pcmPlayer.stopPlay(musicPath);
            }
        } else {
            LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause musicPath==null");
            Song song = getCurrentSong();
            if (song != null) {
                LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause path:" + song.path);
                if (i == 12) {
                    pcmPlayer.startPlay(song.path);
                } else if (i == 14) {
                    pcmPlayer.stopPlay(song.path);
                }
            } else {
                LogUtils.logDebug("PlayController", "serverNotifyClientPlayOrPause song==null");
            }
        }
    }

    private boolean isClientBehind(String jSONStr) {
        boolean result = false;
        try {
            JSONObject jSONObject = new JSONObject(jSONStr);
            String mFilename = jSONObject.getString("fileName");
            String pcmName = mFilename.substring(0, mFilename.lastIndexOf("."));
            String pcmPath = TransferPaths.getTransferDirPath(appContext.getApplicationContext()) + pcmName + ".pcm";
            if (!isInsideDir(TransferPaths.getTransferDirPath(appContext.getApplicationContext()), pcmPath)) {
                return false;
            }
            // This uses the same conditions clientPlayPcm applies before it will play. It returns
            // true only when the pcm is converted past "convertStart" and its length exceeds the
            // server's current position.
            if (convertStatusMap.get(pcmPath) != null && new File(pcmPath).exists()) {
                if (convertStatusMap.get(pcmPath).equalsIgnoreCase(convertStartAction)) {
                    return false;
                }

                long serverBytesCount = PlayPcmUtils.getServerCurrBytesCount(
                        jSONObject.getLong("currentBytesCount"),
                        jSONObject.getLong("currentTimestamp"),
                        pcmPath);
                if (serverBytesCount == PlayPcmUtils.ERROR_LONG_VALUE) {
                    return false;
                }
                if (FileUtils.getFileLength(pcmPath) > serverBytesCount) {
                    result = true;
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and symlinks before the prefix test. The trailing
            // separator stops "/x/transfer2/f" from matching base "/x/transfer". The base dir
            // itself, and any path that fails to resolve, count as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public static void updateClientInfo(String clientId, TimeSyncMessage message) {
        // All writers of clientInfoList go through clientInfoLock.
        synchronized (clientInfoLock) {
            clientInfoList.addOrUpdateClientInfo(clientId, message);
        }
    }

    public void stopMonitor() {
        ClientNetUtils utils = clientNetUtils;
        if (utils != null) {
            utils.clientDownloadCurrMusic();
        }
    }

    /**
     * An empty list gives -1, and a single song always gives 0. Sequential order wraps from the
     * last index to 0, because index starts at 0.
     */
    private int getNextSongIndex(int state) {
        if (playList == null || playList.size() <= 0) {
            LogUtils.logDebug("PlayController", "serverGetNextSongIndexByOld return -1");
            return -1;
        } else if (playList.size() == 1) {
            LogUtils.logDebug("PlayController", "serverGetNextSongIndexByOld return 0");
            return 0;
        } else {
            int index = 0;
            // mode 23 picks a random song other than the current one
            if (playMode == 23) {
                Random random = new Random();
                int mPlayIndex = state;
                // The loop redraws until the result differs from the current index. It ends
                // because the list has at least two songs here.
                while (mPlayIndex == state) {
                    mPlayIndex = random.nextInt(playList.size());
                }
                index = mPlayIndex;
            } else if (state != playList.size() - 1) {
                index = state + 1;
            }
            if (index < -1) {
                index = -1;
            }
            LogUtils.logDebug("PlayController", "serverGetNextSongIndexByOld return " + index);
            return index;
        }
    }

    public void setPlayListener(IPlayControl aidlCallback) {
        this.aidlCallback = aidlCallback;
    }

    public void clearFileHashStrs() {
        LogUtils.logDebug("PlayController", "clearFileHashStr");
        // This drops every stored entry, whereas clientPlayPcm keeps only the current song's key
        // through retainKeys.
        clientParams.clear();
    }

    public void setPendingPath(String pendingPath) {
        this.pendingPath = pendingPath;
    }

    public static PlayController getInstance(Context applicationContext, AudioFocusManager serviceHelper,
                                             MediaSessionManager callback, SongProgressListener songProgressListener,
                                             SongChangeListener songChangeListener, ErrorListener errorListener,
                                             StateCallback stateCallback, AudioFocusCallback audioFocusCallback,
                                             ServerEventListener serverEventListener, ClientStateListener clientStateListener,
                                             PositionListener positionListener, ApStateListener apStateListener,
                                             ProgressListener progressListener, EmojiListener emojiListener,
                                             ChooseSongListener chooseSongListener, FileListener fileListener) {
        // Double-checked locking relies on instance being volatile. Later calls return the
        // existing instance and ignore all their arguments.
        if (instance == null) {
            synchronized (PlayController.class) {
                if (instance == null) {
                    instance = new PlayController(applicationContext, serviceHelper, callback, songProgressListener,
                            songChangeListener, errorListener, stateCallback, audioFocusCallback, serverEventListener,
                            clientStateListener, positionListener, apStateListener, progressListener, emojiListener,
                            chooseSongListener, fileListener);
                    // The completion listener is installed once, together with the instance. It
                    // routes the end of every pcm playback back to onSongCompleted.
                    PlayPcmUtils.currPlayProgressListener = new PlayPcmUtils.PlayProgressListener() {
                        @Override
                        public void playComplete() {
                            LogUtils.logDebug("PlayController", "playComplete()");
                            PlayController.instance.onSongCompleted();
                        }
                    };
                    instance.registerPhoneStateMonitor();
                }
            }
        }
        return instance;
    }

    private void setPlayState(int playState2) {
        LogUtils.logDebug("PlayController", "serverSetPlayState state:" + playState2);
        playState = playState2;
    }

    public String getCurrPcmPath() {
        return PlayPcmUtils.currPcmPath;
    }

    /**
     * -1 marks a pcm path whose length has not been cached.
     */
    public long getCachedLength(String pcmPath) {
        if (cachedLengths.containsKey(pcmPath)) {
            return cachedLengths.get(pcmPath).longValue();
        }
        return -1L;
    }

    public String getCurrentPath() {
        return previousSongPath;
    }
}
