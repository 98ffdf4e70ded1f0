/*
 * Mutable holder for one tracked event: its name, JSON payload, timestamp, the thread id it
 * belongs to and a retry count that starts at 0 and changes only through setRetryCount.
 */
package com.transsion.athena.data;

import androidx.annotation.NonNull;

import com.TextConcat;

import org.json.JSONObject;

public class TrackEvent {
    private long timestamp;
    private long threadId;
    private String eventName;
    private JSONObject eventData;
    private int retryCount;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public JSONObject getEventData() {
        return eventData;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getThreadId() {
        return threadId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * eventData must be set before this is called, since its string form is appended directly.
     */
    @Override
    @NonNull
    public String toString() {
        return TextConcat.concat("tid = ").append(threadId).append(",event = ").append(eventData.toString()).toString();
    }

    public String getEventName() {
        return eventName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventData(JSONObject eventData) {
        this.eventData = eventData;
    }
}
