/*
 * Callback for one-shot frame snapshots, reporting a Bitmap on success or an integer error code on
 * failure.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Bitmap;

public interface RTCFrameCapturedCallback {
    //error code
    int ERROR_CODE_CAEMRA_NOT_READY = 1;
    int ERROR_CODE_CAPTURING = 2;
    void onFrameCaptureFailed(int errorCode);
    void onFrameCaptureSuccess(Bitmap frame);
}
