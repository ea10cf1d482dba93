/*
 * Feeds externally captured audio and video frames into a real-time conference room through the
 * engine's fake capturers, and hands the room's mixed audio and video back to caller callbacks.
 * Two activities share one local capture: RTC streaming, which publishes the local camera and
 * subscribes remote cameras into render windows, and the mix data callback, which places videos on
 * the mixer and receives mixed frames. Whichever activity starts first opens the room, modules,
 * fake camera and microphone, and the capture is stopped only when the other activity is no longer
 * running. The flag inputAvailable is true while either activity runs and gates frame input.
 * Engine listeners turn publish, subscribe, connection and user events into window attachments and
 * conference state notifications.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.Device;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.MAudio;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.MVideo;
import cn.priladex.avd.PublishVideoOptions;
import cn.priladex.avd.Room;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;
import cn.priladex.avd.VideoOptions;

import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCUserEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Windows added through addWindow register this session as their overlay listener, so a changed
 * mix rectangle is pushed to the mixer through onMixOverlayChanged.
 */
public final class StreamingSession implements RTCVideoWindow.MixOverlayListener {
    private AVDEngine engine;
    private Room room;
    private MVideo videoModule;
    private MAudio audioModule;
    private MVideo.Camera localCamera;
    private FakeVideoCapturer fakeCapturer;
    /**
     * Pool of render windows for remote videos; a window whose renderer has a null video id is
     * idle, so the number of windows caps how many remote videos can be shown.
     */
    private ArrayList<RTCVideoWindow> windows;
    private VideoFrameCallback videoFrameCallback;
    private AudioDataCallback audioDataCallback;
    private RTCRemoteWindowEventListener remoteWindowListener;
    private RTCUserEventListener userEventListener;
    private RTCConferenceStateChangedListener conferenceStateListener;

    /**
     * Set once the room, modules and local devices are ready, and cleared by stopLocalCapture;
     * both start methods test it so capture is opened only once.
     */
    private boolean localCaptureStarted = false;
    private boolean streamingStarted    = false;
    private boolean mixDataCallbackEnabled = false;
    /**
     * True while streaming or the mix callback runs; volatile because the input methods may be
     * called from threads other than the ones that change it.
     */
    private volatile boolean inputAvailable = false;
    /**
     * Set only by the open-microphone result callback, not by the return value of openMicrophone,
     * so it can lag behind startLocalAudioCapture.
     */
    private boolean microphoneOpened  = false;
    private boolean videoEnabled      = true;

    /**
     * Frame counter and window start for the once-per-second mixed video fps log.
     */
    private int videoFrameCount       = 0;
    private long lastFpsTimeMillis    = 0;
    /**
     * Last pixel format given to inputVideoFrame, 0 for I420 and 1 for NV21; it picks the fake
     * capturer's format and is reported with each mixed frame.
     */
    private int videoFormat           = FOURCC_I420;
    /**
     * When both are positive and mainWindow is set, enabling the mix callback sizes the mixer
     * explicitly and overlays the local camera in mainWindow instead of making it the main video.
     */
    private int mixerVideoWidth       = -1;
    private int mixerVideoHeight      = -1;

    private RTCConferenceOptions options;
    private RTCVideoWindow mainWindow;

    /**
     * Throttles inputVideoFrame to the encoding fps taken from the options in setOptions.
     */
    private FPSController frameRateLimiter;

    /**
     * Applies engine options once per session: H264 codec priority, 16-aligned resolution and
     * width/height swap by rotation; passing false for videoEnabled gives an audio-only session in
     * which no fake camera is created.
     */
    public StreamingSession(boolean videoEnabled) {
        RoomManager.getInstance();
        engine = AVDEngine.instance();
        setVideoCodec("H264");
        engine.setOption(AVDEngine.Option.eo_video_resolution_16balign, "true");
        engine.setOption(AVDEngine.Option.eo_video_swapwh_by_rotation, "true");
        windows = new ArrayList<RTCVideoWindow>();
        options = new RTCConferenceOptions();
        // frame rate limiter
        frameRateLimiter = new FPSController();
        this.videoEnabled = videoEnabled;
    }

    /**
     * Releases every window and empties the pool; afterwards findIdleWindow returns null, so no
     * remote camera is subscribed until windows are added again.
     */
    public void releaseWindows() {
        for (RTCVideoWindow window : windows) {
            window.release();
        }
        windows.clear();
    }

    /**
     * The window is only pooled here; it gets a mixer overlay when a remote video is attached to
     * it while mixing is enabled.
     */
    public void addWindow(RTCVideoWindow window) {
        windows.add(window);
        window.setMixOverlayListener(this);
    }

    public void setVideoFrameCallback(VideoFrameCallback callback) {
        this.videoFrameCallback = callback;
    }

    public void setAudioDataCallback(AudioDataCallback callback) {
        this.audioDataCallback = callback;
    }

    public void setRemoteWindowListener(RTCRemoteWindowEventListener listener) {
        this.remoteWindowListener = listener;
    }

    /**
     * Stores the listener and, once a room exists, installs the internal user listener and replays
     * a join event for each current participant, so a listener set after joining still learns who
     * is present. Passing null detaches the internal listener and also clears the stored listener,
     * which is what stopLocalCapture does.
     */
    public final void setUserEventListener(RTCUserEventListener listener) {
        userEventListener = listener;

        if (room == null) {
            return;
        }
        MUserManager userManager = MUserManager.getUserManager(room);

        if (userManager == null) {
            Log.e("StreamingSession", "can't get user manager !");
        } else if (listener == null) {
            userManager.setListener(null);
        } else {
            userManager.setListener(userManagerListener);

            // Reads the whole participant list from index 0 up to the current count.
            List<User> listUser = userManager.getParticipants(0, userManager.getParticipantsCount());
            for (User u : listUser) {
                listener.onUserJoinConference(u.getUserId());
                Log.d("StreamingSession", "onUserJoinNotify:" + u.getUserId());
            }
        }
    }

    public void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        this.conferenceStateListener = listener;
    }

    /**
     * Creates the fake camera and its capturer only when either is missing, then previews it on
     * the video module, which must already be obtained. Returns 0 on success, ERROR_UNEXPECTED
     * when the capturer cannot be created, or the preview error code.
     */
    private int startLocalVideoCapture() {
        if (localCamera == null || fakeCapturer == null) {
            localCamera = new MVideo.Camera(
                    "RTCFakeCamera",
                    "RTC fake camera"
            );
            int width = options.getVideoEncodingWidth();
            int height = options.getVideoEncodingHeight();
            // Publish quality is only set when both encoding dimensions are positive; otherwise
            // the engine's defaults apply.
            if (width > 0 && height > 0) {
                PublishVideoOptions pubOptions = new PublishVideoOptions(
                        new MVideo.CameraCapability(width, height, options.getVideoEncodingFps()),
                        VideoOptions.VideoCodec.codec_h264
                );
                localCamera.setPublishedQualities(pubOptions);
            }

            // Create fake camera device
            fakeCapturer = FakeVideoCapturer.Create(fakeCapturerListener, toFourccType(videoFormat), false);

            if (fakeCapturer == null) {
                Log.e("StreamingSession", "Failed to create RTCFakeCamera !");
                return RTCErrorCode.ERROR_UNEXPECTED;
            }

            Log.d("StreamingSession", "create local fake camera success !");
        }

        // The preview has to succeed here because startRTCStreaming publishes this same camera and
        // capturer later.
        int result = videoModule.previewLocalCamera(localCamera, fakeCapturer, null);
        if (result != 0) {
            Log.e("StreamingSession", "prepare local video failed: " + result);
            return result;
        }

        Log.d("StreamingSession", "prepare local video success !");
        Log.d("StreamingSession", "startLocalVideoCapture success !");
        return 0;
    }

    /**
     * A zero result only means the open request was accepted; the real outcome arrives in
     * onOpenMicrophoneResult, which needs the listener set here.
     */
    private int startLocalAudioCapture() {
        int result = audioModule.openMicrophone();
        if (result != 0) {
            Log.e("StreamingSession", "failed to open microphone: " + result);
        } else {
            audioModule.setListener(audioListener);
            Log.d("StreamingSession", "startLocalAudioCapture success !");
        }
        return result;
    }

    /**
     * Returns 0 with no action when the video module was never obtained; the camera and capturer
     * are destroyed together, so startLocalVideoCapture rebuilds both next time.
     */
    private int stopLocalVideoCapture() {
        if (videoModule == null) {
            return 0;
        }
        if (localCamera != null && fakeCapturer != null) {
            videoModule.unpreviewLocalCamera(localCamera.getId());
            FakeVideoCapturer.destoryCapturer(fakeCapturer);
            fakeCapturer = null;
            localCamera = null;
        }
        // Reset so the next capturer and the next format check in inputVideoFrame start again from
        // I420.
        videoFormat = FOURCC_I420;
        Log.d("StreamingSession", "stopLocalVideoCapture success !");
        return 0;
    }

    /**
     * Closes the microphone only if its open was confirmed, but always removes the listener so
     * late audio events are ignored.
     */
    private int stopLocalAudioCapture() {
        if (audioModule == null) {
            return 0;
        }
        if (microphoneOpened) {
            audioModule.closeMicrophone();
            microphoneOpened = false;
        }
        audioModule.setListener(null);
        Log.d("StreamingSession", "stopLocalAudioCapture success !");
        return 0;
    }

    /**
     * Obtains the room, applies codec and reconnect options, gets both modules, then starts video
     * and audio. The room field and started flag are set only after every step succeeds, so a
     * failure leaves the session not started. Returns 0 without checking roomId if capture is
     * already running.
     */
    private int startLocalCapture(String roomId) {
        if (!engine.isWorking()) {
            Log.e("StreamingSession", "RTCEngine is not initialize !");
            return RTCErrorCode.ERROR_NOT_INITIALIZED;
        }

        if (localCaptureStarted) {
            Log.e("StreamingSession", "Local preview already started !");
            return 0;
        }

        Room tempRoom = Room.obtain(roomId);
        if (tempRoom == null) {
            Log.e("StreamingSession", "startLocalCapture obtain room id failed !");
            return RTCErrorCode.ERROR_ROOM_NOT_FOUND;
        }

        // The hardware codec preference is set on the engine itself, so it affects the whole
        // engine, not only this room.
        if (options.isHWCodecEnabled()) {
            engine.setOption(AVDEngine.Option.eo_video_codec_hw_priority, "true");
        } else {
            engine.setOption(AVDEngine.Option.eo_video_codec_hw_priority, "false");
        }
        tempRoom.setOption(Room.Option.ro_room_auto_rejoin, "true");
        // Rejoin and reconnect counts both use the same reconnect setting from the options.
        tempRoom.setOption(Room.Option.ro_room_rejoin_times, String.valueOf(options.getReconnectTimes()));
        tempRoom.setOption(Room.Option.ro_room_reconnect_times, String.valueOf(options.getReconnectTimes()));
        tempRoom.setOption(Room.Option.ro_room_connect_timeout, String.valueOf(options.getConnectTimeout()));

        // Modules are read before any device work because both video and audio capture need them.
        videoModule = MVideo.getVideo(tempRoom);
        audioModule = MAudio.getAudio(tempRoom);
        if (videoModule == null || audioModule == null) {
            Log.e("StreamingSession", "mVideoModule == null || mAudioModule == null !");
            return RTCErrorCode.ERROR_UNEXPECTED;
        }

        if (videoEnabled) {
            int result = startLocalVideoCapture();
            if (result != 0) {
                return result;
            }
        }

        if (videoModule != null) {
            videoModule.setListener(videoListener);
        }

        // Audio is started after video, so a failure here has to undo the video step too.
        int result = startLocalAudioCapture();
        if (result != 0) {
            // The video started above is stopped again, since the capture is not marked started.
            stopLocalVideoCapture();
            // Clears the video listener installed above so callbacks stop before returning the
            // error.
            videoModule.setListener(null);
            return result;
        }

        // Stored only now, after both captures succeeded; setUserEventListener and inputVideoFrame
        // depend on it.
        room = tempRoom;

        room.setListener(roomListener);

        // Re-installs a listener set before the room existed so it gets current participants and
        // later join and leave events.
        if (userEventListener != null) {
            setUserEventListener(userEventListener);
        }

        localCaptureStarted = true;

        Log.d("StreamingSession", "start local capture success !");

        return 0;
    }

    /**
     * Undoes startLocalCapture: video, video listener, audio, user listener, then the room;
     * returns 0 even when nothing was started.
     */
    private int stopLocalCapture() {
        if (!localCaptureStarted) {
            Log.e("StreamingSession", "stopLocalCapture failed, not started !");
            return 0;
        }

        if (videoEnabled) {
            stopLocalVideoCapture();
        }
        if (videoModule != null) {
            videoModule.setListener(null);
        }
        stopLocalAudioCapture();

        // Passing null here also clears the stored user event listener.
        setUserEventListener(null);
        if (room != null) {
            room.setListener(null);
            room = null;
        }

        localCaptureStarted = false;

        Log.d("StreamingSession", "stop local capture success !");

        return 0;
    }

    /**
     * Starts local capture if needed, then configures the mixer and installs the mixed data
     * listeners. Returns ERROR_NOT_INITIALIZED if the engine is not working, ERROR_INVALID_ALG for
     * a null room id, 0 when already enabled, or the capture error.
     */
    public int setMixDataCallbackEnabled(String roomId) {
        if (!engine.isWorking()) {
            Log.e("StreamingSession", "RTCEngine is not initialize !");
            return RTCErrorCode.ERROR_NOT_INITIALIZED;
        }

        if (mixDataCallbackEnabled) {
            Log.e("StreamingSession", "setMixDataCallbackEnabled failed, callback already started !");
            return 0;
        }

        if (roomId == null) {
            Log.e("StreamingSession", "setMixDataCallbackEnabled failed, invalid params !");
            return RTCErrorCode.ERROR_INVALID_ALG;
        }

        if (!localCaptureStarted) {
            int result = startLocalCapture(roomId);
            if (result != 0) {
                Log.e("StreamingSession", "failed to startLocalCapture !");
                return result;
            }
        }

        if (videoEnabled) {
            int result;
            // For example with mixerVideoWidth 1280, mixerVideoHeight 720 and a main window, the
            // mixer is sized to 1280x720 and the local camera is placed at the main window's
            // rectangle; otherwise the local camera fills the mixer as main video.
            if (mixerVideoWidth > 0 && mixerVideoHeight > 0 && mainWindow != null) {
                result = videoModule.setMixerVideoSize(mixerVideoWidth, mixerVideoHeight, "");
                Log.d("StreamingSession", "setMixerMainVideo result = " + result);
                addMixerOverlay(mainWindow, localCamera.getId());
            } else {
                result = videoModule.setMixerMainVideo(localCamera.getId());
                Log.d("StreamingSession", "setMixerMainVideo result = " + result);
            }

            // Windows already showing a remote video get their overlay here; videos attached later
            // get it in onSubscribeResult.
            for (RTCVideoWindow window : windows) {
                String videoId = window.getRenderer().getVideoId();
                if (videoId != null) {
                    addMixerOverlay(window, videoId);
                }
            }

            videoModule.setMixerDataListener(mixerVideoListener);
        }

        // The audio mixer listener is installed even in audio-only mode, so mixed audio is
        // delivered without video.
        audioModule.setMixerDataListener(mixerAudioListener);

        mixDataCallbackEnabled = true;
        // Enables frame input even if streaming is not running.
        inputAvailable = true;

        Log.d("StreamingSession", "setMixDataCallbackEnabled success !");

        return 0;
    }

    /**
     * Set at once so frame input stops during teardown unless streaming still uses the capture.
     */
    public int setMixDataCallbackDisabled() {
        inputAvailable = streamingStarted;
        if (!mixDataCallbackEnabled) {
            Log.e("StreamingSession", "setMixDataCallbackDisabled failed, callback already stopped !");
            return 0;
        }

        if (audioModule != null) {
            audioModule.setMixerDataListener(null);
        }

        // Clears every mixer video, including the local one, then stops mixed frames.
        if (videoModule != null && videoEnabled) {
            videoModule.clearMixerVideos();
            videoModule.setMixerDataListener(null);
            Log.d("StreamingSession", "clearMixerVideos !");
        }

        // Local capture is kept while streaming still needs it.
        if (!streamingStarted) {
            stopLocalCapture();
        }

        mixDataCallbackEnabled = false;

        inputAvailable = streamingStarted;

        Log.d("StreamingSession", "setMixDataCallbackDisabled success !");

        return 0;
    }

    public boolean isMixDataCallbackEnabled() {
        return mixDataCallbackEnabled;
    }

    /**
     * Starts local capture if needed, publishes the fake camera and subscribes cameras already in
     * the room. Returns 0 when already started, ERROR_INVALID_ALG for a null room id, or the
     * capture or publish error.
     */
    public int startRTCStreaming(String roomId) {
        Log.d("StreamingSession", "start rtc streaming...");

        if (!engine.isWorking()) {
            Log.e("StreamingSession", "RTCEngine is not initialize !");
            return RTCErrorCode.ERROR_NOT_INITIALIZED;
        }

        if (streamingStarted) {
            Log.e("StreamingSession", "startRTCStreaming failed, RTCStreaming already started !");
            return 0;
        }

        if (roomId == null) {
            Log.e("StreamingSession", "startRTCStreaming failed, invalid params !");
            return RTCErrorCode.ERROR_INVALID_ALG;
        }

        if (!localCaptureStarted) {
            int result = startLocalCapture(roomId);
            if (result != 0) {
                Log.e("StreamingSession", "failed to startLocalCapture !");
                return result;
            }
        }

        if (videoEnabled) {
            // Publish fake camera device
            int result = videoModule.publishLocalCamera(localCamera, fakeCapturer);
            if (result != 0) {
                Log.e("StreamingSession", "failed to publish local fake camera, result = " + result);
                return result;
            }
        }

        // Subscribe all published devices
        for (MVideo.Camera camera : videoModule.getPublishedCameras()) {
            subscribeRemoteDevice(camera);
            Log.d("StreamingSession", "subscribe remote video streaming: " + camera.getId());
        }

        streamingStarted = true;

        // Frame input is accepted from here on.
        inputAvailable = true;

        Log.d("StreamingSession", "start rtc streaming success !");

        return 0;
    }

    /**
     * Unpublishes the local camera, unsubscribes every video shown in a window, and stops local
     * capture unless the mix callback still needs it; input stays available only while mixing
     * runs.
     */
    public int stopRTCStreaming() {
        inputAvailable = mixDataCallbackEnabled;
        if (!streamingStarted) {
            Log.e("StreamingSession", "RTC streaming is not started !");
            return 0;
        }

        if (videoEnabled && videoModule != null && localCamera != null) {
            videoModule.unpublishLocalCamera(localCamera.getId());
        }

        // Each window is detached and marked idle before the engine unsubscribe, so the remote
        // window listener sees each detach.
        for (RTCVideoWindow window : windows) {
            String videoId = window.getRenderer().getVideoId();
            if (videoModule != null && videoId != null) {
                unsubscribeVideo(videoId);
                videoModule.unsubscribe(videoId);
            }
        }

        if (!mixDataCallbackEnabled) {
            stopLocalCapture();
        }

        streamingStarted = false;

        inputAvailable = mixDataCallbackEnabled;

        Log.d("StreamingSession", "stop rtc streaming success !");

        return 0;
    }

    /**
     * Pushes one caller frame into the fake capturer. Returns false if the engine is not working,
     * the capturer is gone, the session is audio-only, input is unavailable, or the capturer
     * rejects the frame. A frame dropped by the rate limiter returns true, so throttling is not
     * reported as an error.
     */
    public boolean inputVideoFrame(final byte[] data, int size, int width, int height, int rotation, boolean flip, int format, long stamp) {
        if (!engine.isWorking()) {
            Log.e("StreamingSession", "RTCEngine is not initialize !");
            return false;
        }
        if (fakeCapturer == null) {
            Log.e("StreamingSession", "inputVideoFrame failed since fake video has been destroyed");
            return false;
        }
        if (!videoEnabled) {
            Log.e("StreamingSession", "inputVideoFrame failed, not support send video frame in pure audio mode !");
            return false;
        }
        if (!inputAvailable) {
            Log.e("StreamingSession", "inputVideoFrame failed not available !");
            return false;
        }
        if (frameRateLimiter.shouldSkipFrame()) {
            return true;
        }

        // The room's mixed-data format follows the input format, so mixed frames come back in the
        // same layout the caller sends. For example a first NV21 frame (format 1) while
        // videoFormat is 0 sets the callback format to NV21 and videoFormat to 1; later NV21
        // frames skip this block.
        if (format != videoFormat) {
            if (format == FOURCC_NV21) {
                room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
                Log.d("StreamingSession", "inputVideoFrame, set video format: NV21 !");
            } else {
                room.setOption(Room.Option.ro_video_mixerdata_callback_format, "I420");
                Log.d("StreamingSession", "inputVideoFrame, set video format: I420 !");
            }
            // Any value other than NV21 sets I420 on the room but is still stored as given, and
            // toFourccType also maps it to I420.
            videoFormat = format;
        }

        int result = fakeCapturer.inputCapturedFrame(
                stamp,
                width,
                height,
                data,
                size,
                rotation,
                flip,
                toFourccType(format)
        );
        if (result != 0) {
            Log.e("StreamingSession", "inputCapturedVideoFrame failed, result: " + result);
            return false;
        }

        return true;
    }

    /**
     * Pushes one audio frame into the engine-wide fake audio capturer, not a per-session one. It
     * is rejected only when input is unavailable and the microphone is open, so frames still pass
     * before the open is confirmed or after it is closed.
     */
    public boolean inputAudioFrame(final byte[] data, int size, int sampleRate, int channels, long stamp) {
        if (!engine.isWorking()) {
            Log.e("StreamingSession", "RTCEngine is not initialize !");
            return false;
        }
        if (!inputAvailable && microphoneOpened) {
            Log.e("StreamingSession", "inputAudioFrame failed not available !");
            return false;
        }
        int result = FakeAudioCapturer.instance().inputCapturedFrame(
                stamp,
                sampleRate,
                channels,
                data,
                size
        );
        if (result != 0) {
            Log.e("StreamingSession", "inputAudioFrame failed, result: " + result);
            return false;
        }

        return true;
    }

    /**
     * Works on any room id, independent of this session's room; returns -1 when the room cannot be
     * obtained.
     */
    public int getUserCount(String roomId) {
        Room tempRoom = Room.obtain(roomId);
        if (tempRoom == null) {
            Log.e("StreamingSession", "getUserCount obtain room failed: " + roomId);
            return -1;
        }
        return MUserManager.getUserManager(tempRoom).getParticipantsCount();
    }

    /**
     * Returns an empty list when the room or its user manager cannot be obtained.
     */
    public List<String> getUserList(String roomId) {
        List<String> listUser = new ArrayList<String>();
        Room tempRoom = Room.obtain(roomId);
        if (tempRoom == null) {
            Log.e("StreamingSession", "getUserList obtain room failed: " + roomId);
            return listUser;
        }
        MUserManager userManager = MUserManager.getUserManager(tempRoom);

        if (userManager == null) {
            Log.e("StreamingSession", "can't get user manager !");
        } else {
            List<User> users = userManager.getParticipants(0, userManager.getParticipantsCount());
            for (User u : users) {
                listUser.add(u.getUserId());
            }
        }
        return listUser;
    }

    /**
     * Maps a window's GL surface view id to the owner of the video shown in it; returns false when
     * no window with that id shows a video.
     */
    public boolean kickoutUserByViewId(String roomId, int id) {
        String userId = findOwnerIdByViewId(id);
        if (userId == null) {
            Log.e("StreamingSession", "kickoutUser no user attached with glSurfaceViewId: " + id);
            return false;
        }
        return kickoutUser(roomId, userId);
    }

    /**
     * Returns true only when the room returns 0 for the kick request; the first argument is passed
     * as 0.
     */
    public boolean kickoutUser(String roomId, String userId) {
        Room tempRoom = Room.obtain(roomId);
        if (tempRoom == null) {
            Log.e("StreamingSession", "kickoutUser obtain room failed: " + roomId);
            return false;
        }

        if (tempRoom.kickoutUser(0, userId) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Only the fps limiter changes now; encoding size, codec, reconnect and timeout values are
     * read at the next capture start, and bitrate limits at the next publish result.
     */
    public void setOptions(RTCConferenceOptions options) {
        this.options = options;
        frameRateLimiter.setFps(options.getVideoEncodingFps());
    }

    /**
     * Returns the owner of the first window that shows a video and whose view id matches, or null.
     */
    private String findOwnerIdByViewId(int id) {
        for (RTCVideoWindow window : windows) {
            String videoId = window.getRenderer().getVideoId();
            if (videoId != null && window.getGLSurfaceView().getId() == id) {
                return videoModule.getOwnerId(videoId);
            }
        }
        return null;
    }

    /**
     * Scans in the order windows were added, so the earliest added free window is reused first.
     */
    private RTCVideoWindow findIdleWindow() {
        for (RTCVideoWindow window : windows) {
            String id = window.getRenderer().getVideoId();
            if (id == null) {
                return window;
            }
        }

        Log.e("StreamingSession", "no idle remote view holder ");
        return null;
    }

    /**
     * Matches by the renderer's current video id; returns null when no window shows that video.
     */
    private RTCVideoWindow findWindowByVideoId(String videoId) {
        for (RTCVideoWindow window : windows) {
            String id = window.getRenderer().getVideoId();
            if (id != null && videoId.equals(id)) {
                return window;
            }
        }

        Log.e("StreamingSession", "remote view holder not found: " + videoId);
        return null;
    }

    /**
     * The idle window check only gates the request; it does not reserve the window.
     */
    private void subscribeRemoteDevice(Device device) {
        if (videoModule.isSelfDevice(device.getId())) {
            return;
        }

        if (findIdleWindow() != null) {
            int result = videoModule.subscribe(device.getId());
            Log.d("StreamingSession", "subscribe remote video streaming: " + result + ", " + device.getId());
        }
    }

    /**
     * Unlike subscribe, the window is freed after the engine unsubscribe call, and the device's
     * own camera is ignored.
     */
    private void unsubscribeRemoteDevice(Device device) {
        if (videoModule.isSelfDevice(device.getId())) {
            return;
        }
        int result = videoModule.unsubscribe(device.getId());
        unsubscribeVideo(device.getId());
        Log.d("StreamingSession", "unsubscribe remote video streaming: " + result + ", " + device.getId());
    }

    /**
     * Visibility changes are posted to the main looper, so they run later, in post order, after
     * this method returns.
     */
    private void setWindowVisibility(final RTCVideoWindow window, final int visibility) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                window.setVisibility(visibility);
            }
        });
    }

    /**
     * Turns microphone events into the microphone flag and audio publish notifications.
     */
    private MAudio.Listener audioListener = new MAudio.Listener() {
        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus status, String userId) {
            // Success is only reported for this user's own microphone, and only while streaming
            // runs.
            if (audioModule.isSelfUser(userId) && streamingStarted && status == Device.DeviceStatus.published) {
                notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_SUCCESS, 0);
            }
        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioInfo audioInfo) {

        }

        @Override
        public void onOpenMicrophoneResult(int result) {
            Log.d("StreamingSession", "onOpenMicrophoneResult " + result);
            if (result == 0) {
                // A failed open is reported as an audio publish failure with the engine result as
                // extra code.
                microphoneOpened = true;
            } else {
                notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_FAILED, result);
            }
        }

        @Override
        public void onCloseMicrophoneResult(int result) {
            Log.d("StreamingSession", "onCloseMicrophoneResult " + result);
            microphoneOpened = false;
        }
    };

    /**
     * Handles publish and subscribe events for cameras in the room and binds remote videos to
     * windows.
     */
    private MVideo.Listener videoListener = new MVideo.Listener() {
        @Override
        public void onCameraDataNotify(int level, String description, String deviceId) {

        }

        @Override
        public void onCameraStatusNotify(Device.DeviceStatus status, String userId) {
            if (videoModule.isSelfDevice(userId) && streamingStarted && status == Device.DeviceStatus.published) {
                notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_SUCCESS, 0);
            }
        }

        @Override
        public void onPublishCameraNotify(MVideo.Camera camera) {
            Log.d("StreamingSession", "onPublishCameraNotify: " + camera.getId());
            subscribeRemoteDevice(camera);
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera camera) {
            Log.d("StreamingSession", "onUnpublishCameraNotify: " + camera.getId());
            // Unpublish events are handled only while the room manager reports a joined room.
            if (RoomManager.getInstance().isJoined()) {
                unsubscribeRemoteDevice(camera);
            }
        }

        // Claims the first idle window on success: attach the renderer, record the video id so the
        // window is busy, show it, add its mixer overlay if mixing runs, then notify. If no window
        // is free the subscribed video is not rendered.
        @Override
        public void onSubscribeResult(int result, String videoId) {
            Log.d("StreamingSession", "onSubscribeResult: " + videoId);
            if (result == 0) {
                RTCVideoWindow window = findIdleWindow();
                if (window != null) {
                    videoModule.attachRender(videoId, window.getRenderer());
                    window.getRenderer().setVideoId(videoId);
                    setWindowVisibility(window, View.VISIBLE);
                    if (mixDataCallbackEnabled) {
                        addMixerOverlay(window, videoId);
                    }
                    if (remoteWindowListener != null) {
                        remoteWindowListener.onRemoteWindowAttached(window, videoModule.getOwnerId(videoId));
                    }
                    Log.d("StreamingSession", "onSubscribe success: " + videoId);
                }
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String videoId) {
            Log.d("StreamingSession", "onUnsubscribeResult: " + videoId);
        }

        // On success the local video becomes the mixer's main video, and bitrate limits are
        // applied only when both minimum and maximum are positive.
        @Override
        public void onPublishLocalResult(int result, String videoId) {
            Log.d("StreamingSession", "onPublishLocalResult: " + videoId);
            if (result != 0) {
                notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_FAILED, result);
            } else {
                videoModule.setMixerMainVideo(videoId);
                if (options.getMinVideoBitrate() > 0 && options.getMaxVideoBitrate() > 0) {
                    videoModule.setVideoBitrate(videoId, options.getMinVideoBitrate(), options.getMaxVideoBitrate());
                }
            }
        }

        @Override
        public void onUnpublishLocalResult(int result, String videoId) {
            Log.d("StreamingSession", "onUnpublishLocalResult: " + videoId);
        }
    };

    /**
     * Frees the window showing this video: detach renderer, clear its video id so it is idle
     * again, hide it, remove its overlay if mixing runs, then notify.
     */
    private void unsubscribeVideo(String videoId) {
        RTCVideoWindow window = findWindowByVideoId(videoId);
        if (window == null) {
            return;
        }

        Log.d("StreamingSession", "unsubscribe remote video streaming: " + videoId);
        videoModule.detachRender(window.getRenderer());
        window.getRenderer().setVideoId(null);
        setWindowVisibility(window, View.INVISIBLE);
        // Matches onSubscribeResult, which adds overlays only while mixing is enabled.
        if (mixDataCallbackEnabled) {
            videoModule.removeOverlayVideo(videoId);
        }

        if (remoteWindowListener != null) {
            remoteWindowListener.onRemoteWindowDetached(window, videoModule.getOwnerId(videoId));
        }

        Log.d("StreamingSession", "unsubscribe remote video streaming success " + videoId);
    }

    /**
     * A float rectangle takes precedence over a pixel rectangle; with neither set the video is not
     * placed on the mixer and only an error is logged.
     */
    private void addMixerOverlay(RTCVideoWindow window, String videoId) {
        if (window.getFloatMixOverlayRect() != null /* Float mode */) {
            RectF overlayRect = window.getFloatMixOverlayRect();
            videoModule.addMixerOverlayVideo(videoId, 0, overlayRect.left, overlayRect.top, overlayRect.width(), overlayRect.height());

        } else if (window.getPixelMixOverlayRect() != null /* Pixel mode */) {
            Rect overlayRect = window.getPixelMixOverlayRect();
            videoModule.addMixerOverlayVideoPixel(videoId, 0, overlayRect.left, overlayRect.top, overlayRect.width(), overlayRect.height());

        } else {
            Log.e("StreamingSession", "Please config mix overlay rect !");
        }
    }

    // Mixed video frame data callback
    private MVideo.MixerDataListener mixerVideoListener = new MVideo.MixerDataListener() {
        // Zero until the first size event; frames are not forwarded before then.
        private int videoWidth  = 0;
        private int videoHeight = 0;

        @Override
        public void onVideoSize(int width, int height) {
            Log.d("StreamingSession", "onVideoSize: " + width + "x" + height);
            videoWidth = width;
            videoHeight = height;
        }

        @Override
        public void onVideoData(long stamp, byte[] data, int size) {
            // Logs fps about once a second. For example 45 frames with lastFpsTimeMillis 1500 ms
            // before now gives 1000 * 45 / 1500 = 30. Since lastFpsTimeMillis starts at 0, the
            // first frame enters this block and logs 0, then starts the first real window.
            videoFrameCount++;
            long now = System.currentTimeMillis();
            if (videoFrameCount != 0 && ((now - lastFpsTimeMillis) > 1000)) {
                long fps = 1000 * videoFrameCount / (now - lastFpsTimeMillis);
                Log.d("StreamingSession", "Video preview fps : " + fps);
                lastFpsTimeMillis = now;
                videoFrameCount = 0;
            }
            if (videoFrameCallback != null && videoWidth > 0 && videoHeight > 0) {
                // Mixed frames are reported unrotated and unmirrored, in the last input format,
                // which also set the room's mixer callback format.
                videoFrameCallback.onVideoFrame(data, videoWidth, videoHeight, 0, false, videoFormat, stamp);
            }
        }
    };

    // Mixed audio frame data callback
    private MAudio.MixerDataListener mixerAudioListener = new MAudio.MixerDataListener() {
        @Override
        public void onAudioParam(int sampleRate, int channels) {

        }

        @Override
        public void onAudioData(long stamp, byte[] data, int size) {
            if (audioDataCallback != null) {
                audioDataCallback.onAudioData2(data, size, stamp);
            }
        }
    };

    /**
     * Maps room leave and connection events to conference states.
     */
    private Room.Listener roomListener = new Room.Listener() {
        @Override
        public void onJoinResult(int result) {

        }

        @Override
        public void onLeaveIndication(int reason, String msg) {
            // Any leave reason other than a duplicate join with the same user id is reported as a
            // kick by the host.
            if (reason == RTCErrorCode.ERROR_USER_DUPLICATE_JOIN) {
                // same userId join conference again in your conference
                notifyConferenceStateChanged(RTCConferenceState.USER_JOINED_AGAIN, 0);
            } else {
                // kicked out by the host
                notifyConferenceStateChanged(RTCConferenceState.USER_KICKOUT_BY_HOST, 0);
            }
        }

        @Override
        public void onPublicData(byte[] data, int len, String fromId) {

        }

        @Override
        public void onPrivateData(byte[] data, int len, String fromId) {

        }

        @Override
        public void onAppDataNotify(String key, String value) {

        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus roomStatus) {

        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus connectionStatus) {
            // Only connecting, connected and connect-failed are reported; other statuses are
            // ignored.
            if (connectionStatus == Room.ConnectionStatus.connecting) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTING, 0);
            } else if (connectionStatus == Room.ConnectionStatus.connected) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTED, 0);
            } else if (connectionStatus == Room.ConnectionStatus.connectFailed) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECT_FAIL, 0);
            }
        }
    };

    private FakeVideoCapturer.Listener fakeCapturerListener = new FakeVideoCapturer.Listener() {
        @Override
        public void onStart() {
            Log.d("StreamingSession", "Fake video capture started !");
        }

        @Override
        public void onStop() {
            Log.d("StreamingSession", "Fake video capture stopped !");
        }
    };

    /**
     * Logs every state change; the listener may be null, in which case only the log remains.
     */
    private void notifyConferenceStateChanged(RTCConferenceState state, int errorCode) {
        Log.d("StreamingSession", "notifyConferenceStateChanged: " + state + ", extra = " + errorCode);
        if (conferenceStateListener != null) {
            conferenceStateListener.onConferenceStateChanged(state, errorCode);
        }
    }

    /**
     * Forwards user join and leave events to the stored user event listener; other user events are
     * ignored.
     */
    private MUserManager.Listener userManagerListener = new MUserManager.Listener() {
        @Override
        public void onUserJoinNotify(User user) {
            Log.d("StreamingSession", "onUserJoinNotify:" + user.getUserId());
            if (userEventListener != null) {
                userEventListener.onUserJoinConference(user.getUserId());
            }
        }

        @Override
        public void onUserLeaveNotify(User user) {
            Log.d("StreamingSession", "onUserLeaveNotify:" + user.getUserId());
            if (userEventListener != null) {
                userEventListener.onUserLeaveConference(user.getUserId());
            }
        }

        @Override
        public void onUserUpdateNotify(User user) {
        }

        @Override
        public void onUserStatusNotify(int status, String userId) {

        }

        @Override
        public void onUserDataNotify(String data, String fromId) {

        }
    };

    /**
     * Only H264 and VP8 are accepted; any other name returns false and leaves the engine option
     * unchanged.
     */
    private boolean setVideoCodec(String codec) {
        if (codec.equals("H264") || codec.equals("VP8")) {
            engine.setOption(AVDEngine.Option.eo_video_codec_priority, codec);
            return true;
        }
        return false;
    }

    private static final int FOURCC_I420 = 0;
    private static final int FOURCC_NV21 = 1;

    /**
     * Maps 1 to NV21; 0 and any other value, such as 7, map to I420.
     */
    public FakeVideoCapturer.FourccType toFourccType(int format) {
        FakeVideoCapturer.FourccType result = FakeVideoCapturer.FourccType.ft_I420;
        switch (format) {
            case FOURCC_NV21:
                result = FakeVideoCapturer.FourccType.ft_NV21;
                break;
            case FOURCC_I420:
            default:
                break;
        }
        return result;
    }

    @Override
    public void onMixOverlayChanged(RTCVideoWindow window) {
        String videoId = window.getRenderer().getVideoId();
        if (!localCaptureStarted || videoModule == null || videoId == null) {
            return;
        }

        if (window.getFloatMixOverlayRect() != null /* Float mode */) {
            RectF overlayRect = window.getFloatMixOverlayRect();
            videoModule.updateMixerOverlayVideo(videoId, 0, overlayRect.left, overlayRect.top, overlayRect.width(), overlayRect.height());

        } else if (window.getPixelMixOverlayRect() != null /* Pixel mode */) {
            Rect overlayRect = window.getPixelMixOverlayRect();
            videoModule.updateMixerOverlayVideoPixel(videoId, 0, overlayRect.left, overlayRect.top, overlayRect.width(), overlayRect.height());

        } else {
            Log.e("StreamingSession", "Please config mix overlay rect !");
        }
    }

    /**
     * Receives each mixed video frame; the last argument carries the mixer's timestamp.
     */
    public interface VideoFrameCallback {
        public void onVideoFrame(byte[] data, int width, int height, int rotation, boolean isMirror, int format, long sequence);
    }

    /**
     * Receives each mixed audio buffer with its byte size and the mixer's timestamp.
     */
    public interface AudioDataCallback {
        public void onAudioData2(byte[] data, int size, long sequence);
    }
}
