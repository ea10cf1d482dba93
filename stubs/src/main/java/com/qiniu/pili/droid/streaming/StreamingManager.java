// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * The streamer: while streaming it counts the video and audio frames and bytes it is given, as the
 * encoder and pusher would take them. The counts can be read, for the example and the tests.
 */
public class StreamingManager {
    protected final AVCodecType codecType;
    protected StreamingStateChangedListener stateListener;
    protected StreamingProfile profile;
    protected boolean prepared;
    protected volatile boolean resumed;
    private volatile boolean streaming;
    private boolean nativeLoggingEnabled;
    private long videoFrames;
    private long videoBytes;
    private long audioFrames;
    private long audioBytes;

    private static StreamingManager last;

    public StreamingManager(Context context, AVCodecType codecType) {
        this.codecType = codecType;
        last = this;
    }

    /** The streamer made last, for the example and the tests. */
    public static StreamingManager last() {
        return last;
    }

    public boolean prepare(StreamingProfile profile) {
        this.profile = profile;
        prepared = true;
        return true;
    }

    public boolean resume() {
        if (!prepared) {
            return false;
        }
        resumed = true;
        notifyState(StreamingState.READY);
        return true;
    }

    /** Suspends the transmission: frames are not taken until resume, and streaming goes on then. */
    public void pause() {
        resumed = false;
    }

    public void destroy() {
        pause();
        streaming = false;
        prepared = false;
    }

    public boolean startStreaming() {
        if (!prepared || !resumed) {
            return false;
        }
        streaming = true;
        return true;
    }

    public boolean stopStreaming() {
        streaming = false;
        return true;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        stateListener = listener;
    }

    public void setStreamingProfile(StreamingProfile profile) {
        this.profile = profile;
    }

    public StreamingProfile getStreamingProfile() {
        return profile;
    }

    public void setNativeLoggingEnabled(boolean enabled) {
        nativeLoggingEnabled = enabled;
    }

    public boolean isNativeLoggingEnabled() {
        return nativeLoggingEnabled;
    }

    /**
     * The callback is ignored here, while the SDK reports stream status to it as it streams.
     */
    public void setStreamStatusCallback(StreamStatusCallback callback) {
    }

    /**
     * The listener is ignored here, while the SDK calls it when it handles session events such as
     * a restart.
     */
    public void setStreamingSessionListener(StreamingSessionListener listener) {
    }

    public synchronized boolean inputVideoFrame(byte[] data, int width, int height, int rotation, boolean mirror, int fmt, long tsInNanoTime) {
        if (!streaming || !resumed) {
            return false;
        }
        videoFrames++;
        videoBytes += data.length;
        return true;
    }

    public synchronized boolean inputAudioFrame(byte[] data, long tsInNanoTime, boolean isEof) {
        return inputAudioFrame(ByteBuffer.wrap(data), data.length, tsInNanoTime, isEof);
    }

    public synchronized boolean inputAudioFrame(ByteBuffer buffer, int size, long tsInNanoTime, boolean isEof) {
        if (!streaming || !resumed) {
            return false;
        }
        audioFrames++;
        audioBytes += size;
        return true;
    }

    public synchronized long getVideoFramesStreamed() {
        return videoFrames;
    }

    public synchronized long getVideoBytesStreamed() {
        return videoBytes;
    }

    public synchronized long getAudioFramesStreamed() {
        return audioFrames;
    }

    public synchronized long getAudioBytesStreamed() {
        return audioBytes;
    }

    protected void notifyState(StreamingState state) {
        if (stateListener != null) {
            stateListener.onStateChanged(state, null);
        }
    }
}
