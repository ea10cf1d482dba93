package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import android.content.res.AssetFileDescriptor;

import com.qiniu.pili.droid.shortvideo.util.MediaUtil;

/**
 * 音频文件的输入源信息
 */
public class AudioSource {
    private String path;
    private AssetFileDescriptor assetFd;
    private int trackIndex = 0;
    private TimeRange range;
    private Volume volume;
    private boolean enabled = true;

    /**
     * The range stays 0 to 0 until a source is set.
     */
    public AudioSource() {
        range = new TimeRange(0, 0);
        volume = new Volume(1.0f, 1.0f);
    }

    /**
     * Path and asset descriptor are exclusive: each setter clears the other, so the last one
     * called decides the source.
     */
    public void setPath(String path) {
        this.path = path;
        assetFd = null;
        // This replaces any earlier range with the whole file, so setRange must be called after
        // the source is set.
        range = new TimeRange(0, MediaUtil.getDuration((Object) this.path));
    }

    public void setAssetFd(AssetFileDescriptor assetFd) {
        this.assetFd = assetFd;
        path = null;
        range = new TimeRange(0, MediaUtil.getDuration((Object) this.assetFd));
    }

    public String getPath() {
        return path;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public AssetFileDescriptor getAssetFd() {
        return assetFd;
    }

    public boolean isAssetSource() {
        return assetFd != null;
    }

    public void setRange(TimeRange range) {
        this.range = range;
    }

    public TimeRange getRange() {
        return range;
    }

    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    public void setVolume(Volume volume) {
        this.volume = volume;
    }

    public Volume getVolume() {
        return volume;
    }
}
