package com.rd.recorder.widget;

import android.content.Context;

/**
 * A GL view that renders when asked: each camera frame requests a render.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	public GLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * RGB888, with alpha when translucent, and the given depth and stencil sizes.
	 */
	public void setConfigChooser(boolean translucent, int depth, int stencil) {
		setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// Must follow super.setRenderer, since the GL thread that takes the mode only exists after
		// it; frames then render only on request.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
