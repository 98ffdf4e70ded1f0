/*
 * Keeps a draft of user feedback across sessions by writing a FeedbackCacheBean as Gson JSON to
 * Feedback.txt in the app's private files directory and reading it back. Besides its text fields,
 * the bean holds two image collections: local paths still to upload, and a map from local path to
 * server path for images already uploaded. refreshLocalImage ties the two together by dropping
 * local paths that are already in the map or whose file is gone. Read and write errors are logged
 * and swallowed, so loading yields null for a missing or unreadable cache.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FeedbackUtils {
    private static final String TAG = "FeedbackUtils";

    private static String getFeedbackFilePath(Context context) {
        return context.getFilesDir() + File.separator + "Feedback.txt";
    }

    @Keep
    public static class FeedbackCacheBean
    {
        private String summary = null;
        private String description = null;
        private String contact = null;
        /**
         * Both collections start empty, but their setters accept null, so the readers below check
         * for null before use.
         */
        private Map<String,String> uploadedImages = new HashMap<>();
        private Set<String> localImages = new HashSet<>();

        public String getContact() {
            return contact;
        }

        public String getDescription() {
            return description;
        }

        public Set<String> getLocalImages() {
            return localImages;
        }

        public String getSummary() {
            return summary;
        }

        public Map<String, String> getUploadedImages() {
            return uploadedImages;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public boolean hasUploadedImages()
        {
            return uploadedImages != null && !uploadedImages.isEmpty();
        }

        public void setDescription(@NonNull String description) {
            this.description = description;
        }

        public boolean needUploadImage()
        {
            return localImages != null && !localImages.isEmpty();
        }

        public void setLocalImages(Set<String> localImages) {
            this.localImages = localImages;
        }

        /**
         * An image is uploaded again only if it has no entry in uploadedImages and its file still
         * exists on disk.
         */
        private boolean needUpload(@NonNull String localImage)
        {
            if( uploadedImages != null )
            {
                if( uploadedImages.containsKey(localImage) )
                {
                    return false;
                }
            }
            File file = new File(localImage);
            return file.exists();
        }

        /**
         * Builds a new set rather than removing through the iterator: {a, b, c}, with a already
         * uploaded and c deleted, becomes {b}. Nothing happens when localImages is null or empty.
         */
        public void refreshLocalImage()
        {
            if( needUploadImage() )
            {
                Set<String> newLocalImages = new HashSet<>();
                Iterator<String> locals = localImages.iterator();
                while( locals.hasNext() )
                {
                    String localImage = locals.next();
                    if( needUpload(localImage) )
                    {
                        newLocalImages.add(localImage);
                    }
                }
                setLocalImages(newLocalImages);
            }
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setUploadedImages(Map<String, String> uploadedImages) {
            this.uploadedImages = uploadedImages;
        }

        private void initLocalImages()
        {
            // A null or empty set is replaced with a new HashSet, so the add or remove that
            // follows never runs on null.
            if( localImages == null || localImages.isEmpty() )
            {
                localImages = new HashSet<>();
            }
        }

        public void removeLocalImage(@NonNull String localPath)
        {
            initLocalImages();
            localImages.remove(localPath);
        }

        public void addLocalImage(String localPath)
        {
            initLocalImages();
            localImages.add(localPath);
        }

        private void initUploadedImages()
        {
            // Same null-or-empty reset as initLocalImages, applied to the map.
            if( uploadedImages == null || uploadedImages.isEmpty() )
            {
                uploadedImages = new HashMap<>();
            }
        }

        public void saveUploadedImage(@NonNull String localPath,@NonNull String serverPath)
        {
            initUploadedImages();
            uploadedImages.put(localPath,serverPath);
        }
    }

    /**
     * Overwrites the whole file on each call, writing the JSON as bytes in the platform default
     * charset. Any exception is logged and ignored, and the caller gets no sign of failure.
     */
    public static void saveFeedbackCache(Context context, @NonNull FeedbackCacheBean feedbackCacheBean)
    {
        String filePath = getFeedbackFilePath(context);
        File file = new File(filePath);
        try {
            if( !file.exists() )
            {
                file.createNewFile();
            }
            Gson gson = new Gson();
            String json = gson.toJson(feedbackCacheBean);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(json.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            Log.d(TAG,"saveFeedbackCache err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the file into one buffer sized by available() and parses it with Gson. Returns null if
     * the file is absent or anything throws.
     */
    public static FeedbackCacheBean loadFeedbackCache(Context context)
    {
        String feedBackPath = getFeedbackFilePath(context);
        File file = new File(feedBackPath);
        FeedbackCacheBean feedbackCacheBean = null;
        if( file.exists() )
        {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] bytes = new byte[fileInputStream.available()];
                fileInputStream.read(bytes);
                String jsonString = new String(bytes);
                Log.d(TAG,"gainCachedFeedback str:" + jsonString);
                Gson gson = new Gson();
                feedbackCacheBean = gson.fromJson(jsonString,FeedbackCacheBean.class);
            }
            catch (Exception e)
            {
                Log.d(TAG,"gainCachedFeedback err:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return feedbackCacheBean;
    }

    public static void clearFeedbackCache(Context context)
    {
        String filePath = getFeedbackFilePath(context);
        // The returned flag is only logged; it is not passed back to the caller.
        boolean deleteSuccess = FileUtils.deleteFileOrDirectory(filePath);
        Log.d(TAG,"clearFeedbackCache deleteSuccess:" + deleteSuccess);
    }
}
