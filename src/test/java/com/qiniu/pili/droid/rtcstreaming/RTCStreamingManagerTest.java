/*
 * Drives RTCStreamingManager with frames that the app supplies instead of a camera. It checks that
 * video and audio reach the streamer only once the manager is prepared, resumed and in a
 * conference. It also checks that the conference fps option thins video while audio goes through
 * whole, that bad input throws, and that pause stops frames from reaching the streamer. The
 * room-auth stub serves as HTTP proxy as in the conference tests, and tearDown clears its
 * properties again.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.qiniu.pili.droid.streaming.StreamingManager;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.auth.RoomAuthServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RTCStreamingManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RoomAuthServer server;
    private RTCStreamingManager manager;

    @After
    public void tearDown() {
        manager.stopConference();
        manager.stopStreaming();
        manager.destroy();
        RTCStreamingManager.deinit();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void appFramesGoToTheConferenceAndTheMixReachesTheStreamer() throws Exception {
        server = new RoomAuthServer();
        server.accept("room1", "token");
        server.useAsProxy();
        assertEquals(RTCErrorCode.SUCCESS, RTCStreamingManager.init(context));
        manager = new RTCStreamingManager(context);
        final List<String> states = new ArrayList<String>();
        manager.setConferenceStateListener((state, extra) -> states.add(state.name()));
        // prepare takes null here, and the READY state comes on resume.
        assertTrue(manager.prepare(null));
        assertTrue(manager.resume());
        assertTrue(states.contains("READY"));
        // The video buffer is one 320x240 I420 frame of 115200 bytes; 2048 bytes is the audio
        // frame size that the calls below accept.
        byte[] video = new byte[320 * 240 * 3 / 2];
        byte[] audio = new byte[2048];
        // Before a conference starts, input video is refused and returns false.
        assertFalse(manager.inputVideoFrame(video, 320, 240, 0, false, PLFourCC.FOURCC_I420, 1));

        // One frame per second makes the three frames pushed right after each other fall inside
        // one interval.
        manager.setConferenceOptions(new RTCConferenceOptions().setVideoEncodingFps(1));
        final String[] result = new String[1];
        manager.startConference("alice", "room1", "token", new RTCStartConferenceCallback() {
            public void onStartConferenceSuccess() { result[0] = "success"; }
            public void onStartConferenceFailed(int errorCode) { result[0] = String.valueOf(errorCode); }
        });
        Await.until("conference", () -> result[0] != null);
        assertEquals("success", result[0]);
        assertTrue(manager.startStreaming());
        StreamingManager streamer = StreamingManager.last();
        for (int i = 1; i <= 3; i++) {
            assertTrue(manager.inputVideoFrame(video, 320, 240, 0, false, PLFourCC.FOURCC_I420, i));
            assertTrue(manager.inputAudioFrame(audio, i));
        }
        // at 1 fps the conference takes the first frame only; all the audio goes through
        assertEquals(1, streamer.getVideoFramesStreamed());
        assertEquals(3, streamer.getAudioFramesStreamed());
        // Only one frame was streamed, so the byte count equals a single frame's length.
        assertEquals(video.length, streamer.getVideoBytesStreamed());
        try {
            // An audio buffer of 100 bytes is too short and throws.
            manager.inputAudioFrame(new byte[100], 4);
            fail("short audio frame");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A format of 7 is not a recognised PLFourCC value and throws.
            manager.inputVideoFrame(video, 320, 240, 0, false, 7, 4);
            fail("unknown format");
        } catch (IllegalArgumentException expected) {
        }
        // paused, the streamer takes nothing; resumed, streaming goes on
        manager.pause();
        manager.inputAudioFrame(audio, 5);
        assertEquals(3, streamer.getAudioFramesStreamed());
        assertTrue(manager.resume());
        assertTrue(manager.inputAudioFrame(audio, 6));
        assertEquals(4, streamer.getAudioFramesStreamed());
        manager.pause();
        manager.stopConference();
        assertFalse(manager.isConferenceStarted());
    }
}
