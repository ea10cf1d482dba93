// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

/** The stand-in microphone records 16-bit mono PCM at 44100 Hz. */
public class MicrophoneStreamingSetting {
    private boolean bluetoothSCOEnabled;
    private boolean captureAudioFrameOnly;

    public MicrophoneStreamingSetting setBluetoothSCOEnabled(boolean enabled) {
        bluetoothSCOEnabled = enabled;
        return this;
    }

    public MicrophoneStreamingSetting setCaptureAudioFrameOnly(boolean only) {
        captureAudioFrameOnly = only;
        return this;
    }
}
