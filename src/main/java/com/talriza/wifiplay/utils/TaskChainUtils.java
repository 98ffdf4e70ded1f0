package com.talriza.wifiplay.utils;

import android.util.Log;

import com.IoScheduler;
import com.RxFunction;
import com.RxObservable;
import com.RxScheduler;

public final class TaskChainUtils {

    /**
     * Runs the runnables in array order, runnable i on callbackArr[i], so callbackArr must be at
     * least as long as runnables. The integer 1 is passed through unchanged.
     */
    public static void runSequentially(RxScheduler[] callbackArr, Runnable[] runnables) {
        // The chain starts on IoScheduler.get() before the first observeOn.
        RxObservable cObserver = RxObservable.just(Integer.valueOf(1)).subscribeOn(IoScheduler.get());

        for (int i = 0; i < runnables.length; i++) {
            final int index = i;

            // each step runs its runnable on the scheduler given for it
            cObserver = cObserver.observeOn(callbackArr[i]).map(new RxFunction() {
                public Integer continueStep(Integer t1) throws Exception {
                    Log.d("ThreadTag", "ContinueThread. i:" + index + " name:" + Thread.currentThread().getName());
                    runnables[index].run();
                    return t1;
                }

                @Override
                public Object apply(Object o) throws Exception {
                    Integer t1 = (Integer) o;
                    continueStep(t1);
                    return t1;
                }
            });
        }

        cObserver.subscribe();
    }
}
