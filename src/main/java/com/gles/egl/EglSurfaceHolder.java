package com.gles.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An OpenGL ES 2 context on the default EGL display that shares the objects of another context,
 * and the surfaces drawn with it.
 */
public class EglSurfaceHolder {
	/**
	 * Asks for a config that can feed a MediaCodec input surface.
	 */
	public static final int FLAG_RECORDABLE = 1;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;

	/**
	 * Initializes the default display and creates an ES 2 context sharing the objects of shared;
	 * flags may hold FLAG_RECORDABLE.
	 */
	public EglSurfaceHolder(EGLContext shared, int flags) {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		// Slots 10 and 11 hold a spare EGL_NONE, 0 pair so the recordable attribute can be written
		// in place; otherwise the first EGL_NONE ends the list there.
		int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE, 0, EGL14.EGL_NONE };
		if ((flags & FLAG_RECORDABLE) != 0) {
			attribs[10] = EGLExt.EGL_RECORDABLE_ANDROID;
			attribs[11] = 1;
		}
		EGLConfig[] configs = new EGLConfig[1];
		// Takes at most one matching config; configs[0] stays null when none matches.
		EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, new int[1], 0);
		config = configs[0];
		context = EGL14.eglCreateContext(display, config, shared, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
	}

	public EGLSurface createWindowSurface(Object surface) {
		return EGL14.eglCreateWindowSurface(display, config, surface, new int[] { EGL14.EGL_NONE }, 0);
	}

	public EGLSurface createOffscreenSurface(int width, int height) {
		return EGL14.eglCreatePbufferSurface(display, config, new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
	}

	/**
	 * The same surface is bound for draw and read, so glReadPixels reads back what was drawn.
	 */
	public void makeCurrent(EGLSurface surface) {
		EGL14.eglMakeCurrent(display, surface, surface, context);
	}

	public void setPresentationTime(EGLSurface surface, long nsecs) {
		EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
	}

	public void swapBuffers(EGLSurface surface) {
		EGL14.eglSwapBuffers(display, surface);
	}

	public void releaseSurface(EGLSurface surface) {
		EGL14.eglDestroySurface(display, surface);
	}

	/**
	 * Destroys the context, first unbinding it when it is current on this thread; the display stays
	 * initialized, since the preview uses it too.
	 */
	public void release() {
		if (context.equals(EGL14.eglGetCurrentContext())) {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		}
		EGL14.eglDestroyContext(display, context);
	}
}
