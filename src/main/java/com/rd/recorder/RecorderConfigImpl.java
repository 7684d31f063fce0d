/*
 * Subclass of RecorderConfig whose overrides all delegate unchanged to the base implementation.
 */
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;

class RecorderConfigImpl extends RecorderConfig {

	@Override
	public RecorderConfig setPreviewSize(PreviewSize size) {
		return super.setPreviewSize(size);
	}

	@Override
	public PreviewSize getPreviewSize() {
		return super.getPreviewSize();
	}

	@Override
	public CameraParams getCameraParams() {
		return super.getCameraParams();
	}

	@Override
	public void copyFrom(RecorderConfig config) {
		super.copyFrom(config);
	}

}
