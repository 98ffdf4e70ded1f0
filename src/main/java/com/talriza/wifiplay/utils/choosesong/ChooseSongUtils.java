/*
 * Holds a first-in, first-out list of items and hands them one at a time to a single listener,
 * stopping when the observed lifecycle is destroyed. enqueue appends an item and, when its flag is
 * true, tries dispatchNext at once. dispatchNext passes on only the oldest item, and only while
 * the listener exists and reports ready. Items left undelivered stay queued until a later
 * dispatchNext call.
 */
package com.talriza.wifiplay.utils.choosesong;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.talriza.wifiplay.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseSongUtils implements LifecycleObserver {
    private List queue = new ArrayList();
    private QueueListener listener;
    private boolean accepting = true;

    /**
     * Runs when the observed lifecycle reaches ON_DESTROY; after this every enqueue returns false
     * and adds nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        accepting = false;
        queue.clear();
    }

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    public void dispatchNext() {
        if (CollectionUtils.isNotEmpty(queue)
                && listener != null
                && listener.isReady()
        ) {
            // The head item is handed over before it is removed, so if accept throws, the item
            // stays at the head.
            listener.accept(queue.get(0));
            queue.remove(0);
        }
    }

    public boolean isFull() {
        // True from 50 pending items upward: 50 gives true, 49 gives false.
        if (CollectionUtils.isNotEmpty(queue)
                && queue.size() >= 50
        ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean enqueue(Object item, boolean dropIfFull) {
        if (!accepting) {
            return false;
        }
        queue.add(item);
        if (dropIfFull) {
            dispatchNext();
        }
        return true;
    }

    public interface QueueListener {
        boolean isReady();
        void accept(Object item);
    }
}
