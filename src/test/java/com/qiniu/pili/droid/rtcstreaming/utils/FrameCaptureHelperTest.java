/*
 * Checks FrameCaptureHelper's one-shot capture: a preview frame becomes a Bitmap only after
 * capture arms the helper, and the helper disarms after either success or failure. The assertions
 * run right after inputPreviewFrame, so they rely on the callback having run during that call.
 */
package com.qiniu.pili.droid.rtcstreaming.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;
import com.qiniu.pili.droid.rtcstreaming.RTCFrameCapturedCallback;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameCaptureHelperTest {
    private Bitmap bitmap;
    private int error;

    private final RTCFrameCapturedCallback callback = new RTCFrameCapturedCallback() {
        @Override
        public void onFrameCaptureFailed(int errorCode) {
            error = errorCode;
        }

        @Override
        public void onFrameCaptureSuccess(Bitmap frame) {
            bitmap = frame;
        }
    };

    @Test
    public void nextNv21FrameBecomesARotatedBitmap() {
        // 4x2 NV21: left half white, right half black, no colour
        byte[] nv21 = {(byte) 235, (byte) 235, 16, 16, (byte) 235, (byte) 235, 16, 16,
                (byte) 128, (byte) 128, (byte) 128, (byte) 128};
        FrameCaptureHelper helper = new FrameCaptureHelper();
        // A frame that arrives before capture is ignored, and the helper stays unarmed.
        helper.inputPreviewFrame(nv21, 4, 2, 90, PLFourCC.FOURCC_NV21);
        assertFalse(helper.isCapturing());

        helper.capture(true, callback);
        assertTrue(helper.isCapturing());
        helper.inputPreviewFrame(nv21, 4, 2, 90, PLFourCC.FOURCC_NV21);
        assertFalse(helper.isCapturing());
        assertNotNull(bitmap);
        // Rotating a 4-wide, 2-tall frame by 90 swaps the sides, giving 2 wide and 4 tall.
        assertEquals(2, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // turned clockwise: the white left half is now on top
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 1));
        // The black right half of the source now fills rows 2 and 3, so the bottom-left pixel is
        // black.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 3));
    }

    @Test
    public void unreadableFrameFails() {
        FrameCaptureHelper helper = new FrameCaptureHelper();
        helper.capture(true, callback);
        // Four bytes cannot hold a 4x2 I420 frame, which needs 12, so the conversion fails and the
        // error reaches the callback.
        helper.inputPreviewFrame(new byte[4], 4, 2, 0, PLFourCC.FOURCC_I420);
        assertEquals(RTCErrorCode.ERROR_IMAGE_CONVERT_FAILED, error);
        // A failed capture disarms the helper too, so the next frame would be ignored.
        assertFalse(helper.isCapturing());
    }
}
