package com.talriza.wifiplay.utils;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class FileUtils {

    static {
        System.getProperty("line.separator");
    }

    public interface FileCondition {
        boolean isAllowed();
    }

    /**
     * Create the directory.
     *
     * @param file The file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean createDirectory(final File file) {
        // Null gives false. An existing path counts only if it is a directory. Otherwise mkdirs
        // also creates any missing parents.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * Delete the file or directory.
     *
     * @param file The file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean deleteFileOrDirectory(final File file) {
        if (file == null) return false;
        if (file.isDirectory()) {
            return deleteDirectory(file);
        }
        return deleteFile(file);
    }

    /**
     * Delete the directory.
     *
     * @param dir The directory.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean deleteDirectory(final File dir) {
        // Stops at the first entry that cannot be deleted, which can leave the tree partly
        // removed.
        if (dir == null)
            return false;
        // dir doesn't exist then return true
        if (!dir.exists())
            return true;

        if (!dir.isDirectory())
            return false;
        // listFiles returns null on an I/O error. That is treated as empty, and the final
        // dir.delete then fails if entries remain.
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        return false;
                    }
                } else if (file.isDirectory()) {
                    if (!deleteDirectory(file)) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Return the file by path.
     *
     * @param filePath The path of file.
     * @return the file
     */
    public static File getFileByPath(final String filePath) {
        // Null, empty and whitespace-only paths such as "  \t" give null. The callers then report
        // false, "" or -1.
        return isBlank(filePath) ? null : new File(filePath);
    }

    public static boolean isFileExists(String filePath) {
        return isFileExists(getFileByPath(filePath));
    }

    /**
     * Return whether the file exists.
     *
     * @param file The file.
     * @return {@code true}: yes<br>{@code false}: no
     */
    public static boolean isFileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     * Return whether the path is file.
     *
     * @param file The file.
     * @return {@code true}: yes<br>{@code false}: no
     */
    public static boolean isFile(final File file) {
        return file != null && file.exists() && file.isFile();
    }


    /**
     * Delete the file.
     *
     * @param file The file.
     * @return {@code true}: success<br>{@code false}: fail
     */

    public static boolean deleteFile(final File file) {
        // A path that does not exist counts as deleted. A directory always gives false here.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    /**
     * Always closes inputStream, even on failure. Close errors are only printed and do not change
     * the result.
     */
    private static boolean writeStreamToFile(File destFile, InputStream inputStream) {

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            byte data[] = new byte[8192];
            int count;
            while ((count = inputStream.read(data, 0, 8192)) != -1) {
                os.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }

    /**
     * Copy the file.
     *
     * @param srcFilePath  The path of source file.
     * @param destFilePath The path of destination file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean copyFile(final String srcFilePath, final String destFilePath) {
        return copyFile(getFileByPath(srcFilePath), getFileByPath(destFilePath));
    }

    /**
     * Copy the file.
     *
     * @param srcFile  The source file.
     * @param destFile The destination file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean copyFile(final File srcFile, final File destFile) {
        return copyFile(srcFile, destFile, false);
    }

    /**
     * Copy the file.
     *
     * @param srcFile       The source file.
     * @param destFile      The destination file.
     * @param overlayEnable True to delete the source file after copying.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean copyFile(final File srcFile, final File destFile, final boolean overlayEnable)

    {
        // Because the condition always allows, an existing destination is always replaced.
        return copyFileWithCondition(srcFile, destFile, new FileCondition() {
            public boolean isAllowed() {
                return true;
            }
        }, overlayEnable);
    }

    private static boolean isBlank(final String cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; ++i) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy the file with condition.
     *
     * @param srcFile       The source file.
     * @param destFile      The destination file.
     * @param copyCondition The condition of copy.
     * @param overlayEnable True to delete the source file after copying.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean copyFileWithCondition(final File srcFile, final File destFile,
                                                 final FileCondition copyCondition, final boolean overlayEnable) {
        // Order matters: the same-file check comes before the existence check, so copying a file
        // onto itself fails without touching it.
        if (srcFile == null || destFile == null) return false;
        // srcFile exists and doesn't equal to destFile
        // otherwise return false
        if (srcFile.equals(destFile)) return false;
        // srcFile doesn't exist or isn't a file
        if (!srcFile.exists() || !srcFile.isFile()) return false;
        // The condition is consulted only when the destination exists. A refusal returns true with
        // nothing copied.
        if (destFile.exists()) {
            // copy condition
            if (copyCondition != null && !copyCondition.isAllowed()) {
                return true;
            }
            // delete the target file
            if (!destFile.delete()) return false;
        }
        // make sure the directory exists
        if (!createDirectory(destFile.getParentFile())) return false;
        try {
            // With overlayEnable the source is deleted after a successful write, and a failed
            // delete turns the result into false.
            return writeStreamToFile(destFile, new FileInputStream(srcFile))
                    && !(overlayEnable && !deleteFile(srcFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clear the directory.
     *
     * @param dir         The directory.
     * @param filesFilter The filter of file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean clearDirectory(final File dir, final FileFilter filesFilter) {
        // filesFilter is called for every entry, so it must not be null. The directory itself is
        // kept, as are entries the filter rejects.
        if (dir == null) return false;
        // directory doesn't exist then return true
        if (!dir.exists()) return true;
            // the dir isn't a directory then return false
         else if (!dir.isDirectory()) return false;


        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (filesFilter.accept(file)) {
                    if (file.isFile()) {
                        if (!file.delete()) {
                            return false;

                        }
                    } else if (file.isDirectory()) {
                        if (!deleteDirectory(file)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Clear the directory.
     *
     * @param dir The directory.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean clearDirectory(final File dir) {
        return clearDirectory(dir, new FileFilter() {
            public boolean accept(File pathname) {
                return true;
            }
        });
    }

    /**
     * Clear the directory.
     *
     * @param dirPath The path of directory.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean clearDirectory(final String dirPath) {
        return clearDirectory(getFileByPath(dirPath));
    }

    /**
     * Clear the directory except filter directory.
     *
     * @param dir      The directory.
     * @param excludes The excluded files.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean clearDirectoryExcept(final File dir, @NonNull final Collection excludes) {

        // Each entry is compared by both its absolute path and its path as built from dir. For dir
        // "data", entry "data/a" is excluded by either "data/a" or its absolute form.
        return clearDirectory(dir, new FileFilter() {
            public boolean accept(File pathname) {
                return !excludes.contains(pathname.getAbsolutePath())
                        && !excludes.contains(pathname.getPath());
            }
        });
    }

    /**
     * Return the charset of file.
     *
     * @param filePath The path of file.
     * @return the charset of file
     */
    public static String getFileCharset(final String filePath) {
        return getFileCharset(getFileByPath(filePath));
    }

    /**
     * Return the charset of file.
     *
     * @param file The file.
     * @return the charset of file
     */
    public static String getFileCharset(final File file) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            // Combines the first two bytes big-endian, so bytes EF BB give 0xefbb. At end of file
            // read() returns -1, giving -257, which falls to the default.
            int p = (is.read() << 8) + is.read();
            switch (p) {
                case 0xefbb:
                    return "UTF-8";
                case 0xfffe:
                    return "Unicode";
                case 0xfeff:
                    return "UTF-16BE";
                default:
                    return "GBK";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "GBK";
    }

    /**
     * Return the size of file.
     *
     * @param filePath The path of file.
     * @return size of file
     */
    public static String formatFileSize(final String filePath) {
        long fileLength = getFileSize(filePath);
        return fileLength == -1 ? "" : formatFileSize(fileLength);
    }

    /**
     * Return the size of file.
     *
     * @param file The file.
     * @return size of file
     */
    public static String formatFileSize(final File file) {
        long fileLength = getFileLength(file);
        return fileLength == -1 ? "" : formatFileSize(fileLength);
    }

    /**
     * Format the length in megabytes.
     *
     * @param len The length of file.
     * @return the file size
     */
    public static String formatMegabytes(long len) {
        // Rounds up at three decimals: 1,500,000 bytes is 1.4305... MB and gives "1.431".
        return "" + new BigDecimal(len).divide(new BigDecimal(1048576), 3, BigDecimal.ROUND_UP).floatValue();
    }


    /**
     * Each unit is used below 1024 of the next. 1536 gives "1.500KB", with the decimal separator
     * taken from the default locale.
     */
    public static String formatFileSize(long len) {
        if (len < 0) return "shouldn't be less than zero!";
        if (len < 1024) {
            return String.format(Locale.getDefault(), "%.3fB", (double) len);
        } else if (len < 1048576) {
            return String.format(Locale.getDefault(), "%.3fKB", (double) len / 1024);
        } else if (len < 1073741824) {
            return String.format(Locale.getDefault(), "%.3fMB", (double) len / 1048576);
        } else {
            return String.format(Locale.getDefault(), "%.3fGB", (double) len / 1073741824);
        }
    }

    /**
     * Return the length of file.
     *
     * @param file The file.
     * @return the length of file
     */
    public static long getFileLength(final File file) {
        // -1 for null, missing paths and directories.
        if (isFile(file)) return file.length();
        return -1;
    }

    /**
     * Return the size of file.
     *
     * @param filePath The path of file.
     * @return size of file
     */
    public static long getFileSize(final String filePath) {
        // A URL-shaped path triggers a blocking network request, so it must be called off the
        // Android main thread.
        if (filePath.matches("[a-zA-z]+://[^\\s]*")) {
            try {
                URL url = new URL(filePath);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Identity encoding keeps Content-Length equal to the body size rather than a
                // compressed size.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                if (conn.getResponseCode() == 200) {
                    // getContentLength returns -1 when the header is absent or exceeds int range.
                    return conn.getContentLength();
                }
                return -1;
            } catch (IOException e) {
                // After an IOException the string is looked up as a local path instead.
                e.printStackTrace();
            }
        }
        return getFileLength(getFileByPath(filePath));
    }

    /**
     * Return the file name.
     *
     * @param filePath The path of file.
     * @return the file name
     */
    public static String getFileName(String filePath) {
        if (isBlank(filePath)) return "";
        int lastSep = filePath.lastIndexOf(File.separator);
        // "/music/a.mp3" gives "a.mp3". A path without a separator is returned whole.
        return lastSep == -1 ? filePath : filePath.substring(lastSep + 1);
    }

    /**
     * Delete the file or directory.
     *
     * @param filePath The path of file.
     * @return {@code true}: success<br>{@code false}: fail
     */
    public static boolean deleteFileOrDirectory(final String filePath) {
        return deleteFileOrDirectory(getFileByPath(filePath));
    }
}
