/*
 * Wraps raw PCM audio in a WAVE file. convert reads the PCM file's size, fills a 44-byte
 * little-endian header from the sample rate, channel count and bit depth, and then copies the PCM
 * bytes after it. The put helpers write the header fields low byte first.
 */
package com.teltator.audioedit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PcmToWav {

    /**
     * Writes wavPath as a 44-byte RIFF/WAVE header followed by the bytes of pcmPath.
     */
    public static void convert(String pcmPath, String wavPath, int sampleRate, int channelCount, int bitNumber) {
        long dataSize = new File(pcmPath).length();
        // Bytes per second: for example, 44100 Hz with 2 channels at 16 bits gives 44100*2*16/8 =
        // 176400.
        int byteRate = sampleRate * channelCount * bitNumber / 8;
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes, which is the 36 remaining header
        // bytes plus the data.
        putInt(header, 4, (int) (36 + dataSize));
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channelCount);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        // Block align is the bytes in one frame: 2*16/8 = 4 for 16-bit stereo.
        putShort(header, 32, channelCount * bitNumber / 8);
        putShort(header, 34, bitNumber);
        putText(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        OutputStream out = OutputStreamFactory.openBufferedOutputStream(wavPath);
        if (out == null) {
            return;
        }
        // Making out a resource closes, and so flushes, the WAV stream on every path, including a
        // read error.
        try (InputStream in = new FileInputStream(pcmPath); OutputStream wav = out) {
            wav.write(header);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                wav.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LogUtil.e("PcmToWav convert err:" + e.getMessage());
        }
    }

    private static void putText(byte[] header, int offset, String text) {
        for (int i = 0; i < 4; i++) {
            header[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] header, int offset, int value) {
        putShort(header, offset, value);
        putShort(header, offset + 2, value >> 16);
    }

    private static void putShort(byte[] header, int offset, int value) {
        header[offset] = (byte) value;
        header[offset + 1] = (byte) (value >> 8);
    }
}
