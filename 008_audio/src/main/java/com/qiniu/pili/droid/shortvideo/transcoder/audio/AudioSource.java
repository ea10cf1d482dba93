package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import android.content.res.AssetFileDescriptor;

import com.qiniu.droid.shortvideo.utils.MediaUtils;

public class AudioSource {

    private String sourcePath;
    private boolean enabled = true;
    private TimeRange timeRange;
    private AudioVolume volume;
    private AssetFileDescriptor assetFileDescriptor;

    public AudioSource() {
        // Until a source is set, the range spans zero to zero.
        timeRange = new TimeRange(0L, 0L);
        volume = new AudioVolume(1.0F, 1.0F);
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        // Keeps one source at a time, so isAssetSource then reports false.
        this.assetFileDescriptor = null;
        // Replaces any range set earlier with the whole file, so call setTimeRange after choosing
        // the source.
        this.timeRange = new TimeRange(0L, MediaUtils.getDuration(sourcePath));
    }

    public void setAssetFileDescriptor(AssetFileDescriptor assetFileDescriptor) {
        this.assetFileDescriptor = assetFileDescriptor;
        this.sourcePath = null;
        // Same reset as for a path: a range set before this call is lost.
        this.timeRange = new TimeRange(0L, MediaUtils.getDuration(assetFileDescriptor));
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AssetFileDescriptor getAssetFileDescriptor() {
        return assetFileDescriptor;
    }

    public boolean isAssetSource() {
        return assetFileDescriptor != null;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setPlaceholder(int placeholder) {
        // Intentionally does nothing.
    }

    public void setVolume(AudioVolume volume) {
        this.volume = volume;
    }

    public AudioVolume getVolume() {
        return volume;
    }
}
