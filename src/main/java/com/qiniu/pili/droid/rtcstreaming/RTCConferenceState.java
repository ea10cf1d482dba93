/*
 * Pairs each stage that can fail, connecting and publishing video or audio, with its outcomes, and
 * adds READY, a repeated join, removal by the host and camera or recording failure.
 */
package com.qiniu.pili.droid.rtcstreaming;

/**
 * States reported through RTCConferenceStateChangedListener.
 */
public enum RTCConferenceState {
    READY,
    CONNECTING,
    CONNECTED,
    CONNECT_FAIL,
    VIDEO_PUBLISH_SUCCESS,
    VIDEO_PUBLISH_FAILED,
    AUDIO_PUBLISH_SUCCESS,
    AUDIO_PUBLISH_FAILED,
    USER_JOINED_AGAIN,
    USER_KICKOUT_BY_HOST,
    OPEN_CAMERA_FAIL,
    AUDIO_RECORDING_FAIL
}
