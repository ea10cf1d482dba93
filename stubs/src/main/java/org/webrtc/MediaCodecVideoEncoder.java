// Stand-in for WebRTC's hardware video encoder queries (outside code, not served here): this
// machine has no hardware codec, so both answer false.
package org.webrtc;

public class MediaCodecVideoEncoder {
    /**
     * WebRTC's own version answers by looking for a hardware encoder among the device's MediaCodec
     * encoders.
     */
    public static boolean isH264HwSupported() {
        return false;
    }

    public static boolean isVp8HwSupported() {
        return false;
    }
}
