/*
 * Wraps a native compressed packet: its timestamps, stream index, flags and data buffer, each read
 * or written through the handle by a static native method. A Packet built with the no-argument
 * constructor owns its native packet. The second constructor wraps an existing handle with the
 * given ownership, and release then frees it only for OWNER.
 */
package com.qiniu.droid.media;

import java.nio.ByteBuffer;

public final class Packet extends NativeObject {
  /**
   * A bit within the packet flags: a packet is a key frame when (getPacketFlag() & FLAG_KEY) != 0.
   */
  public static final int FLAG_KEY = 0x0001; // key frame

  public Packet() {
    super(Ownership.OWNER);
    mNativeHandle = nativeCreate();
  }

  public Packet(long nativeHandle, Ownership ownership) {
    super(ownership);
    mNativeHandle = nativeHandle;
  }

  @Override
  public synchronized void release() {
    if (mNativeHandle != 0 && mOwnership == Ownership.OWNER) {
      nativeRelease(mNativeHandle);
    }
    // The handle is cleared for owners and borrowers alike, so a repeated release or a later
    // finalization does nothing, and the packet must not be used afterwards.
    mNativeHandle = 0;
  }

  public long getPts() {
    return nativeGetPts(mNativeHandle);
  }

  public void setPts(long pts) {
    nativeSetPts(mNativeHandle, pts);
  }

  public long getDts() {
    return nativeGetDts(mNativeHandle);
  }

  public void setDts(long dts) {
    nativeSetDts(mNativeHandle, dts);
  }

  public long getStreamIndex() {
    return nativeGetStreamIndex(mNativeHandle);
  }

  public void setStreamIndex(int streamIndex) {
    nativeSetStreamIndex(mNativeHandle, streamIndex);
  }

  public long getPacketFlag() {
    return nativeGetPacketFlag(mNativeHandle);
  }

  public void setPacketFlag(int flag) {
    nativeSetPacketFlag(mNativeHandle, flag);
  }

  public int getSize() {
    return nativeGetSize(mNativeHandle);
  }

  public ByteBuffer getData() {
    return nativeGetData(mNativeHandle);
  }

  public boolean allocData(int size) {
    return nativeAllocData(mNativeHandle, size);
  }

  private static native long nativeCreate();

  private static native void nativeRelease(long nativeHandle);

  private static native long nativeGetPts(long nativeHandle);

  private static native void nativeSetPts(long nativeHandle, long pts);

  private static native long nativeGetDts(long nativeHandle);

  private static native void nativeSetDts(long nativeHandle, long dts);

  private static native int nativeGetStreamIndex(long nativeHandle);

  private static native void nativeSetStreamIndex(long nativeHandle, int index);

  private static native int nativeGetPacketFlag(long nativeHandle);

  private static native void nativeSetPacketFlag(long nativeHandle, int flag);

  private static native int nativeGetSize(long nativeHandle);

  private static native ByteBuffer nativeGetData(long nativeHandle);

  private static native boolean nativeAllocData(long nativeHandle, int size);
}
