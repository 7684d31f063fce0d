package com.rd.recorder;

/**
 * The preview width and height asked of the camera.
 */
public class CameraParams {
	/**
	 * initCameraParameters takes the supported preview size closest to these.
	 */
	int width;
	int height;

	public CameraParams(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
