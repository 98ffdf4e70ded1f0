/*
 * Loads an image by Uri as a Bitmap shrunk to fit a maximum width and height, and can write that
 * bitmap to a file. decodeScaledBitmap resolves the Uri to a file path through UriUtils and reads
 * only the image bounds. It computes a target size that keeps the aspect ratio, decodes with a
 * sample size from calculateInSampleSize, draws the result onto a bitmap of exactly the target
 * size and rotates it by the EXIF orientation tag. saveScaledImage builds the output path with
 * buildOutputPath, runs that decode and compresses the result into the file.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Returns null when the image cannot be decoded at all. Images already inside the box keep
     * their size; larger ones are shrunk and never enlarged.
     */
    static Bitmap decodeScaledBitmap(Context context, Uri imageUri, float maxWidth, float maxHeight, Bitmap.Config Config) {
        String imgPath = UriUtils.getRealPathFromUri(context, imageUri);

        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads the bounds only: it fills outWidth and outHeight without allocating
        // pixels, so the decode returns no bitmap.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imgPath, options);

        // When decodeFile yields nothing, the bounds are read again from a FileInputStream on the
        // same path; a file that cannot be opened or read is only logged.
        if (bmp == null) {
            InputStream is = null;
            try {
                is = new FileInputStream(imgPath);
                BitmapFactory.decodeStream(is, null, options);
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        // BitmapFactory reports -1 when it could not read the size, so the EXIF width and length
        // tags supply it instead, each defaulting to 1.
        if (actualHeight == -1 || actualWidth == -1) {
            try {
                ExifInterface exif = new ExifInterface(imgPath);
                actualHeight = exif.getAttributeInt("ImageLength", 1);
                actualWidth = exif.getAttributeInt("ImageWidth", 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // As a last resort, a full decode is used to learn the size; if even that fails, null is
        // returned.
        if (actualWidth <= 0 || actualHeight <= 0) {
            Bitmap temp = BitmapFactory.decodeFile(imgPath);
            if (temp == null) {
                return scaledBitmap;
            }

            actualWidth = temp.getWidth();
            actualHeight = temp.getHeight();
        }

        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = maxWidth / maxHeight;

        // Fits the limiting side to the box and keeps the aspect ratio. Example: a 4000x3000 image
        // in a 1280x1280 box has imgRatio 1.33, above maxRatio 1, so the width becomes 1280 and
        // the height becomes 0.32 x 3000 = 960.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / (float) actualHeight;
                actualWidth = (int) (imgRatio * (float) actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / (float) actualWidth;
                actualHeight = (int) (imgRatio * (float) actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // For the 4000x3000 to 1280x960 case this gives 3. The bounds-only flag must be cleared so
        // that the next decode returns pixels.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Gives the decoder a 16 KB scratch buffer.
        options.inTempStorage = new byte[16384];

        // OutOfMemoryError is caught so that a decode too large for memory ends in a null result
        // instead of a crash.
        try {
            bmp = BitmapFactory.decodeFile(imgPath, options);
            if (bmp == null) {
                InputStream is = new FileInputStream(imgPath);
                bmp = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bmp == null) {
            return null;
        }

        // The decoded bitmap is only subsampled to roughly the target size. Drawing it through a
        // scale matrix onto a bitmap of exactly actualWidth x actualHeight produces the final
        // size.
        if (actualHeight > 0 && actualWidth > 0) {
            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Config);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // After a full decode, options.outWidth and outHeight hold the decoded, subsampled
            // size, so these ratios stretch that bitmap onto the target.
            float ratioX = (float) actualWidth / (float) options.outWidth;
            float ratioY = (float) actualHeight / (float) options.outHeight;
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, 0.0F, 0.0F);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(bmp, 0.0F, 0.0F, new Paint(2));

            // EXIF orientation values 6, 3 and 8 become 90, 180 and 270 degree rotations. Any
            // other value keeps the identity matrix, so the image is not rotated, and a failed
            // EXIF read leaves the scaled bitmap as it is.
            try {
                ExifInterface exif = new ExifInterface(imgPath);
                int orientation = exif.getAttributeInt("Orientation", 0);
                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90.0F);
                } else if (orientation == 3) {
                    matrix.postRotate(180.0F);
                } else if (orientation == 8) {
                    matrix.postRotate(270.0F);
                }

                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return scaledBitmap;
    }

    /**
     * Starts from the smaller of the rounded height and width ratios. It then raises the factor
     * until width x height divided by the factor squared is at most twice the requested pixel
     * count. Example: 4000x3000 to 1280x960 gives ratios of round(3.125) = 3 each; 12,000,000 / 9
     * = 1,333,333 is under the cap of 2,457,600, so the result is 3.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        float totalPixels = (float) (width * height);

        float totalReqPixelsCap;
        for (totalReqPixelsCap = (float) (reqWidth * reqHeight * 2); totalPixels / (float) (inSampleSize * inSampleSize) > totalReqPixelsCap; ++inSampleSize) {
        }

        return inSampleSize;
    }

    /**
     * The output stream is opened before decoding, so the file is created even when the decode
     * returns null and then stays empty. The returned File points at the path either way; a
     * FileNotFoundException is only logged and a failure on close is ignored.
     */
    static File saveScaledImage(Context context, Uri uri, float maxWidth, float maxHeight, Bitmap.CompressFormat compressFormat, Bitmap.Config config, int quality, String parentPath, String prefix, String newName) {
        // The lowercased format name becomes the file extension; for example, JPEG gives "jpeg".
        String filePath = buildOutputPath(context, parentPath, uri, compressFormat.name().toLowerCase(), prefix, newName);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filePath);
            Bitmap bitmap = decodeScaledBitmap(context, uri, maxWidth, maxHeight, config);
            if (bitmap != null) {
                bitmap.compress(compressFormat, quality, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

        return new File(filePath);
    }

    /**
     * Creates parentPath if it is absent. A non-empty newName is used as given and the prefix is
     * then ignored; otherwise the name is the prefix plus the Uri's display name without its
     * extension. Example: prefix "thumb_", display name "photo.jpg" and suffix "png" give
     * parentPath/thumb_photo.png.
     */
    private static String buildOutputPath(Context context, String parentPath, Uri uri, String fileSuffix, String prefix, String newName) {
        File root = new File(parentPath);
        if (!root.exists()) {
            root.mkdirs();
        }

        if (TextUtils.isEmpty(prefix)) {
            prefix = "";
        }

        if (TextUtils.isEmpty(newName)) {
            newName = prefix + UriUtils.splitExtension(UriUtils.getDisplayName(context, uri))[0];
        }

        return root.getAbsolutePath() + File.separator + newName + "." + fileSuffix;
    }
}
