/*
 * Turns a byte array into hex text exactly twice its length.
 */
package com;

/**
 * Bytes as lower-case hex, two digits a byte.
 */
public class ByteConverter {
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift removes sign extension, so byte -1 (0xff) gives "ff" and not
            // a negative digit.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
