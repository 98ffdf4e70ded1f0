/*
 * Base64-encodes the UTF-8 bytes of the given id on a single line; NO_WRAP keeps out line breaks.
 */
package com;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the chip id read from proc/rid for the "chip" parameter (Base64 of its hex text).
 */
public class ChipEncoder {
    public static String encode(String rid) {
        return Base64.encodeToString(rid.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
