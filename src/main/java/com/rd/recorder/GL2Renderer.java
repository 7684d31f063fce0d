/*
 * Draws the camera preview on the GL thread of a GLSurfaceView. onSurfaceCreated makes an external
 * texture wrapped in a SurfaceTexture, plus a shader program, and hands the texture and the
 * current EGL context to the preview. onDrawFrame, once a frame is available and drawing is not
 * paused, latches the frame, draws it and runs the app's own drawing. It then passes the context,
 * the texture and the reused request to the preview. draw works on whatever EGL surface is
 * current, so the same frame can be drawn again into another surface at that surface's size.
 */
package com.rd.recorder;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's external texture. The filter effects belong to a filter engine that this
 * library does not hold: the chain and the mix are kept as given, and the frame is drawn
 * unfiltered (a stand-in for that engine).
 */
class GL2Renderer implements GLSurfaceView.Renderer, CaptureRequest.Listener {
	/**
	 * A uScale x of -1 mirrors the picture; texture coordinates go through the SurfaceTexture's
	 * transform matrix.
	 */
	private static final String VERTEX_SHADER = "attribute vec4 aPosition; attribute vec4 aCoord; uniform mat4 uMatrix; uniform vec2 uScale;"
			+ " varying vec2 vCoord; void main() { gl_Position = vec4(aPosition.xy * uScale, 0.0, 1.0); vCoord = (uMatrix * aCoord).xy; }";
	/**
	 * The extension line has to come before any other statement, hence its own line ending in a
	 * newline.
	 */
	private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;"
			+ " uniform samplerExternalOES uTexture; varying vec2 vCoord; void main() { gl_FragColor = texture2D(uTexture, vCoord); }";
	// x, y, s, t of a quad drawn as a triangle strip
	private static final float[] QUAD = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };
	/**
	 * Direct and in native order so GL can read it; x, y and s, t interleave with a 16-byte
	 * stride.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
	private final float[] matrix = new float[16];
	private final CaptureRequest request = new CaptureRequest(this);
	private CameraPreview preview;
	private SurfaceTexture texture;
	private int textureId;
	private int program;
	private int matrixLocation;
	private int scaleLocation;
	private ICustomData customData;
	private Camera.Size cameraSize;
	private boolean paused = false;
	private boolean frameAvailable = false;
	/**
	 * Starts with one id so getFilterId has an element to read before any filter is set.
	 */
	int[] filters = { 0 };
	int[] mixFilters;
	double mixFactor;
	boolean flipped = false;
	int surfaceWidth;
	int surfaceHeight;

	GL2Renderer(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// the texture of an earlier surface went with its context
		release();
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		textureId = ids[0];
		texture = new SurfaceTexture(textureId);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		// Indices 0 and 1 are bound before linking, which lets draw use them without a lookup.
		GLES20.glBindAttribLocation(program, 0, "aPosition");
		GLES20.glBindAttribLocation(program, 1, "aCoord");
		GLES20.glLinkProgram(program);
		matrixLocation = GLES20.glGetUniformLocation(program, "uMatrix");
		scaleLocation = GLES20.glGetUniformLocation(program, "uScale");
		preview.onSurfaceTexture(texture, EGL14.eglGetCurrentContext(), textureId);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (paused || !frameAvailable) {
			return;
		}
		// Latches the newest camera frame into the texture; the transform matrix is read after it
		// because it belongs to that frame.
		texture.updateTexImage();
		texture.getTransformMatrix(matrix);
		draw(request);
		if (customData != null) {
			customData.onDraw(surfaceWidth, surfaceHeight);
		}
		preview.onFrame(EGL14.eglGetCurrentContext(), texture, request);
	}

	/**
	 * Draws the last camera frame into the current EGL surface, filling it with the frame's aspect
	 * kept: the viewport reaches past the surface on one side.
	 */
	@Override
	public void draw(CaptureRequest request) {
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		int[] size = new int[2];
		EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, size, 0);
		EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, size, 1);
		// Without a camera size the frame is taken as square.
		float aspect = 1;
		if (cameraSize != null) {
			aspect = preview.displayOrientation % 180 != 0 ? cameraSize.height / (float) cameraSize.width : cameraSize.width / (float) cameraSize.height;
		}
		// Example: a 1080x1080 surface with a 1280x720 camera turned 90 degrees gives aspect
		// 0.5625, width max(1080, 608) = 1080 and height max(1080, 1920) = 1920. The viewport then
		// starts at y = -420, and the top and bottom are cut off.
		int width = Math.max(size[0], Math.round(size[1] * aspect));
		int height = Math.max(size[1], Math.round(size[0] / aspect));
		GLES20.glViewport((size[0] - width) / 2, (size[1] - height) / 2, width, height);
		GLES20.glUseProgram(program);
		// The buffer's position picks where each attribute starts: offset 0 for x, y and offset 2
		// floats for s, t.
		quad.position(0);
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
		GLES20.glUniform2f(scaleLocation, flipped ? -1 : 1, 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Takes the mirroring of the camera now open: the front camera is drawn mirrored.
	 */
	void refresh() {
		flipped = preview.isFrontCamera();
	}

	void setCameraSize(Camera.Size size) {
		cameraSize = size;
		// refresh keeps the mirroring in step with the camera whose size is given.
		refresh();
	}

	void setCustomData(ICustomData customData) {
		this.customData = customData;
	}

	void setFrameAvailable(boolean available) {
		frameAvailable = available;
	}

	void setFilters(int[] filters) {
		this.filters = filters;
		// Clears any mix, so this chain alone remains.
		mixFilters = null;
	}

	void mixFilters(int[] filters, int[] filters2, double factor) {
		this.filters = filters;
		mixFilters = filters2;
		mixFactor = factor;
	}

	int getFilterId() {
		return filters[0];
	}

	void pause() {
		paused = true;
	}

	void resume() {
		paused = false;
	}

	SurfaceTexture getSurfaceTexture() {
		return texture;
	}

	/**
	 * Releases only the SurfaceTexture, not the GL texture or program; calling it again does
	 * nothing, since texture is set to null.
	 */
	void release() {
		if (texture != null) {
			texture.release();
			texture = null;
		}
	}
}
