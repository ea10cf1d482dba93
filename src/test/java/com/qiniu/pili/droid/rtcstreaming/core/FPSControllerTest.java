/*
 * Checks that FPSController passes every frame until an fps is set, drops a frame that follows the
 * last one inside the interval, and passes frames again once fps is 0.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FPSControllerTest {
    @Test
    public void dropsFramesInsideTheIntervalOnlyWhileEnabled() throws Exception {
        FPSController limiter = new FPSController();
        assertFalse(limiter.shouldSkipFrame());
        assertFalse(limiter.shouldSkipFrame());

        limiter.setFps(10); // 80 ms between frames
        assertFalse(limiter.shouldSkipFrame());
        assertTrue(limiter.shouldSkipFrame());
        // Sleeping 100 ms passes the interval, so the next frame goes through.
        Thread.sleep(100);
        assertFalse(limiter.shouldSkipFrame());

        // An fps of 0 turns the limit off.
        limiter.setFps(0);
        assertFalse(limiter.shouldSkipFrame());
    }
}
