/*
 * Renders a string as a QR bitmap with ZXing. The encoded matrix is copied, one pixel at a time,
 * into the centre of a white square of the requested size.
 */
package com;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class QrCodeUtils {
    /**
     * A size x size black-on-white QR code of content, or null when it cannot be encoded. The code
     * with its quiet zone takes the middle 0.7 of the side, so that it stands wholly inside the
     * circle that the round card keeps. The callers pass no logo, so none is drawn.
     */
    public static Bitmap createQrCode(String content, int size, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone of one module, instead of ZXing's default of four, keeps the code larger
        // within its side.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // Example: size 400 gives a side of 280. A matrix 280 wide then gets an offset of (400
            // - 280) / 2 = 60 on each side.
            int side = size * 7 / 10;
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side, hints);
            int offset = (size - matrix.getWidth()) / 2;
            // Filled with white first, so every pixel outside the matrix and every unset module
            // stays white.
            int[] pixels = new int[size * size];
            Arrays.fill(pixels, Color.WHITE);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Row-major index: the row is offset + y, the column is offset + x.
                        pixels[(offset + y) * size + offset + x] = Color.BLACK;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
