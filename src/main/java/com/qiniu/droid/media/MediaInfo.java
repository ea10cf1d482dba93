/*
 * Opens media at a URL through native code and exposes facts about the whole container: format
 * name, start time and duration in seconds, size, bitrate, metadata and the list of streams. Every
 * read goes through the handle created in the constructor, which is always owned.
 */
package com.qiniu.droid.media;

import java.util.Map;

public class MediaInfo extends NativeObject {

  public MediaInfo(String url) {
    super(Ownership.OWNER);
    mNativeHandle = nativeCreate(url);
  }

  @Override
  public synchronized void release() {
    if (mNativeHandle != 0 && mOwnership == Ownership.OWNER) {
      nativeDestroy(mNativeHandle);
      mNativeHandle = 0;
    }
  }

  public String getUrl() {
    return nativeGetUrl(mNativeHandle);
  }

  public String getFormatName() {
    return nativeGetFormatName(mNativeHandle);
  }

  public double getStartSec() {
    return nativeGetStartSec(mNativeHandle);
  }

  public double getDurationSec() {
    return nativeGetDurationSec(mNativeHandle);
  }

  public long getSize() {
    return nativeGetSize(mNativeHandle);
  }

  public long getBitrate() {
    return nativeGetBitrate(mNativeHandle);
  }

  public StreamInfo[] getStreamInfoList() {
    long[] nativeHandles = nativeGetStreamInfoList(mNativeHandle);
    StreamInfo[] streamInfos = new StreamInfo[nativeHandles.length];
    for (int i = 0; i < streamInfos.length; i++) {
      // Stream handles arrive as a raw long array and each is wrapped as BORROWER, marking that
      // the wrapper does not own the native stream. An empty array from native code gives an empty
      // result.
      streamInfos[i] = new StreamInfo(nativeHandles[i], Ownership.BORROWER);
    }
    return streamInfos;
  }

  public Map<String, String> getMetaData() {
    return nativeGetMetadata(mNativeHandle);
  }

  private static native long nativeCreate(String url);

  private static native void nativeDestroy(long nativeHandle);

  private static native String nativeGetUrl(long nativeHandle);

  private static native String nativeGetFormatName(long nativeHandle);

  private static native double nativeGetStartSec(long nativeHandle);

  private static native double nativeGetDurationSec(long nativeHandle);

  private static native long nativeGetSize(long nativeHandle);

  private static native long nativeGetBitrate(long nativeHandle);

  private static native long[] nativeGetStreamInfoList(long nativeHandle);

  private static native Map<String, String> nativeGetMetadata(long nativeHandle);

}
