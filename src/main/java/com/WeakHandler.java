/*
 * Handler that forwards messages to a weakly held MessageListener, so queued messages do not keep
 * the listener alive. Once the listener is collected, messages are dropped.
 */
package com;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 防止内存泄漏Handler
 **/
public class WeakHandler extends Handler {
    private WeakReference<MessageListener> listenerRef;

    /**
     * With no Looper given, the handler uses the creating thread's looper.
     */
    public WeakHandler(MessageListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("WeakHandler", "handleMessage");
        MessageListener listener = listenerRef.get();
        if (listener != null && msg != null) {
            listener.onMessage(msg);
        }
    }

    public interface MessageListener {
        void onMessage(Message message);
    }

    public WeakHandler(Looper myLooper, MessageListener listener) {
        super(myLooper);
        listenerRef = new WeakReference<>(listener);
    }
}
