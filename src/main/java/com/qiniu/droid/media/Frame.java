/*
 * Wraps a native frame that carries picture fields (width, height, pixel format, texture id),
 * sample fields (sample format, rate, channel layout, sample count), a timestamp and a key-frame
 * flag. Every accessor passes the stored handle to a static native method, so the Java object
 * keeps no field values of its own. allocData takes no size, so what it allocates can depend only
 * on fields already set on the native frame; set those first, then read the buffers through
 * getData and getLineSizes. Call release when done.
 */
package com.qiniu.droid.media;

import java.nio.ByteBuffer;

public class Frame extends NativeObject {

  /**
   * There is no constructor that wraps a borrowed handle, so every Frame owns its native frame and
   * release on it always frees that frame.
   */
  public Frame() {
    super(Ownership.OWNER);
    mNativeHandle = nativeCreate();
  }

  @Override
  public synchronized void release() {
    if (mNativeHandle != 0 && mOwnership == Ownership.OWNER) {
      nativeRelease(mNativeHandle);
    }
    // The handle is cleared even when nothing was freed. A second call, or finalize after an
    // explicit release, then finds 0 and does nothing. After this every accessor passes 0 to
    // native code, so the frame must not be used once released.
    mNativeHandle = 0;
  }

  public long getPts() {
    return nativeGetPts(mNativeHandle);
  }

  public void setPts(long pts) {
    nativeSetPts(mNativeHandle, pts);
  }

  public boolean isKeyFrame() {
    return nativeIsKeyFrame(mNativeHandle);
  }

  public void setKeyFrame(boolean v) {
    nativeSetKeyFrame(mNativeHandle, v);
  }

  public int getWidth() {
    return nativeGetWidth(mNativeHandle);
  }

  public void setWidth(int v) {
    nativeSetWidth(mNativeHandle, v);
  }

  public int getHeight() {
    return nativeGetHeight(mNativeHandle);
  }

  public void setHeight(int v) {
    nativeSetHeight(mNativeHandle, v);
  }

  public int getPixelFormat() {
    return nativeGetPixelFormat(mNativeHandle);
  }

  public void setPixelFormat(int v) {
    nativeSetPixelFormat(mNativeHandle, v);
  }

  public int getSampleFormat() {
    return nativeGetSampleFormat(mNativeHandle);
  }

  public void setSampleFormat(int v) {
    nativeSetSampleFormat(mNativeHandle, v);
  }

  public int getSampleRate() {
    return nativeGetSampleRate(mNativeHandle);
  }

  public void setSampleRate(int v) {
    nativeSetSampleRate(mNativeHandle, v);
  }

  public long getChannelLayout() {
    return nativeGetChannelLayout(mNativeHandle);
  }

  public void setChannelLayout(long v) {
    nativeSetChannelLayout(mNativeHandle, v);
  }

  /**
   * The channel count can only be read; to change the channels, set the layout through
   * setChannelLayout.
   */
  public int getChannels() {
    return nativeGetChannels(mNativeHandle);
  }

  public int getNBSamples() {
    return nativeGetNBSamples(mNativeHandle);
  }

  public void setNBSamples(int v) {
    nativeSetNBSamples(mNativeHandle, v);
  }

  public int getDataTexId() {
    return nativeGetDataTexId(mNativeHandle);
  }

  public ByteBuffer[] getData() {
    return nativeGetData(mNativeHandle);
  }

  public int[] getLineSizes() {
    return nativeGetLineSizes(mNativeHandle);
  }

  /**
   * Returns the native allocation's success as a boolean; check it rather than assuming the
   * buffers from getData exist.
   */
  public boolean allocData() {
    return nativeAllocData(mNativeHandle);
  }

  private static native long nativeCreate();

  private static native void nativeRelease(long nativeHandle);

  private static native long nativeGetPts(long nativeHandle);

  private static native void nativeSetPts(long nativeHandle, long pts);

  private static native boolean nativeIsKeyFrame(long nativeHandle);

  private static native void nativeSetKeyFrame(long nativeHandle, boolean v);

  private static native int nativeGetWidth(long nativeHandle);

  private static native void nativeSetWidth(long nativeHandle, int v);

  private static native int nativeGetHeight(long nativeHandle);

  private static native void nativeSetHeight(long nativeHandle, int v);

  private static native int nativeGetPixelFormat(long nativeHandle);

  private static native void nativeSetPixelFormat(long nativeHandle, int v);

  private static native int nativeGetSampleFormat(long nativeHandle);

  private static native void nativeSetSampleFormat(long nativeHandle, int v);

  private static native int nativeGetSampleRate(long nativeHandle);

  private static native void nativeSetSampleRate(long nativeHandle, int v);

  private static native long nativeGetChannelLayout(long nativeHandle);

  private static native void nativeSetChannelLayout(long nativeHandle, long v);

  private static native int nativeGetChannels(long nativeHandle);

  private static native int nativeGetNBSamples(long nativeHandle);

  private static native void nativeSetNBSamples(long nativeHandle, int v);

  private static native int nativeGetDataTexId(long nativeHandle);

  private static native ByteBuffer[] nativeGetData(long nativeHandle);

  private static native int[] nativeGetLineSizes(long nativeHandle);

  private static native boolean nativeAllocData(long nativeHandle);

}
