/*
 * Stores start and end times, taken from SystemClock.elapsedRealtime in milliseconds, for each
 * event name and key in a ConcurrentHashMap, and returns end minus start on request. Each pair is
 * kept under two keys: eventName_key_start and eventName_key_end.
 */
package com;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class TimeCache {

    /**
     * Holds both start and end stamps; a complete pair exists only after both mark calls.
     */
    private ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();


    /**
     * For example, ("party_is_over_ep", "time") gives "party_is_over_ep_time_end".
     */
    private String buildEndKey(String eventName, String key) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(eventName)
                .append("_")
                .append(key)
                .append("_end");
        return buffer.toString();
    }


    private String buildStartKey(String eventName, String key) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(eventName)
                .append("_")
                .append(key)
                .append("_start");
        return buffer.toString();
    }

    /**
     * Returns 0 when either mark is missing. A markStart after markEnd, with no reset between
     * them, makes the result negative. Example: a start of 2000 and an end of 9500 give 7500 ms.
     */
    public long getDuration(String eventName, String key) {
        String startTimeKey = buildStartKey(eventName, key);
        String endTimeKey = buildEndKey(eventName, key);

        if (!timestamps.containsKey(startTimeKey) || !timestamps.containsKey(endTimeKey)) {
            return 0;
        }

        long stratTime = timestamps.get(startTimeKey);
        long endTime = timestamps.get(endTimeKey);
        long time = endTime - stratTime;
        Log.d("TimeCache", "duration:" + time + "       endTime:" + endTime + "       startTime:" + stratTime);
        return time;
    }

    /**
     * Overwrites any earlier end mark.
     */
    public void markEnd(String eventName, String key) {
        String endTimeKey = buildEndKey(eventName, key);
        timestamps.put(endTimeKey, SystemClock.elapsedRealtime());
    }

    /**
     * Removes both marks, so getDuration returns 0 until both are set again.
     */
    public void reset(String eventName, String key) {
        String startTimeKey = buildStartKey(eventName, key);
        String endTimeKey = buildEndKey(eventName, key);

        removeKey(startTimeKey);
        removeKey(endTimeKey);
    }

    public void markStart(String eventName, String key) {
        String startTimeKey = buildStartKey(eventName, key);
        timestamps.put(startTimeKey, SystemClock.elapsedRealtime());
    }


    private void removeKey(String key) {
        if (timestamps.containsKey(key)) {
            timestamps.remove(key);
        }
    }

}
