/*
 * Converts one NV21 or I420 preview frame into an ARGB Bitmap for a caller who asked for it, and
 * can turn it by the frame's rotation. capture() arms a single pending callback. The next
 * inputPreviewFrame() takes and clears that callback under the lock, converts the frame with
 * toArgb(), rotates it, and reports either success or a conversion failure. Each capture()
 * therefore gives at most one result, and a second capture() made before a frame arrives replaces
 * the first callback.
 */
package com.qiniu.pili.droid.rtcstreaming.utils;

import android.graphics.Bitmap;

import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;
import com.qiniu.pili.droid.rtcstreaming.RTCFrameCapturedCallback;
import com.qiniu.pili.droid.streaming.av.common.PLFourCC;

/**
 * Turns the next frame after capture() into a Bitmap. Frames come from the camera thread and the
 * mixer thread, so the pending callback is taken under the lock.
 */
public class FrameCaptureHelper {
    private RTCFrameCapturedCallback callback;
    private boolean rotate;

    public synchronized boolean isCapturing() {
        return callback != null;
    }

    /**
     * @param rotate whether the picture is turned by the frame's rotation
     */
    public synchronized void capture(boolean rotate, RTCFrameCapturedCallback callback) {
        this.rotate = rotate;
        this.callback = callback;
    }

    public void inputPreviewFrame(byte[] data, int width, int height, int rotation, int fmt) {
        RTCFrameCapturedCallback pending;
        boolean turn;
        // The callback is taken and cleared in one locked step, so two threads delivering frames
        // can't both answer it. The slower conversion then runs outside the lock.
        synchronized (this) {
            if (callback == null) {
                return;
            }
            pending = callback;
            turn = rotate;
            callback = null;
        }
        int[] argb = toArgb(data, width, height, fmt);
        if (argb == null) {
            pending.onFrameCaptureFailed(RTCErrorCode.ERROR_IMAGE_CONVERT_FAILED);
            return;
        }
        // Negative and large rotations are brought into 0..359: -90 becomes 270 and 450 becomes
        // 90. A value that isn't a multiple of 90 matches no branch below, so every pixel keeps
        // its place.
        int degrees = turn ? ((rotation % 360) + 360) % 360 : 0;
        // At 90 or 270 degrees the output's width and height swap, so a 4x2 frame becomes 2x4.
        boolean swap = degrees == 90 || degrees == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        int[] out = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ox = x, oy = y;
                // At 90 degrees, pixel (3,0) of a 4x2 frame goes to ox = 2-1-0 = 1 and oy = 3,
                // which is index 3*2+1 = 7 of the 2x4 output.
                if (degrees == 90) {
                    ox = height - 1 - y;
                    oy = x;
                } else if (degrees == 180) {
                    ox = width - 1 - x;
                    oy = height - 1 - y;
                } else if (degrees == 270) {
                    ox = y;
                    oy = width - 1 - x;
                }
                out[oy * outWidth + ox] = argb[y * width + x];
            }
        }
        pending.onFrameCaptureSuccess(Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888));
    }

    /**
     * BT.601 limited range to ARGB. Returns null for an unknown format or a short buffer.
     */
    private static int[] toArgb(byte[] data, int width, int height, int fmt) {
        int frameSize = width * height;
        // Both formats hold a full-size luma plane plus two quarter-size chroma planes' worth of
        // bytes, so at least width*height*3/2 bytes are needed. An 8x4 frame needs 48.
        if (data == null || width <= 0 || height <= 0 || data.length < frameSize * 3 / 2
                || (fmt != PLFourCC.FOURCC_NV21 && fmt != PLFourCC.FOURCC_I420)) {
            return null;
        }
        int[] argb = new int[frameSize];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int yy = data[y * width + x] & 0xff;
                int u, v;
                if (fmt == PLFourCC.FOURCC_NV21) {
                    // NV21 stores one interleaved V,U pair for each 2x2 block after the luma
                    // plane, with V first.
                    int uv = frameSize + (y / 2) * width + (x / 2) * 2;
                    v = data[uv] & 0xff;
                    u = data[uv + 1] & 0xff;
                } else {
                    // I420 holds a U plane of frameSize/4 bytes, followed by a V plane of the same
                    // size.
                    int uv = (y / 2) * (width / 2) + x / 2;
                    u = data[frameSize + uv] & 0xff;
                    v = data[frameSize + frameSize / 4 + uv] & 0xff;
                }
                // The coefficients are scaled by 1024, which the shift by 10 undoes. Adding 512
                // rounds to the nearest value, and luma below 16 counts as black.
                int c = 1192 * Math.max(yy - 16, 0) + 512;
                u -= 128;
                v -= 128;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
