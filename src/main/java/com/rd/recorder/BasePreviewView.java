/*
 * Holds the camera for a preview view whose GL drawing and lifecycle steps come from a subclass.
 * prepareView resumes the GL view and hands over to onPrepareView. openCamera then opens the
 * camera by cameraId, picks the supported preview size closest to the one asked in the shared
 * recorder config, sets it and gives the encoder its output size; closeCamera undoes that.
 * Screenshots are asked for through a main-thread Handler message that reaches prepareCapture.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.recorder.widget.GLSurfaceView;

import java.util.List;

/**
 * The camera's side of the preview: opens the camera, picks its preview size, keeps the torch,
 * zoom, encoder and screenshot settings.
 */
abstract class BasePreviewView extends FrameLayout implements Handler.Callback {
	/**
	 * Settings of the next screenshot, filled by capture; quality is 80 until capture first sets
	 * it, and a non-empty path is what turns capture on.
	 */
	class CaptureSettings {
		String path;
		int width;
		int height;
		int quality = 80;
		boolean notifyResult;
	}
	// message that asks for a screenshot
	static final int MSG_CAPTURE = 1;
	/**
	 * Null while no camera is open; closeCamera resets it, and setFlash and refreshLayoutTask
	 * check it before use.
	 */
	protected Camera camera;
	// the back camera comes first
	protected int cameraId = 0;
	protected int displayOrientation;
	protected boolean viewPrepared = false;
	protected boolean previewing = false;
	protected boolean busy = false;
	protected boolean flashOn = false;
	protected Bitmap cachedBitmap;
	protected ICustomData customData;
	protected VideoEncoder encoder = new VideoEncoder();
	protected ZoomController zoomController = new ZoomController();
	protected CaptureSettings captureSettings = new CaptureSettings();
	protected Handler mainHandler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Gives the open camera to the zoom controller and sets zoom back to 0; onPreviewStopped
	 * removes it so it cannot run on a released camera.
	 */
	protected Runnable postStartTask = new Runnable() {
		@Override
		public void run() {
			zoomController.setMainCamera(camera);
			zoomController.initializeZoom();
		}
	};
	protected Runnable refreshLayoutTask = new Runnable() {
		@Override
		public void run() {
			if (camera != null) {
				refreshLayout();
			}
		}
	};
	protected Runnable reopenTask = new Runnable() {
		@Override
		public void run() {
			prepareView();
		}
	};

	public BasePreviewView(Context context) {
		super(context);
	}

	public abstract void setCustomData(ICustomData customData);
	protected abstract void onPrepareView();
	protected abstract void recycleCachedBitmap();
	protected abstract void restoreView();
	public abstract int[] getOutputSize();
	protected abstract boolean isFlashOn();
	public abstract List<String> getFilters();
	public abstract void cancelScheduledRestart();
	public abstract void setFilter(String filter);
	public abstract void stop();
	protected abstract void prepareCapture();
	public abstract void reconfigurePreview();
	public abstract boolean switchCamera();
	protected abstract void refreshEffects(boolean checkIfBusy);
	abstract GLSurfaceView getGlView();

	// the start: the camera opens once the GL view's surface texture exists
	public void prepareView() {
		viewPrepared = true;
		busy = true;
		getGlView().onResume();
		onPrepareView();
	}

	protected void openCamera() {
		// The order counts: initCameraParameters stores the preview size that configurePreview
		// reads back, and the encoder's size is taken after both.
		try {
			camera = Camera.open(cameraId);
			initCameraParameters();
			configurePreview();
			encoder.setConfig(getEncoderConfig());
		} catch (Exception e) {
			closeCamera();
			RecorderManager.notifyError(getContext(), 0, new RecorderStateException(-1, e.getMessage()));
		}
	}

	protected void closeCamera() {
		if (camera != null) {
			beforeCameraRelease();
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	// picks the camera's supported preview size closest to the asked one
	protected void initCameraParameters() {
		CameraParams asked = RecorderManager.getRecorderConfig().getCameraParams();
		Camera.Size best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
			// Distance is the sum of the width and height gaps. Asked 1280x720, a 1280x960 size
			// scores 240 and 1920x1080 scores 1000, so 1280x960 wins. On a tie the size listed
			// first stays, since only a smaller distance replaces it.
			int distance = Math.abs(size.width - asked.width) + Math.abs(size.height - asked.height);
			if (distance < bestDistance) {
				best = size;
				bestDistance = distance;
			}
		}
		RecorderManager.getRecorderConfig().setPreviewSize(new PreviewSize(best));
	}

	protected void configurePreview() {
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = getPreviewSize().getCameraSize();
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);
	}

	protected void applyCameraParameters() {
		configurePreview();
	}

	protected void restoreFlash() {
		Camera.Parameters params = camera.getParameters();
		// Torch mode keeps the light on through preview and recording; the state comes from
		// isFlashOn, which the subclass defines.
		params.setFlashMode(isFlashOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}

	protected void applySettings() {
		restoreFlash();
	}

	public void setFlash(boolean on) {
		flashOn = on;
		if (camera != null) {
			applySettings();
		}
	}

	protected PreviewSize getPreviewSize() {
		return RecorderManager.getRecorderConfig().getPreviewSize();
	}

	protected int getDisplayRotation() {
		return getCameraOrientation();
	}

	// the display orientation that shows the camera's frames upright
	protected int getCameraOrientation() {
		int orientation = getCameraInfo().orientation;
		int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
		// Examples: a front camera at 270 with the display at 90 gives (360 - 0) % 360 = 0, and
		// with the display at 0 gives 90. A back camera at 90 with the display at 0 gives (90 - 0
		// + 360) % 360 = 90.
		if (isFrontCamera()) {
			// the front camera's frames are mirrored
			return (360 - (orientation + degrees) % 360) % 360;
		}
		return (orientation - degrees + 360) % 360;
	}

	private Camera.CameraInfo getCameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	protected boolean isFrontCamera() {
		return getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	protected int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	protected int[] getEncoderConfig() {
		return getOutputSize();
	}

	// no pending task may use a camera that is being released
	protected void beforeCameraRelease() {
		onPreviewStopped();
		zoomController.setMainCamera(null);
	}

	protected void onPreviewStarted() {
		applySettings();
	}

	protected void onPreviewStopped() {
		mainHandler.removeCallbacks(postStartTask);
	}

	protected void resetState() {
		busy = false;
	}

	protected void restart() {
		stop();
		restoreView();
	}

	protected void releaseRecorder() {
		encoder.stop();
	}

	protected void releaseView() {
		getGlView().onPause();
	}

	protected boolean isCaptureEnabled() {
		return !TextUtils.isEmpty(captureSettings.path);
	}

	protected boolean isCaptureAllowed() {
		return previewing;
	}

	// picks the preview size again, for a new asked size
	protected void refreshLayout() {
		initCameraParameters();
		encoder.setConfig(getEncoderConfig());
	}

	public void capture(String path, int width, int height, int quality, boolean notify) {
		captureSettings.path = path;
		captureSettings.width = width;
		captureSettings.height = height;
		captureSettings.quality = quality;
		captureSettings.notifyResult = notify;
		// The message defers prepareCapture to a later pass of the main queue. A second call
		// before then overwrites these settings, so both messages run with the later ones.
		mainHandler.sendEmptyMessage(MSG_CAPTURE);
	}

	public void release() {
		stop();
		closeCamera();
		// Drops every pending message and runnable of the handler, capture requests and posted
		// tasks alike, after the camera is closed.
		mainHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_CAPTURE) {
			prepareCapture();
		}
		return false;
	}
}
