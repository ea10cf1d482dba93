/*
 * Wraps a native stream-description record behind a long handle, exposing each field as a
 * getter/setter pair that forwards the handle to a matching static native method. One constructor
 * allocates a new native record that this object owns. The other wraps an existing handle with
 * whatever ownership the caller states. That ownership decides whether release() frees the record,
 * and getCodecInfo() hands out a nested wrapper in borrowing mode.
 */
package com.qiniu.droid.media;

import java.util.Map;

public class StreamInfo extends NativeObject {
    /**
     * Creates a fresh native record and marks this wrapper as its owner, so release() will free
     * it.
     */
    public StreamInfo() {
        super(Ownership.OWNER);
        mNativeHandle = nativeCreate();
    }

    /**
     * Wraps a handle obtained elsewhere; with BORROWER ownership, release() leaves the native
     * record alone and the handle stays set.
     */
    public StreamInfo(long handle, Ownership ownership) {
        super(ownership);
        mNativeHandle = handle;
    }

    private static native long nativeCreate();
    private static native void nativeRelease(long handle);
    private static native int nativeGetIndex(long handle);
    private static native void nativeSetIndex(long handle, int index);
    private static native int nativeGetId(long handle);
    private static native void nativeSetId(long handle, int id);
    private static native TimeBase nativeGetTimeBase(long handle);
    private static native void nativeSetTimeBase(long handle, TimeBase timeBase);
    private static native FrameRate nativeGetRealFrameRate(long handle);
    private static native void nativeSetRealFrameRate(long handle, FrameRate frameRate);
    private static native FrameRate nativeGetAvgFrameRate(long handle);
    private static native void nativeSetAvgFrameRate(long handle, FrameRate frameRate);
    private static native long nativeGetStartTime(long handle);
    private static native void nativeSetStartTime(long handle, long startTime);
    private static native long nativeGetDuration(long handle);
    private static native void nativeSetDuration(long handle, long duration);
    private static native long nativeGetFrameDuration(long handle);
    private static native void nativeSetFrameDuration(long handle, long frameDuration);
    private static native long nativeGetCodecInfo(long handle);
    private static native void nativeSetCodecInfo(long handle, long codecInfoHandle);
    private static native Map<String, String> nativeGetMetadata(long handle);
    private static native void nativeSetMetadata(long handle, Map<String, String> metadata);

    @Override
    public synchronized void release() {
        // Frees at most once and only when owned: after freeing, the handle is zeroed so a second
        // call does nothing, while a borrowing wrapper keeps its handle untouched.
        if (mNativeHandle != 0 && mOwnership == Ownership.OWNER) {
            nativeRelease(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    /**
     * Accessors pass the current handle without a zero check, so calling them after release() of
     * an owning wrapper hands 0 to native code.
     */
    public int getIndex() {
        return nativeGetIndex(mNativeHandle);
    }

    public void setIndex(int index) {
        nativeSetIndex(mNativeHandle, index);
    }

    public int getId() {
        return nativeGetId(mNativeHandle);
    }

    public void setId(int id) {
        nativeSetId(mNativeHandle, id);
    }

    public TimeBase getTimeBase() {
        return nativeGetTimeBase(mNativeHandle);
    }

    public void setTimeBase(TimeBase timeBase) {
        nativeSetTimeBase(mNativeHandle, timeBase);
    }

    public FrameRate getRealFrameRate() {
        return nativeGetRealFrameRate(mNativeHandle);
    }

    public void setRealFrameRate(FrameRate frameRate) {
        nativeSetRealFrameRate(mNativeHandle, frameRate);
    }

    public FrameRate getAvgFrameRate() {
        return nativeGetAvgFrameRate(mNativeHandle);
    }

    public void setAvgFrameRate(FrameRate frameRate) {
        nativeSetAvgFrameRate(mNativeHandle, frameRate);
    }

    public long getStartTime() {
        return nativeGetStartTime(mNativeHandle);
    }

    public void setStartTime(long startTime) {
        nativeSetStartTime(mNativeHandle, startTime);
    }

    public long getDuration() {
        return nativeGetDuration(mNativeHandle);
    }

    public void setDuration(long duration) {
        nativeSetDuration(mNativeHandle, duration);
    }

    public long getFrameDuration() {
        return nativeGetFrameDuration(mNativeHandle);
    }

    public void setFrameDuration(long frameDuration) {
        nativeSetFrameDuration(mNativeHandle, frameDuration);
    }

    public CodecInfo getCodecInfo() {
        // Builds a new wrapper on every call around the handle returned by native code, in
        // BORROWER mode, the mode under which release() in this class does not free.
        return new CodecInfo(nativeGetCodecInfo(mNativeHandle), Ownership.BORROWER);
    }

    public void setCodecInfo(CodecInfo codecInfo) {
        // Passes only the other object's handle; a null codecInfo throws NullPointerException
        // before any native call.
        nativeSetCodecInfo(mNativeHandle, codecInfo.getNativeHandle());
    }

    public Map<String, String> getMetadata() {
        return nativeGetMetadata(mNativeHandle);
    }

    public void setMetadata(Map<String, String> metadata) {
        nativeSetMetadata(mNativeHandle, metadata);
    }
}
