// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

public enum StreamingState {
    READY,
    IOERROR,
    DISCONNECTED,
    OPEN_CAMERA_FAIL,
    AUDIO_RECORDING_FAIL
}
