package com.gles.egl;

import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An off-screen surface of a given size, drawn into on the calling thread and read back as a
 * bitmap.
 */
public class ScreenGrabber {
	private EglSurfaceHolder holder;
	private int width;
	private int height;
	private EGLSurface surface;

	public ScreenGrabber(EglSurfaceHolder holder, int width, int height) {
		this.holder = holder;
		this.width = width;
		this.height = height;
	}

	/**
	 * Must run before grabBitmap: it makes the new surface current on this thread, so drawing and
	 * glReadPixels both go to it.
	 */
	public void prepare() {
		surface = holder.createOffscreenSurface(width, height);
		holder.makeCurrent(surface);
	}

	public Bitmap grabBitmap() throws IOException {
		// Four bytes per RGBA pixel: 640x480 takes 1,228,800 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new IOException("glReadPixels failed: 0x" + Integer.toHexString(error));
		}
		// ARGB_8888 keeps its bytes in RGBA order
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(pixels);
		return bmp;
	}

	public void release() {
		holder.releaseSurface(surface);
	}
}
