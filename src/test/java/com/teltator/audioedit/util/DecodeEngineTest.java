/*
 * Checks that DecodeEngine's cycle conversion, given a source that does not exist in a fresh
 * temporary folder, returns false and calls onFail exactly once. Because the whole event list is
 * compared, the test also proves that no progress or success callback came before the failure.
 */
package com.teltator.audioedit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ConvertCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecodeEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cyclicDecodeOfFileThatCannotBeOpenedFails() {
        List<Object> events = new ArrayList<>();
        ConvertCallback callback = new ConvertCallback() {
            @Override
            public void onProgress(int progress) {
                events.add(progress);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFail() {
                events.add("fail");
            }
        };
        String missing = new File(folder.getRoot(), "missing.mp3").getPath();
        String pcm = new File(folder.getRoot(), "missing.pcm").getPath();

        assertFalse(DecodeEngine.getInstance().convertMusicFileToPcmByCycle(missing, pcm, callback));
        assertEquals(Arrays.asList("fail"), events);
    }
}
