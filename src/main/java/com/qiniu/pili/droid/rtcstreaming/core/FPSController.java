/*
 * Limits frames to a target rate using wall-clock time: setFps sets the minimum gap between
 * accepted frames, and shouldSkipFrame is asked once per frame.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.util.Log;

public final class FPSController {
    private boolean enabled = false;
    private long lastFrameTimeMs;
    private int videoGofInMs;

    public void setFps(int fps) {
        if (fps <= 0) {
            enabled = false;
            return;
        }

        lastFrameTimeMs = 0;
        // Integer division runs first: fps 30 gives 1000/30 = 33, then 33 × 0.8 = 26.4, truncated
        // to 26 ms.
        videoGofInMs = (int) (1000 / fps * 0.8f); // leave 20% margin
        Log.i("FPSController","mVideoGofInMs:" + videoGofInMs);
        enabled = true;
    }

    public boolean shouldSkipFrame() {
        if (!enabled) {
            return false;
        }
        long nowTimeMs = System.currentTimeMillis();
        int passedTimeMs = (int)(nowTimeMs - lastFrameTimeMs);
        // Resetting lastFrameTimeMs to 0 in setFps lets the first frame through.
        if (lastFrameTimeMs != 0 && passedTimeMs < videoGofInMs) {
            return true;
        } else {
            lastFrameTimeMs = nowTimeMs;
            return false;
        }
    }
}
