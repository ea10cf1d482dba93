package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import android.content.res.AssetFileDescriptor;

import com.qiniu.pili.droid.shortvideo.util.MediaUtils;

public class AudioSource {
    private TimeRange timeRange;
    private int trackIndex = 0;
    private boolean enabled;
    private String path;
    private AssetFileDescriptor assetFileDescriptor;
    private VolumeLevel volume;

    public AudioSource() {
        enabled = true;
        // Empty range until setPath sets it to the whole duration.
        timeRange = new TimeRange(0L, 0L);

        volume = new VolumeLevel(1.0f, 1.0f);
    }

    // Switching to a file path drops any asset descriptor and resets the range to the whole file.
    public void setPath(String path) {
        this.path = path;
        assetFileDescriptor = null;
        // Any range set earlier is lost here, so a trimmed range must be set after the path, not
        // before.
        timeRange = new TimeRange(0L, MediaUtils.getDuration((Object) this.path));
    }

    public String getPath() {
        return path;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AssetFileDescriptor getAssetFileDescriptor() {
        return assetFileDescriptor;
    }

    public boolean hasAssetFileDescriptor() {
        return assetFileDescriptor != null;
    }

    /**
     * The range is stored as given, with no bounds check, and a later setPath replaces it.
     */
    public void setTimeRange(TimeRange range) {
        timeRange = range;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    public void setVolume(VolumeLevel volume) {
        this.volume = volume;
    }

    public VolumeLevel getVolume() {
        return volume;
    }
}
