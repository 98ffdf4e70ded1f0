/*
 * Appends a GS1 "(01)" GTIN to decoded text. It writes a fixed leading 9, then twelve digits read
 * as four 10-bit numeric fields from the bit array, then a mod-10 check digit over those thirteen
 * digits.
 */
package com.google.zxing.oned.rss.expanded.decoders;

import com.google.zxing.common.BitArray;

abstract class BarcodeBuilder extends AbstractExpandedDecoder {
    BarcodeBuilder(BitArray information) {
        super(information);
    }

    // Mod-10 check digit over the 13 digits starting at the given offset.
    private static void appendCheckDigit(StringBuilder stringBuilder, int start) {
        int sumVal = 0;
        for (int i = 0; i < 13; i++) {
            int digit = stringBuilder.charAt(i + start) - 48;
            // Digits at even offsets get weight 3 and odd offsets weight 1, counted from the start
            // offset.
            if ((i & 1) == 0) {
                digit *= 3;
            }
            sumVal += digit;
        }
        // E.g. a sum of 57 gives 3, and a sum of 60 gives 10, which becomes 0.
        sumVal = 10 - (sumVal % 10);
        if (sumVal == 10) {
            sumVal = 0;
        }
        stringBuilder.append(sumVal);
    }

    final void appendGtin(StringBuilder stringBuilder, int position) {
        stringBuilder.append("(01)");
        // The offset is taken before the '9' is appended, so the checksum covers the '9' plus
        // twelve group digits, 13 in all.
        int length = stringBuilder.length();
        stringBuilder.append('9');
        appendDigitGroups(stringBuilder, position, length);
    }

    // Appends four zero-padded three-digit groups read from 10-bit fields.
    final void appendDigitGroups(StringBuilder stringBuilder, int position, int checkStart) {
        for (int group = 0; group < 4; group++) {
            int value = getGeneralDecoder().extractNumericValueFromBitArray((group * 10) + position, 10);
            // Padding to three digits: 7 becomes "007" and 42 becomes "042".
            if (value / 100 == 0) {
                stringBuilder.append('0');
            }
            if (value / 10 == 0) {
                stringBuilder.append('0');
            }
            stringBuilder.append(value);
        }
        appendCheckDigit(stringBuilder, checkStart);
    }
}
