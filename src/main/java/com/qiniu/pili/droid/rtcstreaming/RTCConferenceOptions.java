/*
 * Holds the conference settings as a builder that can be changed after creation. Each setter logs
 * the new value through android.util.Log, stores it and returns the same instance so calls can be
 * chained. The getters read the stored values back. The encoding size is not stored as a width and
 * height: a ratio and a height level are kept separately, and the two size getters combine them by
 * indexing one of two fixed size tables when they are called. Only the level setter checks its
 * input.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.util.Log;

public class RTCConferenceOptions {
    private static final String TAG = "RTCConferenceOptions";

    private int     minVideoBitrate = 100000;
    private int     maxVideoBitrate = 300000;
    private boolean hwCodecEnabled = false;
    private int     reconnectTimes = 1;
    private int     connectTimeout = 5000;
    private VIDEO_ENCODING_SIZE_RATIO videoEncodingSizeRatio = VIDEO_ENCODING_SIZE_RATIO.RATIO_16_9;
    /**
     * Starts at the default level, so both size getters return 0 until setVideoEncodingSizeLevel
     * is called with a level from 0 to 4.
     */
    private int     videoEncodingSizeLevel = VIDEO_ENCODING_SIZE_DEFAULT;
    private int     videoEncodingFps = 0;

    /**
     * 视频编码的宽高比率
     */
    public enum VIDEO_ENCODING_SIZE_RATIO{
        RATIO_4_3, //4:3:320x240,640x480,720x544,960x720,1440x1088
        RATIO_16_9 //16:9:424x240,848x480,960x544,1280x720,1920x1088
    }

    /**
     * 编码大小级别,根据高度决定
     */
    public static final int VIDEO_ENCODING_SIZE_DEFAULT = -1;     //使用默认分辨率
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_240 = 0;   //320x240 or 424x240
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_480 = 1;   //640x480 or 848x480
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_544 = 2;   //720x544 or 960x544
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_720 = 3;   //960x720 or 1280x720
    public static final int VIDEO_ENCODING_SIZE_HEIGHT_1088= 4;   //1440x1088 or 1920x1088

    /**
     * Rows are indexed by size level 0 to 4 and hold {width, height}. Both tables share the
     * heights 240, 480, 544, 720 and 1088 and differ only in width.
     */
    private static final int videoSizeTable43[][] = {{320,240},{640,480},{720,544},{960,720},{1440,1088}};
    private static final int videoSizeTable169[][] = {{424,240},{848,480},{960,544},{1280,720},{1920,1088}};

    public RTCConferenceOptions setVideoBitrateRange(int minBitrate, int maxBitrate) {
        Log.d(TAG, "setVideoBitrateRange: " + minBitrate + ", " + maxBitrate);
        minVideoBitrate = minBitrate;
        maxVideoBitrate = maxBitrate;

        return this;
    }

    /**
     * 设置本地编码视频的宽高比率
     * @param ratio VIDEO_ENCODING_SIZE_RATIO
     * @return RTCConferenceOptions
     */
    public RTCConferenceOptions setVideoEncodingSizeRatio(VIDEO_ENCODING_SIZE_RATIO ratio) {
        // The ratio is stored without a null check. It only matters through the size getters, and
        // only once a level other than the default has been set.
        Log.d(TAG, "setVideoEncodingSizeRatio: " + ratio);
        videoEncodingSizeRatio = ratio;
        return this;
    }

    /**
     * 根据视屏高度设置视频分辨率
     * @param level VIDEO_ENCODING_SIZE_HEIGHT_*
     * @return RTCConferenceOptions
     */
    public RTCConferenceOptions setVideoEncodingSizeLevel(int level){
        Log.d(TAG, "setVideoEncodingSizeLevel: " + level);
        // The bounds -1 and 4 are the default marker plus the valid row indices of the size
        // tables, so the getters can index the tables without further checks. For example, 5
        // throws here, while -1 is accepted and later makes both getters return 0.
        if (level < VIDEO_ENCODING_SIZE_DEFAULT || level > VIDEO_ENCODING_SIZE_HEIGHT_1088){
            throw new IllegalArgumentException("Illegal encoding size level. The range is:" + "[" + VIDEO_ENCODING_SIZE_DEFAULT + "," + VIDEO_ENCODING_SIZE_HEIGHT_1088 +"]");
        }
        videoEncodingSizeLevel = level;
        return this;
    }

    /**
     * 设置视频编码帧率
     * @param fps 编码帧率
     * @return RTCConferenceOptions
     */
    public RTCConferenceOptions setVideoEncodingFps(int fps) {
        Log.d(TAG, "setVideoEncodingFps: " + fps);
        videoEncodingFps = fps;
        return this;
    }

    public RTCConferenceOptions setHWCodecEnabled(boolean enable) {
        Log.d(TAG, "setHWCodecEnabled: " + enable);
        hwCodecEnabled = enable;
        return this;
    }

    public RTCConferenceOptions setReconnectTimes(int times) {
        Log.d(TAG, "setReconnectTimes: " + times);
        reconnectTimes = times;
        return this;
    }

    public RTCConferenceOptions setConnectTimeout(int timeout) {
        Log.d(TAG, "setConnectTimeout: " + timeout);
        connectTimeout = timeout;
        return this;
    }

    public int getMinVideoBitrate() {
        return minVideoBitrate;
    }

    public int getMaxVideoBitrate() {
        return  maxVideoBitrate;
    }

    /**
     * 获取视频分辨率的宽
     * @return int
     */
    public int getVideoEncodingWidth() {
        if (videoEncodingSizeLevel == VIDEO_ENCODING_SIZE_DEFAULT){
            return 0;       //VIDEO_ENCODING_SIZE_DEFAULT, 使用默认分辨率
        }
        // Any ratio other than RATIO_4_3, including a null passed to setVideoEncodingSizeRatio,
        // falls through to the 16:9 table. For example, level 3 gives a width of 960 under 4:3 and
        // 1280 otherwise.
        if (videoEncodingSizeRatio == VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3){
            return videoSizeTable43[videoEncodingSizeLevel][0];
        }else{
            return videoSizeTable169[videoEncodingSizeLevel][0];
        }
    }

    /**
     * 获取视频分辨率的高
     * @return int
     */
    public int getVideoEncodingHeight() {
        if (videoEncodingSizeLevel == VIDEO_ENCODING_SIZE_DEFAULT){
            return 0;       //VIDEO_ENCODING_SIZE_DEFAULT, 使用默认分辨率
        }
        // Uses the same ratio branch as the width getter, so width and height always come from one
        // table row. Level 2 gives a height of 544 in either table.
        if (videoEncodingSizeRatio == VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3){
            return videoSizeTable43[videoEncodingSizeLevel][1];
        }else{
            return videoSizeTable169[videoEncodingSizeLevel][1];
        }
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
