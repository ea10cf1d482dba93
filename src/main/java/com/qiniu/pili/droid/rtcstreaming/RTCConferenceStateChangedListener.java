/*
 * One callback for every state change; ExampleActivity starts a conference on READY.
 */
package com.qiniu.pili.droid.rtcstreaming;

public interface RTCConferenceStateChangedListener {
    /**
     * @param extra 0, or the engine's result for the *_PUBLISH_FAILED states
     */
    void onConferenceStateChanged(RTCConferenceState state, int extra);
}
