/*
 * Keeps the Application in a static field, plus a list of live activities. Lifecycle callbacks
 * registered in onCreate fill and empty the list, and hasActivity and exitApp read it under the
 * instance lock. It also holds static flags that the Wi-Fi and party screens share. It sends
 * feedback to a configurable HTTP server: pictures are uploaded one by one, then an issue is
 * posted as JSON, all on a separate thread that reports only to the log.
 */
package com.talriza.wifiplay.activity;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.talriza.wifiplay.network.tcp.bean.request.FeedbackCreateIssueBean;
import com.talriza.wifiplay.utils.FeedbackUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Application named in the manifest. Every activity is tracked through the lifecycle
 * callbacks, so hasActivity also sees activities that never call addActivity themselves.
 */
public class MyApp extends Application {
    /**
     * Set in onCreate, so it is null for any code that runs before the application is created.
     */
    private static MyApp instance;

    /** Null or true: the chooser removes the old Wi-Fi network and clears the transfer files. */
    public static Boolean flagValue;
    /** Set true by the leave paths of the party screens, false when a party is entered. */
    public static boolean enabledFlag;
    /**
     * True when the app is installed in the system image, read from ApplicationInfo.FLAG_SYSTEM at
     * startup.
     */
    public static boolean isSystemApp;

    /**
     * Guarded by this object's lock; holds each activity from its creation to its destruction.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isSystemApp = (getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Runs for every activity, so activities need no call of their own.
                addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                removeActivity(activity);
            }
        });
    }

    public synchronized void addActivity(Activity activity) {
        // The contains check keeps an activity listed once, even when both the callback and the
        // activity itself add it.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized boolean hasActivity(Class<? extends Activity> cls) {
        for (Activity activity : activities) {
            // An exact class match, so a subclass of cls does not count.
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    /** Finishes every open activity and ends the process. */
    public void exitApp() {
        List<Activity> open;
        synchronized (this) {
            // The list is copied and cleared under the lock and finished outside it. The loop runs
            // over the copy, so removeActivity calls from destroy callbacks never change the list
            // being iterated.
            open = new ArrayList<>(activities);
            activities.clear();
        }
        for (Activity activity : open) {
            activity.finish();
        }
        // The process ends at once, so nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void runGc() {
        // Only a hint; the runtime may ignore it.
        System.gc();
    }

    /** Lets the chooser's clean-up (old network, transfer files) run again on its next start. */
    public void enableFlagReset() {
        // Null counts the same as true for the chooser, so this turns the clean-up on again.
        flagValue = null;
    }

    /**
     * Sends a feedback to the feedback server on a worker thread: each picture not uploaded yet
     * goes first and its server path is kept in the feedback, then the issue is created with the
     * text, the contact and the pictures' server paths. The server's address is the setting
     * wifiplay.feedbackServer (a base URL); without it nothing is sent.
     */
    public void uploadImagesThenSubmit(final FeedbackUtils.FeedbackCacheBean feedback) {
        // A JVM system property, not an Android setting. Unless something in the process sets it,
        // no feedback is ever sent.
        final String server = System.getProperty("wifiplay.feedbackServer");
        if (server == null) {
            Log.d("MyApp", "uploadImagesThenSubmit: no feedback server set");
            return;
        }
        // A new plain thread for each call. Nothing joins or cancels it, and its results go only
        // to the log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // refreshLocalImage has left only the pictures still to upload.
                    for (String image : feedback.getLocalImages()) {
                        // The text of each answer is stored as that picture's server path. The
                        // first failed read or upload ends the loop, and then no issue is created.
                        feedback.saveUploadedImage(image,
                                post(server + "/upload", "image/jpeg", readAll(new FileInputStream(image))));
                    }
                    StringBuilder description = new StringBuilder(feedback.getDescription());
                    if (StringUtils.isNotEmpty(feedback.getContact())) {
                        description.append("\ncontact: ").append(feedback.getContact());
                    }
                    // The server paths come from the values of the uploaded-image map, in that
                    // map's order.
                    for (String serverPath : feedback.getUploadedImages().values()) {
                        description.append("\nimage: ").append(serverPath);
                    }
                    FeedbackCreateIssueBean.FieldsBean fields = new FeedbackCreateIssueBean.FieldsBean();
                    fields.setSummary(feedback.getSummary());
                    fields.setDescription(description.toString());
                    FeedbackCreateIssueBean issue = new FeedbackCreateIssueBean();
                    issue.setFields(fields);
                    String created = post(server + "/issue", "application/json",
                            new Gson().toJson(issue).getBytes("UTF-8"));
                    Log.d("MyApp", "uploadImagesThenSubmit created:" + created);
                } catch (IOException e) {
                    // Any failure to read, upload or create ends the whole submission here, with
                    // no retry.
                    Log.e("MyApp", "uploadImagesThenSubmit err:" + e.getMessage());
                }
            }
        }).start();
    }

    /** POSTs the body and returns the answer's text; an answer other than 2xx throws. */
    private static String post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput allows a request body, which getOutputStream needs.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The body stream is closed before the response code is read, which finishes sending
            // the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Dividing by 100 keeps only the class: 201 gives 2 and passes, 404 gives 4 and
            // throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            // Runs on both success and error, so the connection is freed either way.
            connection.disconnect();
        }
    }

    /** Reads the stream to its end and closes it. */
    private static byte[] readAll(InputStream in) throws IOException {
        // Putting the argument in a try-with-resources variable closes the caller's stream, even
        // when the read fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at the end of the stream. Each pass copies only the n
            // bytes just read.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
