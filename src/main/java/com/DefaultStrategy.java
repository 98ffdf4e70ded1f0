/*
 * All work on pending runs on the one HandlerThread. track builds a TrackEvent on the calling
 * thread and posts the add. save appends the whole list as JSON lines. Because pending is touched
 * only from that looper, it needs no lock. start must run before post or schedule, which create
 * and SpStrategy.create make sure of.
 */
package com;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.athena.data.TrackEvent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Athena's event scheduler (RxJava's Scheduler is another class). It works on its own thread:
 * tracked events wait in memory and are kept on the device, one JSON line each in
 * files/athena/events, when BATCH_SIZE of them wait, on flush and when the screen goes off
 * (message 501). Nothing is uploaded.
 */
public class DefaultStrategy {
    static final String EVENTS_FILE = "events";
    private static final int BATCH_SIZE = 10;
    /**
     * Not synchronized, because only runnables and messages on the Athena thread read or change
     * it.
     */
    private final List<TrackEvent> pending = new ArrayList<>();
    private HandlerThread thread;
    private Handler handler;

    public static DefaultStrategy create() {
        DefaultStrategy strategy = new DefaultStrategy();
        strategy.start();
        return strategy;
    }

    public synchronized void start() {
        // The thread is made again only when none exists or it has died, so repeated start calls
        // keep the same looper.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("Athena");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message 501 saves the pending events. Any other message code sent through
                    // schedule is ignored.
                    if (msg.what == 501) {
                        save();
                    }
                }
            };
        }
    }

    public synchronized void post(Runnable runnable) {
        handler.post(runnable);
    }

    public synchronized void schedule(Message message, long delayMillis) {
        handler.sendMessageDelayed(message, delayMillis);
    }

    public void flush() {
        post(new Runnable() {
            @Override
            public void run() {
                save();
            }
        });
    }

    public void track(String event, TrackData data, long tid) {
        final TrackEvent trackEvent = new TrackEvent();
        trackEvent.setEventName(event);
        trackEvent.setThreadId(tid);
        trackEvent.setTimestamp(System.currentTimeMillis());
        // The session code is added to the caller's TrackData before its params are taken, so it
        // goes into the saved line.
        if (SdkSettings.hasSession()) {
            data.put("scode", SdkSettings.getSessionId());
        }
        trackEvent.setEventData(data.getParams());
        post(new Runnable() {
            @Override
            public void run() {
                pending.add(trackEvent);
                // With BATCH_SIZE 10, the tenth queued event triggers a save of all ten.
                if (pending.size() >= BATCH_SIZE) {
                    save();
                }
            }
        });
    }

    /**
     * Runs on the scheduler's thread. Events that fail to be written stay for the next save.
     */
    private void save() {
        if (pending.isEmpty()) {
            return;
        }
        // Files go under files/athena. mkdirs does nothing when the folder already exists.
        File dir = new File(SdkContext.getContext().getFilesDir(), SdkSettings.DEVICE_CONFIG_PATH);
        dir.mkdirs();
        // The file is opened in append mode, so each save adds its lines after the earlier ones.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, EVENTS_FILE), true),
                Charset.forName("UTF-8"))) {
            for (TrackEvent trackEvent : pending) {
                writer.write(new JSONObject()
                        .put("tid", trackEvent.getThreadId())
                        .put("event", trackEvent.getEventName())
                        .put("time", trackEvent.getTimestamp())
                        .put("params", trackEvent.getEventData()) + "\n");
            }
            // Reached only when every line has been written; on an exception the list is left as
            // it is.
            pending.clear();
        } catch (Exception e) {
            DeviceNetworkUtils.logger.error(Log.getStackTraceString(e));
        }
    }
}
