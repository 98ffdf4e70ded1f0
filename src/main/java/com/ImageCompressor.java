/*
 * Holds image compression settings and passes them, with a file Uri, to
 * ImageUtils.saveScaledImage, which writes into a "YoPartyCompress" folder under the app cache
 * dir. getInstance returns one shared compressor with the defaults. Builder instead makes a
 * separate instance whose bounds and quality can be overridden before build.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * 图片压缩类
 **/
public class ImageCompressor {

    private String cachePath;
    private String fileName;
    private String fileSuffix;

    private Context context;
    /**
     * Default bounds in pixels, passed on as maxWidth and maxHeight. Quality 80 is the 0–100 value
     * given together with the JPEG format.
     */
    private float maxWidth = 720.0f;
    private float maxHeight = 960.0f;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;
    private int quality = 80;

    private static volatile ImageCompressor instance = null;

    private ImageCompressor(Context context) {
        this.context = context;
        cachePath = context.getCacheDir().getPath() + File.separator + "YoPartyCompress";
    }

    /**
     * Only the first caller's context is kept; contexts passed after the instance exists are
     * ignored.
     */
    public static ImageCompressor getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageCompressor.class) {
                if (instance == null) {
                    instance = new ImageCompressor(context);
                }
            }
        }
        return instance;
    }

    public String getCachePath() {
        return cachePath;
    }

    public File compress(File imageFile) {
        return ImageUtils.saveScaledImage(context, Uri.fromFile(imageFile), maxWidth, maxHeight, format, config, quality, cachePath, fileName, fileSuffix);
    }

    public static class Builder {
        private ImageCompressor compressor;

        /**
         * Constructs a fresh compressor rather than touching the shared one, so builder settings
         * never change what getInstance returns.
         */
        public Builder(Context context) {
            compressor = new ImageCompressor(context);
        }

        public Builder setMaxHeight(float maxHeight) {
            compressor.maxHeight = maxHeight;
            return this;
        }

        public Builder setMaxWidth(float maxWidth) {
            compressor.maxWidth = maxWidth;
            return this;
        }

        public Builder setQuality(int quality) {
            compressor.quality = quality;
            return this;
        }

        public ImageCompressor build() {
            return compressor;
        }
    }
}
