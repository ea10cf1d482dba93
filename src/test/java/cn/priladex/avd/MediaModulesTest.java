/*
 * Drives a joined room through its audio and video modules against stub remote users, and checks
 * every result through listener callbacks and returned codes. setUp brings up the engine, obtains
 * the room "media" and waits until u1's join callback reports 0. Each test then adds remote users
 * and streams through the stubs and feeds local audio and video through the fake capturers. The
 * expected bytes are built with known plane values, so the mixes and copies can be checked one
 * byte at a time. tearDown uninitialises the engine so that every test starts from a fresh engine
 * and room.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.avd.AvdEngine;
import stubs.avd.AvdMedia;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class MediaModulesTest {
    /**
     * Callbacks record short strings here, and the tests wait for those strings or assert on them;
     * setUp and the audio and video tests all add to the one list.
     */
    private final List<String> events = new ArrayList<String>();
    private Room room;

    @Before
    public void setUp() {
        assertEquals(0, AVDEngine.instance().initWithOEM(RuntimeEnvironment.getApplication(), null, "engine.service.example", "oem", false));
        room = Room.obtain("media");
        // Joining completes asynchronously, so the callback records the result code and
        // Await.until blocks until the join reports 0 before any test runs.
        room.join(new User("u1", "One", ""), "", result -> events.add("joined " + result));
        Await.until("join", () -> events.contains("joined 0"));
    }

    @After
    public void tearDown() {
        AVDEngine.instance().uninit();
    }

    /**
     * Builds a planar I420 frame with one constant value per plane: Y fills the first width*height
     * bytes, U the next quarter and V the last quarter. For 4x4 that is 16 bytes of Y, bytes 16 to
     * 19 of U and bytes 20 to 23 of V, 24 in all.
     */
    private static byte[] i420(int width, int height, int y, int u, int v) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) y);
        Arrays.fill(frame, width * height, width * height * 5 / 4, (byte) u);
        Arrays.fill(frame, width * height * 5 / 4, frame.length, (byte) v);
        return frame;
    }

    @Test
    public void microphoneOpensMutesSubscribesAndMixesRemoteAudio() {
        MAudio audio = MAudio.getAudio(room);
        MAudio.Listener listener = new MAudio.Listener() {
            public void onMicrophoneStatusNotify(Device.DeviceStatus status, String userId) { events.add("mic " + status + " " + userId); }
            public void onAudioLevelMonitorNotify(MAudio.AudioInfo info) { events.add("level " + info.getActiveStreams()); }
            public void onOpenMicrophoneResult(int result) { events.add("open " + result); }
            public void onCloseMicrophoneResult(int result) { events.add("close " + result); }
        };
        audio.setListener(listener);
        audio.setSubscribeListener(new MAudio.SubscribeListener() {
            public void onSubscribeResult(int result, String userId) { events.add("sub " + result + " " + userId); }
            public void onUnsubscribeResult(int result, String userId) { events.add("unsub " + result + " " + userId); }
        });
        assertFalse(audio.isOpenMicrophone());
        assertEquals(0, audio.openMicrophone());
        // openMicrophone returns 0 straight away, but publishing finishes later, so the test waits
        // for the published status of u1 before it checks the open result.
        Await.until("open", () -> events.contains("mic published u1"));
        assertTrue(events.contains("open 0"));
        assertTrue(audio.isOpenMicrophone());
        audio.muteMicrophone();
        assertTrue(audio.ismuteMicrophone());
        assertEquals(Device.DeviceStatus.muted, audio.getMicrophoneStatus());
        audio.unmuteMicrophone();
        audio.monitorAudioLevel();
        assertTrue(audio.ismonitorAudioLevel());
        audio.setSpeakerVolume(3);
        assertEquals(3, audio.getSpeakerVolume());
        audio.setHandFree(false);
        assertFalse(audio.isHandFree());

        // The stubs stand in for a second user: u2 joins the room and publishes a microphone, so
        // its status can be queried with no subscribe.
        AvdEngine.remoteJoin("media", "u2", "Two");
        AvdMedia.remotePublishMicrophone("media", "u2");
        assertEquals(Device.DeviceStatus.published, audio.getRemoteMicrophoneStatus("u2"));
        // subscribe results need only the subscribe listener
        audio.setListener(null);
        audio.unsubscribe("u2");
        audio.subscribe("u2");
        // Subscribing to a user who is not in the room reports a nonzero code to the subscribe
        // listener rather than throwing. The test waits for that last callback, which shows that
        // the two earlier ones have also arrived.
        audio.subscribe("nobody");
        Await.until("subscriptions", () -> events.contains("sub 1011 nobody"));
        assertTrue(events.containsAll(Arrays.asList("unsub 0 u2", "sub 0 u2")));
        audio.setListener(listener);

        final List<String> mixed = new ArrayList<String>();
        MAudio.MixerDataListener mixer = new MAudio.MixerDataListener() {
            public void onAudioParam(int rate, int channels) { mixed.add(rate + "/" + channels); }
            public void onAudioData(long ts, byte[] data, int size) { mixed.add(ts + ":" + data[0] + "," + data[2] + "/" + size); }
        };
        audio.setMixerDataListener(mixer);
        // Enabling the fake capturer lets inputCapturedFrame push local samples into the mix by
        // hand, in place of a real microphone.
        FakeAudioCapturer.instance().enable(true);
        // The bytes hold two little-endian 16-bit samples, 5 and -3. The local frame adds 10 and
        // 10, so the mix is 15 and 7, as asserted next.
        AvdMedia.remoteAudioFrame("media", "u2", new byte[] {5, 0, -3, -1});
        assertEquals(0, FakeAudioCapturer.instance().inputCapturedFrame(7, 44100, 1, new byte[] {10, 0, 10, 0}, 4));
        // The mixer first reports the format (44100 Hz, mono) and then the data: timestamp 7,
        // first sample 15, second sample 7 and 4 bytes.
        assertEquals(Arrays.asList("44100/1", "7:15,7/4"), mixed);
        // The level callbacks give each stream's peak: 5 for u2, whose samples are 5 and -3, and
        // 10 for u1.
        Await.until("levels", () -> events.containsAll(Arrays.asList("level {u2=5}", "level {u1=10}")));
        // the mix at the rate and channels asked for
        audio.setMixerDataListener(mixer, 88200, 2);
        audio.unmonitorAudioLevel();
        // With the output at 88200 Hz stereo, each mono sample at 44100 Hz becomes two frames of
        // two channels: 2 samples * 2 * 2 channels * 2 bytes = 16. The first two samples read 10
        // and 10, so the remote frame adds nothing to this mix.
        assertEquals(0, FakeAudioCapturer.instance().inputCapturedFrame(8, 44100, 1, new byte[] {10, 0, 20, 0}, 4));
        assertEquals(Arrays.asList("44100/1", "7:15,7/4", "88200/2", "8:10,10/16"), mixed);
        ShadowLooper.idleMainLooper();
        // Level monitoring stopped before the second frame, so after the looper is drained u1
        // still has only the one level report from the first frame.
        assertEquals(1, events.stream().filter(e -> e.startsWith("level {u1")).count());
        audio.closeMicrophone();
        Await.until("close", () -> events.contains("close 0"));
        assertFalse(audio.isOpenMicrophone());
    }

    @Test
    public void camerasPublishSubscribeRenderAndMix() {
        MVideo video = MVideo.getVideo(room);
        video.setListener(new MVideo.Listener() {
            public void onCameraStatusNotify(Device.DeviceStatus status, String id) { events.add("status " + status + " " + id); }
            public void onCameraDataNotify(int level, String description, String id) { }
            public void onPublishCameraNotify(MVideo.Camera camera) { events.add("published " + camera.getId()); }
            public void onUnpublishCameraNotify(MVideo.Camera camera) { events.add("unpublished " + camera.getId()); }
            public void onSubscribeResult(int result, String id) { events.add("sub " + result + " " + id); }
            public void onUnsubscribeResult(int result, String id) { events.add("unsub " + result + " " + id); }
            public void onPublishLocalResult(int result, String id) { events.add("local " + result + " " + id); }
            public void onUnpublishLocalResult(int result, String id) { events.add("unlocal " + result + " " + id); }
        });
        final List<String> starts = new ArrayList<String>();
        FakeVideoCapturer capturer = FakeVideoCapturer.Create(new FakeVideoCapturer.Listener() {
            public void onStart() { starts.add("start"); }
            public void onStop() { starts.add("stop"); }
        }, FakeVideoCapturer.FourccType.ft_NV21, false);
        MVideo.Camera camera = new MVideo.Camera("fake", "Fake");
        // Previewing starts the fake capturer and gives the camera an id made of the user id and
        // the camera id, here u1_fake.
        assertEquals(0, video.previewLocalCamera(camera, capturer, null));
        assertEquals("u1_fake", camera.getId());
        assertTrue(capturer.isRunning());
        assertEquals(0, video.publishLocalCamera(camera, capturer));
        Await.until("published", () -> events.contains("status published u1_fake"));
        assertTrue(events.contains("local 0 u1_fake"));
        assertTrue(video.isCameraPublished("u1_fake"));
        assertEquals(0, video.muteLocalCamera("u1_fake"));
        assertEquals(0, video.unmuteLocalCamera("u1_fake"));
        assertEquals(0, video.setVideoBitrate("u1_fake", 100, 300));

        AvdEngine.remoteJoin("media", "u2", "Two");
        String remote = AvdMedia.remotePublishCamera("media", "u2", "cam");
        assertEquals(0, video.subscribe(remote));
        Await.until("subscribed", () -> events.contains("sub 0 " + remote));
        assertTrue(video.isCameraSubscribed(remote));
        assertEquals(1, video.getRemoteCameras("u2").size());
        final List<String> rendered = new ArrayList<String>();
        VideoRenderer render = new VideoRenderer(new VideoRenderer.Callbacks() {
            public void setSize(int width, int height) { rendered.add(width + "x" + height); }
            public void renderFrame(VideoRenderer.I420Frame frame) { rendered.add("frame " + frame.pts); }
        });
        assertEquals(0, video.attachRender(remote, render));
        // The remote frame is a 4x4 I420 frame with pts 9. The attached renderer first gets its
        // size and then the frame, in that order.
        AvdMedia.remoteCameraFrame("media", remote, i420(4, 4, 200, 100, 150), 4, 4, 9);
        assertEquals(Arrays.asList("4x4", "frame 9"), rendered);
        assertEquals(4, video.getCameraCapability(remote).get(0).getWidth());

        // the mix: the local camera (8x4) with the remote camera laid over its right half
        room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
        final List<byte[]> mixes = new ArrayList<byte[]>();
        assertEquals(0, video.setMixerDataListener(new MVideo.MixerDataListener() {
            public void onVideoSize(int width, int height) { rendered.add("mix " + width + "x" + height); }
            public void onVideoData(long ts, byte[] data, int length) { mixes.add(data.clone()); }
        }));
        // The local camera sets the mix size, and the overlay rectangle is a fraction of it: x
        // 0.5, y 0, width 0.5, height 1, which on 8x4 covers columns 4 to 7 of every row.
        video.setMixerMainVideo("u1_fake");
        assertEquals(0, video.addMixerOverlayVideo(remote, 0, 0.5f, 0f, 0.5f, 1f));
        // An 8x4 NV21 frame has 32 bytes of Y (all 50), then 16 bytes of interleaved chroma, V
        // first (60) and U next (70).
        byte[] nv21 = new byte[8 * 4 * 3 / 2];
        Arrays.fill(nv21, 0, 32, (byte) 50);
        for (int i = 32; i < nv21.length; i += 2) {
            nv21[i] = 60;
            nv21[i + 1] = 70;
        }
        assertEquals(0, capturer.inputCapturedFrame(5, 8, 4, nv21, nv21.length, 0, false));
        assertTrue(rendered.contains("mix 8x4"));
        byte[] mix = mixes.get(0);
        // Byte 0 is Y at column 0, outside the overlay, so it keeps the local 50. Byte 7 is column
        // 7 of row 0, inside it, so it takes the remote Y of 200.
        assertEquals(50, mix[0]);
        assertEquals((byte) 200, mix[7]);
        // Bytes 32 and 33 are the V and U of the first chroma pair, under the local image, so they
        // read 60 and 70.
        assertEquals(60, mix[32]);
        assertEquals(70, mix[33]);
        // Bytes 38 and 39 are the fourth chroma pair (columns 6 and 7). NV21 puts V before U, so
        // the remote V of 150 comes first and then the remote U of 100.
        assertEquals((byte) 150, mix[38]);
        assertEquals(100, mix[39]);
        // Moving the overlay to pixel 0,0 at size 2x2 brings the remote image into column 0, so
        // byte 0 turns to 200 and column 7 goes back to the local 50.
        assertEquals(0, video.updateMixerOverlayVideoPixel(remote, 0, 0, 0, 2, 2));
        capturer.inputCapturedFrame(6, 8, 4, nv21, nv21.length, 0, false);
        assertEquals((byte) 200, mixes.get(1)[0]);
        assertEquals(50, mixes.get(1)[7]);
        assertEquals(0, video.removeOverlayVideo(remote));
        assertEquals(0, video.clearMixerVideos());

        assertEquals(0, video.detachRender(render));
        AvdMedia.remoteCameraFrame("media", remote, i420(4, 4, 1, 1, 1), 4, 4, 10);
        // Once the renderer is detached, the frame with pts 10 never reaches it, and frame 9 stays
        // the second entry, after the size.
        assertEquals(2, rendered.indexOf("frame 9") + 1);
        assertFalse(rendered.contains("frame 10"));
        AvdMedia.remoteUnpublishCamera("media", remote);
        assertEquals(0, video.unpublishLocalCamera("u1_fake"));
        Await.until("unpublished", () -> events.contains("unpublished " + remote) && events.contains("unlocal 0 u1_fake"));
        video.unpreviewLocalCamera("u1_fake");
        // The capturer stops asynchronously after unpreview, so the test waits for its stop
        // callback before it checks isRunning.
        Await.until("capturer stopped", () -> starts.contains("stop"));
        assertFalse(capturer.isRunning());
        FakeVideoCapturer.destoryCapturer(capturer);
        MVideo.setAutoRotation(false);
        assertFalse(MVideo.isAutoRotation());
    }

    @Test
    public void mixerDataFollowsTheMixerSize() {
        MVideo video = MVideo.getVideo(room);
        FakeVideoCapturer capturer = FakeVideoCapturer.Create(new FakeVideoCapturer.Listener() {
            public void onStart() { }
            public void onStop() { }
        }, FakeVideoCapturer.FourccType.ft_I420, false);
        MVideo.Camera camera = new MVideo.Camera("fake", "Fake");
        video.previewLocalCamera(camera, capturer, null);
        final List<Integer> lengths = new ArrayList<Integer>();
        video.setMixerDataListener(new MVideo.MixerDataListener() {
            public void onVideoSize(int width, int height) { }
            public void onVideoData(long ts, byte[] data, int length) { lengths.add(length); }
        });
        byte[] frame = i420(8, 4, 50, 60, 70);
        for (int size : new int[] {16, 32, 8}) {
            assertEquals(0, video.setMixerVideoSize(size, size * 3 / 4, null));
            assertEquals(0, capturer.inputCapturedFrame(size, 8, 4, frame, frame.length, 0, false));
        }
        assertEquals(Arrays.asList(16 * 12 * 3 / 2, 32 * 24 * 3 / 2, 8 * 6 * 3 / 2), lengths);
    }

    @Test
    public void localCamerasSwitchAndFollowTheirType() {
        MVideo video = MVideo.getVideo(room);
        final List<String> previewed = new java.util.concurrent.CopyOnWriteArrayList<String>();
        VideoRenderer render = new VideoRenderer(new VideoRenderer.Callbacks() {
            public void setSize(int width, int height) { previewed.add(width + "x" + height); }
            public void renderFrame(VideoRenderer.I420Frame frame) { previewed.add("frame"); }
        });
        // A camera type in place of a camera object previews a built-in camera with the id
        // u1_back, and its first size report is 320x240.
        assertEquals(0, video.previewLocalCamera(MVideo.CameraType.back, render));
        Await.until("preview frames", () -> previewed.size() > 2);
        assertEquals("320x240", previewed.get(0));
        assertEquals(0, video.unpreviewLocalCamera("u1_back"));

        assertEquals(0, video.publishLocalCamera(MVideo.CameraType.front));
        assertEquals("u1_front", video.getPublishedCameras().get(0).getId());
        // Switching moves the published camera from the front type to the back type, and the
        // published id changes to match, from u1_front to u1_back.
        assertEquals(0, video.switchToLocalCamera());
        assertEquals(MVideo.CameraType.back, video.getCurrentCameraType());
        assertEquals("u1_back", video.getPublishedCameras().get(0).getId());
        assertTrue(video.ispublishedLocalCamera());
        assertEquals(0, video.unpublishLocalCamera());
        assertTrue(video.getPublishedCameras().isEmpty());
    }

    @Test
    public void rendererDrawsIntoItsViewAndCopiesFrames() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        VideoRenderer renderer = new VideoRenderer(view);
        assertEquals(view, renderer.getView());
        assertEquals(VideoRenderer.ScalingType.Scale_Aspect_Full, renderer.getScalingType());
        renderer.setScalingType(VideoRenderer.ScalingType.Scale_Fill);
        assertEquals(VideoRenderer.ScalingType.Scale_Fill, renderer.getScalingType());
        renderer.setMirror(true);
        assertTrue(renderer.getMirror());
        final List<VideoRenderer> first = new ArrayList<VideoRenderer>();
        // The first-frame callback gets the renderer itself. Two frames are sent, but the list
        // ends with one entry, so it fires only on the first frame.
        renderer.setFirstFrameCallback(first::add);

        MVideo video = MVideo.getVideo(room);
        AvdEngine.remoteJoin("media", "u2", "Two");
        String remote = AvdMedia.remotePublishCamera("media", "u2", "cam");
        video.attachRender(remote, renderer);
        AvdMedia.remoteCameraFrame("media", remote, i420(4, 2, 16, 128, 128), 4, 2, 1);
        AvdMedia.remoteCameraFrame("media", remote, i420(4, 2, 16, 128, 128), 4, 2, 2);
        assertEquals(Arrays.asList(renderer), first);

        // The strides {4, 2, 2} fit a 4x2 I420 frame. copyFrom fills Y with 1, U with 2 and V with
        // 3 and records a rotation of 90.
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(0, 4, 2, 90, new int[] {4, 2, 2}, null);
        frame.copyFrom(i420(4, 2, 1, 2, 3), 90);
        // The copy has a wider Y stride (8) and rotation 0. Copying takes the source's rotation
        // and pixels, so Y byte 3 of row 0 reads 1.
        VideoRenderer.I420Frame copy = new VideoRenderer.I420Frame(0, 4, 2, 0, new int[] {8, 2, 2}, null);
        copy.copyFrom(frame);
        assertEquals(90, copy.rotationDegree);
        assertEquals(1, copy.yuvPlanes[0].get(3));
        byte[] out = new byte[copy.dataLength()];
        // In YV12 the V plane comes before U. After 8 bytes of Y, byte 8 holds V (3) and byte 10
        // holds U (2), each plane being 2 bytes for 4x2.
        assertTrue(copy.copyToArray(out, FakeVideoCapturer.FourccType.ft_YV12.ordinal()));
        assertEquals(3, out[8]);
        assertEquals(2, out[10]);
        try {
            // Null strides and a texture id of 7 make a texture frame. Copying YUV data into it
            // throws, and the message names the destination size and texture.
            new VideoRenderer.I420Frame(0, 4, 2, 0, null, 7).copyFrom(frame);
            throw new AssertionError("a texture frame took a yuv frame");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().endsWith("destination: 4x2:texture 7"));
        }
        renderer.fillBlack();
        renderer.stop();
        renderer.resume();
        renderer.dispose();
        assertNotNull(ByteBuffer.allocate(0));
    }
}
