/*
 * Checks that the application singleton tracks screens by their lifecycle alone. A BaseActivity
 * counts from setup until destroy, and exitApp both finishes every tracked screen and drops it
 * from tracking.
 */
package com.talriza.wifiplay.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    /** VolumeActivity asks MyApp whether a screen is open; screens never register themselves. */
    @Test
    public void tracksActivitiesThroughLifecycleAndExitFinishesThem() {
        MyApp app = MyApp.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertFalse(app.hasActivity(BaseActivity.class));

        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        assertTrue(app.hasActivity(BaseActivity.class));
        first.pause().stop().destroy();
        assertFalse(app.hasActivity(BaseActivity.class));

        // Setup brings the screen to resumed and visible, and the focus event is delivered on top
        // of that, so both halves of the visible-and-focused check are met.
        BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().windowFocusChanged(true).get();
        // BaseActivity's focus test gates the host's queued choose-song requests.
        assertTrue(second.isVisibleAndFocused());
        // No destroy call follows exitApp, yet the screen is already untracked afterwards, so
        // exitApp removes it at once rather than waiting for its lifecycle end.
        app.exitApp();
        assertTrue(second.isFinishing());
        assertFalse(app.hasActivity(BaseActivity.class));
    }
}
