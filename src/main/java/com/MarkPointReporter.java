/*
 * Sends analytics events through MarkPointUtil, wrapping each name and id, plus any Bundle extras,
 * in an AthenaCallback. The constructor initializes the library first, so an instance is ready
 * before its first post. flushCache pushes buffered events on a background thread and returns at
 * once.
 */
package com;

import android.os.Bundle;
import android.util.Log;

import com.talriza.wifiplay.activity.MyApp;
import com.transsion.privacy.MarkPointUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MarkPointReporter implements EventReporter {
    /**
     * Initialization runs once per instance, before any post call can reach MarkPointUtil.
     */
    public MarkPointReporter() {
        initMarkPoint();
    }


    @Override
    public void postEventWithoutExtras(String eventName, long eventId) {
        // Forwards with a null Bundle, which the long-id overload treats as having no extras.
        postEvent(eventName, eventId, null);
    }

    @Override
    public void postEvent(String eventName, long eventId, Bundle bundle) {
        // Extras are attached only when a Bundle is given; a null Bundle posts the bare event.
        AthenaCallback callback = new AthenaCallback(eventName, eventId);
        if (bundle != null)
            callback.setExtras(bundle, null);

        MarkPointUtil.postAthenaCallback(callback);
    }

    @Override
    public void postEvent(String eventName, int eventId, Bundle bundle) {
        // Works like the long-id overload, for callers that hold an int id.
        AthenaCallback callback = new AthenaCallback(eventName, eventId);
        if (bundle != null)
            callback.setExtras(bundle, null);

        MarkPointUtil.postAthenaCallback(callback);
    }

    @Override
    public void postEvent(String eventName, int eventId) {
        // Posts without extras, so setExtras is never called.
        MarkPointUtil.postAthenaCallback(new AthenaCallback(eventName, eventId));
    }

    @Override
    public void postEvent(String eventName, long eventId) {
        MarkPointUtil.postAthenaCallback(new AthenaCallback(eventName, eventId));
    }

    @Override
    public void flushCache() {
        // Runs MarkPointUtil.flush on the io scheduler and delivers the result on the main
        // thread. Failures are only logged.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                MarkPointUtil.flush();
                // The emitted item only signals that flush has finished; onNext logs without
                // reading it.
                e.onNext("");
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onNext(String s) {
                        Log.d("MarkPointTool", "postEventCache---------->onNext");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("MarkPointTool", "postEventCache---------->onError");
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Called by the constructor. It passes the application instance and fixed configuration values
     * to MarkPointUtil.initAthena.
     */
    public void initMarkPoint() {
        MarkPointUtil.initAthena(
                MyApp.getInstance(), "YoParty",
                1093, 0,
                false, true);
    }
}
