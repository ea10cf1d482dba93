// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.qiniu.pili.droid.streaming.av.common.PLFourCC;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

import java.nio.ByteBuffer;

/**
 * Camera and microphone capture with the streamer. While resumed, a capture thread hands the
 * preview callback generated NV21 frames (a moving pattern, so frames differ) at the setting's
 * frame rate, and, after startMicrophoneRecording, the audio-source callback 16-bit PCM (a tone)
 * in array-backed buffers. Camera controls keep their values, which can be read back.
 */
public class MediaStreamingManager extends StreamingManager {
    static final int SAMPLE_RATE = 44100;
    static final int AUDIO_BUFFER_BYTES = 2048;
    private static final int MAX_ZOOM = 10;
    private static volatile boolean cameraAvailable = true;
    private static volatile boolean microphoneAvailable = true;

    private final GLSurfaceView glSurfaceView;
    private CameraStreamingSetting cameraSetting;
    private MicrophoneStreamingSetting microphoneSetting;
    private StreamingPreviewCallback previewCallback;
    private AudioSourceCallback audioSourceCallback;
    private volatile boolean recording;
    private volatile boolean muted;
    private Thread captureThread;
    private boolean torchOn;
    private int zoom;
    private int orientationChanges;
    private Point focusPoint;
    private View focusIndicator;
    private CameraStreamingSetting.VIDEO_FILTER_TYPE videoFilterType = CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_NONE;
    private CameraStreamingSetting.FaceBeautySetting faceBeautySetting;

    public MediaStreamingManager(Context context, AspectFrameLayout layout, GLSurfaceView glSurfaceView, AVCodecType codecType) {
        super(context, codecType);
        this.glSurfaceView = glSurfaceView;
    }

    public MediaStreamingManager(Context context, AVCodecType codecType) {
        this(context, null, null, codecType);
    }

    /** Whether the devices can be opened, as another app holding them would decide; for the tests. */
    public static void setDevicesAvailable(boolean camera, boolean microphone) {
        cameraAvailable = camera;
        microphoneAvailable = microphone;
    }

    /** The manager made last, for the example and the tests. */
    public static MediaStreamingManager last() {
        return (MediaStreamingManager) StreamingManager.last();
    }

    public boolean prepare(CameraStreamingSetting cameraSetting, MicrophoneStreamingSetting microphoneSetting, WatermarkSetting watermarkSetting, StreamingProfile profile, PreviewAppearance previewAppearance) {
        this.cameraSetting = cameraSetting;
        this.microphoneSetting = microphoneSetting;
        return prepare(profile);
    }

    @Override
    public synchronized boolean resume() {
        if (glSurfaceView != null && (cameraSetting == null || !cameraAvailable)) {
            notifyState(StreamingState.OPEN_CAMERA_FAIL);
            return false;
        }
        if (!super.resume()) {
            return false;
        }
        if (captureThread == null) {
            captureThread = new Thread(this::capture, "stand-in capture");
            captureThread.setDaemon(true);
            captureThread.start();
        }
        return true;
    }

    @Override
    public synchronized void pause() {
        super.pause();
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
    }

    public boolean startMicrophoneRecording() {
        if (microphoneSetting == null || !microphoneAvailable) {
            notifyState(StreamingState.AUDIO_RECORDING_FAIL);
            return false;
        }
        recording = true;
        return true;
    }

    public void stopMicrophoneRecording() {
        recording = false;
    }

    private void capture() {
        boolean video = glSurfaceView != null;
        int width = video ? cameraSetting.previewWidth : 0;
        int height = video ? cameraSetting.previewHeight : 0;
        long frameNanos = 1000000000L / (video ? cameraSetting.fps : 50);
        long start = System.nanoTime();
        long frames = 0;
        long samples = 0;
        while (resumed && !Thread.currentThread().isInterrupted()) {
            long now = System.nanoTime();
            if (video && previewCallback != null) {
                previewCallback.onPreviewFrame(pattern(width, height, frames), width, height, 0, PLFourCC.FOURCC_NV21, now);
            }
            frames++;
            long due = (now - start) * SAMPLE_RATE / 1000000000L;
            while (recording && audioSourceCallback != null && samples + AUDIO_BUFFER_BYTES / 2 <= due) {
                audioSourceCallback.onAudioSourceAvailable(tone(samples), AUDIO_BUFFER_BYTES, start + samples * 1000000000L / SAMPLE_RATE, false);
                samples += AUDIO_BUFFER_BYTES / 2;
            }
            if (!recording) {
                samples = due;
            }
            try {
                Thread.sleep(Math.max(1, (start + frames * frameNanos - System.nanoTime()) / 1000000L));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] pattern(int width, int height, long frame) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (16 + ((x + y + frame * 4) & 0x7f));
            }
        }
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    private ByteBuffer tone(long firstSample) {
        byte[] pcm = new byte[AUDIO_BUFFER_BYTES];
        for (int i = 0; i < AUDIO_BUFFER_BYTES / 2; i++) {
            short value = muted ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * (firstSample + i) / SAMPLE_RATE));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return ByteBuffer.wrap(pcm);
    }

    public void setStreamingPreviewCallback(StreamingPreviewCallback callback) {
        previewCallback = callback;
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    /**
     * The callback is dropped and never called in this stub, unlike the SDK, which calls it for
     * the camera textures it draws.
     */
    public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
    }

    public boolean turnLightOn() {
        torchOn = true;
        return true;
    }

    public boolean turnLightOff() {
        torchOn = false;
        return true;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public boolean isZoomSupported() {
        return glSurfaceView != null;
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoomValue(int value) {
        zoom = Math.max(0, Math.min(MAX_ZOOM, value));
    }

    public boolean switchCamera(CameraStreamingSetting.CAMERA_FACING_ID id) {
        if (cameraSetting == null || !resumed) {
            return false;
        }
        cameraSetting.cameraFacingId = id;
        return true;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void notifyActivityOrientationChanged() {
        orientationChanges++;
    }

    public int getOrientationChanges() {
        return orientationChanges;
    }

    public void doSingleTapUp(int x, int y) {
        focusPoint = new Point(x, y);
    }

    public Point getFocusPoint() {
        return focusPoint;
    }

    public void setFocusAreaIndicator(ViewGroup rootView, View indicator) {
        focusIndicator = indicator;
    }

    public View getFocusAreaIndicator() {
        return focusIndicator;
    }

    public void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE type) {
        videoFilterType = type;
    }

    public CameraStreamingSetting.VIDEO_FILTER_TYPE getVideoFilterType() {
        return videoFilterType;
    }

    public void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting setting) {
        faceBeautySetting = setting;
    }

    public CameraStreamingSetting.FaceBeautySetting getFaceBeautySetting() {
        return faceBeautySetting;
    }
}
