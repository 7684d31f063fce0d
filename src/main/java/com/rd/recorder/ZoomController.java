package com.rd.recorder;

import android.hardware.Camera;

class ZoomController {
	private Camera camera;

	/**
	 * null detaches, so later setZoom calls do nothing.
	 */
	void setMainCamera(Camera camera) {
		this.camera = camera;
	}

	void initializeZoom() {
		setZoom(0);
	}

	/**
	 * Sets that share, 0 to 1, of the camera's max zoom, when the camera supports zoom.
	 */
	void setZoom(float ratio) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (params.isZoomSupported()) {
				// Rounds to the nearest zoom step: ratio 0.5 with a max of 30 gives 15.
				params.setZoom(Math.round(ratio * params.getMaxZoom()));
				camera.setParameters(params);
			}
		}
	}
}
