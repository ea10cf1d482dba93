// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

import com.qiniu.pili.droid.streaming.av.common.PLFourCC;

/** The stand-in camera delivers NV21 previews of 320x240 at 15 fps. */
public class CameraStreamingSetting {
    public enum CAMERA_FACING_ID {
        CAMERA_FACING_BACK,
        CAMERA_FACING_FRONT
    }

    public enum VIDEO_FILTER_TYPE {
        VIDEO_FILTER_NONE,
        VIDEO_FILTER_BEAUTY
    }

    public static class FaceBeautySetting {
        final float beautyLevel;
        final float whiten;
        final float redden;

        public FaceBeautySetting(float beautyLevel, float whiten, float redden) {
            this.beautyLevel = beautyLevel;
            this.whiten = whiten;
            this.redden = redden;
        }
    }

    CAMERA_FACING_ID cameraFacingId = CAMERA_FACING_ID.CAMERA_FACING_BACK;
    final int previewWidth = 320;
    final int previewHeight = 240;
    final int fps = 15;
    private boolean captureCameraFrameOnly;

    public CameraStreamingSetting setCaptureCameraFrameOnly(boolean only) {
        captureCameraFrameOnly = only;
        return this;
    }

    public CAMERA_FACING_ID getCameraFacingId() {
        return cameraFacingId;
    }

    public int getStreamingPreviewCallbackFormat() {
        return PLFourCC.FOURCC_NV21;
    }
}
