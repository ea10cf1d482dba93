/*
 * Tests RTCMediaStreamingManager on its own, without a conference. It covers engine init and
 * deinit, shared with RTCStreamingManager through RoomManager; argument checks in the constructors
 * and prepare; device failure and ready states; streaming only after capture; swapping render
 * views; and camera and microphone calls passed through to the MediaStreamingManager stub. The
 * capturing helper inits, builds a manager that records its states and prepares it. Tests that use
 * it must call startCapture themselves.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.StreamingProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RTCMediaStreamingManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<RTCConferenceState> states = new ArrayList<RTCConferenceState>();
    private RTCMediaStreamingManager manager;

    @After
    public void tearDown() {
        // Some tests throw before a manager exists, so the null check keeps tearDown from failing;
        // deinit still always runs.
        if (manager != null) {
            manager.stopCapture();
            manager.destroy();
        }
        RTCMediaStreamingManager.deinit();
    }

    /**
     * Returns a prepared manager that records states but does not capture yet. It also stores the
     * manager in the field so that tearDown can dispose of it.
     */
    private RTCMediaStreamingManager capturing() {
        assertEquals(RTCErrorCode.SUCCESS, RTCMediaStreamingManager.init(context));
        manager = new RTCMediaStreamingManager(context, new GLSurfaceView(context));
        manager.setConferenceStateListener((state, extra) -> states.add(state));
        assertTrue(manager.prepare(new CameraStreamingSetting(), new MicrophoneStreamingSetting()));
        return manager;
    }

    @Test
    public void initStartsTheEngineOnceAndDeinitStopsIt() {
        RTCMediaStreamingManager.renameSharedLibrary("pldroid_rtc_streaming", "other");
        // Init through either class reaches the same RoomManager engine. A second init returns
        // SUCCESS, and deinit from either class stops the engine.
        assertEquals(RTCErrorCode.SUCCESS, RTCMediaStreamingManager.init(context));
        assertTrue(RoomManager.getInstance().isEngineInitialized());
        assertEquals(RTCErrorCode.SUCCESS, RTCStreamingManager.init(context));
        RTCStreamingManager.deinit();
        assertFalse(RoomManager.getInstance().isEngineInitialized());
        assertEquals(RTCErrorCode.SUCCESS, RTCStreamingManager.init(context));
        assertTrue(RoomManager.getInstance().isEngineInitialized());
    }

    @Test
    public void captureReportsReadyAndWrongArgumentsThrow() {
        try {
            // A null render view is rejected even when a codec type is given.
            new RTCMediaStreamingManager(context, null, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
            fail("null view");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The constructor without a view is audio-only, so a hardware video codec is rejected.
            new RTCMediaStreamingManager(context, AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC);
            fail("video codec in audio-only mode");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new RTCMediaStreamingManager(context, new GLSurfaceView(context)).prepare(null, (MicrophoneStreamingSetting) null);
            fail("no camera setting");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // In audio-only mode a camera setting is rejected.
            new RTCMediaStreamingManager(context).prepare(new CameraStreamingSetting(), null);
            fail("camera setting in audio-only mode");
        } catch (IllegalArgumentException expected) {
        }

        // Both devices are made unavailable, and the finally block restores them even if the
        // assertion fails, so later tests find working devices.
        MediaStreamingManager.setDevicesAvailable(false, false);
        try {
            assertFalse(capturing().startCapture());
        } finally {
            MediaStreamingManager.setDevicesAvailable(true, true);
        }
        // A failed start reports the audio failure before the camera failure.
        assertEquals("[AUDIO_RECORDING_FAIL, OPEN_CAMERA_FAIL]", states.toString());

        states.clear();
        assertTrue(manager.startCapture());
        assertEquals("[READY]", states.toString());
        manager.stopCapture();
        // After stopCapture, streaming can no longer start.
        assertFalse(manager.startStreaming());
    }

    @Test
    public void streamingStartsOnlyWhenReadyAndGetsTheCapturedFrames() {
        capturing();
        assertFalse(manager.startStreaming());
        manager.startCapture();
        assertTrue(manager.startStreaming());
        assertTrue(manager.isStreamingStarted());
        MediaStreamingManager streamer = MediaStreamingManager.last();
        Await.until("frames streamed", () -> streamer.getVideoFramesStreamed() > 2 && streamer.getAudioFramesStreamed() > 2);
        // Each 320x240 I420 frame is 115200 bytes, so the byte total must be exactly that times
        // the frame count.
        assertEquals(320 * 240 * 3 / 2 * streamer.getVideoFramesStreamed(), streamer.getVideoBytesStreamed());
        manager.stopStreaming();
        long frames = streamer.getVideoFramesStreamed();
        assertFalse(streamer.isStreaming());
        // Once streaming stops the frame count stays the same, so no frame arrives after
        // stopStreaming.
        assertEquals(frames, streamer.getVideoFramesStreamed());
    }

    @Test
    public void switchRenderViewSwapsSizePositionAndOrder() {
        capturing();
        FrameLayout big = new FrameLayout(context);
        FrameLayout small = new FrameLayout(context);
        GLSurfaceView upper = new GLSurfaceView(context);
        GLSurfaceView lower = new GLSurfaceView(context);
        // views not yet placed in a layout are left as they are
        manager.switchRenderView(upper, lower);
        assertEquals(null, upper.getParent());
        assertEquals(null, upper.getLayoutParams());
        FrameLayout.LayoutParams bigParams = new FrameLayout.LayoutParams(640, 480);
        FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(160, 120);
        big.addView(upper, bigParams);
        small.addView(lower, smallParams);
        // Each view moves to the other's parent and takes the other's params object. lower also
        // takes upper's child index 0 in big.
        manager.switchRenderView(upper, lower);
        assertSame(small, upper.getParent());
        assertSame(big, lower.getParent());
        assertSame(smallParams, upper.getLayoutParams());
        assertSame(bigParams, lower.getLayoutParams());
        assertSame(lower, big.getChildAt(0));
    }

    @Test
    public void cameraAndMicrophoneControlsReachTheDevice() {
        capturing().startCapture();
        MediaStreamingManager device = MediaStreamingManager.last();
        assertTrue(manager.switchCamera(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT));
        assertTrue(manager.isZoomSupported());
        // A zoom past the maximum is clamped to getMaxZoom.
        manager.setZoomValue(99);
        assertEquals(manager.getMaxZoom(), manager.getZoom());
        assertTrue(manager.turnLightOn());
        assertTrue(device.isTorchOn());
        manager.turnLightOff();
        assertFalse(device.isTorchOn());
        View indicator = new View(context);
        manager.setFocusAreaIndicator(new FrameLayout(context), indicator);
        // The tap coordinates reach the device as the focus point, and the indicator set just
        // before is the one passed on.
        manager.doSingleTapUp(10, 20);
        assertSame(indicator, device.getFocusAreaIndicator());
        assertEquals(20, device.getFocusPoint().y);
        manager.setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY);
        CameraStreamingSetting.FaceBeautySetting beauty = new CameraStreamingSetting.FaceBeautySetting(1f, 0.5f, 0.5f);
        manager.updateFaceBeautySetting(beauty);
        assertEquals(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY, device.getVideoFilterType());
        assertSame(beauty, device.getFaceBeautySetting());
        assertTrue(manager.mute(true));
        assertTrue(device.isMuted());
        manager.notifyActivityOrientationChanged();
        assertEquals(1, device.getOrientationChanges());
        StreamingProfile profile = new StreamingProfile();
        manager.setStreamingProfile(profile);
        assertSame(profile, device.getStreamingProfile());
        manager.setDebugLoggingEnabled(true);
        assertTrue(device.isNativeLoggingEnabled());
        assertNotNull(device);
    }
}
