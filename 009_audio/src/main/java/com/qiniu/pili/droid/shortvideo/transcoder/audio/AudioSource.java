package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import android.content.res.AssetFileDescriptor;

import com.qiniu.droid.shortvideo.util.MediaUtils;

public class AudioSource {
  private boolean enabled = true;
  private String path;
  private AssetFileDescriptor assetFd;
  private TimeRange timeRange;
  private Volume volume;

  /**
   * Until a source is set, the range spans 0 to 0 and both volumes are 1.
   */
  public AudioSource() {
    timeRange = new TimeRange(0L, 0L);
    volume = new Volume(1f, 1f);
  }

  /**
   * Path and asset descriptor exclude each other, and each setter clears the other. Both reset the
   * time range to the full duration, so call setTimeRange after setting the source.
   */
  public void setPath(String path) {
    this.path = path;
    assetFd = null;
    timeRange = new TimeRange(0L, MediaUtils.getDuration(path));
  }

  public void setAssetFd(AssetFileDescriptor assetFd) {
    this.assetFd = assetFd;
    this.path = null;
    timeRange = new TimeRange(0L, MediaUtils.getDuration(assetFd));
  }

  public String getPath() {
    return path;
  }

  public void setEnabled(boolean enable) {
    this.enabled = enable;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public AssetFileDescriptor getAssetFd() {
    return assetFd;
  }

  public boolean hasAssetFd() {
    return (assetFd != null) ? true : false;
  }

  public void setTimeRange(TimeRange timeRange) {
    this.timeRange = timeRange;
  }

  public TimeRange getTimeRange() {
    return timeRange;
  }

  // Accepted but ignored.
  public void setReserved(int reserved) {
  }

  public void setVolume(Volume volume) {
    this.volume = volume;
  }

  public Volume getVolume() {
    return volume;
  }
}
