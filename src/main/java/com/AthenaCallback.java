/*
 * Wraps one event as a Runnable, so it can be built on one thread and tracked later. setExtras
 * fills the parameters, then run passes the name, the data and the id to the Athena instance for
 * that id.
 */
package com;

import android.os.Bundle;

import com.transsion.athena.data.TrackData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event for Athena: its name, its id (the tid, whose first four digits are the app id) and
 * its parameters. run() hands it to the tracker.
 */
public class AthenaCallback implements Runnable {
    private final String eventName;
    private final long eventId;
    private TrackData data;

    public AthenaCallback(String eventName, long eventId) {
        this.eventName = eventName;
        this.eventId = eventId;
    }

    /**
     * Each extra becomes a parameter of the event, added to data (a new TrackData when null).
     */
    public void setExtras(Bundle extras, TrackData data) {
        // Extras go into the params object of the given TrackData. A caller's existing parameters
        // stay, and a key that matches is overwritten.
        this.data = data != null ? data : new TrackData();
        JSONObject params = this.data.getParams();
        for (String key : extras.keySet()) {
            try {
                // A value that wrap cannot convert comes back as null, and putting null leaves
                // that key out.
                params.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException ignore) {
                // only a null key throws
            }
        }
    }

    @Override
    public void run() {
        Athena.getOrCreate(eventId).track(eventName, data, eventId);
    }
}
