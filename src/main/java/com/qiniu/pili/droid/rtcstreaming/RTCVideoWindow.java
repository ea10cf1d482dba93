/*
 * Builds a VideoRenderer on the given GLSurfaceView at construction and keeps the fractional and
 * pixel overlay rects apart: setting one never clears the other, so both can be set at once. Each
 * setter stores the rect by reference and then calls the single MixOverlayListener synchronously
 * with this window; with no listener the change is only stored.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import cn.priladex.avd.VideoRenderer;

/**
 * A window for one remote video: a GLSurfaceView and the renderer that draws into it. The mix
 * overlay rect places the video in the mixed output, in fractions of the mix (float) or in pixels.
 */
public class RTCVideoWindow {
    public interface MixOverlayListener {
        void onMixOverlayChanged(RTCVideoWindow window);
    }

    private final GLSurfaceView glSurfaceView;
    private final VideoRenderer renderer;
    private RectF floatMixOverlayRect;
    private Rect pixelMixOverlayRect;
    /**
     * One listener at most; setting another replaces it, and null turns notification off.
     */
    private MixOverlayListener mixOverlayListener;

    public RTCVideoWindow(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        this.renderer = new VideoRenderer(glSurfaceView);
    }

    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    public VideoRenderer getRenderer() {
        return renderer;
    }

    public void setVisibility(int visibility) {
        glSurfaceView.setVisibility(visibility);
    }

    /**
     * Disposes only the renderer; the GLSurfaceView is left to its owner.
     */
    public void release() {
        renderer.dispose();
    }

    public void setMixOverlayRect(RectF rect) {
        floatMixOverlayRect = rect;
        notifyMixOverlayChanged();
    }

    public void setMixOverlayRect(Rect rect) {
        pixelMixOverlayRect = rect;
        notifyMixOverlayChanged();
    }

    public RectF getFloatMixOverlayRect() {
        return floatMixOverlayRect;
    }

    public Rect getPixelMixOverlayRect() {
        return pixelMixOverlayRect;
    }

    public void setMixOverlayListener(MixOverlayListener listener) {
        mixOverlayListener = listener;
    }

    private void notifyMixOverlayChanged() {
        if (mixOverlayListener != null) {
            mixOverlayListener.onMixOverlayChanged(this);
        }
    }
}
