package com.rd.recorder;

/**
 * The app's own GL drawing, called on the GL thread after each camera frame is drawn.
 */
public interface ICustomData {
	/**
	 * width and height are the GL view's surface size, as given to onSurfaceChanged.
	 */
	void onDraw(int width, int height);
}
