package com.rd.recorder;

/**
 * Asks its listener to draw the current camera frame into whatever EGL surface is current.
 */
class CaptureRequest {
	interface Listener {
		void draw(CaptureRequest request);
	}

	/**
	 * GL2Renderer passes itself as the listener.
	 */
	Listener listener;

	CaptureRequest(Listener listener) {
		this.listener = listener;
	}
}
