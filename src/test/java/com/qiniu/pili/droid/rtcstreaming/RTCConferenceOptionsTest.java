/*
 * Checks how RTCConferenceOptions turns a size level and a size ratio into an encoding width and
 * height, and that levels out of range throw IllegalArgumentException.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCConferenceOptionsTest {
    @Test
    public void sizeLevelsGiveTheirSizeForBothRatiosAndOthersThrow() {
        RTCConferenceOptions options = new RTCConferenceOptions();
        // Before any level is set, the width reads as 0.
        assertEquals(0, options.getVideoEncodingWidth());
        options.setVideoEncodingSizeLevel(RTCConferenceOptions.VIDEO_ENCODING_SIZE_HEIGHT_720);
        assertEquals(1280, options.getVideoEncodingWidth());
        assertEquals(720, options.getVideoEncodingHeight());
        // The ratio applies to the level already set: 720 high at 4:3 gives 960 wide, while the
        // default ratio gave 1280.
        options.setVideoEncodingSizeRatio(RTCConferenceOptions.VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3);
        assertEquals(960, options.getVideoEncodingWidth());
        // The 4:3 ratio stays in force across the level change, so 240 high gives 320 wide.
        options.setVideoEncodingSizeLevel(RTCConferenceOptions.VIDEO_ENCODING_SIZE_HEIGHT_240);
        assertEquals(320, options.getVideoEncodingWidth());
        assertEquals(240, options.getVideoEncodingHeight());
        // The loop tries one value below the range and one above it.
        for (int level : new int[] {-2, 5}) {
            try {
                options.setVideoEncodingSizeLevel(level);
                fail("level " + level);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
