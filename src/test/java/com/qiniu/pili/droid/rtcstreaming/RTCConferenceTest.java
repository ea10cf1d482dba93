/*
 * Runs whole conferences against a local room-auth stub and stub engine calls that stand in for
 * remote users, cameras, dropped links and kicks. setUp registers one token for room1 and routes
 * HTTP through the stub. It then inits the engine before building the manager, wires every
 * listener, adds one remote window and prepares capture. Each listener turns its callback into a
 * short string in events, and the tests wait on those strings with Await.until. tearDown undoes
 * the set-up in reverse order.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.View;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.MVideo;
import cn.priladex.avd.Room;

import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.auth.RoomAuthServer;
import stubs.avd.AvdEngine;
import stubs.avd.AvdMedia;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RTCConferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the conference states, with any non-zero extra appended after a space, plus "join",
     * "leave", "attached" and "detached" entries for each user. Tests search it for exact strings.
     */
    private final List<String> events = new ArrayList<String>();
    private RoomAuthServer server;
    private RTCMediaStreamingManager manager;
    private RTCVideoWindow window;

    @Before
    public void setUp() throws Exception {
        server = new RoomAuthServer();
        // Only the pair room1 and "token" is accepted, so any other token fails to start.
        server.accept("room1", "token");
        server.useAsProxy();
        // init has to succeed before the manager is constructed.
        assertEquals(RTCErrorCode.SUCCESS, RTCMediaStreamingManager.init(context));
        manager = new RTCMediaStreamingManager(context, new GLSurfaceView(context));
        // An extra of 0 adds nothing, so a state with no extra reads as its bare name, such as
        // "CONNECTED".
        manager.setConferenceStateListener((state, extra) -> events.add(state + (extra == 0 ? "" : " " + extra)));
        manager.setUserEventListener(new RTCUserEventListener() {
            public void onUserJoinConference(String userId) { events.add("join " + userId); }
            public void onUserLeaveConference(String userId) { events.add("leave " + userId); }
        });
        manager.setRemoteWindowEventListener(new RTCRemoteWindowEventListener() {
            public void onRemoteWindowAttached(RTCVideoWindow w, String userId) { events.add("attached " + userId); }
            public void onRemoteWindowDetached(RTCVideoWindow w, String userId) { events.add("detached " + userId); }
        });
        GLSurfaceView remoteView = new GLSurfaceView(context);
        // Id 42 is the value that the kickout tests pass to kickoutUser(int).
        remoteView.setId(42);
        // The window starts hidden; the tests expect it to turn VISIBLE when a remote camera
        // attaches and INVISIBLE again when it detaches.
        remoteView.setVisibility(View.INVISIBLE);
        window = new RTCVideoWindow(remoteView);
        // The rect is a fraction of the mixed frame, so this places the remote video in the
        // bottom-right quarter.
        window.setMixOverlayRect(new RectF(0.5f, 0.5f, 1f, 1f));
        manager.addRemoteWindow(window);
        manager.prepare(new CameraStreamingSetting(), new MicrophoneStreamingSetting());
    }

    @After
    public void tearDown() {
        // The conference is stopped before capture and the manager are torn down, and deinit comes
        // last. The proxy properties are cleared so that no later test reaches for the stopped
        // server.
        manager.stopConference();
        manager.stopCapture();
        manager.destroy();
        RTCMediaStreamingManager.deinit();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Starts a conference in room1 and blocks until a callback fires. It returns "success", or the
     * failure code as a string.
     */
    private String start(String user, String token) {
        // A one-element array lets the anonymous callback store a value that this method can read.
        final String[] result = new String[1];
        manager.startConference(user, "room1", token, new RTCStartConferenceCallback() {
            public void onStartConferenceSuccess() { result[0] = "success"; }
            public void onStartConferenceFailed(int errorCode) { result[0] = String.valueOf(errorCode); }
        });
        Await.until("start result", () -> result[0] != null);
        return result[0];
    }

    /**
     * Builds an I420 frame: a full-size luma plane set to luma, then two quarter-size chroma
     * planes set to the neutral value 128, which gives grey. For 64x48 that is 3072 luma bytes and
     * 4608 bytes in all.
     */
    private static byte[] grey(int width, int height, int luma) {
        byte[] i420 = new byte[width * height * 3 / 2];
        Arrays.fill(i420, 0, width * height, (byte) luma);
        Arrays.fill(i420, width * height, i420.length, (byte) 128);
        return i420;
    }

    /**
     * Blocks until a frame is captured. A failure is only logged to events, so a capture that
     * always fails would wait until Await gives up.
     */
    private Bitmap capture() {
        final Bitmap[] bitmap = new Bitmap[1];
        manager.captureFrame(new RTCFrameCapturedCallback() {
            public void onFrameCaptureFailed(int errorCode) { events.add("capture failed " + errorCode); }
            public void onFrameCaptureSuccess(Bitmap frame) { bitmap[0] = frame; }
        });
        Await.until("captured frame", () -> bitmap[0] != null);
        return bitmap[0];
    }

    @Test
    public void conferenceStartsThroughRoomAuthAndFailsWithTheCodesErrors() {
        // Without capture the start fails with camera-not-ready; the wrong token then yields
        // "2007"; after deinit the start fails with not-initialized.
        assertEquals(String.valueOf(RTCErrorCode.ERROR_CAMERA_NOT_READY), start("alice", "token"));
        manager.startCapture();
        assertEquals("2007", start("alice", "wrong"));
        assertFalse(manager.isConferenceStarted());
        assertEquals("success", start("alice", "token"));
        assertTrue(manager.isConferenceStarted());
        Await.until("published", () -> events.containsAll(Arrays.asList("VIDEO_PUBLISH_SUCCESS", "AUDIO_PUBLISH_SUCCESS")));
        // The count includes the local user, so one person alone reads 1.
        assertEquals(1, manager.getParticipantsCount());
        manager.stopConference();
        assertFalse(manager.isConferenceStarted());
        assertEquals(0, manager.getParticipantsCount());
        RTCMediaStreamingManager.deinit();
        assertEquals(String.valueOf(RTCErrorCode.ERROR_NOT_INITIALIZED), start("alice", "token"));
    }

    @Test
    public void remoteCameraGetsAWindowAndMixedOutputReachesTheStreamer() {
        manager.startCapture();
        assertEquals("success", start("alice", "token"));
        assertTrue(manager.startStreaming());
        AvdEngine.remoteJoin("room1", "bob", "Bob");
        String camera = AvdMedia.remotePublishCamera("room1", "bob", "cam");
        Await.until("window attached", () -> events.contains("attached bob"));
        Await.until("window shown", () -> window.getGLSurfaceView().getVisibility() == View.VISIBLE);
        final boolean[] rendered = new boolean[1];
        window.getRenderer().setFirstFrameCallback(renderer -> rendered[0] = true);
        // Luma 235 on neutral chroma is expected to read back as Color.WHITE in the mixed frame.
        AvdMedia.remoteCameraFrame("room1", camera, grey(64, 48, 235), 64, 48, 1);
        assertTrue(rendered[0]);

        // The streamer created by the manager's prepare is used here to count the frames it
        // receives.
        MediaStreamingManager streamer = MediaStreamingManager.last();
        long before = streamer.getVideoFramesStreamed();
        Await.until("mixed frames", () -> streamer.getVideoFramesStreamed() > before + 2 && streamer.getAudioFramesStreamed() > 2);
        // The mix is 320 wide. With the rect from setUp, pixel (250,200) falls inside the
        // bottom-right overlay and (100,200) falls outside it.
        Bitmap mixed = capture();
        assertEquals(320, mixed.getWidth());
        assertEquals(Color.WHITE, mixed.getPixel(250, 200));
        assertNotEquals(Color.WHITE, mixed.getPixel(100, 200));
        // Setting null first clears the fractional rect. The pixel Rect that follows then places
        // the remote video at the top-left 80x60, so (40,30) is inside it and (250,200) is not.
        window.setMixOverlayRect((RectF) null);
        window.setMixOverlayRect(new Rect(0, 0, 80, 60));
        AvdMedia.remoteCameraFrame("room1", camera, grey(64, 48, 235), 64, 48, 2);
        Bitmap moved = capture();
        assertEquals(Color.WHITE, moved.getPixel(40, 30));
        assertNotEquals(Color.WHITE, moved.getPixel(250, 200));

        AvdMedia.remoteUnpublishCamera("room1", camera);
        Await.until("window detached", () -> events.contains("detached bob"));
        Await.until("window hidden", () -> window.getGLSurfaceView().getVisibility() == View.INVISIBLE);
    }

    @Test
    public void participantsAreListedAndKickedOut() {
        // Carol is already in the room before alice joins. Her join is still reported to the
        // listener after alice enters.
        AvdEngine.remoteJoin("room1", "carol", "Carol");
        manager.startCapture();
        assertEquals("success", start("alice", "token"));
        Await.until("replayed user", () -> events.contains("join carol"));
        AvdEngine.remoteJoin("room1", "bob", "Bob");
        Await.until("joined user", () -> events.contains("join bob"));
        assertEquals(3, manager.getParticipantsCount());
        // Participants are listed in join order, with the local user in the place where she
        // joined.
        assertEquals(Arrays.asList("carol", "alice", "bob"), manager.getParticipants());
        assertTrue(manager.kickoutUser("carol"));
        Await.until("left user", () -> events.contains("leave carol"));
        // Kicking by view id fails while no remote user is shown in the window with id 42.
        assertFalse(manager.kickoutUser(42));
        AvdMedia.remotePublishCamera("room1", "bob", "cam");
        Await.until("window attached", () -> events.contains("attached bob"));
        // Once bob's camera is attached to the window, the same id kicks bob, which leaves only
        // alice.
        assertTrue(manager.kickoutUser(42));
        assertEquals(Arrays.asList("alice"), manager.getParticipants());
        // a user who leaves takes his camera with him
        Await.until("window detached", () -> events.contains("detached bob"));
        Await.until("window hidden", () -> window.getGLSurfaceView().getVisibility() == View.INVISIBLE);
    }

    @Test
    public void engineEventsBecomeConferenceStates() {
        manager.startCapture();
        // A limit of zero makes both publishes fail; the test expects 800 for video and 801 for
        // audio as the extras.
        AvdEngine.limitRoom("room1", 0, 0);
        assertEquals("success", start("alice", "token"));
        Await.until("publish failures", () -> events.containsAll(Arrays.asList("VIDEO_PUBLISH_FAILED 800", "AUDIO_PUBLISH_FAILED 801")));
        AvdEngine.dropConnection("room1");
        Await.until("connected again", () -> events.contains("CONNECTED"));
        // The three states have to come one right after another, starting at the first
        // CONNECT_FAIL.
        assertEquals(Arrays.asList("CONNECT_FAIL", "CONNECTING", "CONNECTED"),
                events.subList(events.indexOf("CONNECT_FAIL"), events.indexOf("CONNECT_FAIL") + 3));
        // A second join under the local user id is reported as USER_JOINED_AGAIN.
        AvdEngine.remoteJoin("room1", "alice", "Alice elsewhere");
        Await.until("joined again", () -> events.contains("USER_JOINED_AGAIN"));
        manager.stopConference();
        // The limits are raised again so that dave's conference can publish before the host kicks
        // him.
        AvdEngine.limitRoom("room1", 9, 9);
        assertEquals("success", start("dave", "token"));
        AvdEngine.remoteKickout("room1", "dave", 1);
        Await.until("kicked out", () -> events.contains("USER_KICKOUT_BY_HOST"));
    }

    @Test
    public void captureFrameNeedsTheCameraAndOneCaptureAtATime() {
        final List<Integer> failures = new ArrayList<Integer>();
        RTCFrameCapturedCallback callback = new RTCFrameCapturedCallback() {
            public void onFrameCaptureFailed(int errorCode) { failures.add(errorCode); }
            public void onFrameCaptureSuccess(Bitmap frame) { }
        };
        manager.captureFrame(callback);
        // Before capture starts, the callback fails at once with the not-ready code.
        assertEquals(Arrays.asList(RTCFrameCapturedCallback.ERROR_CODE_CAEMRA_NOT_READY), failures);
        manager.startCapture();
        // The default capture gives 240-pixel-high frames.
        assertEquals(240, capture().getHeight());
        manager.stopCapture();
        manager.startCapture();
        // Pausing the streamer leaves the first capture pending, so the second call fails with the
        // capturing code. Index 1 is used because index 0 holds the earlier not-ready failure.
        MediaStreamingManager.last().pause();
        manager.captureFrame(callback);
        manager.captureFrame(callback);
        assertEquals(RTCFrameCapturedCallback.ERROR_CODE_CAPTURING, (int) failures.get(1));
    }

    @Test
    public void conferenceOptionsReachTheEngineAndTheRoom() {
        // Each option is checked where it lands. The hardware-codec flag goes to the engine.
        // Reconnect times set both the reconnect and the rejoin count on the room, and the timeout
        // goes to the room too. The size level and fps appear on the published camera, where level
        // 480 at the default ratio is expected as 848x480.
        manager.setConferenceOptions(new RTCConferenceOptions()
                .setVideoEncodingSizeLevel(RTCConferenceOptions.VIDEO_ENCODING_SIZE_HEIGHT_480)
                .setVideoEncodingFps(20)
                .setHWCodecEnabled(true)
                .setReconnectTimes(4)
                .setConnectTimeout(3000));
        manager.startCapture();
        assertEquals("success", start("alice", "token"));
        assertEquals("true", AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_hw_priority));
        Room room = Room.obtain("room1");
        assertEquals("4", room.getOption(Room.Option.ro_room_reconnect_times));
        assertEquals("4", room.getOption(Room.Option.ro_room_rejoin_times));
        assertEquals("3000", room.getOption(Room.Option.ro_room_connect_timeout));
        MVideo.Camera camera = MVideo.getVideo(room).getPublishedCameras().get(0);
        assertTrue(camera.toString(), camera.toString().contains("w=848,h=480,fps=20,codec=codec_h264"));
    }
}
