// Stand-in for WebRTC's Android camera capturer (outside code, not served here; a device): no
// camera is open, and the auto-rotation flag is kept.
package org.webrtc.videoengine;

public class VideoCaptureAndroid {
    private static volatile boolean autoRotation = true;

    public static android.hardware.Camera getAndroidCamera() {
        return null;
    }

    public static void setAutoRotation(boolean on) {
        autoRotation = on;
    }

    public static boolean getAutoRotation() {
        return autoRotation;
    }
}
