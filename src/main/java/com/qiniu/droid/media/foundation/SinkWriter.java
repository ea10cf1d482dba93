/*
 * Drives a native writer that sends video to a URL, forwarding the owned native handle on each
 * call. create() builds the writer, and addVideoStream registers a stream from a StreamInfo and a
 * codec type. start() and stop() control the session, and writeVideoFrame() pushes frames.
 */
package com.qiniu.droid.media.foundation;

import com.qiniu.droid.media.Frame;
import com.qiniu.droid.media.NativeObject;
import com.qiniu.droid.media.Result;
import com.qiniu.droid.media.StreamInfo;

public class SinkWriter extends NativeObject {
    /**
     * Returns null instead of a wrapper when native creation yields handle 0, so callers must
     * check the result.
     */
    public static SinkWriter create(String url, boolean lowLatency) {
        SinkWriter sinkWriter = new SinkWriter(url, lowLatency);
        if (sinkWriter.mNativeHandle == 0) {
            return null;
        }
        return sinkWriter;
    }

    private SinkWriter(String url, boolean lowLatency) {
        super(Ownership.OWNER);
        mNativeHandle = nativeCreate(url, lowLatency);
    }

    private static native long nativeCreate(String url, boolean lowLatency);
    private static native void nativeRelease(long handle);
    private static native Result<Integer> nativeAddVideoStream(long handle, long streamInfoHandle, int codecType);
    private static native int nativeStart(long handle);
    private static native int nativeStop(long handle);
    private static native int nativeWriteVideoFrame(long handle, long frameHandle);

    @Override
    public synchronized void release() {
        // Frees without checking ownership, since every instance comes from the private
        // constructor as OWNER.
        if (mNativeHandle != 0) {
            nativeRelease(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    public Result<Integer> addVideoStream(StreamInfo streamInfo, int codecType) {
        return nativeAddVideoStream(mNativeHandle, streamInfo.getNativeHandle(), codecType);
    }

    public int start() {
        return nativeStart(mNativeHandle);
    }

    public int stop() {
        return nativeStop(mNativeHandle);
    }

    public int writeVideoFrame(Frame videoFrame) {
        // A null frame is sent as handle 0 rather than failing in Java, leaving its meaning to
        // native code.
        if (videoFrame == null) {
            return nativeWriteVideoFrame(mNativeHandle, 0);
        }
        return nativeWriteVideoFrame(mNativeHandle, videoFrame.getNativeHandle());
    }
}
