/*
 * Groups one thread's EventItem list with the event id range it covers, a batch size, a flush
 * interval and a finished flag.
 */
package com.transsion.athena.data;

import androidx.annotation.NonNull;

import com.TextConcat;

import java.util.List;

public class EventBatch {
    public boolean finished;
    public int batchSize;
    public int flushIntervalMs;
    public List<EventItem> events;
    public long eventStartId;
    public long eventEndId;
    public long threadId;

    public EventBatch(long threadId, List<EventItem> events, long eventStartId, long eventEndId, int batchSize, int flushIntervalMs, boolean finished) {
        this.threadId = threadId;
        this.events = events;
        this.eventStartId = eventStartId;
        this.eventEndId = eventEndId;
        this.batchSize = batchSize;
        this.flushIntervalMs = flushIntervalMs;
        this.finished = finished;
    }

    /**
     * Only threadId decides equality, so batches from the same thread are equal even when their
     * events or id ranges differ.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other)
            return true;
        if (other instanceof EventBatch)
            return (threadId == ((EventBatch) other).threadId);
        return false;
    }

    /**
     * Requires events to be non-null, since its size is appended.
     */
    @Override
    @NonNull
    public String toString() {
        return TextConcat.concat("tid = ")
                .append(threadId)
                .append(",eventStartId = ")
                .append(eventStartId)
                .append(",eventCount = ")
                .append(events.size())
                .toString();
    }

    /**
     * One recorded event: a name, a timestamp, a numeric type and a string value.
     */
    public static class EventItem {
        public String eventName;
        public String eventValue;
        public int eventType;
        public long timestamp;

        public EventItem(String eventName, long timestamp, int eventType, String eventValue) {
            this.eventName = eventName;
            this.timestamp = timestamp;
            this.eventType = eventType;
            this.eventValue = eventValue;
        }
    }
}
