/*
 * Wraps a native video renderer handle and delivers the sizes and frames it produces to an
 * on-screen GL view, a subscriber callback, or both. Each public constructor passes the inner
 * NativeCallBack instance to the native side. That instance sends each size change and frame to
 * vcb_view and then to vcb_subscirbe, and fires a one-shot first-frame callback. I420Frame holds
 * either three YUV planes with strides or a texture reference, and its copy helpers use native
 * plane copies. dispose frees the native handle, zeroes it and drops the view, after which the
 * view-related methods do nothing.
 */
package cn.priladex.avd;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

public class VideoRenderer {
	private static final String TAG = "VideoRenderer";
		
	public interface FirstFrameCallback {
		public void onFirstFrameArrived(VideoRenderer renderer);
	}
	
	/**
	 * Native handle; zero means none was created or it has been freed by dispose.
	 */
	private long nativeVideoRenderer;
	
	protected long nativeRender() {
		return nativeVideoRenderer;
	}
	
	/**
	 * Used only by createGui, so vcb_view stays null and no frames are forwarded to a view.
	 */
	private VideoRenderer(long nativeVideoRenderer) {
		this.nativeVideoRenderer = nativeVideoRenderer;
		this.vcb_view = null;
	}
	
	/**
	 * A frame is planar YUV when yuvFrame is true, and a texture frame otherwise; the flag is
	 * fixed at construction.
	 */
	public static class I420Frame {
		public final long pts;
		public final int width;
		public final int height;
		public final int[] yuvStrides;
		public final ByteBuffer[] yuvPlanes;
		public final boolean yuvFrame;
		public int rotationDegree;
		// Android texture. Only valid if yuvFrame is false.
		public Object textureObject;
		public int textureId;

		/**
		 * Construct a frame of the given dimensions with the specified planar
		 * data. If |yuvPlanes| is null, new byte buffers will be allocated.
		 */
		public I420Frame(long pts, int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
			this.pts = pts;
			this.width = width;
			this.height = height;
			this.yuvStrides = yuvStrides;
			// Chroma planes get half the rows of luma. For example, strides 640, 320 and 320 at
			// height 480 allocate 307200, 76800 and 76800 bytes. yuvStrides must be non-null even
			// when planes are supplied.
			if (yuvPlanes == null) {
				yuvPlanes = new ByteBuffer[3];
				yuvPlanes[0] = ByteBuffer.allocateDirect(yuvStrides[0] * height);
				yuvPlanes[1] = ByteBuffer.allocateDirect(yuvStrides[1] * height/2);
				yuvPlanes[2] = ByteBuffer.allocateDirect(yuvStrides[2] * height/2);
			}
			this.yuvPlanes = yuvPlanes;
			
			this.yuvFrame = true;
			this.rotationDegree = rotationDegree;
			// Checked only after the fields are set. Negative multiples such as -90 are accepted.
			if (rotationDegree % 90 != 0) {
				throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
			}
		}
		
		public boolean copyToArray(byte[] outData, int outOffset) {
			// outData must hold at least dataLength() bytes; the boolean result comes straight
			// from the native copy.
			if (outData.length < dataLength()) {
				throw new RuntimeException("copyToArray, outData invalid. outData:" +outData.length + ", self: " + toString());
			}

			return nativeCopyPlane2Array(yuvPlanes, width, height, yuvStrides, outData, outOffset);
		}

		// Construct a frame of the given dimensions, with all data
		// backed by textures.
		public I420Frame(long pts, int width, int height, int rotationDegree, Object textureObject, int textureId) {
			this.pts = pts;
			this.width = width;
			this.height = height;
			this.yuvStrides = null;
			this.yuvPlanes = null;
			this.textureObject = textureObject;
			this.textureId = textureId;
			
			this.yuvFrame = false;
			this.rotationDegree = rotationDegree;
			if (rotationDegree % 90 != 0) {
				throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
			}
		}

		public int rotatedWidth() {
			// Width and height swap at 90 or 270 degrees, so a 640x480 frame rotated 90 reports
			// width 480.
			return rotationDegree % 180 == 0 ? width : height;
		}

		public int rotatedHeight() {
			return rotationDegree % 180 == 0 ? height : width;
		}

		// Copy the other frame into this.
		public I420Frame copyFrom(I420Frame other) {
			// Dimensions must match, but strides may differ, since each plane is copied with its
			// own source and destination stride. Chroma planes are copied at half width and half
			// height.
			if (other.yuvFrame && yuvFrame) {
				if (width != other.width || height != other.height) {
					throw new RuntimeException("Mismatched dimensions!  Source: " + other.toString() + ", destination: " + toString());
				}
				
				// When the destination planes are not direct buffers, no pixels are copied and
				// only the rotation is taken over.
				if (yuvPlanes[0].isDirect()) {
					nativeCopyPlane(other.yuvPlanes[0], width, height, other.yuvStrides[0], yuvPlanes[0], yuvStrides[0]);
					nativeCopyPlane(other.yuvPlanes[1], width / 2, height / 2, other.yuvStrides[1], yuvPlanes[1], yuvStrides[1]);
					nativeCopyPlane(other.yuvPlanes[2], width / 2, height / 2, other.yuvStrides[2], yuvPlanes[2], yuvStrides[2]);
				}
				
				rotationDegree = other.rotationDegree;
				
				return this;
			} else if (!other.yuvFrame && !yuvFrame) {
				// Texture frames share the same texture reference; no pixel data moves.
				textureObject = other.textureObject;
				textureId = other.textureId;
				rotationDegree = other.rotationDegree;
				return this;
			} else {
				throw new RuntimeException("Mismatched frame types!  Source: " + other.toString() + ", destination: " + toString());
			}
		}

		public I420Frame copyFrom(byte[] yuv_data, int rotation) {
			// Expects tightly packed I420 data. For 640x480 it needs 460800 bytes: luma at offset
			// 0, U at 307200 and V at 384000, with 76800 bytes each for U and V.
			if (yuv_data.length < width * height * 3 / 2) {
				throw new RuntimeException("Wrong arrays size: " + yuv_data.length);
			}
			if (!yuvFrame) {
				throw new RuntimeException("Can not feed yuv data to texture frame");
			}
			int planeSize = width * height;
			ByteBuffer[] planes = new ByteBuffer[3];
			planes[0] = ByteBuffer.wrap(yuv_data, 0, planeSize);
			planes[1] = ByteBuffer.wrap(yuv_data, planeSize, planeSize / 4);
			planes[2] = ByteBuffer.wrap(yuv_data, planeSize + planeSize / 4, planeSize / 4);
			for (int i = 0; i < 3; i++) {
				// put fails with BufferOverflowException if a destination plane is smaller than
				// the source slice. Afterwards position is reset to 0 and limit set to capacity,
				// so readers see the whole buffer.
				yuvPlanes[i].position(0);
				yuvPlanes[i].put(planes[i]);
				yuvPlanes[i].position(0);
				yuvPlanes[i].limit(yuvPlanes[i].capacity());
			}
			
			rotationDegree = rotation;
			return this;
		}
		
		public int dataLength() {
			// Sums the stride-based plane sizes, for example 640*480 + 320*240 + 320*240 = 460800.
			// Only valid for YUV frames, because texture frames have null strides.
			return yuvStrides[0]*height + yuvStrides[1]*height/2 + yuvStrides[2]*height/2;
		}
		
		@Override
		public String toString() {
			// A texture frame has no strides, so its texture id is shown instead.
			return width + "x" + height + ":" + (yuvFrame ? yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2] : "texture " + textureId);
		}
	}
	
	public static enum ScalingType {
		Scale_Aspect_Fit, Scale_Aspect_Full, Scale_Fill
	}
	
	/**
	 * Returns null rather than a renderer when native creation yields a zero handle.
	 */
	private static VideoRenderer createGui(int x, int y) {
		long nativeVideoRenderer = nativeCreateGuiVideoRenderer(x, y);
		if (nativeVideoRenderer == 0) {
			return null;
		}

		return new VideoRenderer(nativeVideoRenderer);
	}

	/**
	 * Call this once, at the end of use. Zeroing the handle marks it as freed, and clearing the
	 * view turns the view-related methods into no-ops.
	 */
	public void dispose() {
		Log.d(TAG, "VideoRenderer, dispose:"+this);

		glsurfaceViewRenderer = null;
		if (null == vcb_view) {
			freeWrappedVideoRenderer(nativeVideoRenderer);
		} else {
			freeWrappedVideoRenderer(nativeVideoRenderer);
		}
		nativeVideoRenderer = 0;
	}

	private VideoRendererView glsurfaceViewRenderer = null;
	/**
	 * vcb_all is set by its field initializer before this body runs, so the native wrapper always
	 * receives a non-null callback. A null vcb_view is only logged, and the renderer is still
	 * created.
	 */
	public VideoRenderer(GLSurfaceView glView) {
		Log.d(TAG, "VideoRenderer, glView:"+glView + ",self=" + this);
		glsurfaceViewRenderer = new VideoRendererView(glView,false);
		glsurfaceViewRenderer.setScalingType(ScalingType.Scale_Aspect_Full);
		
		vcb_view = glsurfaceViewRenderer.getRendererCallback();
		if (null == vcb_view) {
			Log.e(TAG, "VideoRenderer, vcb_view is null. renderView="+glsurfaceViewRenderer);
		}
		nativeVideoRenderer = nativeCreateVideoRendererWrapper(vcb_all);
	}

	public GLSurfaceView getView() {
		return (null == glsurfaceViewRenderer) ? null : glsurfaceViewRenderer.getSurface();
	}
	
	public void setScalingType(ScalingType scalingType) {
		if (null != glsurfaceViewRenderer) {
			glsurfaceViewRenderer.setScalingType(scalingType);
		}
	}
	
	/**
	 * Without a view, this reports Scale_Aspect_Fit rather than the Scale_Aspect_Full default that
	 * the view constructor applies.
	 */
	public ScalingType getScalingType() {
		if (null == glsurfaceViewRenderer) {
			return ScalingType.Scale_Aspect_Fit;
		}
		return glsurfaceViewRenderer.getScalingType();
	}
	
	public void stop() {
		if (null != glsurfaceViewRenderer) {
			glsurfaceViewRenderer.onStop();
		}
	}

	public void resume() {
		if (null != glsurfaceViewRenderer) {
			glsurfaceViewRenderer.onRsume();
		}
	}

	/**
	 * Delegates to the view's refresh; nothing happens when there is no view.
	 */
	public void fillBlack() {
		if (null != glsurfaceViewRenderer) {
			glsurfaceViewRenderer.refresh();
		}
	}

	public void setMirror(boolean mirror) {
		if (null == glsurfaceViewRenderer) {
			return;
		}
		glsurfaceViewRenderer.setMirror(mirror);
	}

	/**
	 * Reports false when there is no view, whatever setMirror was given earlier.
	 */
	public boolean getMirror() {
		if (null == glsurfaceViewRenderer) {
			return false;
		}
		return glsurfaceViewRenderer.getMirror();
	}
	
	/**
	 * Used only for logging when the first frame arrives.
	 */
	private String videoId = null;
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public String getVideoId() {
		return videoId;
	}

	// Receives the size and frames delivered by the native renderer.
	public interface Callbacks {
		public void setSize(int width, int height);
		public void renderFrame(I420Frame frame);
	}

	private Callbacks vcb_subscirbe = null;
	public Callbacks getCallbacks() {
		return this.vcb_subscirbe;
	}
	
	public void setCallbacks(Callbacks cb) {
		this.vcb_subscirbe = cb;
	}
	
	// Creates a renderer that forwards frames to the given callbacks.
	public VideoRenderer(Callbacks cb) {
		Log.d(TAG, "VideoRenderer, cb:"+cb + ",self=" + this);
		this.vcb_subscirbe = cb;
		if (null == this.vcb_subscirbe) {
			Log.e(TAG, "VideoRenderer, vcb_subscirbe is null.");
		}
		nativeVideoRenderer = nativeCreateVideoRendererWrapper(vcb_all);
	}

	/**
	 * Fan-out target handed to native code: every call goes to the view first, then to the
	 * subscriber, and each is skipped when null.
	 */
	class NativeCallBack implements Callbacks {
		@Override
		public void setSize(int width, int height) {
			Log.d(TAG, "Render setSize, width:"+width + ",height=" + height);
			if (null != vcb_view) {
				vcb_view.setSize(width, height);
			}
			if (null != vcb_subscirbe) {
				vcb_subscirbe.setSize(width, height);
			}
		}

		@Override
		public void renderFrame(I420Frame frame) {
			// Checked on every frame, but onFirstFrameArrived clears the callback, so it fires
			// once per setFirstFrameCallback.
			if (null != mFirstFrameCallback) {
				onFirstFrameArrived();
			}
			if (null != vcb_view) {
				vcb_view.renderFrame(frame);
			}
			if (null != vcb_subscirbe) {
				vcb_subscirbe.renderFrame(frame);
			}
		}
	}

	private final NativeCallBack vcb_all = new NativeCallBack();
	private FirstFrameCallback mFirstFrameCallback;
	public void setFirstFrameCallback(FirstFrameCallback callback) {
		mFirstFrameCallback = callback;
	}
	
	/**
	 * The callback runs before being cleared, so it is called on the frame-delivering thread ahead
	 * of any rendering of that frame.
	 */
	private void onFirstFrameArrived() {
		Log.v(TAG, "onFirstFrameArrived, videoId:" + videoId);
		mFirstFrameCallback.onFirstFrameArrived(this);
		mFirstFrameCallback = null;
	}
	
	/**
	 * Set only by the GLSurfaceView constructor, from the view's own renderer callback.
	 */
	private Callbacks vcb_view = null;

	private static native long nativeCreateGuiVideoRenderer(int x, int y);

	/**
	 * The returned handle is stored and later released with freeWrappedVideoRenderer in dispose.
	 */
	private static native long nativeCreateVideoRendererWrapper(Callbacks callbacks);

	private static native void nativeCopyPlane(ByteBuffer src, int width, int height, int srcStride, ByteBuffer dst, int dstStride);
	private static native boolean nativeCopyPlane2Array(ByteBuffer[] srcs, int width, int height, int[] srcStrides, byte[] outData, int outOffset);
	
	private static native void freeGuiVideoRenderer(long nativeVideoRenderer);

	protected static native void nativeClearCopyPlane2Buff();
	
	private static native void freeWrappedVideoRenderer(long nativeVideoRenderer);
}
