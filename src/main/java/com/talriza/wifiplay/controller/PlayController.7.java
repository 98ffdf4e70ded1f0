package com.talriza.wifiplay.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.R;
import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.service.AudioFocusManager;
import com.talriza.wifiplay.service.MediaSessionHelper;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.ExecutorUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.PreferenceUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.ToastUtils;
import com.talriza.wifiplay.utils.TransferPaths;
import com.talriza.wifiplay.utils.PlayPcmUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayController {

  private static String RETURN_TAG = "TagReturn";
  public static Integer version;

  String lastPcmPath;
  private String apName;

  private static Context mContext;
  public static boolean sameNameSong;
  // bound of the play offset in ms, also used to derive bytes per ms
  private static int offsetTimeBound;
  private final AudioFocusManager mServiceHelper;
  private final MediaSessionHelper mServiceCallback;
  public int currSongIndex = 0;
  public List<Song> mPlayList = Collections.synchronizedList(new ArrayList<Song>());
  private int mPlayState;
  private boolean mAutoPlay;
  private boolean mAutoResume = true;
  private boolean mShouldAutoPlay = false;
  private Map<String, String> prexeSongOnTime = new HashMap<>();
  public boolean isServer = true;
  //record file path
  String transferMusicPath = null;
  public Boolean headsetInside = false;
  private String mCurrSongPath = null;
  private String mCurrentSongName = null;
  boolean apStarting = false;
  public static Map<String, String> pcmConvertSessionMap;
  Set<String> pathSet = new HashSet<>();
  public AudioManager mAudioManager;
  private boolean isFocusRequested = false;
  String convertStartAction = "convertStart";
  ThreadPoolExecutor pcmCheckExecutor = null;
  ThreadPoolExecutor pcmConvertExecutor = null;
  private boolean mPaused = false;
  private boolean apRunning = false;
  private boolean balancedChannel = false;
  private boolean mCheckingAp = false;
  private JSONObject currMessage;
  String paramKey = "";
  int phoneState;

  public interface SongChangeListener {
    void onSongChanged(Song song, int status, boolean updateState);
  }

  public interface SongProgressListener {
    void onSongProgress(Song song, int status, int progress);
  }

  /**
   * Creates the PCM check executor if needed.
   */
  synchronized void checkPcmExecutor() {
    LogUtils.logDebug("PlayController", "checkPcmExecutor");
    if (pcmCheckExecutor == null) {
      // With a SynchronousQueue, each task is handed straight to a thread, reusing an idle one or
      // starting a new one up to Integer.MAX_VALUE. Threads above the single core thread end after
      // 60 s idle. The method is synchronized so only one executor is ever created.
      pcmCheckExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
          60L, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>());
    }
  }

  /**
   * set stereo channel mode
   *
   * @param channel 1=LEFT, 2=RIGHT, anything else=BALANCE
   */
  private void setStereoChannel(int channel) {
    if (channel == 1) {
      LogUtils.logDebug("PlayController", "stereo trun to left");
      mAudioManager.setParameters("party_channel=left");
      // The toast is shown only when no headset is plugged in.
      if (!headsetInside) {
        ToastUtils.postToast(mContext, R.string.stereo_balance_left);
      }
    } else if (channel == 2) {
      LogUtils.logDebug("PlayController", "stereo trun to right");
      mAudioManager.setParameters("party_channel=right");
      if (!headsetInside) {
        ToastUtils.postToast(mContext, R.string.stereo_balance_right);
      }
    } else {
      LogUtils.logDebug("PlayController", "stereo trun to banance");
      mAudioManager.setParameters("party_channel=off");
      if (!headsetInside) {
        ToastUtils.postToast(mContext, R.string.stereo_balance_default);
      }
    }
  }

  /**
   * Creates the PCM convert executor if needed.
   */
  synchronized void checkPcmConvertExecutor() {
    if (pcmConvertExecutor == null) {
      pcmConvertExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
          60L, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>());
    }
  }


  /**
   * Keeps the convert status of the given PCM paths, or removes all of it for a same-named song.
   *
   * @param tempName default pcm file path
   * @param name     alternate pcm file path
   */
  private void clearConvertStatus(String tempName, String name) {
    // A same-named song clears every convert status, because its old entries share the PCM paths.
    // Otherwise only the two paths of the current song are kept.
    if (!sameNameSong) {
      LogUtils.logDebug("PlayController", "clearConvertStatusForCV2 false. pcmDefault:" + tempName + "; pcmAnother:" + name);
      CollectionUtils.retainKeys(pcmConvertSessionMap, tempName, name);
    } else {
      LogUtils.logDebug("PlayController", "clearConvertStatusForCV2 true. pcmDefault:" + tempName + "; pcmAnother:" + name);
      removeConvertStatus("all_remove");
    }
  }

  public String getCurrentSongName() {
    return mCurrentSongName;
  }

  public Song setPlayList(List<Song> playList, int startIndex, int startTime) {
    this.mPlayList = playList;
    // A negative or out-of-range startIndex falls back to 0. Index 0 takes the else branch with
    // the same result.
    if (mPlayList != null && mPlayList.size() > 0 && startIndex < mPlayList.size() && startIndex > 0) {
      currSongIndex = startIndex;
    } else {
      currSongIndex = 0;
    }
    // If the song playing now is in the new list, the index follows it. The returned Song is built
    // from the path, not taken from the list.
    if (mCurrSongPath != null) {
      for (int i = 0; i < mPlayList.size(); i++) {
        if (mPlayList.get(i).path.equals(mCurrSongPath)) {
          LogUtils.logDebug("PlayController", "setPlayList mCurrentSong:" + i + ";path:" + mCurrSongPath);
          currSongIndex = i;
          return new Song(mCurrSongPath);
        }
      }
    }
    if (mPlayList != null && mPlayList.size() > currSongIndex) {
      return playList.get(currSongIndex);
    } else {
      return null;
    }
  }

  /**
   * @param currentSong transfer music path
   */
  public void convertMusicToPcmByCycle(String currentSong) {
    LogUtils.logDebug("FileTransferTag", "convertMusicToPcmByCycle musicPath:" + currentSong);
    this.transferMusicPath = currentSong;
    checkPcmConvertExecutor();
    if (pcmConvertExecutor == null) {
      LogUtils.logError("FileTransferTag", "convertMusicToPcmByCycle error:pcmConvertExecutor == null");
    } else {
      // "/x/y/song.mp3" becomes the transfer directory plus "song.pcm". The name after the last
      // separator must contain a '.'.
      String outPutPath = TransferPaths.getTransferDirPath(mContext.getApplicationContext()) +
          currentSong.substring(currentSong.lastIndexOf(File.separator) + 1, currentSong.lastIndexOf("."))
          + ".pcm";
      // An executor that is no longer alive would reject the task, so the task is only logged
      // instead.
      if (ExecutorUtils.isAlive(pcmConvertExecutor)) {
        pcmConvertExecutor.execute(new ConvertByCycleTask(this, outPutPath, "FileTransferTag", currentSong));
      } else {
        LogUtils.logDebug("FileTransferTag", "convertMusicToPcmByCycle return 3 pcmConvertExecutor can't execute");
      }
    }
  }

  /**
   * Handles a play, pause or seek message sent by the server.
   *
   * @param message server message
   */
  @SuppressLint("LongLogTag")
  private void dealWithInstantMsg(JSONObject message) {
    currMessage = message;
    try {
      // check phone status
      if (phoneState == 1 || phoneState == 2) {
        onAudioFocusLoss(true);
      }
    } catch (Exception eException) {
      Log.e("ServerMsgTag", "realDealWithInstantMsg check mPhoneState err:" + eException.getMessage());
      eException.printStackTrace();
    }
    try {
      int value = message.getInt(paramKey);
      applyMessageParam(paramKey, value);
    } catch (Exception eException) {
      eException.printStackTrace();
    }
    try {
      final String msgType = message.getString("msgType");
      if (msgType.equalsIgnoreCase("msgTypePause")) {
        Log.d("ServerMsgTag", "realDealWithInstantMsg MSG_TYPE_PAUSE pausePcm");
        pauseForServerMessage(message);
      } else {
        if (msgType.equalsIgnoreCase("msgTypePlay")) {
          mPaused = false;
          // mPaused is cleared even when playback is skipped. onAudioFocusGain clears
          // balancedChannel and mCheckingAp on the client so later play messages are not skipped.
          if (!balancedChannel && !mCheckingAp && !apRunning) {
            Log.d("ServerMsgTag", "realDealWithInstantMsg MSG_TYPE_PLAY clientPlayPcm");
            // A null version or version 1 uses clientPlayPcm. Any other version uses
            // clientPlayPcm2.
            if (version != null && version != 1) {
              clientPlayPcm2(message);
            } else {
              clientPlayPcm(message);
            }
          }
        } else if (msgType.equalsIgnoreCase("msgTypeSeek")) {
          // A seek while the server is paused is handled as a pause.
          if (message.getBoolean("isPlaying")) {
            mPaused = false;
            if (!balancedChannel && !mCheckingAp && !apRunning) {
              if (version != null && version != 1) {
                LogUtils.logDebug("ServerMsgTag", "realDealWithInstantMsg clientPlayPcmCV2");
                clientPlayPcm2(message);
              } else {
                clientPlayPcm(message);
              }
            }
          } else {
            Log.d("ServerMsgTag", "realDealWithInstantMsg MSG_TYPE_SEEK false clientPauseForServerMsg");
            pauseForServerMessage(message);
          }
        }
      }
    } catch (JSONException eJsonException) {
      Log.e("ServerMsgTag", "realDealWithInstantMsg jsonErr:" + eJsonException.getMessage());
      eJsonException.printStackTrace();
    }
  }

  /**
   * Plays the server's current song on the client, choosing between the default and the
   * alternate PCM file and correcting the progress when it drifts too far from the server.
   *
   * @param message server message
   */
  @SuppressLint("LongLogTag")
  private void clientPlayPcm2(JSONObject message) {
    try {
      int latencyMsServer = message.getInt("serverLatency");
      String audioName = message.getString("fileName");
      String audioPath = TransferPaths.getTransferDirPath(mContext.getApplicationContext()) + audioName;
      // fileName must contain a '.'. Without one, lastIndexOf returns -1, and substring(0, -1)
      // throws StringIndexOutOfBoundsException, which the JSONException handler below does not
      // catch.
      String name = audioName.substring(0, audioName.lastIndexOf("."));
      String tmpPCMDefaultPath = TransferPaths.getTransferDirPath(mContext.getApplicationContext()) + name + ".pcm";
      String transferDirPath = TransferPaths.getTransferDirPath(mContext.getApplicationContext());
      if (!isInsideDir(transferDirPath, audioPath) || !isInsideDir(transferDirPath, tmpPCMDefaultPath)) {
        LogUtils.logDebug(RETURN_TAG, "clientPlayPcm fileName outside transfer dir:" + audioName);
        return;
      }
      final String pcmDefaultPath = tmpPCMDefaultPath;
      // "/dir/song.pcm" becomes "/dir/song-another.pcm". The two files let one song's PCM keep
      // playing while the other is used for a fresh start.
      final String pcmAnotherPath = pcmDefaultPath.substring(0, pcmDefaultPath.lastIndexOf(".")) + "-another.pcm";
      // True when a different audio file maps to the PCM name used last time, e.g. "a.mp3" and
      // then "a.flac" both give "a.pcm". The old PCM content must not be reused in that case.
      sameNameSong = pcmDefaultPath.equals(lastPcmPath) && !audioPath.equals(apName);
      LogUtils.logDebug("PlayController", "clientPlayPcm name:" + name + "mIsSameNameSong " + sameNameSong);
      clearConvertStatus(pcmDefaultPath, pcmAnotherPath);
      // No session entry or no file means nothing to play. An entry still equal to "convertStart"
      // means conversion is running, so the file is treated as too short.
      if (pcmConvertSessionMap.get(pcmDefaultPath) == null || !new File(pcmDefaultPath).exists()) {
        LogUtils.logDebug("PlayController", "client will not platy:the curr PCM doesn't exist");
        pauseForNoPcmOrTooShort(audioPath);
        return;
      } else {
        String value = pcmConvertSessionMap.get(pcmDefaultPath);
        if (value.equalsIgnoreCase(convertStartAction)) {
          LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
          pauseForNoPcmOrTooShort(audioPath);
          return;
        }
      }

      final long lastBytesCount = message.getLong("currentBytesCount");
      final long lastTimestamp = message.getLong("currentTimestamp");
      long serverPcmCurrentBytesCountDefault = PlayPcmUtils.getServerCurrBytesCount(lastBytesCount, lastTimestamp, pcmDefaultPath);
      if (serverPcmCurrentBytesCountDefault == PlayPcmUtils.ERROR_LONG_VALUE) {
        LogUtils.logDebug(RETURN_TAG, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
        return;
      }
      long pcmDefaultTotalLength = FileUtils.getFileLength(pcmDefaultPath);
      // -1 when the alternate file is missing, so isPlayAnother can only be true for an existing
      // file.
      long pcmAnotherTotalLength = -1;
      if (FileUtils.fileExists(pcmAnotherPath)) {
        pcmAnotherTotalLength = FileUtils.getFileLength(pcmAnotherPath);
      }
      // A file is playable only if it already holds more bytes than the server has played by now.
      boolean isPlayDefault = pcmDefaultTotalLength > serverPcmCurrentBytesCountDefault;
      boolean isPlayAnother = pcmAnotherTotalLength > serverPcmCurrentBytesCountDefault;
      if (!isPlayDefault && !isPlayAnother) {
        LogUtils.logDebug("PlayController", "client will not platy:the curr PCM is too short");
        pauseForNoPcmOrTooShort(audioPath);
        return;
      }
      String usedPcmPath = "";
      String pcmFormat;
      String pcmChannelCount;
      String bits;
      String sampleRate;
      int channelCount;
      int bitNumber;
      int mSampleRate;
      int bytesPerFrame;
      //the first time to play the music on the client
      if (PlayPcmUtils.currPcmPath == null || (!PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmDefaultPath) &&
          !PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmAnotherPath))) {
        retryTimeSync();
        //pcmDefaultPath file will play first
        if (isPlayDefault) {
          usedPcmPath = pcmDefaultPath;
        } else {
          usedPcmPath = pcmAnotherPath;
        }
        LogUtils.logDebug("PlayController", "client will play the music for the first time. usedPcmPath:" + usedPcmPath);
        mServiceHelper.requestFocus();
        mServiceCallback.updateMetadataForPath(audioPath);
        mServiceCallback.updatePlaybackState();
        // Stops conversions and deletes files of other songs before playback starts, so only this
        // song's PCM stays in use.
        stopPcmConvertAndDeleteFiles(audioPath, pcmDefaultPath, pcmAnotherPath);
        CollectionUtils.retainKeys(prexeSongOnTime, audioPath);
        //play PCM
        PlayPcmUtils.clientPlayPCM(usedPcmPath, lastBytesCount, lastTimestamp);
        // offsetTimeBound is set here and in the change-song branch. The drift correction branch
        // divides by it, so it must already be non-zero when that branch runs. Both outcomes give
        // 90 ms.
        if (Math.abs(PlayPcmUtils.latencyMs - latencyMsServer) >= 100) {
          offsetTimeBound = 90;
        } else {
          offsetTimeBound = 90;
        }
        Log.d("PlayController", "first play pcm: mPlayState = " + mPlayState);
        statusChange(new Song(audioPath), currSongIndex, 12, new String[0]);
        mPlayState = 10;
        songChanged(new Song(audioPath), currSongIndex, mAutoResume);
        return;
      } else if ((PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmDefaultPath) && isPlayDefault ||
          (PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmAnotherPath) && isPlayAnother)) && !sameNameSong) {
        //keep playing the current PCM file, correcting the progress if needed
        usedPcmPath = PlayPcmUtils.currPcmPath;
        pcmFormat = DecodeEngine.pcmConvertParams.get(usedPcmPath);
        if (StringUtils.isEmpty(pcmFormat)) {
          LogUtils.logDebug(RETURN_TAG, "clientPlayPcm StringUtils.isEmpty");
          return;
        }
        // The stored format is "channels:bits:sampleRate", e.g. "2:16:44100". A missing field
        // throws ArrayIndexOutOfBoundsException.
        String pcmParams[] = pcmFormat.split(":");
        pcmChannelCount = pcmParams[0];
        bits = pcmParams[1];
        sampleRate = pcmParams[2];
        channelCount = Integer.parseInt(pcmChannelCount);
        bitNumber = Integer.parseInt(bits);
        mSampleRate = Integer.parseInt(sampleRate);
        // Integer division of bits, e.g. 2 channels at 16 bits gives 2 * 2 = 4 bytes per frame.
        bytesPerFrame = channelCount * (bitNumber / 8);
        LogUtils.logDebug("clientSeek", "client channelCount" +  channelCount + " ,bitNumber" +  bitNumber +" ,sampleRate:" +mSampleRate);
        // Bytes in offsetTimeBound ms of audio, e.g. 44100 * 4 * 90 / 1000 = 15876. The product is
        // computed in int before widening to long.
        final long currBytesMsValue = mSampleRate * bytesPerFrame * offsetTimeBound / 1000;
        // 15876 / 90 = 176 bytes per ms after truncation.
        final long bytesCountPerMs = currBytesMsValue / offsetTimeBound;
        final long currServerPlayedLength = PlayPcmUtils.getServerCurrBytesCount(lastBytesCount, lastTimestamp, pcmDefaultPath);
        if (currServerPlayedLength == PlayPcmUtils.ERROR_LONG_VALUE) {
          LogUtils.logDebug(RETURN_TAG, "clientPlayPcm PlayPcmUtils.ERROR_LONG_VALUE");
          return;
        }
        //calculate the length of PCM played on the client
        final long currClientPlayedLengthWithOffset = PlayPcmUtils.getCurrPcmPlayLengthWithOffset();
        //the client adjusts the progress based on the latency difference to reduce the out-of-sync effect
        final long useLatencyOffset = (PlayPcmUtils.latencyMs - latencyMsServer) * bytesCountPerMs;
        // Positive means the server is ahead of the client, negative means the client is ahead.
        final long offsetBytesCount = (currServerPlayedLength - currClientPlayedLengthWithOffset + useLatencyOffset);
        LogUtils.logDebug("clientSeek1", "offsetTime:" + offsetBytesCount / bytesCountPerMs + ",offsetTimeBound:" + offsetTimeBound + ",offsetBound:" + currBytesMsValue);
        // Seek only when drift exceeds the 90 ms worth of bytes, e.g. more than 15876. Smaller
        // drift just resumes, which avoids audible jumps.
        if (Math.abs(offsetBytesCount) > currBytesMsValue) {
          LogUtils.logDebug("clientSeek",
              "progress. server:" + currServerPlayedLength + ";client:" + currClientPlayedLengthWithOffset +
                  ";offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + currBytesMsValue);
          LogUtils.logDebug("clientSeek1", "progress. bytesPerFrame:" + bytesPerFrame + ";bytesPerMill:" + bytesCountPerMs + ";offsetBytesCount:" + offsetBytesCount + ";timeOffset:" + offsetBytesCount / bytesCountPerMs + "ms;");
          // A stopped player is resumed at the server position rather than seeked.
          if (PlayPcmUtils.isStop) {
            if (!DecodeEngine.pcmConvertParams.containsKey(usedPcmPath)) {
              LogUtils.logDebug(RETURN_TAG, "!pcmConvertParams.containsKey(usedPcmPath)");
              return;
            }
            LogUtils.logDebug("PlayController", "client will resumePlay the music. usedPcmPath:" + usedPcmPath);
            PlayPcmUtils.clientResumePcm(usedPcmPath, lastBytesCount, lastTimestamp);
            statusChange(new Song(audioPath), currSongIndex, 12, new String[0]);
            retryTimeSync();
            mPlayState = 10;
          } else {
            LogUtils.logDebug("clientSeek", "client will play the music for seek. usedPcmPath:" + usedPcmPath);
            LogUtils.logDebug("PlayController", "client will useLatencyOffset clientPlayPCMForSeek");
            PlayPcmUtils.clientPlayPCMForSeek(usedPcmPath, lastBytesCount, lastTimestamp, useLatencyOffset);
            // statusChange and a time sync run only on the transition into state 10, not on every
            // message while already playing.
            if (mPlayState != 10) {
              statusChange(new Song(audioPath), currSongIndex, 12, new String[0]);
              retryTimeSync();
            }
            mPlayState = 10;
          }
        } else {
          LogUtils.logDebug("PlayController", "client doesn't need to modify the play progress. offsetBytesCount:" + offsetBytesCount + ";offsetBound:" + currBytesMsValue);
          PlayPcmUtils.resumePCM();
          if (mPlayState != 10) {
            statusChange(new Song(audioPath), currSongIndex, 12, new String[0]);
            retryTimeSync();
          }
          mPlayState = 10;
        }
        // Recorded so the next message can detect a same-named song.
        lastPcmPath = pcmDefaultPath;
        apName = audioPath;
      } else {  //same-named song or the current PCM file can't be used: play the other file from the start
        // Switch to whichever file is not playing now, starting at the server position.
        usedPcmPath = PlayPcmUtils.currPcmPath.equalsIgnoreCase(pcmDefaultPath) ? pcmAnotherPath : pcmDefaultPath;
        mServiceCallback.updateMetadataForPath(audioPath);
        mServiceHelper.requestFocus();
        mServiceCallback.updatePlaybackState();
        retryTimeSync();
        LogUtils.logDebug("clientSeek", "PlayPcmUtils.latencyMs:" + PlayPcmUtils.latencyMs + ",serverLatency:" + latencyMsServer);

        if (Math.abs(PlayPcmUtils.latencyMs - latencyMsServer) >= 100) {
          offsetTimeBound = 90;
        } else {
          offsetTimeBound = 90;
        }
        LogUtils.logDebug("PlayController", "client will play the music for changeSong. pcmDefault:" + pcmDefaultPath);
        stopPcmConvertAndDeleteFiles(audioPath, pcmDefaultPath, pcmAnotherPath);
        CollectionUtils.retainKeys(prexeSongOnTime, audioPath);
        PlayPcmUtils.clientPlayPCM(usedPcmPath, lastBytesCount, lastTimestamp);
        statusChange(new Song(audioPath), currSongIndex,
            12, new String[0]);
        mPlayState = 10;
        songChanged(new Song(audioPath), currSongIndex, mAutoResume);
        lastPcmPath = pcmDefaultPath;
        apName = audioPath;
        return;
      }
    } catch (JSONException eJsonException) {
      Log.e("PlayController", "clientPlayPcm jsonErr:" + eJsonException.getMessage());
      eJsonException.printStackTrace();
    }
  }


  /**
   * Returns whether the given path resolves to a location inside the given directory.
   */
  private static boolean isInsideDir(String dirPath, String path) {
    // Both paths are made canonical first, so "..", "." and symbolic links are resolved before the
    // prefix test. A fileName such as "../x.mp3" therefore lands outside the directory and is
    // rejected.
    try {
      String base = new File(dirPath).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // The trailing separator keeps a sibling such as "/data/transfer2/a.pcm" from matching
      // "/data/transfer". The directory path itself never matches, and any IOException counts as
      // outside.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Called when audio focus is gained.
   */
  public void onAudioFocusGain() {
    LogUtils.logDebug("AudioFocusManager", "PlayController audioFocusGain. isServer:" + isServer);
    if (isServer) {
      apStarting = false;
      if (!isFocusRequested) {
        requestAudioFocus();
      }
      // The server resumes the song whose path was last saved in preferences.
      playSongAtIndex(indexOfSongPath(PreferenceUtils.getLastSongPath(mContext)));
    } else {  //client
      balancedChannel = false;
      mCheckingAp = false;
    }
  }

}
