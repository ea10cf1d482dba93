/*
 * Wires one streaming manager to a 640x480 local preview and a 160x120 remote view, then follows a
 * fixed order: onCreate initialises the engine, registers listeners, adds the remote window and
 * prepares; onResume starts the camera; a READY state starts the conference; and only the
 * conference's success callback starts streaming. Callbacks record progress in the volatile fields
 * streaming, remoteAttached and captured, which ExampleLauncher polls. onPause undoes conference,
 * streaming and capture, and onDestroy destroys the manager before the static deinit, so the
 * static init and deinit bracket the manager's whole life.
 */
package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCFrameCapturedCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStartConferenceCallback;
import com.qiniu.pili.droid.rtcstreaming.RTCUserEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;

/**
 * An app's conference screen: the local camera, one window for a remote participant, a
 * conference that starts when the camera is ready, and live streaming of the mixed picture.
 */
public class ExampleActivity extends Activity implements RTCConferenceStateChangedListener {
    /**
     * Fixed credentials for startConference; ExampleLauncher registers ROOM and TOKEN with its
     * auth server by reading these same constants, so the two stay in step.
     */
    static final String USER = "alice";
    static final String ROOM = "demo-room";
    static final String TOKEN = "demo-token";

    private RTCMediaStreamingManager manager;
    /**
     * True only once the conference has started and startStreaming returned true; volatile because
     * callbacks write it while another thread reads it, and nothing here resets it.
     */
    volatile boolean streaming;
    volatile boolean remoteAttached;
    /**
     * Null until a frame capture succeeds; a non-null value is how a caller of capture learns that
     * the asynchronous capture has finished.
     */
    volatile Bitmap captured;

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        GLSurfaceView preview = new GLSurfaceView(this);
        GLSurfaceView remote = new GLSurfaceView(this);
        root.addView(preview, new FrameLayout.LayoutParams(640, 480));
        root.addView(remote, new FrameLayout.LayoutParams(160, 120));
        setContentView(root);

        // The static init runs before the manager is constructed; its result is printed but not
        // checked.
        print("init", RTCMediaStreamingManager.init(getApplicationContext()));
        manager = new RTCMediaStreamingManager(getApplicationContext(), preview);
        // All listeners are registered before prepare and startCapture, so states reported from
        // then on reach this Activity.
        manager.setConferenceStateListener(this);
        manager.setUserEventListener(new RTCUserEventListener() {
            @Override
            public void onUserJoinConference(String userId) {
                print("user joined", userId);
            }

            @Override
            public void onUserLeaveConference(String userId) {
                print("user left", userId);
            }
        });
        manager.setRemoteWindowEventListener(new RTCRemoteWindowEventListener() {
            @Override
            public void onRemoteWindowAttached(RTCVideoWindow window, String userId) {
                print("remote window attached", userId);
                remoteAttached = true;
            }

            @Override
            public void onRemoteWindowDetached(RTCVideoWindow window, String userId) {
                print("remote window detached", userId);
            }
        });
        RTCVideoWindow window = new RTCVideoWindow(remote);
        // Fractions of the mixed picture (left, top, right, bottom): a box 0.3 of the width and
        // 0.3 of the height whose top-left corner sits at 0.65, 0.65, in the lower right with a
        // 0.05 margin.
        window.setMixOverlayRect(new RectF(0.65f, 0.65f, 0.95f, 0.95f));
        manager.addRemoteWindow(window);
        print("prepare", manager.prepare(new CameraStreamingSetting(), new MicrophoneStreamingSetting()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume and stopped in onPause, so the camera is held only while the
        // Activity is in the foreground.
        print("startCapture", manager.startCapture());
    }

    @Override
    public void onConferenceStateChanged(RTCConferenceState state, int extra) {
        print("conference state", state + (extra == 0 ? "" : " " + extra));
        // The isConferenceStarted check keeps a repeated READY from starting a second conference.
        if (state == RTCConferenceState.READY && !manager.isConferenceStarted()) {
            manager.startConference(USER, ROOM, TOKEN, new RTCStartConferenceCallback() {
                @Override
                public void onStartConferenceSuccess() {
                    print("startConference", "success");
                    // Streaming starts only from this callback, so a failed conference never
                    // streams.
                    boolean started = manager.startStreaming();
                    print("startStreaming", started);
                    streaming = started;
                }

                @Override
                public void onStartConferenceFailed(int errorCode) {
                    print("startConference", "failed " + errorCode);
                }
            });
        }
    }

    /** Takes a picture of what is being streamed, and lists who is in the conference. */
    void capture() {
        manager.captureFrame(new RTCFrameCapturedCallback() {
            @Override
            public void onFrameCaptureSuccess(Bitmap frame) {
                print("captureFrame", frame.getWidth() + "x" + frame.getHeight());
                captured = frame;
            }

            @Override
            public void onFrameCaptureFailed(int errorCode) {
                print("captureFrame", "failed " + errorCode);
            }
        });
        // Printed right away, while the frame capture may still be pending.
        print("getParticipants", manager.getParticipants());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown runs in the reverse order of start-up: conference, then streaming, then
        // capture.
        manager.stopConference();
        print("stopConference", "done");
        print("stopStreaming", manager.stopStreaming());
        manager.stopCapture();
        print("stopCapture", "done");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        manager.destroy();
        print("destroy", "done");
        // deinit comes after destroy, mirroring init before construction in onCreate.
        RTCMediaStreamingManager.deinit();
        print("deinit", "done");
    }
}
