/*
 * Plays decoded PCM files through a streaming AudioTrack, either as the server (from the start or
 * from a given byte offset) or as a client that jumps to where the server's playback should be
 * now. Public entry points load the file's channel count, bit depth, rate and encoding from
 * DecodeEngine.pcmConvertParams, tear down any previous session, and call play(). play() either
 * resumes the current track or builds a new one and starts a PcmPlayRunnable thread. The worker
 * reads buffer-sized chunks, skips ahead once when needSkip is set, writes and paces itself, and
 * counts bytes in currPcmPlayLength, from which the progress getters derive microseconds. Playback
 * state lives in static fields shared by callers and the worker; object is the worker's monitor
 * for pausing and stopping, and audioTrackOptLock guards the track.
 */
package com.talriza.wifiplay.utils;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.teltator.audioedit.util.DecodeEngine;
import com.talriza.wifiplay.controller.PlayController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

@Keep
public class PlayPcmUtils {
    /**
     * Defaults until initAudioTrackParams overwrites these three from the file's parameters;
     * audioPlayerCreate reads them each time it builds a track.
     */
    static int SAMPLE_RATE = 44100; // sampling rate of data
    static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
    static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Path of the file being played; finallyLogic and resetAndRelease set it to null, and a worker
     * that finds it null ends at once.
     */
    public static String currPcmPath;
    /**
     * Rebuilt by every play() that starts a new session, so a reference kept elsewhere can point
     * at a released track.
     */
    public static AudioTrack mAudioTrack;
    /**
     * True while paused: the worker calls object.wait() before its next write, and resume() clears
     * it under the object monitor.
     */
    public static boolean isStop = true;
    /**
     * Minimum buffer size for the current format; it sizes both the track and the worker's read
     * buffer.
     */
    static int mBufferSizeInBytes;
    static FileInputStream mFis, fis;
    static PcmPlayRunnable mPlayRunnable;
    private static String TAG = "PlayPcmUtils";
    private static String TAG_RETURN = "TagReturn";
    /**
     * isPlaying is the worker loop condition; isClient selects client or server handling of end of
     * file and of the skip; needSkip asks the worker to jump once to serverCurrentBytes;
     * sIsFinished marks that the worker reached the end, so the next play() rebuilds instead of
     * resuming.
     */
    private static boolean isPlaying, isClient, needSkip, sIsFinished;
    public static boolean needStop;
    private static int currPcmChannelCount = 2;
    /**
     * currPcmPlayLength counts bytes the worker has consumed from the file; serverBytesCount and
     * serverTimeStamp are the client's anchor, a server byte count and the elapsedRealtime value
     * it belongs to; serverCurrentBytes is the byte target of a pending skip; clientStart only
     * feeds a timing log.
     */
    private static long currPcmPlayLength, serverBytesCount, serverTimeStamp, clientStart, serverCurrentBytes, bytesPerFrame;
    private static int serverFrameCount;
    /**
     * Bits per sample of the current file; it stays 0 until initAudioTrackParams runs, which keeps
     * bytesPerMills at 0 too.
     */
    static int BIT_NUMBER;
    static Thread thread;
    /**
     * finishExecuteThread tells a woken worker to return; beforeWrite and beforeWriteTS mark a
     * write in progress and its start time for getCurrPcmPlayLengthWithOffset.
     */
    private static boolean mIsPlaying, finishExecuteThread, beforeWrite;
    private static long beforeWriteTS;
    /**
     * Bytes of audio per millisecond for the current format, recomputed in audioPlayerCreate and
     * used by every byte-to-time conversion.
     */
    private static float bytesPerMills;
    /**
     * Called from the worker thread, not from the thread that started playback.
     */
    public static PlayProgressListener currPlayProgressListener;
    /**
     * Output latency in ms measured when the last session started, never below 80.
     */
    public static int latencyMs;
    /**
     * Sentinels: getServerCurrBytesCount returns ERROR_LONG_VALUE for files without parameters,
     * and clientGetAudioPlayTimeUs returns ERROR_CLIENT_PROGRESS when it cannot give a positive
     * time.
     */
    public static long ERROR_LONG_VALUE = Long.MIN_VALUE;
    public static long ERROR_CLIENT_PROGRESS = -1;
    final int AUDIO_MODE = AudioTrack.MODE_STREAM;
    final int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * The worker holds object for its whole read loop except inside object.wait(), so code that
     * locks it waits until the worker is paused or has left the loop; audioTrackOptLock serializes
     * creating, pausing, resuming and releasing the track.
     */
    private static Object object = new Object();
    private static Object threadStartLock = new Object();
    private static Object audioTrackOptLock = new Object();
    private Method getLatencyMethod;

    /**
     * Builds a fresh streaming track from SAMPLE_RATE, CHANNEL and AUDIO_FORMAT, so
     * initAudioTrackParams must have run for the file first. It neither starts the new track nor
     * releases the old one; play() does both.
     */
    public static void audioPlayerCreate() {
        mBufferSizeInBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL, AUDIO_FORMAT);
        LogUtils.logDebug("SpecificSongNotPlay", "mBufferSizeInBytes:" + mBufferSizeInBytes + ";SAMPLE_RATE:" + SAMPLE_RATE + ";CHANNEL:" + CHANNEL + ";AUDIO_FORMAT:" + AUDIO_FORMAT);
        // BIT_NUMBER / 8 is integer division; for stereo 16-bit at 44100 Hz this gives 2 x 2 x
        // 44100 / 1000 = 176.4 bytes per ms.
        bytesPerMills = currPcmChannelCount * (BIT_NUMBER / 8) * SAMPLE_RATE / 1000.0f;
        // API 23 and later use the builder with media attributes; older devices fall back to the
        // stream-type constructor with the same format and buffer size.
        if (Build.VERSION.SDK_INT >= 23) {
            AudioTrack.Builder audioTrackBuilder = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AUDIO_FORMAT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(CHANNEL)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(mBufferSizeInBytes);
            if (Build.VERSION.SDK_INT >= 26) {
                audioTrackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_POWER_SAVING);
            }
            mAudioTrack = audioTrackBuilder.build();
        } else {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL, AUDIO_FORMAT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
        }
    }

    /**
     * Client-only end-of-file test. Bytes are turned into microseconds, so pcmDuration must be in
     * microseconds too. A pcm without an entry in pcmDurations was decoded whole, not while
     * downloading, so its end of file is the end of the song.
     * For example, 529200 bytes at stereo 16-bit 44.1 kHz is 3,000,000 us. At >= 0.995 of a 3 s
     * track, about 15 ms may still be missing.
     */
    private static boolean checkWhetherCurrMusicHasPlayComplete(String pcmPath, long currPcmPlayLength) {
        Long pcmDuration = DecodeEngine.pcmDurations.get(pcmPath);
        if (pcmDuration == null) {
            return true;
        }
        // Bytes are divided by bytes per second and scaled to microseconds, truncated to a whole
        // number, then taken as a fraction of the stored duration.
        float progress = 1.0f * (long) (currPcmPlayLength * 1000000f / (currPcmChannelCount * (BIT_NUMBER / 8) * SAMPLE_RATE)) / pcmDuration;
        return progress / 1.0f >= 0.995f;
    }

    /**
     * Converts a byte position to microseconds as 1000 x bytes / bytesPerMills. A pending skip
     * target in serverCurrentBytes wins over the consumed count, so the reported time jumps to the
     * target before the worker gets there. For example, 176400 bytes at 176.4 bytes per ms gives
     * 1,000,000 us. Before any format is loaded, bytesPerMills is 0 and the method returns
     * ERROR_CLIENT_PROGRESS instead of dividing.
     */
    public static long clientGetAudioPlayTimeUs() {
        if (bytesPerMills == 0) {
            LogUtils.logDebug(TAG, "testZeroTime bytesPerMills:" + bytesPerMills + ";currPcmPlayLength:" + currPcmPlayLength);
            return ERROR_CLIENT_PROGRESS;
        }
        long playTimeUS;
        if (serverCurrentBytes > 0 || currPcmPlayLength > 0) {
            if (serverCurrentBytes > 0) {
                playTimeUS = (long) (1000 * serverCurrentBytes / bytesPerMills);
            } else if (currPcmPlayLength > 0) {
                playTimeUS = (long) (1000 * currPcmPlayLength / bytesPerMills);
            } else {
                playTimeUS = 0;
            }
        } else {
            if (serverCurrentBytes > 0) {
                playTimeUS = (long) (1000 * serverCurrentBytes / bytesPerMills);
            } else {
                playTimeUS = 0;
            }
        }
        // Zero or negative results also map to ERROR_CLIENT_PROGRESS, so callers never see 0 as a
        // client position.
        if (playTimeUS <= 0) {
            LogUtils.logDebug(TAG, "testZeroTime bytesPerMills:" + bytesPerMills + ";currPcmPlayLength:" + currPcmPlayLength + ";serverCurrentBytes:" + serverCurrentBytes + ";needSkip:" + needSkip);
            return ERROR_CLIENT_PROGRESS;
        }
        return playTimeUS;
    }

    /**
     * Starts client playback anchored at a server byte count and the timestamp it was taken at;
     * files without conversion parameters are ignored.
     */
    public static void clientPlayPCM(String pcmPath, long serverBytesCount, long serverTimeStamp) {
        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            return;
        }

        LogUtils.logDebug(TAG, "clientPlayPCM(String pcmPath,int serverFrameCount,long serverTimeStamp)");
        isClient = true;
        PlayPcmUtils.serverBytesCount = serverBytesCount;
        PlayPcmUtils.serverTimeStamp = serverTimeStamp;
        clientStart = SystemClock.elapsedRealtime();
        // Tears down the old worker and track first. Because that nulls currPcmPath and thread,
        // the comparison below always reloads the format and play() always takes the new-session
        // branch.
        finallyLogic(false);
        if (!pcmPath.equalsIgnoreCase(PlayPcmUtils.currPcmPath)) {
            initAudioTrackParams(pcmPath);
        }
        PlayPcmUtils.currPcmPath = pcmPath;
        // Makes the worker jump to the projected server position before its first write.
        needSkip = true;
        play();
    }

    /**
     * Same as clientPlayPCM, except that play() adds seekClientTimeOffset straight onto the
     * projected byte position, so it acts as a byte offset.
     */
    public static void clientPlayPCMForSeek(String pcmPath, long serverBytesCount, long serverTimeStamp, long seekClientTimeOffset) {
        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            return;
        }
        LogUtils.logDebug(TAG, "clientPlayPCMForSeek(String pcmPath,int serverFrameCount,long serverTimeStamp)");
        isClient = true;
        PlayPcmUtils.serverBytesCount = serverBytesCount;
        PlayPcmUtils.serverTimeStamp = serverTimeStamp;
        clientStart = SystemClock.elapsedRealtime();
        finallyLogic(false);
        if (!pcmPath.equalsIgnoreCase(PlayPcmUtils.currPcmPath)) {
            initAudioTrackParams(pcmPath);
        }
        PlayPcmUtils.currPcmPath = pcmPath;
        needSkip = true;
        play(seekClientTimeOffset);
    }

    /**
     * Re-syncs a paused client without rebuilding: it recomputes the projected server position and
     * sets needSkip, then resume() wakes the waiting worker, which skips forward before writing
     * again. If the track is not paused, resume() does nothing and the skip happens on the
     * worker's next pass.
     */
    public static void clientResumePcm(String targetPcmPath, long serverBytesCount, long serverTimeStamp) {
        if (!DecodeEngine.pcmConvertParams.containsKey(targetPcmPath)) {
            LogUtils.logDebug(TAG_RETURN, "clientResumePcm" + " return");
            return;
        }
        isClient = true;
        PlayPcmUtils.currPcmPath = targetPcmPath;
        PlayPcmUtils.serverBytesCount = serverBytesCount;
        PlayPcmUtils.serverTimeStamp = serverTimeStamp;
        needSkip = true;
        gainClientSeekAndPlayParams(targetPcmPath, serverBytesCount, serverTimeStamp);
        resume();
    }

    /**
     * Frames played by the current track, or 0 without one; each new track counts from 0.
     */
    public static int currFrameCount() {
        if (mAudioTrack != null) {
            return mAudioTrack.getPlaybackHeadPosition();
        } else {
            return 0;
        }
    }

    /**
     * Ends a session: it clears the flags, makes a paused worker return, stops and releases the
     * track and closes the file stream. It is synchronized on the class, the same lock the worker
     * takes before calling it, so only one such teardown runs at a time.
     */
    private static synchronized void finallyLogic(boolean finallyBlock) {
        LogUtils.logDebug(TAG, "finallyLogic");
        long currTS = SystemClock.elapsedRealtime();
        synchronized (audioTrackOptLock) {
            isStop = false;
            // Clearing isPlaying ends a running worker's loop at its next check, which releases
            // the object monitor this method waits for below.
            isPlaying = false;
            sIsFinished = false;
            currPcmPath = null;
            currPcmPlayLength = 0;
            beforeWrite = false;
            beforeWriteTS = 0;
            if (thread != null) {
                // A paused worker wakes from object.wait(), sees finishExecuteThread and returns.
                // play() resets this flag because a worker that has already left its loop never
                // consumes it.
                synchronized (object) {
                    LogUtils.logDebug(TAG, "exit pre play() thread.");
                    finishExecuteThread = true;
                    object.notifyAll();

                }
                // The thread is only dropped, never joined; the worker ends through the flags set
                // above.
                try {
                    thread = null;
                } catch (Exception e) {
                    LogUtils.logError(TAG, "finallyLogic finallyBlock:" + finallyBlock + ";thread.stop() err:" + e.getMessage());
                    thread = null;
                }
            }
            if (mAudioTrack != null) {
                LogUtils.logDebug(TAG, "finallyLogic mAudioTrack.stop.");
                try {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                } catch (IllegalStateException e) {
                    LogUtils.logError(TAG, "finallyLogic finallyBlock:" + finallyBlock + ";err:" + e.getMessage());
                    mAudioTrack = null;
                }
            }
        }
        // Closed outside audioTrackOptLock; this is the stream the worker opened.
        if (fis != null) {
            try {
                fis.close();
                fis = null;
            } catch (IOException e) {
                LogUtils.logError(TAG, "finallyLogic finallyBlock:" + finallyBlock + ";err:" + e.getMessage());
                fis = null;
            }
        }
        currTS = SystemClock.elapsedRealtime() - currTS;
        LogUtils.logDebug(TAG, "finallyLogic finallyBlock:" + finallyBlock + ";costTime:" + currTS + "ms;" + "thread==null:" + (thread == null) + ";mAudioTrack==null:" + (mAudioTrack == null));
    }

    /**
     * Bytes per frame from the stored parameters, channels x bits / 8, for example 2 x 16 / 8 = 4;
     * returns 0 when no parameter string is stored.
     */
    private static int gainBytesPerFrame(String pcmPath) {
        String pcmParams = DecodeEngine.pcmConvertParams.get(pcmPath);
        if (StringUtils.isEmpty(pcmParams)) {
            LogUtils.logDebug(TAG_RETURN, "gainBytesPerFrame" + " return");
            return 0;
        }
        String pcmParamArr[] = pcmParams.split(":");
        int channelCount = Integer.parseInt(pcmParamArr[0]);
        int bitNumber = Integer.parseInt(pcmParamArr[1]);
        int bytesPerFrame = channelCount * bitNumber / 8;
        return bytesPerFrame;
    }

    /**
     * Projects the server position to now and stores it, with the frame size, for the worker's
     * skip; when the projection fails both fields keep their old values.
     */
    private static void gainClientSeekAndPlayParams(String pcmPath, long serverBytesCount, long serverTimeStamp) {
        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            LogUtils.logDebug(TAG_RETURN, "gainClientSeekAndPlayParams" + " return");
            return;
        }
        long serverCurrentBytesCountAndRates[] = getServerCurrentBytesCountAndBytesPerFrame(serverBytesCount, serverTimeStamp, pcmPath);
        if (serverCurrentBytesCountAndRates == null) {
            return;
        }
        serverCurrentBytes = serverCurrentBytesCountAndRates[0];
        bytesPerFrame = serverCurrentBytesCountAndRates[1];
    }

    /**
     * Frames played x 1,000,000 / SAMPLE_RATE, so 44100 frames at 44100 Hz is 1,000,000 us; it
     * needs a live track.
     */
    public static long getAudioPlayTimeUs() {
        long timeMic = ((long) mAudioTrack.getPlaybackHeadPosition() * 1000000L) / (long) SAMPLE_RATE;
        return timeMic;
    }

    /**
     * Returns the track's play state, or -1 when there is no track.
     */
    public static int getAudioState() {
        LogUtils.logDebug(TAG, "getAudioState" + " mAudioTrack != null:" + (mAudioTrack != null));
        if (mAudioTrack != null) {
            int state = mAudioTrack.getPlayState();
            LogUtils.logDebug(TAG, "getAudioState" + " mAudioTrack.getPlayState():" + state);
            return state;
        } else {
            LogUtils.logDebug(TAG, "getAudioState" + " -1");
            return -1;
        }
    }

    public static long getCurrPcmPlayLength() {
        return currPcmPlayLength;

    }

    /**
     * While a write is blocking, adds the time since it began, converted to bytes, to the consumed
     * count. For example, 176400 bytes plus 20 ms at 176.4 bytes per ms gives 179928. Outside a
     * write it equals getCurrPcmPlayLength().
     */
    public static long getCurrPcmPlayLengthWithOffset() {
        if (!beforeWrite) {
            return currPcmPlayLength;
        }
        long currTS = SystemClock.elapsedRealtime();
        LogUtils.logDebug("clientSeek", "delayTime:" + (currTS - beforeWriteTS) + ",latencyByte:" + (long) bytesPerMills * (currTS - beforeWriteTS));
        return (long) (currPcmPlayLength + bytesPerMills * (currTS - beforeWriteTS));
    }

    /**
     * Reads the track's latency through the non-public getLatency method by reflection and raises
     * it to at least 80 ms. Without a track, or when the lookup or call fails, it returns 80.
     */
    public static int getLatencyByReflect() {
        int latencyMs = 80;
        if (mAudioTrack != null) {
            try {
                Method getLantencyMethod = mAudioTrack.getClass().getDeclaredMethod("getLatency");
                getLantencyMethod.setAccessible(true);
                latencyMs = (int) getLantencyMethod.invoke(mAudioTrack);
                latencyMs = Math.max(latencyMs, 80);
                LogUtils.logDebug(TAG, "getLatencyByReflect" + " latencyMs:" + PlayPcmUtils.latencyMs + ",latencys:" + latencyMs);
            } catch (Exception e) {
                LogUtils.logError(TAG, "getLatencyByReflect" + " err:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return latencyMs;
    }

    /**
     * Pairs the estimated byte position with the current elapsedRealtime value as
     * "bytes:timestamp", the same two quantities the client methods take as serverBytesCount and
     * serverTimeStamp.
     */
    public static String getServerBytesCountAndCurrTimeStamp() {
        long serverBytesCount = getCurrPcmPlayLengthWithOffset();
        return serverBytesCount + ":" + SystemClock.elapsedRealtime();
    }

    /**
     * Projects a byte count taken at serverTimeStamp forward to now. PlayController.deltaTimeCs is
     * subtracted from the local clock before the elapsed time is taken, and the elapsed
     * milliseconds become bytes in the file's own format. For example, 500 ms at 2 channels, 16
     * bits, 44100 Hz adds 2 x 2 x 44100 x 500 / 1000 = 88200 bytes.
     */
    public static long getServerCurrBytesCount(long serverBytesCount, long serverTimeStamp, String pcmPath) {
        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            LogUtils.logDebug(TAG_RETURN, "getServerCurrBytesCount" + " return");
            return ERROR_LONG_VALUE;
        }
        String pcmParams = DecodeEngine.pcmConvertParams.get(pcmPath);
        String pcmParamArr[] = pcmParams.split(":");
        int channelCount = Integer.parseInt(pcmParamArr[0]);
        int bitNumber = Integer.parseInt(pcmParamArr[1]);
        int sampleRate = Integer.parseInt(pcmParamArr[2]);
        long timePassed = SystemClock.elapsedRealtime() - PlayController.deltaTimeCs - serverTimeStamp;
        serverBytesCount += channelCount * (bitNumber / 8) * sampleRate * timePassed / 1000;
        return serverBytesCount;
    }

    /**
     * Same projection as getServerCurrBytesCount, returned together with the frame size as {bytes,
     * bytesPerFrame}, or null when no parameter string is stored.
     */
    public static long[] getServerCurrentBytesCountAndBytesPerFrame(long serverBytesCount, long serverTimeStamp, String pcmPath) {
        String pcmParams = DecodeEngine.pcmConvertParams.get(pcmPath);
        if (StringUtils.isEmpty(pcmParams)) {
            LogUtils.logDebug(TAG_RETURN, "getServerCurrentBytesCountAndBytesPerFrame" + " return");
            return null;
        }
        String pcmParamArr[] = pcmParams.split(":");
        int channelCount = Integer.parseInt(pcmParamArr[0]);
        int bitNumber = Integer.parseInt(pcmParamArr[1]);
        int sampleRate = Integer.parseInt(pcmParamArr[2]);
        int bytesPerFrame = channelCount * bitNumber / 8;
        long timePassed = SystemClock.elapsedRealtime() - PlayController.deltaTimeCs - serverTimeStamp;
        serverBytesCount += bytesPerFrame * sampleRate * timePassed / 1000;
        return new long[]{serverBytesCount, bytesPerFrame};
    }

    /**
     * Like getServerBytesCountAndCurrTimeStamp, but in frames from the track's head position; it
     * needs a live track.
     */
    public static String getServerFrameCountAndCurrTimeStamp() {
        return mAudioTrack.getPlaybackHeadPosition() + ":" + SystemClock.elapsedRealtime();
    }

    /**
     * Loads a file's colon-separated parameters (channels, bits, sample rate and encoding, in that
     * order) into the statics that audioPlayerCreate reads, so it must run before the track for
     * that file is built.
     */
    private static void initAudioTrackParams(String pcmPath) {
        LogUtils.logDebug(TAG, "initAudioTrackParams");
        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            LogUtils.logDebug(TAG, "initAudioTrackParams" + " return");
            return;
        }
        String pcmParams = DecodeEngine.pcmConvertParams.get(pcmPath);
        String pcmParamArr[] = pcmParams.split(":");
        int channelCount = Integer.parseInt(pcmParamArr[0]);
        int bitNumber = Integer.parseInt(pcmParamArr[1]);
        int sampleRate = Integer.parseInt(pcmParamArr[2]);
        int audioFormat = Integer.parseInt(pcmParamArr[3]);
        SAMPLE_RATE = sampleRate;
        CHANNEL = channelCount;
        // Channel counts map to output masks. Any other count falls back to the stereo mask, while
        // currPcmChannelCount keeps the real count for bytesPerMills and the end-of-file check.
        if (channelCount == 2) {
            CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
        } else if (channelCount == 1) {
            CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 4) {
            CHANNEL = AudioFormat.CHANNEL_OUT_SURROUND;
        } else if (channelCount == 6) {
            CHANNEL = AudioFormat.CHANNEL_OUT_5POINT1;
        } else if (channelCount == 8) {
            CHANNEL = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
        } else {
            CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
        }
        AUDIO_FORMAT = audioFormat;
        BIT_NUMBER = bitNumber;
        currPcmChannelCount = channelCount;

    }

    /**
     * Acts only on a playing track. Setting isStop makes the worker wait on object before its next
     * write, so the buffer it already read is written after the resume.
     */
    private static void pause() {
        synchronized (audioTrackOptLock) {
            LogUtils.logDebug(TAG, "pause start");
            if (mAudioTrack != null && !isStop) {
                LogUtils.logDebug(TAG, "pause if");
                isStop = true;
                mAudioTrack.pause();
            } else {
                LogUtils.logDebug(TAG, "pause else");
            }
        }
    }

    public static void pausePCM() {
        pause();
    }

    /**
     * Starts or continues playback of currPcmPath. With a track and thread present and the last
     * file not finished, it only resumes. Otherwise it stops and releases the old track, builds
     * and starts a new one, resets the flags and starts a new worker. Callers set currPcmPath,
     * isClient and the format first; the optional argument is the client seek offset in bytes.
     */
    private static void play(long... seekClientTimeOffset) {
        LogUtils.logDebug(TAG, "play()");
        if (!DecodeEngine.pcmConvertParams.containsKey(currPcmPath)) {
            LogUtils.logDebug(TAG, "play()" + " return");
            return;
        }
        try {
            synchronized (audioTrackOptLock) {
                boolean isNewSong = mAudioTrack == null || thread == null;
                boolean isCurrentFinished = mAudioTrack != null && sIsFinished;
                if (!isNewSong && !isCurrentFinished) {
                    LogUtils.logDebug(TAG, "play()" + " else resume()");
                    resume();
                } else {
                    LogUtils.logDebug(TAG, "play() isNewSong:" + isNewSong + "     isCurrentFinished:" + isCurrentFinished);
                    if (mAudioTrack != null) {
                        try {
                            mAudioTrack.stop();
                        } catch (IllegalStateException e) {
                            LogUtils.logError(TAG, "play() stop err:" + e.getMessage());
                        }
                        mAudioTrack.release();
                    }
                    audioPlayerCreate();
                    // The track is started before the worker exists, so the worker's first writes
                    // go to a playing track.
                    mAudioTrack.play();
                    isStop = false;
                    isPlaying = false;
                    sIsFinished = false;
                    // Must be cleared here: a teardown that ran after the old worker left its loop
                    // leaves it true, and the new worker would otherwise return at once.
                    finishExecuteThread = false;
                    if (isClient) {
                        LogUtils.logDebug(TAG, "client costTime:" + (SystemClock.elapsedRealtime() - clientStart) + "ms;");
                        if (!DecodeEngine.pcmConvertParams.containsKey(currPcmPath)) {
                            LogUtils.logDebug(TAG_RETURN, "play" + " return");
                            return;
                        }
                        // The client's skip target is projected now, after the track is built, so
                        // the setup time is included in the jump.
                        gainClientSeekAndPlayParams(currPcmPath, serverBytesCount, serverTimeStamp);
                        if (seekClientTimeOffset != null && seekClientTimeOffset.length > 0) {
                            PlayPcmUtils.serverCurrentBytes += seekClientTimeOffset[0];
                        }
                    } else {
                        LogUtils.logDebug(TAG, "play()" + " isServer");
                    }
                    // Measured on the new track and stored in the public latencyMs.
                    latencyMs = getLatencyByReflect();
                    LogUtils.logDebug(TAG, "play()" + " thread.start(),latencyMs:" + latencyMs);


                    mPlayRunnable = new PcmPlayRunnable();
                    thread = new Thread(mPlayRunnable);
                    thread.start();
                }
            }
        } catch (IllegalStateException e) {
            LogUtils.logError(TAG, "play()" + " err message:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Full reset: the same teardown as finallyLogic, plus clearing serverCurrentBytes so no old
     * skip target survives. Unlike finallyLogic, it does not lock the class.
     */
    public static void resetAndRelease() {
        LogUtils.logDebug(TAG, "resetAndRelease");
        synchronized (audioTrackOptLock) {
            currPcmPath = null;
            isPlaying = false;
            isStop = false;
            sIsFinished = false;
            currPcmPlayLength = 0;
            serverCurrentBytes = 0;
            beforeWrite = false;
            beforeWriteTS = 0;
            if (thread != null) {
                synchronized (object) {
                    LogUtils.logDebug(TAG, "exit pre play() thread.");
                    finishExecuteThread = true;
                    object.notifyAll();
                }
                try {
                    thread = null;
                } catch (Exception e) {
                    LogUtils.logError(TAG, "resetAndRelease thread=null err:" + e.getMessage());
                    thread = null;
                }

            }
            if (mAudioTrack != null) {
                try {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                } catch (IllegalStateException e) {
                    LogUtils.logError(TAG, "resetAndRelease mAudioTrack = null err:" + e.getMessage());
                    mAudioTrack = null;
                }
            }
        }
        if (fis != null) {
            try {
                fis.close();
                fis = null;
            } catch (IOException e) {
                LogUtils.logError(TAG, "resetAndRelease fis = null err:" + e.getMessage());
                fis = null;
            }
        }
    }

    /**
     * Acts only when paused with a track: it restarts the track, then clears isStop and notifies
     * under the object monitor so the waiting worker continues.
     */
    private static void resume() {
        synchronized (audioTrackOptLock) {
            if (mAudioTrack != null && isStop) {
                LogUtils.logDebug(TAG, "resume()" + " mAudioTrack != null && isStop");
                mAudioTrack.play();
                synchronized (object) {
                    LogUtils.logDebug(TAG, "resume()" + " synchronized (object)");
                    isStop = false;
                    object.notifyAll();
                }
            } else {
                LogUtils.logDebug(TAG, "resume()" + " else");
            }
        }
    }

    public static void resumePCM() {
        resume();
    }

    /**
     * Server-side progress in microseconds, taken from the skip target if one is pending and
     * otherwise from the consumed count, as 1000 x bytes / bytesPerMills. Unlike the client
     * version, it returns 0 rather than a sentinel.
     */
    public static long serverGetAudioPlayTimeUs() {
        long playTimeUS;
        if (serverCurrentBytes > 0) {
            playTimeUS = (long) (serverCurrentBytes * 1000f / bytesPerMills);
        } else {
            if (currPcmPlayLength <= 0) {
                playTimeUS = 0;
            } else {
                playTimeUS = (long) (currPcmPlayLength * 1000f / bytesPerMills);
            }
        }
        if (playTimeUS <= 0) {
            LogUtils.logDebug(TAG, "TestServerSeek serverGetAudioPlayTimeUs 0 serverCurrentBytes:" + serverCurrentBytes + ";currPcmPlayLength:" + currPcmPlayLength + ";bytesPerMills:" + bytesPerMills);
        }
        return playTimeUS;
    }

    /**
     * Server playback from the start. If the same path is still current and
     * PlayController.isSameNameSong is false, play() resumes, or rebuilds if the file had
     * finished. Otherwise it loads the format, clears any skip target, tears down and starts
     * fresh.
     */
    public static void serverPlayPCM(@NonNull String pcmPath) {
        LogUtils.logDebug(TAG, "serverPlayPCM");

        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            LogUtils.logDebug(TAG, "serverPlayPCM no contains pcmPath return");
            return;
        }
        LogUtils.logDebug(TAG, "serverPlayPCM(@NonNull String pcmPath) pcmPath:" + pcmPath);
        isClient = false;
        if (pcmPath.equalsIgnoreCase(currPcmPath) && !PlayController.isSameNameSong) {
            LogUtils.logDebug(TAG, "serverPlayPCM(@NonNull String pcmPath) pcmPath.equalsIgnoreCase(currPcmPath)");
            currPcmPath = pcmPath;
            play();
        } else {
            LogUtils.logDebug(TAG, "serverPlayPCM(@NonNull String pcmPath) else");
            try {
                // The format is loaded before finallyLogic, which leaves those statics alone, so
                // play() builds the track with it.
                initAudioTrackParams(pcmPath);
                serverCurrentBytes = 0;
                finallyLogic(false);
                currPcmPath = pcmPath;
                play();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logDebug(TAG, "serverPlayPCM err:" + e.getMessage() + ";pcmPath:" + pcmPath);
            }
        }
    }

    /**
     * The argument goes to setPlaybackHeadPosition, which counts frames.
     */
    private static void setAudioPlayTimeUs(int TimeUs) {
        mAudioTrack.setPlaybackHeadPosition(TimeUs);
    }

    /**
     * Server playback from a byte offset. The offset becomes serverCurrentBytes before
     * finallyLogic, which leaves that field alone, and needSkip makes the worker jump there first.
     */
    public static void serverPlayPCM(String pcmPath, long serverBytesCount) {
        if (!DecodeEngine.pcmConvertParams.containsKey(pcmPath)) {
            return;
        }
        LogUtils.logDebug(TAG, "serverPlayPCM(String pcmPath, long serverBytesCount)");
        isClient = false;
        PlayPcmUtils.serverCurrentBytes = serverBytesCount;
        finallyLogic(false);
        // finallyLogic has just cleared currPcmPath, so the format is always reloaded here.
        if (!pcmPath.equalsIgnoreCase(PlayPcmUtils.currPcmPath)) {
            initAudioTrackParams(pcmPath);
        }
        PlayPcmUtils.currPcmPath = pcmPath;
        needSkip = true;
        play();
    }

    /**
     * Invoked on the worker thread when a file has been played to its end.
     */
    public interface PlayProgressListener {
        public void playComplete();
    }

    /**
     * Worker for one session: it reads currPcmPath from its start, writes each chunk to
     * mAudioTrack and updates the shared counters.
     */
    static class PcmPlayRunnable implements Runnable {
        @Override
        public void run() {
            // Set when a client's file ends too early or is too short for the skip target; the
            // teardown then runs after the monitor is released.
            boolean needRelease = false;
            synchronized (object) {
                // A teardown between play() and this point leaves no path, and the worker ends
                // without touching the track.
                if (currPcmPath == null) {
                    LogUtils.logDebug(TAG, "return currPcmPath == null");
                    return;
                }
                File file;
                try {
                    file = new File(currPcmPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.logError(TAG, "PcmPlayer new File err:" + e.getMessage() + ";currPcmPath:" + currPcmPath);
                    return;
                }
                if (!file.exists()) {
                    return;
                }
                int readlen = 0;
                int whileCount = 0;
                try {
                    fis = new FileInputStream(file);
                    byte[] buffer = new byte[mBufferSizeInBytes];
                    isPlaying = true;
                    currPcmPlayLength = 0;
                    while (isPlaying) {
                        readlen = 0;
                        // While a skip is pending nothing is read, so readlen stays 0 and only the
                        // skip happens on this pass. A negative read means end of file.
                        if (!needSkip && (readlen = fis.read(buffer)) <= -1) {
                            if (PlayPcmUtils.isClient) {
                                // A client's file may end before the song does; only when nearly
                                // all of the song has played is it counted as done, otherwise the
                                // session is torn down.
                                if (checkWhetherCurrMusicHasPlayComplete(currPcmPath, currPcmPlayLength)) {
                                    if (currPlayProgressListener != null) {
                                        LogUtils.logDebug("SpecificSongNotPlay", "readlen <= -1 currPlayProgressListener.playComplete currPcmPath:" + currPcmPath + ";readlen:" + readlen + ";whileCount:" + whileCount);
                                        currPlayProgressListener.playComplete();
                                    }
                                    sIsFinished = true;
                                } else {
                                    needRelease = true;
                                }
                            } else {
                                if (currPlayProgressListener != null) {
                                    LogUtils.logDebug("SpecificSongNotPlay", "readlen <= -1 currPlayProgressListener.playComplete currPcmPath:" + currPcmPath + ";readlen:" + readlen + ";whileCount:" + whileCount);
                                    currPlayProgressListener.playComplete();
                                }
                                sIsFinished = true;
                            }
                            // Either way the loop ends; sIsFinished makes the next play() rebuild
                            // rather than resume.
                            break;
                        }
                        try {
                            // wait() releases object, letting resume() and the teardown methods
                            // take it.
                            if (isStop) {
                                LogUtils.logDebug(TAG, "isStop object.wait()");
                                object.wait();
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                        // This is how finallyLogic and resetAndRelease end a paused worker after
                        // waking it.
                        if (finishExecuteThread) {
                            LogUtils.logDebug(TAG, "finishExecuteThread:return");
                            finishExecuteThread = false;
                            return;
                        }
                        if (needSkip) {
                            if (PlayPcmUtils.isClient) {
                                // When the file is no longer than the target position there is
                                // nothing left to play, so the client session is torn down.
                                if (FileUtils.getFileSize(currPcmPath) <= serverCurrentBytes) {
                                    needRelease = true;
                                    break;
                                }
                                // A buffer read before a pause was never written, but the stream
                                // has already moved past it.
                                currPcmPlayLength += readlen;
                                // The distance is rounded down to whole frames so samples stay
                                // aligned: target 1000003, played 0 and 4 bytes per frame skip
                                // 1000000. bytesPerFrame here comes from
                                // gainClientSeekAndPlayParams.
                                long needSkipCount = (serverCurrentBytes + 0 - currPcmPlayLength) / bytesPerFrame * bytesPerFrame;
                                fis.skip(needSkipCount);
                                currPcmPlayLength += needSkipCount;
                                LogUtils.logDebug(TAG, "needSkip skipCount:" + needSkipCount + ";currPcmPlayLength:" + currPcmPlayLength + ";serverCurrentBytes:" + serverCurrentBytes);
                                // The target and frame size are consumed, and with readlen 0 the
                                // write below is empty on this pass.
                                serverCurrentBytes = 0;
                                bytesPerFrame = 0;
                                needSkip = false;
                                readlen = 0;
                                Arrays.fill(buffer, (byte) 0);
                            } else {
                                // The server path reads the frame size itself, then records the
                                // target exactly rather than the frame-rounded amount skipped.
                                bytesPerFrame = gainBytesPerFrame(currPcmPath);
                                long needSkipCount = (serverCurrentBytes + 0 - currPcmPlayLength) / bytesPerFrame * bytesPerFrame;
                                fis.skip(needSkipCount);
                                currPcmPlayLength = serverCurrentBytes;
                                LogUtils.logDebug(TAG, "needSkip skipCount:" + needSkipCount + ";currPcmPlayLength:" + currPcmPlayLength + ";serverCurrentBytes:" + serverCurrentBytes);
                                serverCurrentBytes = 0;
                                bytesPerFrame = 0;
                                needSkip = false;
                                readlen = 0;
                                Arrays.fill(buffer, (byte) 0);
                            }

                        }
                        // Marks the blocking write so getCurrPcmPlayLengthWithOffset can add the
                        // time spent in it.
                        beforeWrite = true;
                        beforeWriteTS = SystemClock.elapsedRealtime();
                        mAudioTrack.write(buffer, 0, readlen);
                        // if the write returned quickly, sleep for part of the buffer's play time
                        long currTimeStamp = SystemClock.elapsedRealtime();
                        long awaitTime = (long) (currTimeStamp - beforeWriteTS);
                        // Play time of one full buffer in ms. If the write took at most half of
                        // that, the worker sleeps until 78 percent of it has passed. With a
                        // 17640-byte buffer at 176.4 bytes per ms that is 100 ms, so a 10 ms write
                        // is followed by a 68 ms sleep.
                        float latencyTime = (long) (mBufferSizeInBytes / bytesPerMills);
                        if (awaitTime <= 0.5f * latencyTime) {
                            awaitTime = (long) (0.78f * latencyTime) - awaitTime;
                            try {
                                Log.d(TAG, "sleepTime:" + awaitTime);
                                Thread.sleep(awaitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "costTime:" + (SystemClock.elapsedRealtime() - beforeWriteTS));
                        // Counted only after the write; during the write,
                        // getCurrPcmPlayLengthWithOffset estimates the part already sent.
                        currPcmPlayLength += readlen;
                        beforeWrite = false;
                        whileCount += 1;
                    }
                } catch (Exception e) {
                    LogUtils.logError(TAG, "run catch err:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    LogUtils.logDebug(TAG, "finally mAudioTrack==null:" + (mAudioTrack == null) + ";thread==null" + (thread == null));
                    // Any exit from the read loop, including errors and finishExecuteThread
                    // returns, resets the counters and flags.
                    currPcmPlayLength = 0;
                    beforeWrite = false;
                    beforeWriteTS = 0;
                    finishExecuteThread = false;
                }
            }
            // Teardown runs after the object monitor is released, so callers holding the other
            // locks while waiting for that monitor can proceed.
            if (needRelease) {
                // Only the worker still registered in thread tears down, so a stale worker cannot
                // stop a session started after it. The class lock is the one finallyLogic holds.
                synchronized (PlayPcmUtils.class) {
                    if (thread == Thread.currentThread()) {
                        PlayPcmUtils.finallyLogic(false);
                    }
                }
            }
        }
    }
}
