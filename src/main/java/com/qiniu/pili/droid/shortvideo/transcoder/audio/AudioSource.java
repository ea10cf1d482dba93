/*
 * Holds one audio input for transcoding: a file path or an asset file descriptor as its source,
 * plus an enabled flag, a track index, a time range and a volume. Each source setter clears the
 * other source and resets the range to span zero to the duration MediaUtils reports, so a custom
 * range must be set after the source. Several accessors are aliases over the same fields.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import android.content.res.AssetFileDescriptor;

import com.qiniu.pili.droid.shortvideo.util.MediaUtils;

public class AudioSource {

    private String path;
    private boolean enabled;
    private AssetFileDescriptor assetFileDescriptor;
    private int index;
    private TimeRange range;
    private Volume volume;

    /**
     * Defaults: index 0, enabled, volume (1f, 1f), and a zero-length range until a source is set.
     */
    public AudioSource() {
        index = 0;
        enabled = true;
        range = new TimeRange(0, 0);
        volume = new Volume(1f, 1f);
    }

    public void setPath(String path) {
        this.path = path;
        this.assetFileDescriptor = null;
        // Replaces any earlier range, so a range set before this call is lost.
        this.range = new TimeRange(0, MediaUtils.getDuration(this.path));
    }

    public void setAssetFileDescriptor(AssetFileDescriptor assetFileDescriptor) {
        this.assetFileDescriptor = assetFileDescriptor;
        this.path = null;
        this.range = new TimeRange(0, MediaUtils.getDuration(this.assetFileDescriptor));
    }

    public String getPath() {
        return path;
    }

    /**
     * Alias of setPath, so it also clears the descriptor and resets the range.
     */
    public void setSourcePath(String sourcePath) {
        setPath(sourcePath);
    }

    public String getSourcePath() {
        return path;
    }

    public void setAssetFd(AssetFileDescriptor assetFd) {
        setAssetFileDescriptor(assetFd);
    }

    public AssetFileDescriptor getAssetFd() {
        return assetFileDescriptor;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public AssetFileDescriptor getAssetFileDescriptor() {
        return assetFileDescriptor;
    }

    /**
     * True only after a descriptor was set more recently than a path; the next three methods
     * repeat this test.
     */
    public boolean isFromAssetFileDescriptor() {
        return assetFileDescriptor != null;
    }

    public boolean isAssetSource() {
        return assetFileDescriptor != null;
    }

    public boolean hasAssetFd() {
        return assetFileDescriptor != null;
    }

    public boolean hasAssetFileDescriptor() {
        return assetFileDescriptor != null;
    }

    /**
     * Stored as given, with no null check, until the next source setter overwrites it.
     */
    public void setRange(TimeRange range) {
        this.range = range;
    }

    public TimeRange getRange() {
        return range;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.range = timeRange;
    }

    public TimeRange getTimeRange() {
        return range;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Writes the same field as setIndex.
     */
    public void setTrackIndex(int index) {
        this.index = index;
    }

    public void setPlaceholder(int placeholder) {
        // Intentionally does nothing.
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
