/*
 * Combines a MediaStreamingManager, which handles local capture and the outgoing stream, with a
 * StreamingSession, which is the conference, and routes captured media between them. The manager
 * registers itself as the preview, audio and state callback, so every camera and microphone frame
 * passes through onPreviewFrame and onAudioSourceAvailable first. While a conference runs, those
 * frames go to the session; otherwise they go straight to the stream. When both are running, the
 * session's mix callbacks push mixed video and audio into the stream. The flags streamingStarted,
 * conferenceStarted and dataFlowEnabled decide this routing, and cameraReady, set on the READY
 * state, gates streaming, a video conference and snapshots. The expected order is static init,
 * construct, prepare, startCapture, then startStreaming or startConference.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qiniu.pili.droid.rtcstreaming.core.StreamingSession;
import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.rtcstreaming.utils.FrameCaptureHelper;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.AudioSourceCallback;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.PreviewAppearance;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingEnv;
import com.qiniu.pili.droid.streaming.StreamingPreviewCallback;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.SurfaceTextureCallback;
import com.qiniu.pili.droid.streaming.WatermarkSetting;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

import java.nio.ByteBuffer;
import java.util.List;

public final class RTCMediaStreamingManager implements AudioSourceCallback, StreamingPreviewCallback, StreamingStateChangedListener {

    /**
     * Local capture and outgoing stream; prepare configures it with this object as its state,
     * preview and audio callback.
     */
    private MediaStreamingManager streamingManager;
    /**
     * Conference session. It receives local frames while a conference runs and produces the mixed
     * output that the mix callbacks forward to the stream.
     */
    private StreamingSession conferenceManager;

    /**
     * Serializes enabling and disabling of the mix callbacks, which is reached from
     * startStreaming, stopStreaming, the asynchronous join callback and stopConference.
     */
    private final Object conferenceLock = new Object();

    /**
     * Each flag is set only after its start sequence fully succeeds, and each is cleared by its
     * stop method; together they choose where each captured frame goes.
     */
    private boolean streamingStarted = false;
    private boolean conferenceStarted = false;

    private CameraStreamingSetting.CAMERA_FACING_ID cameraFacingId;

    private RTCConferenceStateChangedListener conferenceStateListener;
    private StreamingStateChangedListener streamingStateListener;

    private CameraStreamingSetting cameraSetting;
    private StreamingPreviewCallback previewCallback;
    private AudioSourceCallback audioSourceCallback;

    /**
     * Master gate for forwarding frames. It is true while streaming or a conference is active,
     * dropped at the start of each stop sequence, and cleared on IOERROR or DISCONNECTED states.
     */
    private boolean dataFlowEnabled = false;
    private boolean debugLoggingEnabled = false;
    /**
     * Set to true by the GLSurfaceView constructors and to false by the pure-audio ones; it
     * decides whether prepare requires or forbids a camera setting.
     */
    private boolean videoModeEnabled = true;
    /**
     * Set when the stream manager reports READY and cleared by stopCapture. Until it is set,
     * startStreaming, startConference in video mode, and captureFrame all refuse to run.
     */
    private boolean cameraReady = false;

    /**
     * Fed either raw preview frames or mixed frames, depending on whether mixing is active, and
     * asked for a snapshot by captureFrame.
     */
    private FrameCaptureHelper frameCapturer = new FrameCaptureHelper();

    /**
     * @param context the context whose application context is used
     */
    public static int init(Context context) {
        // Initializes the streaming environment and the room engine with the application context,
        // and only when the engine is not yet initialized. Once initialized, further calls return
        // SUCCESS without repeating the work. A failed engine init returns its code and is retried
        // on the next call.
        if (!RoomManager.getInstance().isEngineInitialized()) {
            StreamingEnv.init(context.getApplicationContext());
            return RoomManager.getInstance().init(context.getApplicationContext());
        } else {
            return RTCErrorCode.SUCCESS;
        }
    }

    public static void deinit() {
        RoomManager.getInstance().deinit();
    }

    public static void renameSharedLibrary(String oldLibraryFileName, String newLibraryFileName) {
        RoomManager.getInstance().renameSharedLibrary(oldLibraryFileName, newLibraryFileName);
    }

    /**
     * The video constructors all lead to the four-argument one. By default they use software video
     * and audio codecs and no aspect layout.
     */
    public RTCMediaStreamingManager(Context context, GLSurfaceView glSurfaceView) {
        this(context, null, glSurfaceView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
    }

    public RTCMediaStreamingManager(Context context, GLSurfaceView glSurfaceView, AVCodecType avCodecType) {
        this(context, null, glSurfaceView, avCodecType);
    }

    public RTCMediaStreamingManager(Context context, AspectFrameLayout aspectFrameLayout, GLSurfaceView glSurfaceView) {
        this(context, aspectFrameLayout, glSurfaceView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
    }

    public RTCMediaStreamingManager(Context context, AspectFrameLayout previewSizeRatio, GLSurfaceView glSurfaceView, AVCodecType avCodecType) {
        // A preview surface is mandatory in video mode; a null one throws before any session or
        // manager is created.
        if (glSurfaceView == null) {
            throw new IllegalArgumentException("Error, GLSurfaceView Cannot be null!");
        }
        // frames are fed in as YUV, so hardware video codec types are mapped to YUV input
        AVCodecType rtcAvCodecType = avCodecType;
        if (avCodecType == AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC || avCodecType == AVCodecType.HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC) {
            rtcAvCodecType = AVCodecType.HW_VIDEO_YUV_AS_INPUT_WITH_HW_AUDIO_CODEC;
        }

        videoModeEnabled = true;
        // Passing true to the session marks it as carrying video; the pure-audio constructor
        // passes false.
        conferenceManager = new StreamingSession(true);
        // The stream manager gets the remapped codec type. For example,
        // HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC is handed over as
        // HW_VIDEO_YUV_AS_INPUT_WITH_HW_AUDIO_CODEC, while software types pass through unchanged.
        streamingManager = new MediaStreamingManager(context, previewSizeRatio, glSurfaceView, rtcAvCodecType);
    }

    public RTCMediaStreamingManager(Context context) {
        this(context, AVCodecType.SW_AUDIO_CODEC);
    }

    public RTCMediaStreamingManager(Context context, AVCodecType avCodecType) {
        // Only HW_AUDIO_CODEC and SW_AUDIO_CODEC are accepted. Any other value, including null,
        // leaves illegal true and throws IllegalArgumentException.
        boolean illegal = true;
        if (avCodecType == AVCodecType.HW_AUDIO_CODEC) {
            illegal = false;
        }
        if (avCodecType == AVCodecType.SW_AUDIO_CODEC) {
            illegal = false;
        }
        if (illegal) {
            throw new IllegalArgumentException("Error, AVCodecType must be HW_AUDIO_CODEC or SW_AUDIO_CODEC in pure audio streaming !");
        }

        videoModeEnabled = false;
        conferenceManager = new StreamingSession(false);
        streamingManager = new MediaStreamingManager(context, avCodecType);
    }

    /**
     * add one remote window into conference
     */
    public void addRemoteWindow(RTCVideoWindow videoWindow) {
        conferenceManager.addWindow(videoWindow);
    }

    /**
     * exchange the viewToUpper's size and position with viewToBottom.
     */
    public void switchRenderView(GLSurfaceView viewToUpper, GLSurfaceView viewToBottom) {
        // Swaps the two views' parents and layout params. Each view is re-added at index 0 in the
        // other's former parent, and the media-overlay flag is then set on viewToBottom and
        // cleared on viewToUpper.
        ViewGroup parentOfViewToUpper = (ViewGroup) viewToUpper.getParent();
        ViewGroup parentOfViewToBottom = (ViewGroup) viewToBottom.getParent();

        // The params are read before any view is removed. Each variable holds the other view's
        // params, so after the swap viewToUpper carries viewToBottom's original params and
        // viewToBottom carries viewToUpper's.
        android.view.ViewGroup.LayoutParams paramsOfViewToBottom = viewToUpper.getLayoutParams();
        android.view.ViewGroup.LayoutParams paramsOfViewToUpper = viewToBottom.getLayoutParams();
        // If either view has no parent, the method returns without changing anything.
        if (parentOfViewToUpper == null || parentOfViewToBottom == null) {
            return;
        }
        Log.d("RTCMediaStreaming", "switchRenderView paramsOfViewToBottom: w = " + paramsOfViewToBottom.width + "x" + paramsOfViewToBottom.height);
        Log.d("RTCMediaStreaming", "switchRenderView paramsOfViewToUpper: w = " + paramsOfViewToUpper.width + "x" + paramsOfViewToUpper.height);
        // Both views are detached before either is added, because ViewGroup.addView rejects a
        // child that still has a parent.
        parentOfViewToUpper.removeView(viewToUpper);
        parentOfViewToBottom.removeView(viewToBottom);
        viewToUpper.setLayoutParams(paramsOfViewToUpper);
        viewToBottom.setLayoutParams(paramsOfViewToBottom);
        parentOfViewToUpper.addView(viewToBottom, 0);
        parentOfViewToBottom.addView(viewToUpper, 0);

        viewToUpper.setZOrderMediaOverlay(false);
        viewToBottom.setZOrderMediaOverlay(true);
    }

    /**
     * Every overload passes null for what it omits. The microphone-only ones pass a null camera
     * setting, which is legal only in pure-audio mode.
     */
    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, MicrophoneStreamingSetting microphoneStreamingSetting) {
        return prepare(cameraStreamingSetting, microphoneStreamingSetting, null, null, null);
    }

    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, MicrophoneStreamingSetting microphoneStreamingSetting, StreamingProfile streamingProfile) {
        return prepare(cameraStreamingSetting, microphoneStreamingSetting, null, streamingProfile, null);
    }

    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, MicrophoneStreamingSetting microphoneStreamingSetting, PreviewAppearance previewAppearance) {
        return prepare(cameraStreamingSetting, microphoneStreamingSetting, null, null, previewAppearance);
    }

    public boolean prepare(MicrophoneStreamingSetting microphoneStreamingSetting) {
        return prepare(null, microphoneStreamingSetting, null, null, null);
    }

    public boolean prepare(MicrophoneStreamingSetting microphoneStreamingSetting, StreamingProfile streamingProfile) {
        return prepare(null, microphoneStreamingSetting, null, streamingProfile, null);
    }

    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, MicrophoneStreamingSetting microphoneStreamingSetting, WatermarkSetting watermarkSetting, StreamingProfile streamingProfile) {
        return prepare(cameraStreamingSetting, microphoneStreamingSetting, watermarkSetting, streamingProfile, null);
    }

    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, MicrophoneStreamingSetting microphoneStreamingSetting, WatermarkSetting watermarkSetting, StreamingProfile streamingProfile, PreviewAppearance previewAppearance) {
        // A camera setting must be present in video mode and absent in audio mode; a mismatch
        // throws before anything is configured.
        if (videoModeEnabled && cameraStreamingSetting == null) {
            throw new IllegalArgumentException("CameraStreamingSetting can't be NULL !");
        }
        if (!videoModeEnabled && cameraStreamingSetting != null) {
            throw new IllegalArgumentException("Pure audio streaming can not set CameraStreamingSetting !");
        }

        // Registering this object means every state change runs through onStateChanged, which is
        // the only place that sets cameraReady.
        streamingManager.setStreamingStateListener(this);

        cameraSetting = cameraStreamingSetting;
        if (videoModeEnabled && cameraStreamingSetting != null) {
            // With capture-only mode and this object as preview callback, camera frames arrive at
            // onPreviewFrame. From there this class pushes them to the conference or the stream
            // itself.
            cameraStreamingSetting.setCaptureCameraFrameOnly(true);
            streamingManager.setStreamingPreviewCallback(this);
        }

        if (microphoneStreamingSetting == null) {
            // A missing microphone setting is replaced by a default one with Bluetooth SCO turned
            // off.
            microphoneStreamingSetting = new MicrophoneStreamingSetting();
            microphoneStreamingSetting.setBluetoothSCOEnabled(false);
        }
        // Audio is likewise captured only and delivered to onAudioSourceAvailable for routing, in
        // both video and audio mode.
        microphoneStreamingSetting.setCaptureAudioFrameOnly(true);
        streamingManager.setAudioSourceCallback(this);

        return streamingManager.prepare(cameraStreamingSetting, microphoneStreamingSetting, watermarkSetting, streamingProfile, previewAppearance);
    }

    public boolean startCapture() {
        Log.d("RTCMediaStreaming", "startCapture...");
        // The microphone starts before resume. The returned value is resume's result; camera
        // readiness arrives later as the READY state.
        streamingManager.startMicrophoneRecording();
        return streamingManager.resume();
    }

    public void stopCapture() {
        Log.d("RTCMediaStreaming", "stopCapture...");

        // Streaming is stopped first, which cuts data flow and detaches mixing before capture
        // pauses. Clearing cameraReady afterwards makes later starts and snapshots wait for the
        // next READY.
        stopStreaming();

        streamingManager.stopMicrophoneRecording();
        streamingManager.pause();
        cameraReady = false;
    }


    public void destroy() {
        streamingManager.destroy();
        conferenceManager.releaseWindows();
    }

    public boolean isConferenceStarted() {
        return conferenceStarted;
    }

    public boolean isStreamingStarted() {
        return streamingStarted;
    }

    public boolean startStreaming() {
        //if video on, wait until camera is opened.
        if (videoModeEnabled && !cameraReady) {
            Log.e("RTCMediaStreaming", "camera not ready.");
            return false;
        }

        if (!streamingManager.startStreaming()) {
            Log.e("RTCMediaStreaming", "failed to startStreaming ! ");
            return false;
        }

        // If a conference is already running, its mixed output must feed the stream, so the mix
        // callbacks are enabled. On failure the stream is stopped again, which keeps
        // streamingStarted false and consistent with the manager.
        if (conferenceStarted) {
            int errorCode;
            if ((errorCode = setMixCallbackEnabled(true)) != RTCErrorCode.SUCCESS) {
                Log.e("RTCMediaStreaming", "setMixCallbackEnabled failed: " + errorCode);
                streamingManager.stopStreaming();
                return false;
            }
        }

        // Setting dataFlowEnabled here also covers the case of streaming without a conference,
        // where onPreviewFrame sends frames directly to the stream.
        streamingStarted = true;
        dataFlowEnabled = true;
        Log.d("RTCMediaStreaming", "startStreaming success !");
        return true;
    }

    public boolean stopStreaming() {
        // Flow is cut before the mix callbacks and the stream are torn down, so both the capture
        // callbacks and the mix callbacks drop frames during the teardown.
        dataFlowEnabled = false;

        setMixCallbackEnabled(false);
        streamingManager.stopStreaming();

        streamingStarted = false;

        // Flow is restored only if a conference still needs local frames. For example, with a
        // conference running, the flag ends true and onPreviewFrame keeps feeding the session.
        dataFlowEnabled = conferenceStarted;

        Log.d("RTCMediaStreaming", "stopStreaming success !");
        // Always returns true, whatever setMixCallbackEnabled returned.
        return true;
    }


    public void startConference(final String app, final String publish, final String token, final RTCStartConferenceCallback callback) {

        // Results are reported only through the callback, which may be null. Both checks fail
        // before any room is joined.
        if (!RoomManager.getInstance().isEngineInitialized()) {
            notifyStartConferenceResult(callback, RTCErrorCode.ERROR_NOT_INITIALIZED); //not init
            return;
        }
        if (videoModeEnabled && !cameraReady) {
            notifyStartConferenceResult(callback, RTCErrorCode.ERROR_CAMERA_NOT_READY);
            return;
        }


        // Joining is asynchronous and the method returns immediately. On success the conference is
        // started; if that start fails, the room is left again so the join is not left dangling.
        RoomManager.getInstance().joinRoom(app, publish, token, new RoomManager.JoinCallback() {
            @Override
            public void onJoinSuccess() {
                if (!startConferenceInternal(callback)) {
                    RoomManager.getInstance().leaveRoom(null);
                }
            }

            @Override
            public void onJoinFailed(int errorCode) {
                notifyStartConferenceResult(callback, errorCode);
            }
        });

    }

    /**
     * Mirrors startStreaming. If the stream is already live, the mix callbacks are enabled first
     * so the mixed output reaches it.
     */
    private boolean startConferenceInternal(final RTCStartConferenceCallback callback) {
        if (streamingStarted) {
            int errorCode;
            if ((errorCode = setMixCallbackEnabled(true)) != RTCErrorCode.SUCCESS) {
                notifyStartConferenceResult(callback, errorCode);
                return false;
            }
        }

        int errorCode;
        // The session runs in the room that was just joined. If it fails to start, the mix
        // callbacks enabled above are turned off again before the failure is reported.
        if ((errorCode = conferenceManager.startRTCStreaming(RoomManager.getInstance().getRoomId())) != RTCErrorCode.SUCCESS) {
            Log.e("RTCMediaStreaming", "startConference failed !");
            setMixCallbackEnabled(false);
            notifyStartConferenceResult(callback, errorCode);
            return false;
        }

        // From here on, onPreviewFrame and onAudioSourceAvailable send local media to the session
        // instead of the stream.
        conferenceStarted = true;
        dataFlowEnabled = true;
        Log.d("RTCMediaStreaming", "startConference success !");
        notifyStartConferenceResult(callback, RTCErrorCode.SUCCESS);
        return true;
    }

    private void notifyStartConferenceResult(RTCStartConferenceCallback callback, int errorCode) {
        // A null callback is ignored. SUCCESS maps to onStartConferenceSuccess, and any other code
        // maps to onStartConferenceFailed with that code.
        if (null == callback) {
            return;
        }

        if (errorCode == RTCErrorCode.SUCCESS) {
            callback.onStartConferenceSuccess();
        } else {
            callback.onStartConferenceFailed(errorCode);
        }
    }



    public void stopConference() {
        // Uses the same pattern as stopStreaming: block flow, detach mixing, stop the session,
        // then restore flow only if streaming continues, now feeding the stream directly.
        dataFlowEnabled = false;

        setMixCallbackEnabled(false);
        conferenceManager.stopRTCStreaming();

        conferenceStarted = false;
        dataFlowEnabled = streamingStarted;
        // The room is left last, with no callback, after the local state is already cleared.
        RoomManager.getInstance().leaveRoom(null);
        Log.d("RTCMediaStreaming", "stopConference success !");
    }


    /**
     * @param frameCapturedCallback call when captured frame is available.
     */
    public void captureFrame(RTCFrameCapturedCallback frameCapturedCallback) {
        // Fails with ERROR_CODE_CAEMRA_NOT_READY before READY and with ERROR_CODE_CAPTURING while
        // the helper is still busy, so only one request runs at a time.
        if (!cameraReady) {
            frameCapturedCallback.onFrameCaptureFailed(RTCFrameCapturedCallback.ERROR_CODE_CAEMRA_NOT_READY);
            return;
        }
        if (frameCapturer.isCapturing()) {
            frameCapturedCallback.onFrameCaptureFailed(RTCFrameCapturedCallback.ERROR_CODE_CAPTURING);
            return;
        }
        // Frames reach the helper through inputPreviewFrame, called from onPreviewFrame when not
        // mixing and from the mix video callback when mixing.
        frameCapturer.capture(true, frameCapturedCallback);
    }

    private int setMixCallbackEnabled(boolean enabled) {
        // Calling it with the state it already has does nothing and returns SUCCESS. For example,
        // stopStreaming without a conference leaves mixing untouched.
        synchronized (conferenceLock) {
            int errorCode = RTCErrorCode.SUCCESS;
            // Mix output is turned on for the current room before the callbacks are attached. If
            // that fails, its error code is returned and no callback is attached.
            if (enabled && !conferenceManager.isMixDataCallbackEnabled()) {
                errorCode = conferenceManager.setMixDataCallbackEnabled(RoomManager.getInstance().getRoomId());
                if (errorCode != RTCErrorCode.SUCCESS) {
                    Log.e("RTCMediaStreaming", "failed to setMixDataCallbackEnabled !");
                    return errorCode;
                }
                conferenceManager.setVideoFrameCallback(mixVideoCallback);
                conferenceManager.setAudioDataCallback(mixAudioCallback);
            } else if (!enabled && conferenceManager.isMixDataCallbackEnabled()) {
                // Disabling runs in the reverse order: the callbacks are detached first, and then
                // the mix output is turned off; its code is returned.
                conferenceManager.setVideoFrameCallback(null);
                conferenceManager.setAudioDataCallback(null);
                errorCode = conferenceManager.setMixDataCallbackDisabled();
            }

            return errorCode;
        }
    }


    public boolean turnLightOff() {
        return streamingManager.turnLightOff();
    }

    public boolean turnLightOn() {
        return streamingManager.turnLightOn();
    }

    /**
     * 通知 SDK 当前 Android 设备的屏幕方向, 用于适配横竖屏时的预览画面适配。
     * <p>
     * 当 Activity 的屏幕方向发生变化，例如调用 {@code AppCompatActivity.setRequestedOrientation()}
     * 来改变屏幕方向时，必须调用此方法来通知SDK {@link MediaStreamingManager}。
     * </p>
     */
    public void notifyActivityOrientationChanged() {
        streamingManager.notifyActivityOrientationChanged();
    }

    public void doSingleTapUp(int x, int y) {
        streamingManager.doSingleTapUp(x, y);
    }

    public void setFocusAreaIndicator(ViewGroup rootView, View focusIndicator) {
        streamingManager.setFocusAreaIndicator(rootView, focusIndicator);
    }

    public void setZoomValue(int value) {
        streamingManager.setZoomValue(value);
    }

    public int getMaxZoom() {
        return streamingManager.getMaxZoom();
    }

    public int getZoom() {
        return streamingManager.getZoom();
    }

    public boolean isZoomSupported() {
        return streamingManager.isZoomSupported();
    }

    /**
     * @param id
     * @return true if the camera was switched; cameraFacingId is updated on success.
     */
    public boolean switchCamera(CameraStreamingSetting.CAMERA_FACING_ID id) {
        // cameraFacingId changes only when the underlying switch reports success.
        if (!streamingManager.switchCamera(id)) {
            Log.e("RTCMediaStreaming", "failed to switch camera !");
            return false;
        }
        cameraFacingId = id;
        return true;
    }

    public boolean mute(boolean mute) {
        // Always returns true; the underlying mute is not checked.
        streamingManager.mute(mute);
        return true;
    }

    public boolean kickoutUser(String userId) {
        // Both kickout overloads act on the current room id; the int overload identifies the user
        // by view id.
        return conferenceManager.kickoutUser(RoomManager.getInstance().getRoomId(), userId);
    }

    public boolean kickoutUser(int uid) {
        return conferenceManager.kickoutUserByViewId(RoomManager.getInstance().getRoomId(), uid);
    }

    public int getParticipantsCount() {
        return conferenceManager.getUserCount(RoomManager.getInstance().getRoomId());
    }

    public List<String> getParticipants() {
        return conferenceManager.getUserList(RoomManager.getInstance().getRoomId());
    }

    public void setConferenceOptions(RTCConferenceOptions options) {
        conferenceManager.setOptions(options);
    }

    public void setStreamingProfile(StreamingProfile profile) {
        streamingManager.setStreamingProfile(profile);
    }

    public void setDebugLoggingEnabled(boolean loggable) {
        streamingManager.setNativeLoggingEnabled(loggable);
        // Native logging and room-engine verbosity switch together between the two levels.
        if (loggable) {
            RoomManager.getInstance().setLogLevel("debug verbose");
        } else {
            RoomManager.getInstance().setLogLevel("debug error");
        }
        debugLoggingEnabled = loggable;
    }

    public final void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE videoFilterType) {
        streamingManager.setVideoFilterType(videoFilterType);
    }

    public final void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting fbSetting) {
        streamingManager.updateFaceBeautySetting(fbSetting);
    }

    public final void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        conferenceManager.setRemoteWindowListener(listener);
    }

    public final void setUserEventListener(RTCUserEventListener listener) {
        conferenceManager.setUserEventListener(listener);
    }

    public final void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        conferenceManager.setConferenceStateListener(listener);
        // Kept locally as well, because onStateChanged reports READY, camera-open failure and
        // audio-recording failure to it.
        conferenceStateListener = listener;
    }

    public final void setStreamingPreviewCallback(StreamingPreviewCallback callback) {
        // Not handed to the stream manager. This class stays the registered preview callback and
        // forwards each frame to this one first.
        previewCallback = callback;
    }

    public final void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
        streamingManager.setSurfaceTextureCallback(callback);
    }

    public final void setStreamingStateListener(StreamingStateChangedListener listener) {
        // Stored only: onStateChanged forwards every state to it after handling the state itself.
        streamingStateListener = listener;
    }

    public final void setStreamingSessionListener(StreamingSessionListener listener) {
        streamingManager.setStreamingSessionListener(listener);
    }

    public final void setStreamStatusCallback(StreamStatusCallback callback) {
        streamingManager.setStreamStatusCallback(callback);
    }

    public final void setAudioSourceCallback(AudioSourceCallback callback) {
        // Stored only: onAudioSourceAvailable forwards each buffer to it before routing the audio.
        audioSourceCallback = callback;
    }

    @Override
    public boolean onPreviewFrame(byte[] bytes, int width, int height, int rotation, int fmt, long tsInNanoTime) {
        // The app's callback sees every frame, even when nothing is running, and its return value
        // is ignored.
        if (previewCallback != null) {
            previewCallback.onPreviewFrame(bytes, width, height, rotation, fmt, tsInNanoTime);
        }

        // while mixing, frames for capture come from the mixed video output instead
        boolean mixing = conferenceStarted && streamingStarted;
        if (!mixing) {
            frameCapturer.inputPreviewFrame(bytes, width, height, rotation, fmt);
        }

        // With neither streaming nor a conference active, the frame is not forwarded.
        if (!dataFlowEnabled) {
            return false;
        }

        if (debugLoggingEnabled) {
        }

        // The session takes a 0/1 flag instead of the FourCC. For example, an NV21 frame gives 1,
        // and any other format gives 0.
        int isNv21 = (fmt == PLFourCC.FOURCC_NV21) ? 1 : 0;
        // The conference takes priority. While it runs, local frames go to the session only, and
        // the stream is fed from the mix callback; otherwise they go straight to the stream.
        if (conferenceStarted) {
            conferenceManager.inputVideoFrame(bytes, bytes.length, width, height, rotation, false, isNv21, tsInNanoTime);
            return true;
        } else if (streamingStarted) {
            streamingManager.inputVideoFrame(bytes, width, height, rotation, false, fmt, tsInNanoTime);
            return true;
        }
        return true;
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long ts, boolean isEof) {
        // Audio follows the same rule as video: the app callback first, then the session if a
        // conference runs, otherwise the stream.
        if (audioSourceCallback != null) {
            audioSourceCallback.onAudioSourceAvailable(byteBuffer, size, ts, isEof);
        }
        if (!dataFlowEnabled) {
            return;
        }
        if (debugLoggingEnabled) {
        }

        if (conferenceStarted) {
            // The session is given the buffer's backing array, so this path needs an array-backed
            // ByteBuffer, or array() throws.
            conferenceManager.inputAudioFrame(byteBuffer.array(), size, 44100, 1, ts);
        } else if (streamingStarted) {
            streamingManager.inputAudioFrame(byteBuffer, size, ts, false);
        }
    }

    @Override
    public void onStateChanged(StreamingState streamingState, Object o) {

        // Only READY, IOERROR, DISCONNECTED and the two failure states are acted on here. Every
        // state, handled or not, is then forwarded to the app's listener.
        switch (streamingState) {
            case READY:
                // READY records the facing actually in use and sets cameraReady, which unblocks
                // streaming, a video conference and snapshots; it is then reported as the
                // conference READY state.
                if (videoModeEnabled && cameraSetting != null) {
                    cameraFacingId = cameraSetting.getCameraFacingId();
                }
                cameraReady = true;
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.READY, 0);
                }
                break;
            // A broken stream stops all forwarding. The started flags stay as they are until a
            // later start or stop call sets dataFlowEnabled again.
            case IOERROR:
            case DISCONNECTED:
                dataFlowEnabled = false;
                break;
            case OPEN_CAMERA_FAIL:
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.OPEN_CAMERA_FAIL, 0);
                }
                break;
            case AUDIO_RECORDING_FAIL:
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.AUDIO_RECORDING_FAIL, 0);
                }
                break;
            default:
                break;
        }

        if (streamingStateListener != null) {
            streamingStateListener.onStateChanged(streamingState, o);
        }
    }

    /**
     * Attached only by setMixCallbackEnabled. It receives the session's mixed video and drops it
     * unless streaming is on and flow is enabled.
     */
    private StreamingSession.VideoFrameCallback mixVideoCallback = new StreamingSession.VideoFrameCallback() {
        @Override
        public void onVideoFrame(byte[] bytes, int width, int height, int rotation, boolean isMirrored, int fmt, long ts) {
            if (!streamingStarted || !dataFlowEnabled) {
                return;
            }
            if (debugLoggingEnabled) {
            }

            // Snapshots come from the mixed picture here, because onPreviewFrame skips the helper
            // while mixing. The format is taken from the camera setting.
            frameCapturer.inputPreviewFrame(bytes, width, height, rotation, cameraSetting.getStreamingPreviewCallbackFormat());

            // The mixed frame goes to the stream with rotation 0, its own mirroring flag and the
            // camera setting's preview callback format.
            streamingManager.inputVideoFrame(bytes, width, height, 0, isMirrored, cameraSetting.getStreamingPreviewCallbackFormat(), ts);

        }
    };

    /**
     * Forwards mixed audio to the stream, under the same streaming and data-flow checks as the
     * video callback.
     */
    private StreamingSession.AudioDataCallback mixAudioCallback = new StreamingSession.AudioDataCallback() {
        @Override
        public void onAudioData2(byte[] bytes, int size, long ts) {
            if (!streamingStarted || !dataFlowEnabled) {
                return;
            }
            if (debugLoggingEnabled) {
            }

            streamingManager.inputAudioFrame(bytes, ts, false);
        }
    };
}
