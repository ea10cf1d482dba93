package com.qiniu.pili.droid.rtcstreaming;

/**
 * Fluent holder of conference options; every setter returns this so calls can be chained.
 */
public class RTCConferenceOptions {

    /**
     * Defaults are 100000 and 300000. setVideoBitrateRange stores both values as given.
     */
    private int videoBitrateMin = 100 * 1000;
    private int videoBitrateMax = 300 * 1000;
    private boolean hwCodecEnabled = false;
    private int reconnectTimes = 1;
    private int connectTimeout = 5 * 1000;
    private VIDEO_ENCODING_SIZE_RATIO videoEncodingSizeRatio = VIDEO_ENCODING_SIZE_RATIO.RATIO_16_9;
    /**
     * VIDEO_ENCODING_SIZE_DEFAULT (-1) means no fixed size, and both size getters then return 0.
     */
    private int videoEncodingSizeLevel = VIDEO_ENCODING_SIZE_DEFAULT;
    private int videoEncodingFps = 0;

    public enum VIDEO_ENCODING_SIZE_RATIO {
        RATIO_4_3,
        RATIO_16_9,
    }

    public static final int VIDEO_ENCODING_SIZE_DEFAULT = -1;
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_240 = 0;
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_480 = 1;
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_544 = 2;
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_720 = 3;
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_1088 = 4;

    /**
     * Rows are indexed by the level constants 0..4, and each row is {width, height}. For example,
     * level 3 with RATIO_16_9 gives 1280x720.
     */
    private static final int sizes43[][] = {{320, 240}, {640, 480}, {720, 544}, {960, 720}, {1440, 1088}};
    private static final int sizes169[][] = {{424, 240}, {848, 480}, {960, 544}, {1280, 720}, {1920, 1088}};

    public RTCConferenceOptions setVideoBitrateRange(int bitrateMin, int bitrateMax) {
        videoBitrateMin = bitrateMin;
        videoBitrateMax = bitrateMax;
        return this;
    }

    public RTCConferenceOptions setVideoEncodingSizeRatio(VIDEO_ENCODING_SIZE_RATIO ratio) {
        videoEncodingSizeRatio = ratio;
        return this;
    }

    public RTCConferenceOptions setVideoEncodingSizeLevel(int level) {
        // Keeps the level either -1 or a valid row index into sizes43/sizes169.
        if (level < VIDEO_ENCODING_SIZE_DEFAULT || level > VIDEO_ENCODING_SIZE_HEIGHT_1088) {
            throw new IllegalArgumentException("Illegal encoding size level. The range is:[-1,4]");
        }
        videoEncodingSizeLevel = level;
        return this;
    }

    public RTCConferenceOptions setVideoEncodingFps(int fps) {
        videoEncodingFps = fps;
        return this;
    }

    public RTCConferenceOptions setHWCodecEnabled(boolean enable) {
        hwCodecEnabled = enable;
        return this;
    }

    public RTCConferenceOptions setReconnectTimes(int times) {
        reconnectTimes = times;
        return this;
    }

    public RTCConferenceOptions setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public int getMinVideoBitrate() {
        return videoBitrateMin;
    }

    public int getMaxVideoBitrate() {
        return videoBitrateMax;
    }

    /**
     * Any ratio other than RATIO_4_3, including null, reads the 16:9 table.
     */
    public int getVideoEncodingWidth() {
        if (videoEncodingSizeLevel == VIDEO_ENCODING_SIZE_DEFAULT) {
            return 0;
        }
        if (videoEncodingSizeRatio == VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3) {
            return sizes43[videoEncodingSizeLevel][0];
        }
        return sizes169[videoEncodingSizeLevel][0];
    }

    public int getVideoEncodingHeight() {
        if (videoEncodingSizeLevel == VIDEO_ENCODING_SIZE_DEFAULT) {
            return 0;
        }
        if (videoEncodingSizeRatio == VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3) {
            return sizes43[videoEncodingSizeLevel][1];
        }
        return sizes169[videoEncodingSizeLevel][1];
    }

    public int getVideoEncodingFps() {
        return videoEncodingFps;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public int getReconnectTimes() {
        return reconnectTimes;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }


}
