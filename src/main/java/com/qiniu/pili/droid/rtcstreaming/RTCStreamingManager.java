/*
 * Routes locally captured video and audio either straight into a push stream or into an RTC
 * conference, whose mixed output is then fed back into the push stream. The static init must
 * succeed before startConference can join a room. prepare creates the StreamingManager and
 * re-applies the logging flag, status callback and session listener, so those setters work before
 * or after prepare. streamingStarted, conferenceStarted and outputEnabled are shared by the public
 * methods and the mix callbacks. Output is switched off before either side stops, then set back to
 * whether the other side is still running.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.util.Log;

import com.qiniu.pili.droid.rtcstreaming.core.StreamingSession;
import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingEnv;
import com.qiniu.pili.droid.streaming.StreamingManager;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;

import java.util.List;

public final class RTCStreamingManager implements StreamingStateChangedListener {

    private static final String TAG = "RTCStreamingManager";

    /**
     * 初始化
     *
     * @param context 上下文
     * @return 结果
     */
    public static int init(Context context) {
        // When the engine is already initialized nothing is redone and 0 is returned, so repeated
        // calls only report success.
        if (!RoomManager.getInstance().isEngineInitialized()) {
            // init stream engine
            StreamingEnv.init(context.getApplicationContext());

            // init conference engine
            return RoomManager.getInstance().init(context.getApplicationContext());
        }

        return 0;
    }

    public static void deinit() {
        RoomManager.getInstance().deinit();
    }

    public static void renameSharedLibrary(String oldname, String newname) {
        RoomManager.getInstance().renameSharedLibrary(oldname, newname);
    }

    private Context context;
    private StreamingManager streamingManager;
    private StreamingSession conferenceCore;
    private final Object mixLock = new Object();
    private boolean streamingStarted = false;
    private boolean conferenceStarted = false;
    private boolean debugLoggingEnabled = false;
    private StreamingStateChangedListener streamingStateListener;
    private RTCConferenceStateChangedListener conferenceStateListener;
    private StreamStatusCallback streamStatusCallback;
    private StreamingSessionListener streamingSessionListener;

    private boolean muted = false;   // 是否静音
    private boolean outputEnabled = false;
    private boolean audioOnly = true;
    private AVCodecType codecType = AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC;

    /**
     * 构造函数，使用软件编码
     *
     * @param context 上下文
     */
    public RTCStreamingManager(Context context) {
        this(context, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
    }

    /**
     * 构造函数
     *
     * @param context         上下文
     * @param encodingMode 编码模式
     */
    public RTCStreamingManager(Context context, AVCodecType encodingMode) {
        // Only the application context is kept, so the instance does not hold on to the caller's
        // Activity or other short-lived context.
        this.context = context.getApplicationContext();

        // audioOnly starts true and becomes false only for the two audio codec modes;
        // inputVideoFrame rejects every frame while it is false.
        if (encodingMode == AVCodecType.HW_AUDIO_CODEC ||
                encodingMode == AVCodecType.SW_AUDIO_CODEC) {
            audioOnly = false;
        }

        // Both hardware video modes are replaced by the YUV-input variant before being stored, so
        // prepare never builds a StreamingManager with either of them.
        if (encodingMode == AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC ||
                encodingMode == AVCodecType.HW_VIDEO_SURFACE_AS_INPUT_WITH_HW_AUDIO_CODEC) {
            // hardware video encoding is fed with YUV frames
            encodingMode = AVCodecType.HW_VIDEO_YUV_AS_INPUT_WITH_HW_AUDIO_CODEC;
        }
        codecType = encodingMode;

        // The session is created once per instance; destroy releases its windows but no new
        // session is ever built.
        conferenceCore = new StreamingSession(audioOnly);
    }

    public void addRemoteWindow(RTCVideoWindow remoteWindow) {
        conferenceCore.addWindow(remoteWindow);
    }

    /**
     * 推流准备，使用给定的动态配置完成相应的初始化工作
     *
     * @param profile 动态配置，包括码率，分辨率，帧率等信息
     * @return 初始化结果
     * @see StreamingProfile
     */
    public boolean prepare(StreamingProfile profile) {
        // The manager reports its states to this object first, so onStateChanged can act on them
        // before forwarding to the user's listener.
        streamingManager = new StreamingManager(context, codecType);
        streamingManager.setStreamingStateListener(this);
        // Values set before prepare were only stored, because the setters skip the manager while
        // it is null; replaying them here hands them to the new manager.
        setDebugLoggingEnabled(debugLoggingEnabled);
        setStreamStatusCallback(streamStatusCallback);
        setStreamingSessionListener(streamingSessionListener);
        return streamingManager.prepare(profile);
    }

    /**
     * 恢复传输数据
     *
     * @return 是否成功
     */
    public boolean resume() {
        // Before prepare there is no manager and resume reports true; false comes only from an
        // existing manager that fails to resume.
        if (streamingManager != null) {
            if (!streamingManager.resume()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 暂停传输数据
     */
    public void pause() {
        if (streamingManager != null) {
            streamingManager.pause();
        }
    }

    /**
     * 销毁 {@link RTCStreamingManager} 实例，释放资源
     */
    public void destroy() {
        if (streamingManager != null) {
            streamingManager.destroy();
        }
        conferenceCore.releaseWindows();
    }

    public boolean isConferenceStarted() {
        return conferenceStarted;
    }

    public boolean isStreamingStarted() {
        return streamingStarted;
    }

    /**
     * Requires prepare. If a conference is already running, the mix callbacks must be enabled so
     * its mixed output reaches the push stream; if that fails, the stream is stopped again and
     * streamingStarted stays false.
     */
    public boolean startStreaming() {
        if (streamingManager == null) {
            Log.e(TAG, "startStreaming failed , not prepared or streaming manager == null !");
            return false;
        }

        if (!streamingManager.startStreaming()) {
            Log.e(TAG, "startStreaming failed !");
            return false;
        }

        if (conferenceStarted && setMixCallbackEnabled(true) != 0) {
            Log.e(TAG, "setMixCallbackEnabled failed !");
            streamingManager.stopStreaming();
            return false;
        }

        streamingStarted = true;
        outputEnabled = true;
        Log.d(TAG, "startStreaming success !");
        return true;
    }

    /**
     * 停止推流
     *
     * @return 处理结果
     */
    public boolean stopStreaming() {
        if (streamingManager == null) {
            Log.e(TAG, "stopStreaming failed , not prepared or streaming manager == null !");
            return false;
        }

        // disable output before stop streaming
        outputEnabled = false;

        // The mix callbacks are removed before the manager stops, so the conference no longer
        // forwards mixed frames to it.
        setMixCallbackEnabled(false);

        streamingManager.stopStreaming();
        streamingStarted = false;
        // If the conference is still running, output stays on and local input keeps going to the
        // conference.
        outputEnabled = conferenceStarted;

        Log.d(TAG, "stopStreaming success !");
        return true;
    }

    /**
     * Every outcome is reported through the callback, including a missing engine. Joining is
     * asynchronous; after a successful join, a failure in joinConferenceInternal makes the client
     * leave the room again so it is not left joined without a running conference.
     */
    public void startConference(String user, String roomName, String token, final RTCStartConferenceCallback callback) {
        // check wheather isEngineInitialized
        if (!RoomManager.getInstance().isEngineInitialized()) {
            notifyConferenceResult(callback, RTCErrorCode.ERROR_NOT_INITIALIZED);
            return;
        }

        RoomManager.getInstance().joinRoom(user, roomName, token, new RoomManager.JoinCallback() {
            @Override
            public void onJoinSuccess() {
                if (!joinConferenceInternal(callback)) {
                    RoomManager.getInstance().leaveRoom(null);
                }
            }

            @Override
            public void onJoinFailed(int result) {
                notifyConferenceResult(callback, result);
            }
        });
    }

    /**
     * When streaming is already running, the mix callbacks are enabled before the RTC session
     * starts; if the start then fails, they are disabled again so no half-set state remains.
     */
    private boolean joinConferenceInternal(final RTCStartConferenceCallback callback) {
        if (streamingStarted) {
            int result = setMixCallbackEnabled(true);
            if (result != 0) {
                notifyConferenceResult(callback, result);
                return false;
            }
        }

        int ret = conferenceCore.startRTCStreaming(RoomManager.getInstance().getRoomId());
        if (ret != 0) {
            Log.e(TAG, "startConference failed !");
            setMixCallbackEnabled(false);
            notifyConferenceResult(callback, ret);
            return false;
        }

        conferenceStarted = true;
        outputEnabled = true;
        Log.d(TAG, "startConference success !");
        notifyConferenceResult(callback, 0);
        return true;
    }

    /**
     * A null callback is ignored; result 0 means success and any other code is passed on as the
     * failure reason.
     */
    private void notifyConferenceResult(RTCStartConferenceCallback callback, int result) {
        if (callback == null) {
            return;
        }

        if (0 == result) {
            callback.onStartConferenceSuccess();
        } else {
            callback.onStartConferenceFailed(result);
        }
    }

    /**
     * Mirrors stopStreaming. Output is restored to streamingStarted, so local input goes straight
     * to the push stream again once the conference has stopped.
     */
    public void stopConference() {
        // disable output before stop conference
        outputEnabled = false;

        setMixCallbackEnabled(false);

        // leave room
        conferenceCore.stopRTCStreaming();
        conferenceStarted = false;
        outputEnabled = streamingStarted;
        RoomManager.getInstance().leaveRoom(null);

        Log.d(TAG, "stopConference success !");
    }

    /**
     * Both branches check isMixDataCallbackEnabled first, so a second enable or disable changes
     * nothing and returns 0. When enabling, the frame and audio callbacks are set before the mix
     * is switched on for the current room id. mixLock serializes calls coming from the public
     * methods and from the join callback.
     */
    private int setMixCallbackEnabled(boolean enable) {
        synchronized (mixLock) {
            int ret = 0;

            if (enable && !conferenceCore.isMixDataCallbackEnabled()) {
                conferenceCore.setVideoFrameCallback(videoOutputCallback);
                conferenceCore.setAudioDataCallback(audioOutputCallback);
                ret = conferenceCore.setMixDataCallbackEnabled(RoomManager.getInstance().getRoomId());
                if (ret != 0) {
                    Log.e(TAG, "failed to setMixDataCallbackEnabled !");
                    return ret;
                }
            } else if (!enable && conferenceCore.isMixDataCallbackEnabled()) {
                conferenceCore.setVideoFrameCallback((StreamingSession.VideoFrameCallback) null);
                conferenceCore.setAudioDataCallback((StreamingSession.AudioDataCallback) null);
                ret = conferenceCore.setMixDataCallbackDisabled();
            }

            return ret;
        }
    }

    /**
     * 输入 I420 或 NV21 格式的图像数据进行推流
     *
     * @param data    要输入的图像数据
     * @param width   图像的宽度.
     * @param height  图像的高度.
     * @param degrees 图像的旋转角度
     * @param isKeyFrame 是否为关键帧
     * @param fmt 图像数据的格式
     * @param tsInNanoTime 输入帧的时间戳，单位纳秒
     * @return 处理结果
     */
    public boolean inputVideoFrame(byte[] data, int width, int height, int degrees,
                                   boolean isKeyFrame, int fmt, long tsInNanoTime) {
        // Frames need at least one running side. With a conference running they go only to the
        // conference; otherwise they go to the push stream.
        if (!streamingStarted && !conferenceStarted) {
            Log.e(TAG, "inputVideoFrame failed, streaming or conference not started !");
            return false;
        }

        if (!audioOnly) {
            Log.e(TAG, "inputVideoFrame failed, not support send video frame in pure audio mode !");
            return false;
        }

        // outputEnabled is false during stop steps and after DISCONNECTED or IOERROR, and such
        // frames are dropped quietly with no log.
        if (!outputEnabled) {
            return false;
        }

        if (debugLoggingEnabled) {
            Log.d(TAG, "input video timestamp = " + tsInNanoTime);
        }

        // The format is checked only after the state checks, so an unsupported format throws only
        // while output is enabled.
        if (fmt != PLFourCC.FOURCC_I420 && fmt != PLFourCC.FOURCC_NV21) {
            throw new IllegalArgumentException("Only support I420 or NV21 format !");
        }

        // The session takes a 0/1 NV21 flag instead of a FourCC; videoOutputCallback turns it back
        // into FOURCC_NV21 or FOURCC_I420.
        int nv21 = fmt == PLFourCC.FOURCC_NV21 ? 1 : 0;

        // send to conferenceCore when conference started
        if (conferenceStarted) {
            conferenceCore.inputVideoFrame(data, data.length, width, height, degrees, isKeyFrame, nv21,
                    tsInNanoTime);
            return true;
        }

        streamingManager.inputVideoFrame(data, width, height, degrees, isKeyFrame, fmt, tsInNanoTime);
        return true;
    }

    /**
     * Gets mixed frames from the session. It forwards them only while streaming has started and
     * output is enabled, so frames that arrive during a stop are dropped.
     */
    private StreamingSession.VideoFrameCallback videoOutputCallback = new StreamingSession.VideoFrameCallback() {
        @Override
        public void onVideoFrame(byte[] data, int width, int height,
                                 int degrees, boolean isKeyFrame, int nv21, long tsInNanoTime) {
            if (!streamingStarted || !outputEnabled) {
                return;
            }

            if (debugLoggingEnabled) {
                Log.d(TAG, "output video timestamp = " + tsInNanoTime);
            }

            int fmt = nv21 == 1 ? PLFourCC.FOURCC_NV21 : PLFourCC.FOURCC_I420;

            streamingManager.inputVideoFrame(data, width, height, degrees, isKeyFrame, fmt, tsInNanoTime);
        }
    };

    /**
     * 将 PCM 格式的 Audio 数据进行混音
     *
     * @param data    要输入的 Audio 数据
     * @param tsInNanoTime 输入帧的时间戳，单位纳秒
     * @return 处理结果
     */
    public boolean inputAudioFrame(byte[] data, long tsInNanoTime) {
        if (!streamingStarted && !conferenceStarted) {
            Log.e(TAG, "inputAudioFrame failed, streaming or conference not started !");
            return false;
        }

        if (!outputEnabled) {
            return false;
        }

        if (debugLoggingEnabled) {
            Log.d(TAG, "input audio timestamp = " + tsInNanoTime);
        }

        // Every buffer must be exactly 2048 bytes; this check, like the format check, runs only
        // after the state checks pass.
        if (data.length != 2048) {
            throw new IllegalArgumentException("The audio sample size must be 2048 bytes !");
        }

        // Muting overwrites the caller's array with zeros in place instead of copying it, so the
        // caller sees the silenced data afterward.
        if (muted) {
            for (int i = 0; i < data.length; ++i) {
                data[i] = 0;
            }
        }

        // send to conferenceCore when conference started
        if (conferenceStarted) {
            // The conference is always told 44100 Hz and 1 channel, whatever the caller captured.
            conferenceCore.inputAudioFrame(data, data.length, 44100, 1, tsInNanoTime);
            return true;
        }

        streamingManager.inputAudioFrame(data, tsInNanoTime, false);
        return true;
    }

    /**
     * Forwards mixed conference audio to the push stream under the same streamingStarted and
     * outputEnabled checks as videoOutputCallback.
     */
    private StreamingSession.AudioDataCallback audioOutputCallback = new StreamingSession.AudioDataCallback() {
        @Override
        public void onAudioData2(byte[] data, int length, long tsInNanoTime) {
            if (!streamingStarted || !outputEnabled) {
                return;
            }

            if (debugLoggingEnabled) {
                Log.d(TAG, "output audio timestamp = " + tsInNanoTime);
            }

            streamingManager.inputAudioFrame(data, tsInNanoTime, false);
        }
    };

    /**
     * 设置是否静音
     *
     * @param mute 是否静音.
     * @return true 操作成功, false 静音操作失败.
     */
    public boolean mute(boolean mute) {
        // The flag only affects later inputAudioFrame calls; the method always returns true.
        muted = mute;
        return true;
    }

    /**
     * 获取当前房间内用户数量
     *
     * @return 当前房间用户数量
     */
    public int getParticipantsCount() {
        // The room-based queries use the current room id from RoomManager, so they refer to
        // whichever room was last joined.
        return conferenceCore.getUserCount(RoomManager.getInstance().getRoomId());
    }

    /**
     * 获取当前房间内用户UserId列表
     *
     * @return 当前房间内用户UserId
     */
    public List<String> getParticipants() {
        return conferenceCore.getUserList(RoomManager.getInstance().getRoomId());
    }

    /**
     * 踢出指定的用户
     *
     * @param userId 指定要踢出的用户UserId
     * @return 处理结果
     */
    public boolean kickoutUser(String userId) {
        return conferenceCore.kickoutUser(RoomManager.getInstance().getRoomId(), userId);
    }

    /**
     * The int is passed on as a view id, not as a user id.
     */
    public boolean kickoutUser(int reserved) {
        return conferenceCore.kickoutUserByViewId(RoomManager.getInstance().getRoomId(), reserved);
    }

    public void setConferenceOptions(RTCConferenceOptions options) {
        conferenceCore.setOptions(options);
    }

    /**
     * 更新和设置推流参数
     *
     * @param profile 推流参数
     * @see StreamingProfile
     */
    public void setStreamingProfile(StreamingProfile profile) {
        if (streamingManager != null) {
            streamingManager.setStreamingProfile(profile);
        }
    }

    /**
     * 设置是否需要调试日志
     *
     * @param enabled 是否需要日志
     */
    public void setDebugLoggingEnabled(boolean enabled) {
        // Stored so that prepare can apply it to a manager created later. The room log level is
        // set whether or not a manager exists.
        debugLoggingEnabled = enabled;
        if (streamingManager != null) {
            streamingManager.setNativeLoggingEnabled(enabled);
        }

        if (enabled) {
            RoomManager.getInstance().setLogLevel("debug verbose");
        } else {
            RoomManager.getInstance().setLogLevel("error");
        }
    }

    /**
     * 远端流场景下设置远端流渲染窗口监听器
     *
     * @param remoteWindowEventListener 远端窗口事件监听器
     */
    final public void setRemoteWindowEventListener(RTCRemoteWindowEventListener remoteWindowEventListener) {
        conferenceCore.setRemoteWindowListener(remoteWindowEventListener);
    }

    /**
     * 设置用户事件监听器
     *
     * @param userEventListener UserEvent 监听器
     */
    final public void setUserEventListener(RTCUserEventListener userEventListener) {
        conferenceCore.setUserEventListener(userEventListener);
    }

    /**
     * 设置音视频会议状态变更监听器
     *
     * @param conferenceStateListener AV 监听器
     */
    final public void setConferenceStateListener(RTCConferenceStateChangedListener conferenceStateListener) {
        // Also kept locally so onStateChanged can report READY to it.
        conferenceCore.setConferenceStateListener(conferenceStateListener);
        this.conferenceStateListener = conferenceStateListener;
    }

    /**
     * 设置推流状态变更监听器
     *
     * @param listener 推流状态监听器 {@link com.qiniu.pili.droid.streaming.StreamingStateChangedListener}
     */
    final public void setStreamingStateListener(StreamingStateChangedListener listener) {
        streamingStateListener = listener;
    }

    /**
     * 设置推流状态返回监听器
     *
     * @param callback 状态数据监听器 {@link StreamStatusCallback}
     */
    final public void setStreamStatusCallback(StreamStatusCallback callback) {
        // A null callback is stored but never passed to an existing manager. The stored value is
        // what prepare applies.
        if (callback != null && streamingManager != null) {
            streamingManager.setStreamStatusCallback(callback);
        }
        streamStatusCallback = callback;
    }

    /**
     * 设置推流编码 session 返回监听器
     *
     * @param listener session 返回监听器
     */
    final public void setStreamingSessionListener(StreamingSessionListener listener) {
        // Same rule as setStreamStatusCallback: null is stored but not forwarded, and prepare
        // applies the stored value.
        if (listener != null && streamingManager != null) {
            streamingManager.setStreamingSessionListener(listener);
        }
        streamingSessionListener = listener;
    }

    @Override
    public void onStateChanged(StreamingState state, Object extra) {
        switch (state){
            case READY:
                if (conferenceStateListener != null) {
                    conferenceStateListener.onConferenceStateChanged(RTCConferenceState.READY, 0);
                }
                break;
            case DISCONNECTED:
            case IOERROR:
                outputEnabled = false;
                break;
            default:
                break;
        }
        if (streamingStateListener != null) {
            streamingStateListener.onStateChanged(state, extra);
        }
    }
}
