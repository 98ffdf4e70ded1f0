/*
 * A thin adapter over the static Athena API. The public constructor starts Athena for a channel
 * and tracking id. The methods map online or offline state, app-state sync, flushing and callbacks
 * onto Athena calls. Exceptions from setOffline are logged under logTag and not rethrown.
 */
package com.transsion.privacy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.Athena;
import com.AthenaCallback;
import com.transsion.athena.data.TrackData;

public class AthenaImpl implements Tracker {

    private static final String logTag = "O000000o";
    /**
     * The tracking id, set by the constructor and used by AthenaHandler to look up the Athena
     * instance.
     */
    private int instanceId = -1;

    class AthenaHandler extends Handler {
        AthenaHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            // The outer instanceId field picks the instance. The long read under "tid" below is
            // the id passed to track, and msg.obj must hold a TrackData.
            Athena athena = Athena.forTid(instanceId);
            if (athena != null) {
                String eventId = msg.getData().getString("key");
                long instanceId = msg.getData().getLong("tid");
                athena.track(eventId, (TrackData) msg.obj, instanceId);
            }
        }
    }

    /**
     * Only stores the tid; Athena itself is started by the public constructor.
     */
    AthenaImpl(Context context, int tid) {
        // the handler is created on the main looper but not kept
        Handler handler = new AthenaHandler(context.getMainLooper());
        instanceId = tid;
    }

    public AthenaImpl(Context context, String channelId, boolean debug, int trackingTid) {
        this(context, trackingTid);
        Log.d(logTag, "AthenaImpl: start");
        // Starts Athena with the channel, the tracking id and the caller's debug flag.
        Athena.init(context, channelId, trackingTid, false, debug);
    }

    public void setTrackingEnabled(boolean enable) {
        Athena.syncAppState(enable);
    }

    public void setAthenaEnabled(boolean enable) {
        try {
            // Enabled means online. Failures are logged and swallowed.
            Athena.setOffline(!enable);
        } catch (Exception e) {
            Log.e(logTag, "set Athena enable failed : " + e);
        }
    }

    public void disableAthena() {
        try {
            Athena.setOffline(true);
        } catch (Exception e) {
            Log.e(logTag, "set Athena enable failed : " + e);
        }
    }

    public void flush() {
        Athena.flushAll();
    }

    /**
     * Runs the callback right away on the calling thread.
     */
    public void runCallback(AthenaCallback callback) {
        callback.run();
    }


}
