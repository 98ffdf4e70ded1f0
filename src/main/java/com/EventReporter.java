/*
 * Declares the calls for posting analytics events: an event name and a numeric id, with or without
 * a Bundle of extras, plus a cache flush.
 */
package com;

import android.os.Bundle;

public interface EventReporter {
    void postEventWithoutExtras(String eventName, long eventId);

    void postEvent(String eventName, long eventId, Bundle bundle);

    void postEvent(String eventName, int eventId, Bundle bundle);

    void postEvent(String eventName, int eventId);

    void postEvent(String eventName, long eventId);

    void flushCache();

}
