/*
 * Runs a list of Runnables one after another, each on its own RxJava Scheduler, by passing a
 * single item through a chain of observeOn and map steps. Step i uses callbackArr[i], so
 * callbackArr needs at least as many entries as runnables; otherwise the loop throws
 * ArrayIndexOutOfBoundsException. A step starts only after the previous one returns.
 */
package com.talriza.wifiplay.utils;

import android.util.Log;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.Scheduler;

public final class TaskChainUtils {

    public static void runSequentially(Scheduler[] callbackArr, Runnable[] runnables) {
        // The chain starts on Schedulers.io() before the first observeOn.
        Observable cObserver = Observable.just(Integer.valueOf(1)).subscribeOn(Schedulers.io());

        for (int i = 0; i < runnables.length; i++) {
            final int index = i;

            // each step runs its runnable on the scheduler given for it
            cObserver = cObserver.observeOn(callbackArr[i]).map(new Function() {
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

        // The returned Disposable is dropped and no error handler is given. As a result the chain
        // cannot be cancelled, and a step failure goes to the RxJavaPlugins error handler.
        cObserver.subscribe();
    }
}
