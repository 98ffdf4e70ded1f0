/*
 * Hashes a file's contents by streaming it through a MessageDigest in 2 KB chunks, giving MD5 as
 * lowercase hex and SHA-256 as uppercase hex. Both methods return null on any failure, such as a
 * null, missing or unreadable file. The SHA-256 path also logs how long hashing took.
 */
package com.talriza.wifiplay.utils;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    public static String getMd5(File file) {
        InputStream inputStream = null;
        try {
            byte[] buffer = new byte[2 * 1024];
            inputStream = new FileInputStream(file);
            MessageDigest instance = MessageDigest.getInstance("MD5");
            int numToRead = -1;
            // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while ((numToRead = inputStream.read(buffer)) > 0) {
                instance.update(buffer, 0, numToRead);
            }
            inputStream.close();
            return bytesToHex(instance.digest());
        } catch (Exception e) {
            return null;
        } finally {
            // This close matters on the exception path; after a successful read the stream was
            // already closed above.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String bytesToHex(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0 to 255, and values below 16 get a leading zero
            // so each byte gives two digits: 0x0A yields "0a", so an MD5 digest yields 32
            // characters.
            int i = b & 0xFF;
            if (i < 0x10) sb.append("0");
            String str = Integer.toHexString(i);
            sb.append(str);
        }
        return sb.toString();
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static String bytesToHexChars(byte[] bytes) {
        //参数由验证
        if (bytes == null)
            return "";
        //长度由验证
        int len = bytes.length;
        if (len <= 0)
            return "";
        //生成原始的资源长度的hex表示的字符串
        char[] chars = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            // The shift keeps the sign bit, so the mask is needed: byte 0xAB is -85, shifts to -6,
            // masks to 10 and maps to 'A', then the low nibble maps to 'B'.
            chars[j++] = HEX_DIGITS[bytes[i] >> 4 & 0x0f];
            chars[j++] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * 获取sha256对象
     */
    public static String getSha256(File file) {
        String tag = "FileHashUtils";
        InputStream inputStream = null;
        long start = SystemClock.elapsedRealtime();
        try {
            byte[] buffer = new byte[2 * 1024];
            inputStream = new FileInputStream(file);
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            int numToRead = -1;
            while ((numToRead = inputStream.read(buffer)) > 0) {
                instance.update(buffer, 0, numToRead);
            }
            inputStream.close();
            // The 32-byte digest becomes 64 uppercase characters, unlike the lowercase MD5 string.
            String sha256 = bytesToHexChars(instance.digest());
            LogUtils.logDebug(tag, "getSHA-256 cost:" + (SystemClock.elapsedRealtime() - start) + "ms; SHA-256:" + sha256);
            return sha256;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
