/*
 * Turns a content or file Uri into a file path or a display name, and splits a file name into its
 * base and extension. ImageUtils uses these to decode images and to name output files.
 */
package com;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public class UriUtils {

    /**
     * 将文件名拆分成：文件名（前缀）、扩展名（后缀）
     */
    static String[] splitExtension(String displayName) {
        // The extension keeps its dot, and only the last dot counts: "song.tar.gz" gives
        // "song.tar" and ".gz". A name with no dot gives the whole name and an empty extension.
        String prefix = displayName;
        String ext = "";

        int index = displayName.lastIndexOf(".");
        if (index != -1) {
            prefix = displayName.substring(0, index);
            ext = displayName.substring(index);
        }
        return new String[]{prefix, ext};
    }

    /**
     * 通过uri获取文件路径
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // Without a cursor, the Uri's own path is returned; otherwise the "_data" column of the
        // first row is read.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex("_data");
            String imgPath = cursor.getString(index);
            cursor.close();
            return imgPath;
        }
    }

    /**
     * 通过uri获取文件名
     */
    static String getDisplayName(Context context, Uri uri) {

        String displayName = null;
        String scheme = uri.getScheme();
        // Only content Uris are queried for DISPLAY_NAME; query errors are logged and the method
        // falls through to the path fallback.
        if (scheme.equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The fallback takes the part of the Uri path after the last separator; for example,
        // "/sdcard/music/a.mp3" gives "a.mp3".
        if (displayName == null) {
            displayName = uri.getPath();
            int start = displayName.lastIndexOf(File.separator);
            if (start != -1) {
                displayName = displayName.substring(start + 1);
            }
        }

        return displayName;
    }
}
