/*
 * The callbacks object receives frames on the producer's thread, copies each into a frame owned by
 * this view under its monitor and requests a render; onDrawFrame on the GL thread uploads the
 * three planes, works out scale, mirror and rotation, and draws one quad. That frame, guarded by
 * synchronized(this), is the state shared between the two threads, and refresh clears it so the
 * next draw is black. Rendering is on demand, so nothing redraws unless a frame, a setting change
 * or refresh asks for it.
 */
package cn.priladex.avd;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the I420 frames that VideoRenderer hands to its callbacks into a GLSurfaceView: the
 * three planes go to luminance textures and a shader turns them into RGB.
 */
class VideoRendererView implements GLSurfaceView.Renderer {
	private static final String VERTEX_SHADER =
			"attribute vec2 pos; attribute vec2 tex; varying vec2 uv;"
			+ "void main() { gl_Position = vec4(pos, 0.0, 1.0); uv = tex; }";
	private static final String FRAGMENT_SHADER =
			"precision mediump float; varying vec2 uv; uniform sampler2D y_tex, u_tex, v_tex;"
			+ "void main() { float y = 1.164 * (texture2D(y_tex, uv).r - 0.0625);"
			+ " float u = texture2D(u_tex, uv).r - 0.5; float v = texture2D(v_tex, uv).r - 0.5;"
			+ " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";

	private final GLSurfaceView surface;
	private VideoRenderer.ScalingType scalingType = VideoRenderer.ScalingType.Scale_Aspect_Fit;
	/**
	 * Volatile because setMirror runs on the caller's thread while onDrawFrame reads it on the GL
	 * thread.
	 */
	private volatile boolean mirror;
	private int frameWidth;
	private int frameHeight;
	/**
	 * This view's own copy of the latest frame, guarded by this object's monitor; null means draw
	 * black, and it is reallocated only when the incoming size changes.
	 */
	private VideoRenderer.I420Frame frame;
	private int program;
	/**
	 * Texture names for the Y, U and V planes, bound to texture units 0, 1 and 2 to match the
	 * y_tex, u_tex and v_tex samplers.
	 */
	private final int[] textures = new int[3];
	private int viewWidth;
	private int viewHeight;

	private final VideoRenderer.Callbacks callbacks = new VideoRenderer.Callbacks() {
		@Override
		public void setSize(int width, int height) {
			synchronized (VideoRendererView.this) {
				frameWidth = width;
				frameHeight = height;
			}
		}

		@Override
		public void renderFrame(VideoRenderer.I420Frame i420Frame) {
			// Frames that are not YUV are dropped without a render request.
			if (!i420Frame.yuvFrame) {
				return;
			}
			synchronized (VideoRendererView.this) {
				if (frame == null || frame.width != i420Frame.width || frame.height != i420Frame.height) {
					// The array holds width, width/2, width/2, e.g. 160, 80, 80 for a
					// 160-pixel-wide frame, matching the half-width chroma planes that onDrawFrame
					// uploads.
					frame = new VideoRenderer.I420Frame(i420Frame.pts, i420Frame.width, i420Frame.height,
							i420Frame.rotationDegree, new int[] {i420Frame.width, i420Frame.width / 2, i420Frame.width / 2}, null);
				}
				// Copied under the lock, so onDrawFrame never uploads a half-written frame; the
				// render request follows once the lock is released.
				frame.copyFrom(i420Frame);
			}
			surface.requestRender();
		}
	};

	public VideoRendererView(GLSurfaceView surface, boolean mirror) {
		this.surface = surface;
		this.mirror = mirror;
		// GLSurfaceView requires the client version before setRenderer and the render mode after
		// it; WHEN_DIRTY means a draw happens only on requestRender.
		surface.setEGLContextClientVersion(2);
		surface.setRenderer(this);
		surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public VideoRenderer.Callbacks getRendererCallback() {
		return callbacks;
	}

	public GLSurfaceView getSurface() {
		return surface;
	}

	public void setScalingType(VideoRenderer.ScalingType scalingType) {
		this.scalingType = scalingType;
		surface.requestRender();
	}

	public VideoRenderer.ScalingType getScalingType() {
		return scalingType;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
		surface.requestRender();
	}

	public boolean getMirror() {
		return mirror;
	}

	public void onStop() {
		surface.onPause();
	}

	public void onRsume() {
		surface.onResume();
	}

	/**
	 * Drops the frame, so the view is drawn black.
	 */
	public synchronized void refresh() {
		frame = null;
		surface.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Called on the GL thread whenever an EGL context is created, so program and textures are
		// rebuilt after the context is lost.
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			// Linear filtering without mipmaps and clamp-to-edge wrapping let OpenGL ES 2.0 sample
			// planes whose sizes are not powers of two.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		float scaleX = 1f, scaleY = 1f;
		int rotation;
		synchronized (this) {
			if (frame == null) {
				return;
			}
			// Alignment 1 because plane rows need not be multiples of 4 bytes, e.g. a
			// 90-pixel-wide frame has 45-byte chroma rows.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			for (int i = 0; i < 3; i++) {
				int w = i == 0 ? frame.width : frame.width / 2;
				int h = i == 0 ? frame.height : frame.height / 2;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
				// Rewound so each upload reads the plane from its first byte.
				frame.yuvPlanes[i].position(0);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
						GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame.yuvPlanes[i]);
			}
			rotation = frame.rotationDegree;
			// Scale_Fill keeps both scales at 1 and stretches; a zero view size, before
			// onSurfaceChanged, also skips the aspect math.
			if (scalingType != VideoRenderer.ScalingType.Scale_Fill && viewWidth > 0 && viewHeight > 0) {
				float frameAspect = (float) frame.rotatedWidth() / frame.rotatedHeight();
				float viewAspect = (float) viewWidth / viewHeight;
				boolean fit = scalingType == VideoRenderer.ScalingType.Scale_Aspect_Fit;
				// For a 160x120 frame (aspect 1.333) in a 1080x1920 view (0.5625), fit gives
				// scaleY 0.42, a full-width letterboxed quad, and any other type gives scaleX
				// 2.37, a full-height quad cropped at the sides.
				if ((frameAspect > viewAspect) == fit) {
					scaleY = viewAspect / frameAspect;
				} else {
					scaleX = frameAspect / viewAspect;
				}
			}
		}
		if (mirror) {
			// Negating x after the aspect math flips the picture horizontally while keeping its
			// size.
			scaleX = -scaleX;
		}
		// corners: bottom-left, bottom-right, top-left, top-right; texture rows run top down
		float[] texture = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
		// The angle is first brought into 0..359, then each quarter turn moves the texture corners
		// on by one place: -90 gives 270 and three turns, 450 gives one turn, and 45 gives none.
		for (int turn = 0; turn < ((rotation % 360) + 360) % 360 / 90; turn++) {
			texture = new float[] {texture[2], texture[3], texture[6], texture[7], texture[0], texture[1], texture[4], texture[5]};
		}
		// Clip-space corners in the same order as the texture array; a scale of 1 fills the
		// viewport from -1 to 1.
		float[] position = {-scaleX, -scaleY, scaleX, -scaleY, -scaleX, scaleY, scaleX, scaleY};
		GLES20.glUseProgram(program);
		bindAttribute("pos", position);
		bindAttribute("tex", texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void bindAttribute(String name, float[] values) {
		// A direct buffer in native byte order, because glVertexAttribPointer hands it to native
		// GL; a new one is made on every draw.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		int location = GLES20.glGetAttribLocation(program, name);
		GLES20.glEnableVertexAttribArray(location);
		GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
