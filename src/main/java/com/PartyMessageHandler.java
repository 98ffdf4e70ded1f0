package com;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Forwards every non-null message on the given looper to one callback, which it holds through a
 * weak reference.
 */
public class PartyMessageHandler extends Handler {
    public interface MessageCallback {
        void onMessage(Message msg);
    }

    /**
     * When the callback has been collected, handleMessage drops messages without notice.
     */
    private WeakReference<MessageCallback> listenerRef;

    public PartyMessageHandler(Looper looper, MessageCallback listener) {
        super(looper);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = listenerRef.get();
        if (callback != null && msg != null) {
            callback.onMessage(msg);
        }
    }
}
