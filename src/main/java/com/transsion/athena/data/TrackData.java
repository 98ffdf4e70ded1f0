/*
 * Holds an event's parameters in one JSON object. The put and add builders return this, so calls
 * can chain, and getParams hands out the live object. In a parcel the object travels as its JSON
 * text; the creator rebuilds it, or falls back to an empty set when the text does not parse.
 */
package com.transsion.athena.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of one event. Parcelable, so that an event can travel in the track_event
 * broadcast.
 */
public class TrackData implements Parcelable {
    private JSONObject params;

    public TrackData() {
        params = new JSONObject();
    }

    private TrackData(JSONObject params) {
        this.params = params;
    }

    public TrackData put(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException ignore) {
            // only a null key throws
        }
        return this;
    }

    /**
     * With type 1 the value is added to the number already under the key (a count), otherwise it
     * replaces it.
     */
    public TrackData put(String key, int value, int type) {
        try {
            // optLong gives 0 for a missing or non-numeric value. So a first count of 3 stores 3,
            // and a second count of 2 makes 5, stored as a long.
            params.put(key, type == 1 ? params.optLong(key) + value : value);
        } catch (JSONException ignore) {
            // only a null key throws
        }
        return this;
    }

    /**
     * Like put, but keeps a value already under the key.
     */
    public TrackData add(String key, String value) {
        // has is true whatever value is stored, so the first add wins over later adds, but a later
        // put still replaces it.
        return params.has(key) ? this : put(key, value);
    }

    public JSONObject getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(params.toString());
    }

    public static final Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel source) {
            try {
                return new TrackData(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return new TrackData();
            }
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };
}
