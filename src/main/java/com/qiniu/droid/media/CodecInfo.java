package com.qiniu.droid.media;

/**
 * Codec parameters held in a native object. Every accessor passes mNativeHandle straight to native
 * code, so after an owner is released the calls get 0.
 */
public class CodecInfo extends NativeObject {

  /**
   * Creates its own native object, so this instance is the OWNER and frees it on release.
   */
  public CodecInfo() {
    super(Ownership.OWNER);
    mNativeHandle = nativeCreate();
  }

  /**
   * Wraps an existing handle. With BORROWER, release() never frees it and the caller keeps
   * responsibility for its lifetime.
   */
  public CodecInfo(long nativeHandle, Ownership ownership) {
    super(ownership);
    mNativeHandle = nativeHandle;
  }

  @Override
  public synchronized void release() {
    // This is synchronized and clears the handle after freeing, so later calls, including the one
    // from finalize(), do nothing. A borrower's handle is never freed and is left set, so it stays
    // usable after release().
    if (mNativeHandle != 0 && mOwnership == Ownership.OWNER) {
      nativeRelease(mNativeHandle);
      mNativeHandle = 0;
    }
  }

  /*
   * Get the value of the media type
   */
  public int getMediaType() {
    return nativeGetMediaType(mNativeHandle);
  }

  /**
   * Set media type
   *
   * @param v the media type value
   */
  public void setMediaType(int v) {
    nativeSetMediaType(mNativeHandle, v);
  }

  /*
   * Get the value of the codec id
   */
  public int getCodecId() {
    return nativeGetCodecId(mNativeHandle);
  }

  /**
   * Set codec id
   *
   * @param v the codec id value
   */
  public void setCodecId(int v) {
    nativeSetCodecId(mNativeHandle, v);
  }

  /*
   * Get the value of the extra data
   */
  public byte[] getExtraData() {
    // The returned array comes from native code. Modify it and pass it to setExtraData to change
    // the stored extra data.
    return nativeGetExtraData(mNativeHandle);
  }

  /**
   * Set extra data
   *
   * @param v the extra data
   */
  public void setExtraData(byte[] v) {
    nativeSetExtraData(mNativeHandle, v);
  }

  /*
   * Get the value of the bitrate
   */
  public long getBitrate() {
    return nativeGetBitrate(mNativeHandle);
  }

  /**
   * Set  bitrate
   *
   * @param v the bitrate value
   */
  public void setBitrate(long v) {
    nativeSetBitrate(mNativeHandle, v);
  }

  /*
   * Get the value of the pixelformat
   */
  public int getPixelFormat() {
    return nativeGetPixelFormat(mNativeHandle);
  }

  /**
   * Set pixel format
   *
   * @param v the pixel format value
   */
  public void setPixelFormat(int v) {
    nativeSetPixelFormat(mNativeHandle, v);
  }

  /*
   * Get the value of the video width
   */
  public int getWidth() {
    return nativeGetWidth(mNativeHandle);
  }

  /**
   * Set video width
   *
   * @param v the video width value
   */
  public void setWidth(int v) {
    nativeSetWidth(mNativeHandle, v);
  }

  /*
   * Get the value of the video height
   */
  public int getHeight() {
    return nativeGetHeight(mNativeHandle);
  }

  /**
   * Set video height
   *
   * @param v the height value
   */
  public void setHeight(int v) {
    nativeSetHeight(mNativeHandle, v);
  }

  /*
   * Get the value of the sample format
   */
  public int getSampleFormat() {
    return nativeGetSampleFormat(mNativeHandle);
  }

  /**
   * Set sample format
   *
   * @param v the sample format value
   */
  public void setSampleFormat(int v) {
    nativeSetSampleFormat(mNativeHandle, v);
  }

  /*
   * Get the value of the channel layout
   */
  public long getChannelLayout() {
    return nativeGetChannelLayout(mNativeHandle);
  }

  /**
   * Set channel layout
   *
   * @param v the channel layout value
   */
  public void setChannelLayout(long v) {
    nativeSetChannelLayout(mNativeHandle, v);
  }

  /*
   * Get the value of the channels
   */
  public int getChannels() {
    // The channel count has no setter here. Only the channel layout can be set directly.
    return nativeGetChannels(mNativeHandle);
  }

  /*
   * Get the value of the sample rate
   */
  public int getSampleRate() {
    return nativeGetSampleRate(mNativeHandle);
  }

  /**
   * Set Sample Rate
   *
   * @param v the sample rate value
   */
  public void setSampleRate(int v) {
    nativeSetSampleRate(mNativeHandle, v);
  }

  private static native long nativeCreate();

  private static native void nativeRelease(long nativeHandle);

  private static native int nativeGetMediaType(long nativeHandle);

  private static native void nativeSetMediaType(long nativeHandle, int v);

  private static native int nativeGetCodecId(long nativeHandle);

  private static native void nativeSetCodecId(long nativeHandle, int v);

  private static native byte[] nativeGetExtraData(long nativeHandle);

  private static native void nativeSetExtraData(long nativeHandle, byte[] data);

  private static native long nativeGetBitrate(long nativeHandle);

  private static native void nativeSetBitrate(long nativeHandle, long v);

  private static native int nativeGetPixelFormat(long nativeHandle);

  private static native void nativeSetPixelFormat(long nativeHandle, int v);

  private static native int nativeGetWidth(long nativeHandle);

  private static native void nativeSetWidth(long nativeHandle, int v);

  private static native int nativeGetHeight(long nativeHandle);

  private static native void nativeSetHeight(long nativeHandle, int v);

  private static native int nativeGetSampleFormat(long nativeHandle);

  private static native void nativeSetSampleFormat(long nativeHandle, int v);

  private static native long nativeGetChannelLayout(long nativeHandle);

  private static native void nativeSetChannelLayout(long nativeHandle, long v);

  private static native int nativeGetChannels(long nativeHandle);

  private static native int nativeGetSampleRate(long nativeHandle);

  private static native void nativeSetSampleRate(long nativeHandle, int v);

}
