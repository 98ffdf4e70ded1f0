/*
 * Decodes audio files into raw PCM files, and optionally into WAV, by reading samples from track 0
 * with MediaExtractor and feeding them through a MediaCodec decoder in a synchronous buffer loop.
 * One-shot requests run decodeMusicFileToPcm or convertMusicFileToWav, then decodeMusicFile, then
 * decodeSamples. convertMusicFileToPcmByCycle instead repeats decodeMusicFileByCycle and
 * decodeSamplesByCycle over a file that is still arriving, and checks
 * ClientMessenger.receiveRecord between passes. Static maps keyed by output path hold each PCM
 * file's format string, a continue flag that the sample loops poll and stopOtherConvertThreads
 * clears, and the chosen duration. The static decodeFailed flag is set inside the sample loops and
 * read and reset by decodeMusicFile, so every call in the process shares it.
 */
package com.teltator.audioedit.util;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.ConvertCallback;
import com.talriza.wifiplay.controller.PlayController;
import com.talriza.wifiplay.model.FileReceiveRecord;
import com.talriza.wifiplay.utils.ClientMessenger;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Every map and flag below is static, so all conversions share them no matter which instance runs
 * them; the instance itself holds only lock.
 */
@TargetApi(16)

public class DecodeEngine {
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * get an instance.
     */
    private static DecodeEngine instance;
    private static String TAG = "DecodeEngine";
    /**
     * Cleared at the start of each sample loop and set by any codec, extractor or release error in
     * it; decodeMusicFile returns false when it is set and resets it to false.
     */
    private static boolean decodeFailed = false; // 获取解码的音频数据是否失败
    /**
     * The value is "channels:bits:sampleRate:encoding". For example, 2 channels of 16-bit audio at
     * 44100 Hz gives "2:16:44100:" followed by the AudioFormat encoding integer. decodeMusicFile
     * and decodeMusicFileByCycle write it from the track format, and the sample loops overwrite it
     * when the codec reports its real output format. calculateBytesPerMic parses it back.
     */
    public static Map<String, String> pcmConvertParams = new HashMap<String, String>();//音乐文件转换成pcm文件的音频参数
    /**
     * One flag per output PCM path. The sample loops read it on every iteration and stop as soon
     * as it is false or absent, so setting it to false, as stopOtherConvertThreads does, ends a
     * running decode after its current step.
     */
    public static Map<String, Boolean> pcmConvertContinue = new HashMap<>();
    /**
     * Duration in microseconds chosen by decodeMusicFileByCycle for each output PCM path, taken as
     * the largest of the track, metadata and cached durations.
     */
    public static Map<String, Long> pcmDurations = new HashMap<>();

    private DecodeEngine() {

    }

    /**
     * Double-checked lazy creation: the outer null test skips the lock once the instance exists,
     * and the inner test stops two racing threads from both constructing one.
     */
    public static DecodeEngine getInstance() {
        if (instance == null) {
            synchronized (DecodeEngine.class) {
                if (instance == null) {
                    instance = new DecodeEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Guards only stopOtherConvertThreads; the sample loops read the continue flags without taking
     * it.
     */
    private Object lock = new Object();

    /**
     * 根据pcm文件大小及音频参数计算pcm文件的播放时长
     *
     * @param pcmPath pcm文件路径，"/.../.../.../xxx.pcm"
     * @return pcm文件的播放时长，单位为微秒
     */
    private long calculatePcmTime(final String pcmPath) {
        // A file with no recorded format string cannot be converted to a time, so 0 is returned.
        // The same holds for a missing file. This also keeps calculateBytesPerMic from returning 0
        // and being used as a divisor here.
        if (StringUtils.isEmpty(pcmConvertParams.get(pcmPath))) {
            return 0l;
        }
        File file = new File(pcmPath);
        if (!file.exists()) {
            return 0l;
        }
        long dataSize = file.length();//获取pcm文件总长度
        // 获取每微秒字节数
        float bytesPerMic = calculateBytesPerMic(pcmPath);
        LogUtils.logDebug("TestSampleDataSize", "calculatePcmTime bytesPerMic:" + bytesPerMic);
        // Bytes divided by bytes per microsecond gives microseconds. For example, with
        // "2:16:44100:…" bytesPerMic is 0.1764, so a 1,764,000-byte file gives 10,000,000 µs,
        // which is 10 seconds.
        long timeSeconds = (long) (1.0f * dataSize / bytesPerMic);
        return timeSeconds;
    }

    /**
     * 将音乐文件转换为wav文件
     *
     * @param musicFileUrl 传入的音乐文件
     * @param wavFileUrl   得到的Wav文件路径
     */
    public boolean convertMusicFileToWav(final String musicFileUrl,
                                         final String wavFileUrl, final ConvertCallback callback) {
        // The start and end of -1 are clamped by decodeMusicFile to 0 and to the track duration,
        // so the whole file is decoded. The callback is also passed down for progress, and only
        // this method reports success or failure on it.
        boolean ret = decodeMusicFile(musicFileUrl, wavFileUrl, true,
                -1, -1, callback);
        if (callback != null) {
            if (ret) {
                callback.onSuccess();
            } else {
                callback.onFail();
            }
        }
        return ret;
    }

    /**
     * 获取音乐文件的播放时长
     */
    private long gainMusicDuration(String musicUrl) {
        long ret = 0l;
        try {
            // The retriever reports duration in milliseconds as a string. A missing key or a parse
            // or data-source error lands in the catch and leaves the result at 0.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(musicUrl);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Released before parsing, so a NumberFormatException from parseLong still leaves the
            // retriever released.
            mmr.release();
            ret = Long.parseLong(duration);
            LogUtils.logDebug(TAG, "gainMusicDuration result:" + ret);
        } catch (Exception e) {
            LogUtils.logError(TAG, "gainMusicDuration err:" + e.getMessage() + ";musicPath:" + musicUrl);
        }
        return ret;
    }

    /**
     * 将音乐文件转换为pcm文件
     */
    public boolean decodeMusicFileToPcm(final String musicFileUrl,
                                        final String decodeFileUrl, final ConvertCallback callback) {
        Log.e("Jet", "musicFileUrl:" + musicFileUrl + ";decodeFileUrl:" + decodeFileUrl);
        // Same path as the WAV conversion but with encodeAudio false, so the decoded .pcm file is
        // kept and no WAV is written.
        boolean ret = decodeMusicFile(musicFileUrl, decodeFileUrl, false,
                -1, -1, callback);
        if (callback != null) {
            LogUtils.logDebug("getTrackFormatTag", "success:" + ret);
            if (ret) {
                callback.onSuccess();
            } else {
                callback.onFail();
            }
        }
        return ret;
    }

    /**
     * Decodes the whole file repeatedly while it is still being received. Passes alternate between
     * decodeFileUrl and "<name>-another.pcm", so the output of the previous pass is not reopened
     * for writing by the next one. The callback gets onSuccess or onFail once, after the loop.
     */
    public boolean convertMusicFileToPcmByCycle(final String musicFileUrl,
                                                final String decodeFileUrl, final ConvertCallback callback) {
        boolean success = true;
        // decodeFileUrl must contain a '.', or substring(0, -1) throws. For example,
        // "/music/song.pcm" gives "/music/song-another.pcm".
        String pcmAnother = decodeFileUrl.substring(0, decodeFileUrl.lastIndexOf(".")) + "-another.pcm";
        Log.d(TAG, "convertMusicFileToPcmFileByCycle musicFileUrl:" + musicFileUrl + ";decodeFileUrl:" + decodeFileUrl
                + ";pcmAnother:" + pcmAnother);
        // Both alternating paths are marked to continue before any pass starts.
        // checkWhetherNeedCycle always reads the flag of decodeFileUrl, so clearing that one flag
        // ends the cycle.
        pcmConvertContinue.put(decodeFileUrl, true);
        pcmConvertContinue.put(pcmAnother, true);

        // 第一次解码
        String oldPath = decodeFileUrl;
        // A start and end of -1 decode the whole track. The returned pair is the last sample time
        // fed to the codec and the end used, or a negative end marker when the file could not be
        // opened or read.
        long[] decodeRet = decodeMusicFileByCycle(musicFileUrl, oldPath, -1, -1, callback);
        long currentSampleTime = decodeRet[0];
        long endMicroseconds = decodeRet[1];
        long pcmTime = calculatePcmTime(oldPath);//解码出的pcm的总时长
        LogUtils.logDebug(TAG, "convertMusicFileToPcmFileByCycle first currentSampleTime:" + currentSampleTime
                + ";pcmTime:" + pcmTime + ";end:" + endMicroseconds);

        // 解码出错但文件仍在接收中时继续循环
        boolean needCycle;

        // A marker end (-11 to -17) means a setup step failed while the same file was still
        // arriving, so another pass is scheduled without the progress check.
        if(isDecodeError(endMicroseconds)){
            needCycle = true;
        }else {
            //根据条件判断是否需要重新解码
            needCycle = checkWhetherNeedCycle(musicFileUrl, decodeFileUrl, currentSampleTime, endMicroseconds, true);
        }

        // Each pass re-opens the source from the start, because the receiving file has grown since
        // the last pass; a pass never resumes where the previous one stopped.
        while (needCycle) {//循环解码，直到完整解码完成为止
            // 交换pcm文件名
            if (oldPath.equals(decodeFileUrl)) {
                oldPath = pcmAnother;
            } else if (oldPath.equals(pcmAnother)) {
                oldPath = decodeFileUrl;
            }

            //解码
            decodeRet = decodeMusicFileByCycle(musicFileUrl, oldPath, -1, -1, callback);
            currentSampleTime = decodeRet[0];
            endMicroseconds = decodeRet[1];
            pcmTime = calculatePcmTime(oldPath);
            LogUtils.logDebug(TAG, "convertMusicFileToPcmFileByCycle while currentSampleTime:"
                    + currentSampleTime + ";pcmTime:" + pcmTime + ";end:" + endMicroseconds);

            // Only the first check passes firstCheck true, so the single extra pass for a file
            // that finished arriving mid-decode happens at most once; after that, a fully received
            // file ends the loop.
            if(isDecodeError(endMicroseconds)){
                needCycle = true;
            }else {
                //根据条件判断是否需要重新解码
                needCycle = checkWhetherNeedCycle(musicFileUrl, decodeFileUrl, currentSampleTime,
                        endMicroseconds, false);
            }

            // The one-second pause gives the transfer time to add data before the next pass
            // reopens the file; no pause follows the final pass.
            if(needCycle){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {

                }
            }
        }
        // Progress in per mille. For example, 9,960,000 of 10,000,000 µs gives 996, which meets
        // the 995 threshold (99.5%). A pass that could not open the file returns an end of -1,
        // which counts as nothing decoded.
        long decodeProgress = endMicroseconds > 0 ? 1000l * currentSampleTime / endMicroseconds : 0;
        if (decodeProgress < 995) {
            success = false;
        }
        LogUtils.logDebug(TAG, "convertMusicFileToPcmFileByCycle last currentSampleTime:" + currentSampleTime
                + ";end:" + endMicroseconds + ";success:" + success);
        if (callback != null) {
            LogUtils.logDebug(TAG, "convertMusicFileToPcmFileByCycle success:" + success);
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFail();
            }
        }
        return success;
    }

    // 音频转换循环中的条件判断：是否需要重新解码
    private boolean checkWhetherNeedCycle(String musicFileUrl, String decodeFileUrl,
                                          long currentSampleTime, long endMicroseconds, boolean firstCheck) {
        // When pcmVersion is null or 1, the file is treated as segmented and never decoded
        // repeatedly, so the first pass is final.
        boolean isFileSegment = PlayController.pcmVersion == null || PlayController.pcmVersion == 1;
        if (isFileSegment) {
            return false;
        }
        // The flag is read under decodeFileUrl even when the last pass wrote pcmAnother, so
        // stopping the main path stops the whole cycle.
        boolean ifContinue = pcmConvertContinue.get(decodeFileUrl) != null && pcmConvertContinue.get(decodeFileUrl);
        if (!ifContinue) {
            // 当前转码已被停止
            return false;
        }

        // Without a current receive record, nothing is arriving, so further passes could not add
        // data.
        FileReceiveRecord fileReceiveRecord = ClientMessenger.receiveRecord;
        boolean recordExist = fileReceiveRecord != null;
        if (!recordExist) {
            //没有接收记录，停止当前的转码
            return false;
        }

        String currentMusicFileUrl = null;
        try{
            currentMusicFileUrl = fileReceiveRecord.getFilePath();
        }catch(Exception e){
            e.printStackTrace();
        }
        // A receive record for another file means this file is no longer being received, and the
        // cycle ends with what has been decoded.
        boolean sameMusic = musicFileUrl.equals(currentMusicFileUrl);
        if (!sameMusic) {
            //当前接收的文件已经不是原来要转换的文件了，停止当前的转码
            return false;
        }

        // If a getter throws, its value stays -1. With both at -1, or with only fileSize at -1,
        // receiveBytes < fileSize is false, so a failed read counts as not receiving.
        long receiveBytes =  -1l;
        try{
            receiveBytes = fileReceiveRecord.getReceivedBytes();
        }catch(Exception e){
            e.printStackTrace();
        }
        long fileSize = -1l;
        try{
            fileSize = fileReceiveRecord.getFileSize();
        }catch(Exception e){
            e.printStackTrace();
        }

        boolean onReceiving = receiveBytes < fileSize;
        // endMicroseconds is never 0 here: decodeMusicFileByCycle returns either -1, a marker, or
        // an end greater than a start of at least 0. With -1, the quotient is negative, so
        // onConverting is true.
        boolean onConverting = 1000l * currentSampleTime / endMicroseconds < 995;
        boolean needCycle = onReceiving && onConverting;

        LogUtils.logDebug("FileTransferTag", "checkWhetherNeedCycle isFileSegment:" + isFileSegment
                + ";ifContinue:" + ifContinue + ";recordExist:" + recordExist + ";sameMusic:" + sameMusic
                + ";onReceiving:" + onReceiving + ";onConverting:" + onConverting + ";needCycle:" + needCycle);

        // Covers a file that finished arriving while the first pass was running. For example, the
        // first pass opens a half-written file and decodes 5,000,000 of 10,000,000 µs (500 per
        // mille), and by now all bytes are received. onReceiving is false, so needCycle would be
        // false, but one more pass is forced to decode the complete file.
        if(!needCycle && onConverting && !onReceiving && firstCheck){
            LogUtils.logDebug("FileTransferTag", "checkWhetherNeedCycle firstCheck change needCycle-->true");
            needCycle = true;
        }
        return needCycle;
    }

    private float calculateBytesPerMic(String destPath){
        // Returns 0 when the format string or the file is missing, so callers that divide by the
        // result must check these conditions first, as calculatePcmTime does.
        String result = pcmConvertParams.get(destPath);
        if (StringUtils.isEmpty(result)) {
            return 0.0f;
        }
        File file = new File(destPath);
        if (!file.exists()) {
            return 0.0f;
        }
        // Only the first three fields (channels, bits, sample rate) are used; the encoding field
        // is ignored. A non-numeric field throws NumberFormatException to the caller.
        String[] args = result.split(":");
        int numChannel = Integer.parseInt(args[0]);
        int bitNumber = Integer.parseInt(args[1]);
        int sampleRate = Integer.parseInt(args[2]);

        // bitNumber / 8 is integer division: 8 bits gives 1 byte and 16 gives 2. For example,
        // 44100 × 2 × 2 = 176400 bytes per second.
        float bytesPerSec = sampleRate * (bitNumber / 8) * numChannel;
        float bytesPerMic = bytesPerSec / 1000000L;
        return bytesPerMic;
    }

    //分段解码音乐的过程
    private long decodeSamplesByCycle(MediaExtractor mediaExtractor, MediaCodec mediaCodec,
         String filePath, int sampleRate, int channelCount, long startMicroseconds,
         long endMicroseconds, ConvertCallback callback, String musicFileUrl) {
        LogUtils.logDebug("getTrackFormatTag", "getDecodeDataByCycle sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath);

        LogUtils.logDebug(TAG, "getDecodeDataByCycle start");
        ByteBuffer[] codecInputBuffers;
        ByteBuffer[] codecOutputBuffers;
        // Starts at the requested start and then follows the sample time of each input buffer
        // queued; this value is what the method returns, so it measures input fed to the codec,
        // not output written.
        long currentSampleTime = startMicroseconds;
        int loopCount = 0;
        int byteNumber = 0;//每个采样的字节数
        long start = System.currentTimeMillis();
        long last = start;
        // The first progress report comes once more than 50 ms have passed and the progress
        // exceeds 0. After that, the interval becomes 1000 ms.
        long decodeDuration = 50;//转码过程中刷新解码进度的时间间隔
        boolean first = true;
        MediaFormat format = mediaCodec.getOutputFormat();
        // Read from the codec's output format before start. A bit-width of 24 or 32 gives 3 or 4,
        // which the byteNumber > 2 check in the loop treats as failure before any output-format
        // update.
        byteNumber = (format.containsKey("bit-width") ? format.getInteger("bit-width") : 0) / 8;
        try {
            // 解码器开始接受输入
            mediaCodec.start();
        } catch (Exception e) {
            LogUtils.logError(TAG, "getDecodeDataByCycle mediaCodec.start err:" + e.getMessage());
            e.printStackTrace();
            decodeFailed = true;
            return currentSampleTime;
        }

        try {
            // 解码器输入缓冲区
            codecInputBuffers = mediaCodec.getInputBuffers();
            // 解码器输出缓冲区
            codecOutputBuffers = mediaCodec.getOutputBuffers();
        }catch(IllegalStateException e){
            LogUtils.logError("getTrackFormatTag", "getDecodeDataByCycle err" + e.getMessage());
            decodeFailed = true;
            return currentSampleTime;
        }

        try {
            // Track 0 is assumed to be the audio track, as in decodeMusicFileByCycle, which read
            // its format.
            mediaExtractor.selectTrack(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("getTrackFormatTag", "getDecodeDataByCycle err 1:" + e.getMessage());
            decodeFailed = true;
            return currentSampleTime;
        }

        // 等待时间，用于判断是否已经超时
        long kTimeOutUs = 100; // 100us
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        // A null stream is tolerated: decoding still runs and only the writes are skipped.
        BufferedOutputStream bufferedOutputStream = OutputStreamFactory.openBufferedOutputStream(filePath);
        LogUtils.logDebug(TAG, "getDecodeDataByCycle while start");
        LogUtils.logDebug("getTrackFormatTag", "getDecodeDataByCycle while before" +
                " sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath);
        decodeFailed = false;
        LogUtils.logDebug(TAG, "showProgressTime before costTime:" + (System.currentTimeMillis() - start));
        // decodeMusicFileByCycle has just put true for this path, so this branch is normally
        // taken; if stopOtherConvertThreads has since set it to false, the loop exits on its first
        // check.
        if (pcmConvertContinue.get(filePath) != null) {
            LogUtils.logDebug("FileTransferTag", "getDecodeDataByCycle seekTo:" + startMicroseconds);
            currentSampleTime = startMicroseconds;
            while (!sawOutputEOS) {
                // Polled on every iteration, so a stop request through pcmConvertContinue ends the
                // decode after at most one input and one output step.
                Boolean ifContinue = pcmConvertContinue.get(filePath);
                if (ifContinue == null || !ifContinue) {//代表已经有其他转码进程开始了，或者当前的工程已终止，直接退出转码，不再往下走
                    break;
                }

                loopCount++;
                long now = System.currentTimeMillis();
                long deltaProgress = now - last;
                if (deltaProgress > decodeDuration) {
                    // Percent of the end time reached by input, for example 45,000,000 of
                    // 180,000,000 µs gives 25. The start is not subtracted here, unlike in
                    // decodeSamples.
                    int decodeProgress = (int) (100l * currentSampleTime / endMicroseconds);
                    if(decodeProgress > 0){
                        if(first){
                            first = false;
                            decodeDuration = 1000;
                            LogUtils.logDebug(TAG, "showProgressTime execute decodeProgress:"
                                    + decodeProgress + ";costTime:" + deltaProgress + ";notifyDuration:" + decodeDuration);
                        }
                        LogUtils.logDebug("FileTransferTag", "notifyProgress decodeProgress:" + decodeProgress);
                        notifyProgress(callback, decodeProgress);
                    }
                    last = now;
                }

                int inputBufferIndex;
                try {
                    inputBufferIndex = mediaCodec.dequeueInputBuffer(kTimeOutUs);
                } catch (Exception e) {
                    decodeFailed = true;
                    LogUtils.logError("getTrackFormatTag", "mediaCodec.dequeueInputBuffer err");
                    LogUtils.logDebug("FileTransferTag", "break while 2");
                    break;
                }
                try {
                    // One iteration feeds at most one input buffer and drains at most one output
                    // buffer, each waiting 100 µs, so input and output progress together without a
                    // separate thread.
                    if (!sawInputEOS && inputBufferIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufferIndex];
                        int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
                        if (sampleSize < 0) {//输入数据已读完
                            sawInputEOS = true;
                            sampleSize = 0;
                            LogUtils.logDebug("decodeInputEndCount", "decodeInputEnd = true whileCount:" + loopCount);
                        } else {
                            // Taken before advance(), so it is the time of the sample that is
                            // being queued.
                            currentSampleTime = mediaExtractor.getSampleTime();
                        }
                        // Once the extractor runs dry, an empty buffer carrying
                        // BUFFER_FLAG_END_OF_STREAM is queued; sawInputEOS then stops further
                        // input, and the loop keeps draining output until the codec echoes the
                        // flag.
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, currentSampleTime, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!sawInputEOS) {
                            mediaExtractor.advance();
                        }
                    }
                } catch (Exception e) {
                    decodeFailed = true;
                    Log.e("FileTransferTag", "break while 6 err:", new Throwable());
                    Log.e("FileTransferTag", Log.getStackTraceString(new Throwable()));
                    e.printStackTrace();
                    break;
                }

                // 取出解码后的数据
                try {
                    int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, kTimeOutUs);
                    if(outputBufferIndex < 0){//无解码数据
                        LogUtils.logDebug("TestSampleRate", "outputBufferIndex < 0");
                    }
                    if (outputBufferIndex >= 0) {
                        //获取DecoderOutputBuffer
                        ByteBuffer outBuf = codecOutputBuffers[outputBufferIndex];
                        // The bytes are copied out before releaseOutputBuffer, because the codec
                        // may reuse the buffer after release.
                        final byte[] chunk = new byte[info.size];
                        outBuf.get(chunk); // Read the buffer all at once
                        outBuf.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN

                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                        // The end-of-stream flag from the output ends the while loop, even when
                        // this final buffer is empty.
                        sawOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (chunk.length > 0) {
                            if (bufferedOutputStream != null) {
                                // The skip compares the input time, not info.presentationTimeUs.
                                // The continue also skips the end check and the byteNumber check
                                // for this iteration.
                                if (currentSampleTime < startMicroseconds) {
                                    continue;
                                }
                                try {
                                    bufferedOutputStream.write(chunk);
                                } catch (Exception e) {
                                    LogUtils.logError("getTrackFormatTag", "Abnormal output"
                                            + " decompression audio data" + e.getMessage());
                                }
                            }
                        }
                        // Stops once input has passed the end time. Output still inside the codec
                        // at that moment is not drained or written.
                        if (currentSampleTime > endMicroseconds) {
                            LogUtils.logDebug("getTrackFormatTag", "presentationTimeUs > endMicroseconds break"
                                    + " presentationTimeUs:" + currentSampleTime + ";endMicroseconds:"
                                    + endMicroseconds);
                            LogUtils.logDebug("FileTransferTag", "break while 5");
                            break;
                        }
                        // After a data buffer, the loop restarts at once, so the byteNumber check
                        // below runs only on iterations without a data buffer.
                        continue;
                    } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {//format
                        // The codec's actual output format replaces the track values, because
                        // decoders can output a different rate, channel count or sample width than
                        // the container states.
                        MediaFormat oformat = mediaCodec.getOutputFormat();
                        if (oformat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            sampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        if (oformat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            channelCount = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // A missing bit-width gives 0, which is treated as 16-bit; 1 byte maps to
                        // 8-bit and 4 bytes to float encoding.
                        byteNumber = (oformat.containsKey("bit-width") ? oformat.getInteger("bit-width") : 0) / 8;
                        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                        if (byteNumber == 0) {
                            byteNumber = 2;
                            LogUtils.logDebug("ParamFail", "byteNumber 0==>2");
                        } else if (byteNumber == 1) {
                            pcmEncoding = AudioFormat.ENCODING_PCM_8BIT;
                        } else if (byteNumber == 4) {
                            pcmEncoding = AudioFormat.ENCODING_PCM_FLOAT;
                        } else if (byteNumber == 2) {
                            pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                        }
                        // Overwrites the string written by decodeMusicFileByCycle, so
                        // calculateBytesPerMic and later readers of this PCM file see the real
                        // output layout.
                        pcmConvertParams.put(filePath,
                                channelCount + ":" + (byteNumber * 8) + ":"
                                        + sampleRate + ":" + pcmEncoding);
                        LogUtil.e("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED"
                                + " [AudioDecoder]output format has changed to " + mediaCodec.getOutputFormat());
                        LogUtils.logDebug("WatchConvertParams", "outputBufferIndex -2"
                                + " sampleRate:" + sampleRate + ";channelCount:" + channelCount
                                + ";byteNumber:" + byteNumber);
                    } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){//codecOutputBuffers
                        // After this change, later output indexes refer to the new array, so the
                        // cached array has to be replaced before it is indexed again.
                        codecOutputBuffers = mediaCodec.getOutputBuffers();
                        LogUtil.e("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                    }

                    // Output wider than 16 bits, such as float output with byteNumber 4, is not
                    // written; the loop stops and marks the decode failed.
                    if (byteNumber > 2) {
                        decodeFailed = true;
                        LogUtils.logDebug("FileTransferTag", "break while 4");
                        break;
                    }
                }catch(Exception e){
                    decodeFailed = true;
                    Log.e("FileTransferTag", "break while 6 err:", new Throwable());
                    Log.e("FileTransferTag", Log.getStackTraceString(new Throwable()));
                    e.printStackTrace();
                    break;
                }
            }
            LogUtils.logDebug("FileTransferTag", "end while");
        } else {
            LogUtils.logDebug("FileTransferTag", "else pcmConvertContinue.get(decodeFileUrl)==null");
            LogUtils.logError(TAG, "getDecodeDataByCycle decode fail, pcmConvertContinue.get(decodeFileUrl) is null");
        }
        LogUtils.logDebug("getTrackFormatTag", "getDecodeDataByCycle while end"
                + " sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath
                + ";continue:" + pcmConvertContinue.get(filePath));
        LogUtils.logDebug(TAG, "getDecodeDataByCycle while end");
        // The stream is closed on every path that reaches the loop, including a stop request or an
        // error break.
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                LogUtils.logError(TAG, "getDecodeData close bufferedOutputStream trigger exception"
                        + ":" + e.getMessage());
            }
        }

        LogUtils.logDebug("TestSampleRate", "sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath);

        LogUtils.logDebug("FileTransferTag", "notifyProgress decodeProgress 100");
        // Reports the reached fraction rather than a fixed 100, so a stopped or truncated pass
        // reports less, for example 50 for 90,000,000 of 180,000,000 µs.
        notifyProgress(callback, (int) (100l * currentSampleTime / endMicroseconds));

        // This method stops and releases both the codec and the extractor it was given, so callers
        // must not use them after it returns.
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                LogUtils.logError(TAG, "getDecodeDataByCycle err1:" + e.getMessage());
                decodeFailed = true;
            }
        }
        if (mediaExtractor != null) {
            try {
                mediaExtractor.release();
            } catch (Exception e) {
                LogUtils.logError(TAG, "getDecodeDataByCycle err2:" + e.getMessage());
                decodeFailed = true;
            }
        }
        // The returned time is the last input sample time. convertMusicFileToPcmByCycle compares
        // it with the end to judge completeness.
        return currentSampleTime;
    }

    /**
     * Sets the continue flag to false for every tracked path except up to two kept paths, matched
     * ignoring case, and then trims pcmConvertParams through CollectionUtils.retainKeys. Passing
     * no paths, or null, stops all; passing three or more also stops all. For example, passing a
     * path and its "-another.pcm" twin keeps both flags of one cycle conversion. Any exception
     * gives false.
     */
    public boolean stopOtherConvertThreads(String... pcmPaths){
        try {
            synchronized (lock){
                int arraySize = pcmPaths == null ? 0 : pcmPaths.length;
                Set<String> set = pcmConvertContinue.keySet();
                // Every put is for a key that already exists, so it replaces a value without
                // changing the map's structure, and iterating keySet while writing does not trip
                // HashMap's modification check.
                for (String pcmPath : set) {
                    if (arraySize == 0) {
                        pcmConvertContinue.put(pcmPath, false);
                    } else if (arraySize == 1) {
                        if (!pcmPaths[0].equalsIgnoreCase(pcmPath)) {
                            pcmConvertContinue.put(pcmPath, false);
                        }
                    } else if (arraySize == 2) {
                        if (!pcmPaths[0].equalsIgnoreCase(pcmPath)
                                && !pcmPaths[1].equalsIgnoreCase(pcmPath)) {
                            pcmConvertContinue.put(pcmPath, false);
                        }
                    } else {
                        pcmConvertContinue.put(pcmPath, false);
                    }
                }
                if (arraySize > 0) {
                    CollectionUtils.retainKeys(pcmConvertParams, pcmPaths);
                } else {
                    CollectionUtils.retainKeys(pcmConvertParams);
                }
                LogUtils.logDebug(TAG, "stopOtherConvertThreads pcmConvertContinue.size:"
                        + pcmConvertContinue.keySet().size() + ";pcmConvertParams.size:"
                        + pcmConvertParams.keySet().size());
                return true;
            }
        }catch(Exception e){
            LogUtils.logError(TAG, "stopOtherConvertThreads err pcmPaths:" + pcmPaths + ";err:"
                    + e.getMessage());
        }
        return false;
    }

    /**
     * 将音乐文件解码为wav文件或者pcm文件
     *
     * @param musicFileUrl 文件的路径
     * @param decodeFileUrl 解码文件的路径
     * @param encodeAudio    是否执行转换WAV文件的代码
     * @param startMicroseconds    开始截取时间，单位为微秒
     * @param endMicroseconds    截止截取时间，单位为微秒
     */
    private boolean decodeMusicFile(final String musicFileUrl,
                                    final String decodeFileUrl, final boolean encodeAudio, long startMicroseconds, long endMicroseconds,
                                    final ConvertCallback callback) {
        // Tries a path first; if that throws, it retries through a FileDescriptor from a
        // FileInputStream. Only when both fail does the decode return false.
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(musicFileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                FileInputStream inputStream = new FileInputStream(musicFileUrl);
                FileDescriptor fd = inputStream.getFD();
                mediaExtractor.setDataSource(fd);
            } catch (Exception e1) {
                LogUtil.e("decodeMusicFile setDataSource err:" + e1.getMessage());
                LogUtils.logError("getTrackFormatTag", "decodeMusicFile setDataSource err:" + e1.getMessage());
                return false;
            }
        }
        MediaFormat mediaFormat = null;
        try {
            // Track 0 is assumed to be the audio track, and decodeSamples selects the same index.
            mediaFormat = mediaExtractor.getTrackFormat(0);
        }catch(Exception e){
            LogUtils.logError("getTrackFormatTag", "mediaExtractor.getTrackFormat err:" + e.getMessage());
            return false;
        }

        MediaCodec mediaCodec;
        // Defaults of 44100 Hz and 2 channels are used only when the track format lacks those
        // keys.
        int sampleRate = 44100;
        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = 2;
        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long duration = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION))
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        String mime = "";
        if (mediaFormat.containsKey(MediaFormat.KEY_MIME))
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        LogUtils.logDebug(TAG, "decodeMusicFile:" + musicFileUrl + " ,mediaFormat:" + mediaFormat);

        int bitNumber = 0;
        if (mediaFormat.containsKey("bit-width"))
            bitNumber = mediaFormat.getInteger("bit-width");
        // Rejects, before creating a codec, a track whose pcm-encoding constant compares greater
        // than ENCODING_PCM_16BIT or whose bit-width exceeds 16.
        if ((mediaFormat.containsKey("pcm-encoding")
                && mediaFormat.getInteger("pcm-encoding") > AudioFormat.ENCODING_PCM_16BIT) || bitNumber > 16) {
            return false;
        }

        // With no pcm-encoding key, 8-bit width maps to 8-bit encoding and anything else to
        // 16-bit. The key, when present, overrides this choice, and the bit count is then derived
        // from the encoding.
        int pcmEncoding = (bitNumber == 8) ? AudioFormat.ENCODING_PCM_8BIT
                : AudioFormat.ENCODING_PCM_16BIT;
        if (mediaFormat.containsKey("pcm-encoding"))
            pcmEncoding = mediaFormat.getInteger("pcm-encoding");
        LogUtils.logDebug(TAG, "pcmEncoding:" + pcmEncoding);
        // 判断数据位数
        if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            bitNumber = 16;
        } else if (pcmEncoding == AudioFormat.ENCODING_PCM_8BIT) {
            bitNumber = 8;
        }
        LogUtil.i("decodeMusicFile songInfo " +
                "mime:" + mime + ";sampleRate:" + sampleRate
                + ";channels:" + channelCount + ";duration:" + duration);
        // A missing MIME type stays as the empty string and fails this test, as does any non-audio
        // type.
        if (TextUtils.isEmpty(mime)
                || !mime.startsWith("audio/")) {
            LogUtil.e("decodeMusicFile Decoded file is not an audio file! mime:" + mime);
            return false;
        }
        // The MIME is replaced both in the local variable used by createDecoderByType and in the
        // format passed to configure.
        if (mime.equals("audio/ffmpeg")) {
            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
            mediaFormat.setString(MediaFormat.KEY_MIME, mime);
        }

        // A positive track duration is required, because it becomes the default end and the
        // progress divisor in decodeSamples.
        if (duration <= 0) {
            LogUtil.e("decodeMusicFile audio file's duration:" + duration);
            return false;
        }

        LogUtils.logDebug("FileTransferTag", "duration:" + duration + ";start endMicroseconds:" + endMicroseconds);
        // Clamps the range. For example, start -1 and end -1 on a 180,000,000 µs track give 0 to
        // 180,000,000; an end of 200,000,000 is cut to 180,000,000. An empty range returns false.
        startMicroseconds = Math.max(startMicroseconds, 0);
        endMicroseconds = endMicroseconds < 0 ? duration : endMicroseconds;
        endMicroseconds = Math.min(endMicroseconds, duration);
        LogUtils.logDebug("FileTransferTag", "duration:" + duration + ";end endMicroseconds:" + endMicroseconds);
        if (startMicroseconds >= endMicroseconds) {
            return false;
        }
        try {
            // createDecoderByType and configure both throw on an unsupported MIME or format, and
            // this is reported as failure before any output file is opened.
            mediaCodec = MediaCodec.createDecoderByType(mime);
            mediaCodec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            LogUtil.e("decodeMusicFile MediaCodec configure trigger exception");
            return false;
        }
        // pcm格式的文件路径
        String actualDecodeFileUrl = decodeFileUrl.substring(0,
                decodeFileUrl.lastIndexOf(".")) + ".pcm";
        // wav格式的文件路径
        String wavFileUrl = decodeFileUrl.substring(0,
                decodeFileUrl.lastIndexOf(".")) + ".wav";
        LogUtils.logDebug("decodeMusicFile", "musicFileUrl:" + musicFileUrl
                + ";channelCount:" + channelCount + ";bitNumber:" + bitNumber
                + ";sampleRate:" + sampleRate + ";pcmEncoding:" + pcmEncoding + ";mime:" + mime);
        // The output is always the ".pcm" sibling of decodeFileUrl. For example, "/x/song.wav"
        // gives "/x/song.pcm", and the WAV path is "/x/song.wav". Format and continue flag are
        // recorded under that .pcm path before decoding starts.
        pcmConvertParams.put(actualDecodeFileUrl, channelCount + ":"
                + bitNumber + ":" + sampleRate + ":" + pcmEncoding);
        pcmConvertContinue.put(actualDecodeFileUrl, true);
        LogUtils.logDebug("decodeMusicFile", "getDecodeData" + " sampleRate:" + sampleRate + ";channelCount:" + channelCount);
        // The call is synchronous and returns only after decoding has ended and the codec and
        // extractor have been released; the outcome is signalled through decodeFailed.
        decodeSamples(mediaExtractor, mediaCodec, actualDecodeFileUrl, sampleRate,
                channelCount, startMicroseconds, endMicroseconds, callback, musicFileUrl);
        // Reset here so the next decode starts clean. Because the flag is static, a failure in any
        // concurrent loop is also visible to this check.
        if (decodeFailed) {
            Log.d(TAG, "-->mGetDecodeDataFail");
            decodeFailed = false;
            return false;
        }
        // The WAV is built from the fully written PCM using the track-derived rate, channels and
        // bit count, and the intermediate PCM is then deleted.
        if (encodeAudio) {
            writeWavFile(actualDecodeFileUrl, wavFileUrl,
                    sampleRate, channelCount, bitNumber);
            File file = new File(actualDecodeFileUrl);
            file.delete();
        }
        return true;
    }

    //检测当前音频下文件是否正在下载中，仅在解码失败的情况下调用
    private boolean checkWhetherOnReceiving(String musicFileUrl, String decodeFileUrl){
        // The same receive-record tests as checkWhetherNeedCycle, without the progress test. It
        // decides whether a failed setup step in decodeMusicFileByCycle should be retried.
        boolean isFileSegment = PlayController.pcmVersion == null || PlayController.pcmVersion == 1;
        if(isFileSegment){
            LogUtils.logDebug(TAG, "checkWhetherOnReceiving return false:!isFileSegment. musicFileUrl:" + musicFileUrl
                    + ";decodeFileUrl:" + decodeFileUrl);
            return false;
        }
        // Any failed read below leaves the result false, for the same -1 reasons as in
        // checkWhetherNeedCycle.
        FileReceiveRecord fileReceiveRecord = ClientMessenger.receiveRecord;
        boolean recordExist = fileReceiveRecord != null;
        if(!recordExist){
            return false;
        }
        String currentMusicFileUrl = null;
        try{
            currentMusicFileUrl = fileReceiveRecord.getFilePath();
        }catch(Exception e){
            e.printStackTrace();
        }
        boolean sameMusic = musicFileUrl.equals(currentMusicFileUrl);
        if(!sameMusic){
            return false;
        }
        long receiveBytes =  -1l;
        try{
            receiveBytes = fileReceiveRecord.getReceivedBytes();
        }catch(Exception e){
            e.printStackTrace();
        }
        long fileSize = -1l;
        try{
            fileSize = fileReceiveRecord.getFileSize();
        }catch(Exception e){
            e.printStackTrace();
        }
        // True only while fewer bytes have been received than the recorded file size.
        boolean onReceiving = receiveBytes < fileSize;
        return onReceiving;
    }

    /**
     * 分段将音乐文件解码为pcm文件
     *
     * @param musicFileUrl 文件的路径
     * @param decodeFileUrl 解码文件的路径
     * @param startMicroseconds    开始截取时间，单位为微秒
     * @param endMicroseconds    截止截取时间，单位为微秒
     */
    private long[] decodeMusicFileByCycle(final String musicFileUrl,
              final String decodeFileUrl, long startMicroseconds, long endMicroseconds,
              final ConvertCallback callback) {
        // Index 0 is the last sample time fed to the codec, and index 1 is the end time. Both stay
        // -1 when a setup step fails while the file is not being received, so the caller sees no
        // decode error and no progress.
        long ret[] = new long[]{-1, -1};

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(musicFileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                FileInputStream inputStream = new FileInputStream(musicFileUrl);
                FileDescriptor fd = inputStream.getFD();
                mediaExtractor.setDataSource(fd);
            } catch (Exception e1) {
                // A file that cannot be opened yet may simply be incomplete, so while it is still
                // arriving, a distinct negative marker (-11 to -17 across these steps) tells
                // isDecodeError to schedule another pass.
                boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
                LogUtils.logError("", "decodeMusicFileByCycle setDataSource err:"
                        + e1.getMessage() + ";onReceiving:" + onReceiving);
                if(onReceiving) {
                    ret[1] = -11;
                }
                return ret;
            }
        }

        MediaFormat mediaFormat = null;
        try {
            mediaFormat = mediaExtractor.getTrackFormat(0);
        }catch(Exception e){
            boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
            LogUtils.logError("", "decodeMusicFileByCycle mediaExtractor.getTrackFormat err:" + e.getMessage()
                    + ";onReceiving:" + onReceiving);
            if(onReceiving) {
                ret[1] = -12;
            }
            return ret;
        }

        MediaCodec mediaCodec;
        // Defaults of 44100 Hz and 2 channels are used only when the track format lacks those
        // keys.
        int sampleRate = 44100;
        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = 2;
        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long duration = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION))
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        String mime = "";
        if (mediaFormat.containsKey(MediaFormat.KEY_MIME))
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        LogUtils.logDebug("", "decodeMusicFileByCycle:" + musicFileUrl + " ,mediaFormat:" + mediaFormat);

        int bitNumber = 0;
        if (mediaFormat.containsKey("bit-width"))
            bitNumber = mediaFormat.getInteger("bit-width");
        // Same width and encoding limit as decodeMusicFile, but a rejection during reception
        // becomes a retryable marker instead of a final failure.
        if ((mediaFormat.containsKey("pcm-encoding")
                && mediaFormat.getInteger("pcm-encoding") > AudioFormat.ENCODING_PCM_16BIT) || bitNumber > 16) {
            boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
            LogUtils.logDebug("", "decodeMusicFileByCycle return 1-mediaFormat. onReceiving:" + onReceiving);
            if(onReceiving) {
                ret[1] = -13;
            }
            return ret;
        }

        int pcmEncoding = (bitNumber == 8) ? AudioFormat.ENCODING_PCM_8BIT
                : AudioFormat.ENCODING_PCM_16BIT;
        if (mediaFormat.containsKey("pcm-encoding"))
            pcmEncoding = mediaFormat.getInteger("pcm-encoding");
        LogUtils.logDebug("", "pcmEncoding:" + pcmEncoding);
        // 判断数据位数
        if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            bitNumber = 16;
        } else if (pcmEncoding == AudioFormat.ENCODING_PCM_8BIT) {
            bitNumber = 8;
        }
        LogUtil.i("decodeMusicFile songInfo " +
                "mime:" + mime + ";sampleRate:" + sampleRate
                + ";channels:" + channelCount + ";duration:" + duration);
        if (TextUtils.isEmpty(mime)
                || !mime.startsWith("audio/")) {
            LogUtils.logError("", "decodeMusicFileByCycle Decoded file is not an audio file! mime:" + mime);
            boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
            LogUtils.logDebug("", "decodeMusicFileByCycle return 2-mime. mime:" + mime + ";onReceiving:" + onReceiving);
            if(onReceiving) {
                ret[1] = -14;
            }
            return ret;
        }
        if (mime.equals("audio/ffmpeg")) {
            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
            mediaFormat.setString(MediaFormat.KEY_MIME, mime);
        }

        // 取音轨时长、元数据时长及缓存时长中的最大值
        long musicDuration = gainMusicDuration(musicFileUrl) * 1000;
        // PlayController.instance must be non-null here, and a present key must map to a non-null
        // value, because the value is unboxed. Like the metadata value, it is scaled by 1000 into
        // microseconds.
        if(PlayController.instance.cachedLengths.containsKey(musicFileUrl)){
            long cacheDuration = PlayController.instance.cachedLengths.get(musicFileUrl) * 1000;
            musicDuration = Math.max(musicDuration, cacheDuration);
        }
        // The largest duration wins. For example, a track header reporting 0 on a partial file
        // with 240,000 ms in the metadata gives 240,000,000 µs. This way, a partly received file
        // still has an end that covers the whole song.
        duration = Math.max(duration, musicDuration);

        // Only if all three sources yield nothing positive does this step fail.
        if (duration <= 0) {
            LogUtils.logError("", "decodeMusicFileByCycle audio file's duration:" + duration);
            boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
            LogUtils.logDebug("", "decodeMusicFileByCycle return 3-duration. duration:" + duration + ";onReceiving:" + onReceiving);
            if(onReceiving) {
                ret[1] = -15;
            }
            return ret;
        }

        LogUtils.logDebug("FileTransferTag", "decodeMusicFileByCycle start duration:" + duration + ";startMicroseconds:" + startMicroseconds + ";endMicroseconds:" + endMicroseconds);
        // Same clamping as decodeMusicFile: the -1 arguments from the caller give 0 to the full
        // chosen duration.
        startMicroseconds = Math.max(startMicroseconds, 0);
        endMicroseconds = endMicroseconds < 0 ? duration : endMicroseconds;
        endMicroseconds = Math.min(endMicroseconds, duration);
        LogUtils.logDebug("FileTransferTag", "decodeMusicFileByCycle end duration:" + duration + ";startMicroseconds:" + startMicroseconds + ";endMicroseconds:" + endMicroseconds + ";musicPath:" + musicFileUrl);
        if (startMicroseconds >= endMicroseconds) {
            boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
            LogUtils.logDebug("", "decodeMusicFileByCycle return 4-startAfterEnd. start:" + startMicroseconds + ";end:" + endMicroseconds + ";onReceiving:" + onReceiving);
            if(onReceiving) {
                ret[1] = -16;
            }
            return ret;
        }
        // Set before creating the codec, so a configure failure while not receiving returns the
        // real range with a time equal to the start, which counts as 0 progress.
        ret[0] = startMicroseconds;
        ret[1] = endMicroseconds;
        try {
            mediaCodec = MediaCodec.createDecoderByType(mime);
            mediaCodec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            LogUtils.logError("FileTransferTag", "decodeMusicFileByCycle MediaCodec configure trigger exception");
            boolean onReceiving = checkWhetherOnReceiving(musicFileUrl, decodeFileUrl);
            LogUtils.logDebug("", "decodeMusicFileByCycle return mediaCodec.configure err:" + e.getMessage() + ";onReceiving:" + onReceiving);
            if(onReceiving) {
                ret[1] = -17;
            }
            return ret;
        }
        // pcm格式的文件路径
        String actualDecodeFileUrl = decodeFileUrl.substring(0,
                decodeFileUrl.lastIndexOf(".")) + ".pcm";
        LogUtils.logDebug("decodeMusicFile", "musicFileUrl:" + musicFileUrl
                + ";channelCount:" + channelCount + ";bitNumber:" + bitNumber
                + ";sampleRate:" + sampleRate + ";pcmEncoding:" + pcmEncoding + ";mime:" + mime);
        // Format and continue flag are stored under the ".pcm" form of decodeFileUrl. The cycle
        // caller passes paths ending in ".pcm", so these keys match the flags it set.
        pcmConvertParams.put(actualDecodeFileUrl, channelCount + ":"
                + bitNumber + ":" + sampleRate + ":" + pcmEncoding);
        pcmConvertContinue.put(actualDecodeFileUrl, true);
        LogUtils.logDebug("decodeMusicFile", "getDecodeData" + " sampleRate:" + sampleRate + ";channelCount:" + channelCount);
        // Stored just before decoding, so the entry exists whenever a decode of this path has
        // begun.
        pcmDurations.put(actualDecodeFileUrl, duration);
        // Blocks until the loop ends by end of stream, a time past the end, a stop flag or an
        // error; the decoder then releases the codec and extractor.
        long currentSampleTime = decodeSamplesByCycle(mediaExtractor, mediaCodec, actualDecodeFileUrl, sampleRate,
                channelCount, startMicroseconds, endMicroseconds, callback, musicFileUrl);

        LogUtils.logDebug("FileTransferTag", "decodeMusicFileByCycle currentSampleTime:" + currentSampleTime);

        // Only the time is replaced. The end stays as clamped above, so the caller computes
        // progress from the two.
        ret[0] = currentSampleTime;
        return ret;
    }

    /**
     * Parameters are passed in the order PcmToWav.convert expects; sampleTate carries the sample
     * rate.
     */
    private void writeWavFile(String sourcePcmFilePath, String destWavFile,
                              int sampleTate, int channelCount, int bitNumber) {
        PcmToWav.convert(sourcePcmFilePath, destWavFile, sampleTate, channelCount, bitNumber);
    }

    /**
     * 解码音频数据并写入pcm文件
     */
    private void decodeSamples(MediaExtractor mediaExtractor, MediaCodec mediaCodec,
         String filePath, int sampleRate, int channelCount, long startMicroseconds,
         long endMicroseconds, ConvertCallback callback, String musicFileUrl) {
        LogUtils.logDebug("getTrackFormatTag", "getDecodeData sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath);

        LogUtils.logDebug(TAG, "getDecodeData start");
        ByteBuffer[] codecInputBuffers;
        ByteBuffer[] codecOutputBuffers;
        // Starts at 0 rather than at the requested start, and follows the sample time of each
        // queued input buffer.
        long presentationTimeUs = 0;    //当前输入数据的时间戳
        int loopCount = 0;
        int byteNumber = 0;
        long start = System.currentTimeMillis();
        long last = start;
        long decodeDuration = 50;
        boolean first = true;
        // Read before start. A bit-width above 16 makes byteNumber exceed 2 and fails the decode
        // on the first iteration without a data buffer, unless an output-format update lowers it.
        MediaFormat format = mediaCodec.getOutputFormat();
        byteNumber = (format.containsKey("bit-width") ? format.getInteger("bit-width") : 0) / 8;
        try {
            // 解码器开始接受输入
            mediaCodec.start();
        } catch (Exception e) {
            LogUtils.logError(TAG, "getDecodeData mediaCodec.start err:" + e.getMessage());
            e.printStackTrace();
            decodeFailed = true;
            return;
        }

        try {
            // 解码器输入缓冲区
            codecInputBuffers = mediaCodec.getInputBuffers();
            // 解码器输出缓冲区
            codecOutputBuffers = mediaCodec.getOutputBuffers();
        }catch(IllegalStateException e){
            LogUtils.logError("getTrackFormatTag", "getDecodeData err" + e.getMessage());
            decodeFailed = true;
            return;
        }

        try {
            mediaExtractor.selectTrack(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("getTrackFormatTag", "getDecodeData err 1:" + e.getMessage());
            decodeFailed = true;
            return;
        }

        // 等待时间，用于判断是否已经超时
        long kTimeOutUs = 100; // 100us
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        BufferedOutputStream bufferedOutputStream = OutputStreamFactory.openBufferedOutputStream(filePath);
        LogUtils.logDebug(TAG, "getDecodeData while start");
        LogUtils.logDebug("getTrackFormatTag", "getDecodeData while before" +
                " sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath);
        decodeFailed = false;
        LogUtils.logDebug(TAG, "showProgressTime before costTime:" + (System.currentTimeMillis() - start));
        // decodeMusicFile has just put true for this path, so the loop normally runs. A stop
        // request already in place makes it exit at once.
        if (pcmConvertContinue.get(filePath) != null) {
            while (!sawOutputEOS) {
                Boolean ifContinue = pcmConvertContinue.get(filePath);
                if(ifContinue == null || !ifContinue){//代表已经有其他转码进程开始了，或者当前的工程已终止，直接退出转码，不再往下走
                    break;
                }

                loopCount++;
                long now = System.currentTimeMillis();
                long deltaProgress = now - last;
                if (deltaProgress > decodeDuration) {
                    // Progress in percent measured from the start but divided by the end. For
                    // example, start 0, end 200,000,000 and a sample at 50,000,000 gives 25.
                    int decodeProgress = (int) (100l * (presentationTimeUs - startMicroseconds)
                            / endMicroseconds);
                    if(decodeProgress > 0){
                        if(first){
                            first = false;
                            decodeDuration = 1000;
                            LogUtils.logDebug(TAG, "showProgressTime execute decodeProgress:"
                                    + decodeProgress + ";costTime:" + deltaProgress + ";notifyDuration:" + decodeDuration);
                        }
                        LogUtils.logDebug("FileTransferTag", "notifyProgress decodeProgress:" + decodeProgress);
                        notifyProgress(callback, decodeProgress);
                    }
                    last = now;
                }

                int inputBufferIndex;
                try {
                    inputBufferIndex = mediaCodec.dequeueInputBuffer(kTimeOutUs);
                } catch (Exception e) {
                    decodeFailed = true;
                    LogUtils.logError("getTrackFormatTag", "mediaCodec.dequeueInputBuffer err");
                    LogUtils.logDebug("FileTransferTag", "break while 2");
                    break;
                }
                try {
                    if (!sawInputEOS && inputBufferIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufferIndex];
                        int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
                        if (sampleSize < 0) {//输入数据已读完
                            sawInputEOS = true;
                            sampleSize = 0;
                            LogUtils.logDebug("decodeInputEndCount", "decodeInputEnd = true whileCount:" + loopCount);
                        } else {
                            // Taken before advance(), so it is the time of the sample being
                            // queued, and the end and start checks below compare against it.
                            presentationTimeUs = mediaExtractor.getSampleTime();
                        }
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!sawInputEOS) {
                            mediaExtractor.advance();
                        }
                    }
                } catch (Exception e) {
                    decodeFailed = true;
                    LogUtils.logError("getTrackFormatTag", "getDecodeData err 2:" + e.getMessage());
                    e.printStackTrace();
                    break;
                }

                // 取出解码后的数据
                try {
                    int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, kTimeOutUs);
                    if(outputBufferIndex < 0){
                        LogUtils.logDebug("TestSampleRate", "outputBufferIndex < 0");
                    }
                    if (outputBufferIndex >= 0) {
                        //获取DecoderOutputBuffer
                        ByteBuffer outBuf = codecOutputBuffers[outputBufferIndex];
                        byte[] chunk = new byte[info.size];
                        outBuf.get(chunk); // Read the buffer all at once
                        outBuf.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN

                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false); // 通知buffer已经被read/render

                        sawOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (chunk.length > 0) {
                            if (bufferedOutputStream != null) {
                                // With a start of 0, as decodeMusicFile passes when called with
                                // -1, only a negative sample time would skip a chunk. The continue
                                // also bypasses the end check.
                                if (presentationTimeUs < startMicroseconds) {
                                    continue;
                                }
                                try {
                                    bufferedOutputStream.write(chunk);
                                } catch (Exception e) {
                                    LogUtils.logError("getTrackFormatTag", "Abnormal output"
                                            + " decompression audio data" + e.getMessage());
                                }
                            }
                        }
                        // Ends the loop once input passes the end time, even before end of stream.
                        // Output still inside the codec is dropped.
                        if (presentationTimeUs > endMicroseconds) {
                            LogUtils.logDebug("getTrackFormatTag", "presentationTimeUs > endMicroseconds break"
                                    + " presentationTimeUs:" + presentationTimeUs + ";endMicroseconds:"
                                    + endMicroseconds);
                            LogUtils.logDebug("FileTransferTag", "break while 5");
                            break;
                        }
                        continue;
                    } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {//format
                        MediaFormat oformat = mediaCodec.getOutputFormat();
                        if (oformat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            sampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        if (oformat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            channelCount = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // A missing bit-width gives 0, treated as 16-bit; 1 byte maps to 8-bit and
                        // 4 bytes to float, and float then fails the byteNumber check below.
                        byteNumber = (oformat.containsKey("bit-width") ? oformat.getInteger("bit-width") : 0) / 8;
                        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                        if(byteNumber == 0){
                            byteNumber = 2;
                            LogUtils.logDebug("ParamFail", "byteNumber 0==>2");
                        }else if (byteNumber == 1) {
                            pcmEncoding = AudioFormat.ENCODING_PCM_8BIT;
                        } else if (byteNumber == 4) {
                            pcmEncoding = AudioFormat.ENCODING_PCM_FLOAT;
                        } else if(byteNumber == 2){
                            pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                        }
                        // Replaces the format string written by decodeMusicFile with the codec's
                        // real output layout under the same PCM path.
                        pcmConvertParams.put(filePath,
                                channelCount + ":" + (byteNumber * 8) + ":"
                                        + sampleRate + ":" + pcmEncoding);
                        LogUtil.e("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED"
                                + " [AudioDecoder]output format has changed to " + mediaCodec.getOutputFormat());
                        LogUtils.logDebug("WatchConvertParams", "outputBufferIndex -2"
                                + " sampleRate:" + sampleRate + ";channelCount:" + channelCount
                                + ";byteNumber:" + byteNumber);
                    } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){//codecOutputBuffers
                        codecOutputBuffers = mediaCodec.getOutputBuffers();
                        LogUtil.e("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                    }

                    // Runs only on iterations without a data buffer, because those iterations
                    // continue earlier. Any width above 2 bytes stops the loop and marks the
                    // decode failed.
                    if (byteNumber > 2) {
                        decodeFailed = true;
                        LogUtils.logDebug("FileTransferTag", "break while 4");
                        break;
                    }
                }catch(Exception e){
                    decodeFailed = true;
                    LogUtils.logError("getTrackFormatTag", "getDecodeData err 2:" + e.getMessage());
                    e.printStackTrace();
                    break;
                }
            }
            LogUtils.logDebug("FileTransferTag", "end while");
        } else {
            LogUtils.logDebug("FileTransferTag", "else pcmConvertContinue.get(decodeFileUrl)==null");
            LogUtils.logError(TAG, "getDecodeData decode fail, pcmConvertContinue.get(decodeFileUrl) is null");
        }
        LogUtils.logDebug("getTrackFormatTag", "getDecodeData while end"
                + " sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath
                + ";continue:" + pcmConvertContinue.get(filePath));
        LogUtils.logDebug(TAG, "getDecodeData while end");
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                LogUtils.logError(TAG, "getDecodeData close bufferedOutputStream trigger exception"
                        + ":" + e.getMessage());
            }
        }

        LogUtils.logDebug("TestSampleRate", "sampleRate:" + sampleRate + ";decodeFileUrl:" + filePath);

        LogUtils.logDebug("FileTransferTag", "notifyProgress decodeProgress 100");
        // Always reports 100 here, even after a stop request or error break. Callers learn about
        // failure only through decodeFailed and the return value of decodeMusicFile.
        notifyProgress(callback, 100);//转码的百分比
        // Any stop or release error also sets decodeFailed, so decodeMusicFile returns false even
        // if all samples were written.
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                LogUtils.logError(TAG, "getDecodeData err1:" + e.getMessage());
                decodeFailed = true;
            }
        }
        if (mediaExtractor != null) {
            try {
                mediaExtractor.release();
            } catch (Exception e) {
                LogUtils.logError(TAG, "getDecodeData err2:" + e.getMessage());
                decodeFailed = true;
            }
        }
    }

    /**
     * A null callback is allowed everywhere in this class, and progress is then simply dropped.
     */
    private void notifyProgress(ConvertCallback callback, int decodeProgress){
        if(callback != null){
            callback.onProgress(decodeProgress);
        }
    }

    /**
     * True only for the seven markers decodeMusicFileByCycle sets when a setup step fails while
     * the same file is still being received. -1 and real end times give false.
     */
    private boolean isDecodeError(long endMicroseconds){
        if(endMicroseconds == -11 || endMicroseconds == -12 || endMicroseconds == -13
                || endMicroseconds == -14 || endMicroseconds == -15 || endMicroseconds == -16
                || endMicroseconds == -17){
            return true;
        }
        return false;
    }
}
