/*
 * Robolectric tests of PartyStatistics recording. Events are posted, flushed with flushEvents, and
 * then looked for in the events file, one JSON object per line, under the device config folder of
 * SdkContext's files directory. flushAndFind polls because the event may be written after
 * flushEvents returns. The second test switches MarkPointUtil tracking off and on around two
 * posts.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.transsion.privacy.MarkPointUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PartyStatisticsTest {

    /** Flushes through the screens' own call and waits (bounded) until the event is kept. */
    private static JSONObject flushAndFind(String eventName) throws Exception {
        PartyStatistics.getInstance().flushEvents();
        File events = new File(new File(SdkContext.getContext().getFilesDir(), SdkSettings.DEVICE_CONFIG_PATH),
                DefaultStrategy.EVENTS_FILE);
        // At most 100 tries, 50 ms apart (about 5 s). Returning null after that makes the caller's
        // assertNotNull fail.
        for (int i = 0; i < 100; i++) {
            JSONObject event = find(events, eventName);
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static JSONObject find(File events, String eventName) throws Exception {
        if (!events.exists()) {
            return null;
        }
        // Each line must parse as a JSON object with an event field; the first line naming the
        // wanted event is returned.
        for (String line : Files.readAllLines(events.toPath(), StandardCharsets.UTF_8)) {
            JSONObject event = new JSONObject(line);
            if (eventName.equals(event.getString("event"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void postedEventIsKeptWithItsIdAndParameters() throws Exception {
        PartyStatistics.getInstance().postVirtualJoinPartySuccessEvent("hotspot");

        JSONObject event = flushAndFind("yoparty_add_success_ep");
        assertNotNull(event);
        assertEquals(10937001L, event.getLong("tid"));
        assertEquals("hotspot", event.getJSONObject("params").getString("type"));
    }

    @Test
    public void consentOffStopsRecordingAndOnResumesIt() throws Exception {
        // GuideActivity turns tracking off this way; agreeing turns it on again.
        PartyStatistics.getInstance();
        MarkPointUtil.setTrackingEnabled(false);
        MarkPointUtil.resetTracking();
        PartyStatistics.getInstance().postClickQrCodeEvent();
        MarkPointUtil.setTrackingEnabled(true);
        PartyStatistics.getInstance().postClickRefreshEvent();

        // Waiting for the later event first gives the earlier one time to be written if it had
        // been recorded, so its absence is checked only afterwards.
        assertNotNull(flushAndFind("click_refresh_cl"));
        File events = new File(new File(SdkContext.getContext().getFilesDir(), SdkSettings.DEVICE_CONFIG_PATH),
                DefaultStrategy.EVENTS_FILE);
        assertNull(find(events, "click_qr_code_cl"));
    }
}
