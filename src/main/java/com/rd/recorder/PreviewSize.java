package com.rd.recorder;

import android.hardware.Camera;

/**
 * The preview size chosen from the camera's supported sizes; the recording has the same size.
 */
public class PreviewSize {
	private Camera.Size size;

	PreviewSize(Camera.Size size) {
		this.size = size;
	}

	public Camera.Size getCameraSize() {
		return size;
	}

	public int getPreviewWidth() {
		return size.width;
	}

	public int getPreviewHeight() {
		return size.height;
	}

	/**
	 * Same as the preview size; there is no scaling between them.
	 */
	public int getOutputWidth() {
		return size.width;
	}

	public int getOutputHeight() {
		return size.height;
	}
}
