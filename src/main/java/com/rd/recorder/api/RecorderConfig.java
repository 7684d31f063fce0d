package com.rd.recorder.api;

import com.rd.recorder.CameraParams;
import com.rd.recorder.PreviewSize;

/**
 * The app's recorder settings; the library keeps its own copy.
 */
public class RecorderConfig {
	private boolean zOrderOnTop = false;
	private boolean zOrderMediaOverlay = false;
	private boolean enableHW = true;
	/**
	 * The asked preview size defaults to 1280x720.
	 */
	private CameraParams cameraParams = new CameraParams(1280, 720);
	private PreviewSize previewSize;

	public RecorderConfig setZOrderOnTop(boolean onTop) {
		zOrderOnTop = onTop;
		return this;
	}

	public boolean getZOrderOnTop() {
		return zOrderOnTop;
	}

	public RecorderConfig setZOrderMediaOverlay(boolean mediaOverlay) {
		zOrderMediaOverlay = mediaOverlay;
		return this;
	}

	public boolean getZOrderMediaOverlay() {
		return zOrderMediaOverlay;
	}

	/**
	 * Records with the hardware encoder (the default) or the software one.
	 */
	public RecorderConfig setEnableHW(boolean enable) {
		enableHW = enable;
		return this;
	}

	public boolean isEnableHW() {
		return enableHW;
	}

	/**
	 * The preview size asked of the camera; its supported size closest to it is used.
	 */
	public RecorderConfig setCameraParams(CameraParams params) {
		cameraParams = params;
		return this;
	}

	/**
	 * Protected: the app sets these, and only subclasses or this package read them.
	 */
	protected CameraParams getCameraParams() {
		return cameraParams;
	}

	/**
	 * Set by the library once it picks a size from the camera's list.
	 */
	protected RecorderConfig setPreviewSize(PreviewSize size) {
		previewSize = size;
		return this;
	}

	protected PreviewSize getPreviewSize() {
		return previewSize;
	}

	/**
	 * Copies the app's settings; the chosen preview size stays.
	 */
	protected void copyFrom(RecorderConfig config) {
		zOrderOnTop = config.zOrderOnTop;
		zOrderMediaOverlay = config.zOrderMediaOverlay;
		enableHW = config.enableHW;
		// The CameraParams object is shared with the app's config, not copied, so later changes to
		// it show here.
		cameraParams = config.cameraParams;
	}
}
