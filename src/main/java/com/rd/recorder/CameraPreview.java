/*
 * Shows the camera preview through an OpenGL surface view and passes the same frames to an
 * encoder, to one-shot screen captures and to an optional raw-frame callback. Once
 * onSurfaceTexture receives the renderer's texture and EGL context, it posts a CameraStartTask.
 * That task opens the camera, attaches the texture and a reused NV21 callback buffer, and starts
 * the preview. Each new frame reaches onFrameAvailable, which requests a render, and onFrame then
 * feeds the encoder while recording and starts any pending capture. The busy flag, set by
 * rebuildPreview, reconfigurePreview and switchCamera, blocks overlapping reconfigurations until
 * the next frame arrives or the attempt fails.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraPreview extends BasePreviewView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {
	/**
	 * Runs on the view's own queue 100 ms after onSurfaceTexture and does nothing unless the view
	 * is still prepared. Any failure while attaching or starting reports error code -2 (only if
	 * still prepared) and releases the view. cameraStartTask is cleared on every path, so a later
	 * stop finds no pending task to remove.
	 */
	private class CameraStartTask implements Runnable {
		SurfaceTexture texture;
		public CameraStartTask(SurfaceTexture texture) {
			super();
			this.texture = texture;
		}

		@Override
		public void run() {
			if (viewPrepared) {
				openCamera();
				if (camera != null) {
					texture.setOnFrameAvailableListener(CameraPreview.this);
					try {
						// The buffer has to be queued before registering the buffered callback;
						// with no queued buffer the camera drops frames instead of calling
						// onPreviewFrame.
						ensurePreviewBuffer();
						camera.addCallbackBuffer(previewBuffer);
						camera.setPreviewCallbackWithBuffer(CameraPreview.this);
						camera.setPreviewTexture(texture);
						// Stored so that applyOrientation later uses the same rotation the camera
						// was given.
						displayOrientation = getDisplayRotation();
						camera.setDisplayOrientation(displayOrientation);
						camera.startPreview();
						previewing = true;
						mainHandler.post(postStartTask);
						RecorderManager.notifyInfo(1,"打开预览成功");
					} catch (Exception e) {
						LogUtil.e(RecorderManager.TAG, "onSetCameraTexture->-2-msg:->" + e.getMessage() + "------viewPrepared:" + viewPrepared);
						if (viewPrepared) {
							RecorderStateException stateError = new RecorderStateException(-2, e.getMessage());
							RecorderManager.notifyError(getContext(), 0, stateError);
						}
						// renderer and filters are null after this call.
						release();
					}
				}
			}
			cameraStartTask = null;
		}
	}
	/**
	 * Orders filter ids held as strings by their integer value, so "10" sorts after "9" rather
	 * than before "2". A non-numeric string makes parseInt throw NumberFormatException.
	 */
	private class NumericComparator implements Comparator<Object> {
		private boolean descending;

		public NumericComparator(boolean descending) {
			this.descending = descending;
		}

		public int compareNumeric(String a, String b) {
			if (descending)
				return Integer.parseInt(b) - Integer.parseInt(a);
			return Integer.parseInt(a) - Integer.parseInt(b);
		}

		@Override
		public int compare(Object a, Object b) {
			return compareNumeric((String) a, (String) b);
		}
	}
	/**
	 * Filter ids as decimal strings; null until addFilter or addDefaultFilters first runs, and
	 * null again after release.
	 */
	private ArrayList<String> filters;

	protected boolean pausing = false;

	/**
	 * Posted on handler 500 ms after reconfigurePreview stops the camera. The buffer is resized
	 * first for the possibly new preview size, then requeued before the preview restarts. busy
	 * stays set, so further reconfiguration waits until onFrameAvailable sees the first new frame.
	 */
	Runnable resumeTask = new Runnable() {
		@Override
		public void run() {
			ensurePreviewBuffer();
			if (camera != null) {
				camera.addCallbackBuffer(previewBuffer);
				camera.setPreviewCallbackWithBuffer(CameraPreview.this);
				camera.startPreview();
			}
			switching = false;
			previewing = true;
		}
	};

	/**
	 * One runnable reused for every scheduled restart, created lazily and dropped by
	 * cancelScheduledRestart.
	 */
	private Runnable scheduledTask = null;
	private CameraStartTask cameraStartTask;
	private GL2Renderer renderer;
	private GLSurfaceView glView;
	/**
	 * Single reused NV21 frame buffer given to the camera for raw callbacks; onPreviewFrame checks
	 * incoming buffers against its length.
	 */
	private byte[] previewBuffer;
	private ScreenCapture screenCapture;
	public CameraPreview(Context context) {
		super(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		glView = new GLSurfaceView(context);
		RecorderConfig config = RecorderManager.getRecorderConfig();
		// Z-order options are applied only when a global recorder config exists; otherwise the
		// surface keeps its defaults.
		if (config != null) {
			glView.setZOrderOnTop(config.getZOrderOnTop());
			glView.setZOrderMediaOverlay(config.getZOrderMediaOverlay());
		}
		renderer = new GL2Renderer(this);
		glView.setEGLContextClientVersion(2);
		glView.setConfigChooser(false, 16, 0);
		glView.setRenderer(renderer);
		this.addView(glView, params);
	}
	@Override
	public void setCustomData(ICustomData customData) {
		this.customData = customData;
		renderer.setCustomData(customData);
	}
	GLSurfaceView getGlView() {
		return glView;
	}
	@Override
	protected void onPrepareView() {

	}
	/**
	 * Set by restoreView before its delayed refresh and reopen tasks run.
	 */
	boolean restarting = false;
	@Override
	protected void recycleCachedBitmap() {
		if (cachedBitmap != null) {
			if (!cachedBitmap.isRecycled()) {
				cachedBitmap.recycle();
			}
			cachedBitmap = null;
		}
	}
	@Override
	protected void restoreView() {
		recycleCachedBitmap();
		resetState();
		restarting = true;
		this.handler.removeCallbacks(refreshTask);
		this.handler.postDelayed(refreshTask, 50);
		this.handler.removeCallbacks(reopenTask);
		this.handler.postDelayed(reopenTask, 300);
	}
	Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshRenderer();
			updateDisplayOrientation();
		}
	};
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		postDelayed(refreshLayoutTask, 50);
	}
	@Override
	protected void refreshLayout() {
		super.refreshLayout();
		PreviewSize size = getPreviewSize();
		renderer.setCameraSize(size.getCameraSize());
		restartPreview();
	
		ensurePreviewBuffer();
	}
	private void ensurePreviewBuffer() {
		// The buffer is sized again whenever the preview size changes, so a whole frame fits.
		PreviewSize size = getPreviewSize();
		// one NV21 frame takes 1.5 bytes per pixel
		int length = (int) (size.getPreviewWidth() * size.getPreviewHeight() * 1.5);
		// For a 1280x720 preview the length is 1280*720*1.5 = 1,382,400 bytes. A new array is made
		// only when that length changes; otherwise the same array is reused.
		if (previewBuffer == null || previewBuffer.length != length) {
			previewBuffer = new byte[length];
		}
	}
	public void pauseRenderer() {
		if (renderer != null) {
				renderer.pause();
		}
	}
	@Override
	public int[] getOutputSize() {
		// Example: an output of 1280x720 gives {720, 1280} at rotation 90 or 270, and {1280, 720}
		// at 0 or 180.
		PreviewSize size = getPreviewSize();
		int orientation = getDisplayRotation();
		int width = 0;
		int height = 0;
		// width and height swap when the display is rotated by 90 or 270 degrees
		if (orientation % 180 != 0) {
			width = size.getOutputHeight();
			height = size.getOutputWidth();
		} else {
			width = size.getOutputWidth();
			height = size.getOutputHeight();
		}

		return new int[] { width, height };
	}
	/**
	 * Reapplies orientation, parameters, renderer state and settings in that order. It neither
	 * stops nor starts the camera preview; callers such as rebuildPreview do that around it.
	 */
	public void restartPreview() {
		updateDisplayOrientation();
		applyCameraParameters();
		refreshRenderer();
		applySettings();
	}
	public void refreshRenderer() {
		renderer.refresh();
	}
	@Override
	protected boolean isFlashOn() {
		return flashOn;
	}
	@Override
	public List<String> getFilters() {
		if (filters != null) {
			List<String> list = new ArrayList<String>();
			list.addAll(filters);
			Collections.sort(list, new NumericComparator(false));
			return list;
		}
		return filters;
	}
	/**
	 * Each call posts the same runnable again after 300 ms. cancelScheduledRestart's
	 * removeCallbacks drops every pending post of it.
	 */
	public void scheduleRestart() {
		if (scheduledTask == null) {
			scheduledTask = new Runnable() {
				@Override
				public void run() {
					restart();
				}
			};
		}
		handler.postDelayed(scheduledTask, 300);
	}
	@Override
	public void cancelScheduledRestart() {
		if (scheduledTask != null) {
			handler.removeCallbacks(scheduledTask);
			scheduledTask = null;
		}
	}
	/**
	 * The first call, or any call with clear set, seeds "0" to "4" before appending, and the new
	 * id is appended even if already present. Example: addFilter(7, true) leaves [0,1,2,3,4,7].
	 * Returns the live list, not a copy.
	 */
	public List<String> addFilter(int filter, boolean clear) {
		if (filters == null) {
			filters = new ArrayList<String>();
			addDefaultFilters();
		} else if (clear) {
			filters.clear();
			addDefaultFilters();
		}
		filters.add("" + filter);
		return filters;
	}
	/**
	 * Appends the five defaults without checking for existing ones, so calling it twice holds each
	 * default twice.
	 */
	public void addDefaultFilters() {
		if (filters == null) {
			filters = new ArrayList<String>();
		}
		filters.add("0");
		filters.add("1");
		filters.add("2");
		filters.add("3");
		filters.add("4");
	}
	@Override
	public void setFilter(String filter) {
		if (!TextUtils.isEmpty(filter)) {
			int filterId = 0;
			try {
				filterId = Integer.parseInt(filter);
			} catch (Exception e) {

			}
			int[] effects = null;
			// 65538 adds the beautify effect
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.frameCallbackEnabled)
				effects = new int[] { filterId, 65538 };
			else
				effects = new int[] { filterId };
			if (renderer != null)
				renderer.setFilters(effects);
		}
	}
	/**
	 * Builds setFilter's effect arrays for two filters and has the renderer blend them by factor;
	 * nothing happens unless both strings are non-empty. Example: ("2", "5", 0.5) with beautify
	 * off passes {2} and {5}.
	 */
	public void applyEffect(String filter, String filter2, double factor) {
		if ((!TextUtils.isEmpty(filter)) && (!TextUtils.isEmpty(filter2))) {
			int filterId = 0;
			try {
				filterId = Integer.parseInt(filter);
			} catch (Exception e) {

			}
			int[] effects = null;
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.frameCallbackEnabled)
				effects = new int[] { filterId, 65538 };
			else
				effects = new int[] { filterId };
			// Reset so that an unparsable second filter falls back to 0 instead of reusing the
			// first id.
			filterId = 0;
			try {
				filterId = Integer.parseInt(filter2);
			} catch (Exception e) {

			}
			int[] effects2 = null;
			if (RecorderManager.isBeautifyEnabled() && !RecorderManager.frameCallbackEnabled)
				effects2 = new int[] { filterId, 65538 };
			else
				effects2 = new int[] { filterId };
			if (renderer != null)
				renderer.mixFilters(effects, effects2, factor);
		}
	}
	@Override
	public void release() {
		super.release();
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		if (filters != null) {
			filters.clear();
			filters = null;
		}
	}
	/**
	 * The first frame after a rebuild, reconfigure or camera switch clears busy and tells the
	 * renderer a frame is ready. Every frame then requests a render.
	 */
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (busy) {
			renderer.setFrameAvailable(true);
			busy = false;
		}
			glView.requestRender();
	}

	/**
	 * Does nothing until a camera is open.
	 */
	public void updateDisplayOrientation() {
		if (camera != null) {
				displayOrientation = getDisplayRotation();
			camera.setDisplayOrientation(displayOrientation);
		}
	}

	@SuppressLint("NewApi")
	void onSurfaceTexture(SurfaceTexture texture, EGLContext eglContext, int textureId) {
			encoder.setMode(-1);
			encoder.setHardwareEncode(RecorderManager.getRecorderConfig().isEnableHW());
			encoder.setSharedContext(eglContext);
			cameraStartTask = new CameraStartTask(texture);
			postDelayed(cameraStartTask, 100);
	}
	
	/**
	 * Cancels a pending restart and any camera start that has not run yet. closeCamera is then
	 * posted to handler, so it runs after messages already queued there.
	 */
	private void stopPreviewInternal() {
		cancelScheduledRestart();
		if (cameraStartTask != null) {
			removeCallbacks(cameraStartTask);
			cameraStartTask = null;
		}
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				closeCamera();
			}
		});
	}

	@Override
	public void stop() {
		viewPrepared = false;
		stopPreviewInternal();
		releaseRecorder();
		releaseView();
	}
	// message that stops the preview
	final int MSG_STOP = 566;
	/**
	 * Bound to the looper of the thread that created the view. closeCamera, the restoreView tasks,
	 * resumeTask and scheduled restarts all run here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				stop();
				break;
			default:
				break;
			}
		};
	};
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == MSG_CAPTURE) {
			return true;
		}
		return false;
	};

	/**
	 * Set 300 ms after prepareCapture and cleared by the next onFrame, so each request captures at
	 * most one frame.
	 */
	private boolean frameRequested = false;

	@Override
	protected void prepareCapture() {
		if (isCaptureEnabled() && isCaptureAllowed()) {
			screenCapture = new ScreenCapture(new ScreenCapture.CaptureListener() {
				@Override
				public void onCapture(Bitmap bitmap) {
					if (bitmap != null) {
						boolean saved = false;
						if (bitmap != null) {
							Bitmap persist = applyOrientation(bitmap);
							// applyOrientation may hand back the input itself; only a new copy
							// lets the original be recycled here, and saveBitmap recycles whatever
							// it gets.
							if (bitmap != persist) {
								bitmap.recycle();
							}
							saved = saveBitmap(persist, screenCapture.getQuality(), screenCapture.getOutputPath());
						}
						if (captureSettings.notifyResult) {
							getContext().sendBroadcast(RecordBroadcasts.createCaptureIntent(saved ? 1 : -1, saved ? screenCapture.getOutputPath() : null));
							captureSettings.notifyResult = false;
						}
					} else {
						if (captureSettings.notifyResult) {
							getContext().sendBroadcast(RecordBroadcasts.createCaptureIntent(-1, null));
							captureSettings.notifyResult = false;
						}
					}
					captureSettings.quality = 80;
				}
			});
			// the next rendered frame is captured once this flag is set
			postDelayed(new Runnable() {
				@Override
				public void run() {
					frameRequested = true;
				}
			}, 300);
		}
	}
	/**
	 * While recording, each frame carries the texture timestamp, or System.nanoTime() when the
	 * texture reports 0. A pending capture stores the renderer's flip state for applyOrientation
	 * and grabs at the renderer's surface size.
	 */
	public void onFrame(EGLContext eglContext, SurfaceTexture texture, CaptureRequest request) {
		if (encoder.isRecording()) {
			long timestamp = texture.getTimestamp();
			if (timestamp == 0L) {
				timestamp = System.nanoTime();
			}
			encoder.onFrame(timestamp, request);
		}
		if (frameRequested) {
			frameRequested = false;
			if (camera != null) {
				flipped = renderer.flipped;
				if (screenCapture != null) {
					screenCapture.start(eglContext, renderer.surfaceWidth, renderer.surfaceHeight, captureSettings.path, captureSettings.quality, request);
				}
			}
		}
	}
	/**
	 * Renderer flip state at capture time, read by applyOrientation from the capture thread's
	 * callback.
	 */
	private boolean flipped = false;
	// turns the captured frame upright for the current camera and display orientation
	private Bitmap applyOrientation(Bitmap bitmap) {
		// A horizontal mirror is postScale(-1, 1) followed by a shift right by the width, so for a
		// 1080-wide bitmap x=0 lands at 1080 and x=1080 at 0. A vertical mirror does the same with
		// the height. Cases that need no change return the input itself, and any other orientation
		// value keeps the identity matrix and yields a plain copy.
		Matrix matrix = new Matrix();
		if (isFrontCamera()) {
			if (displayOrientation == 90) {
				if (flipped) {
					return bitmap;
				}
				matrix.postScale(-1, 1);
				matrix.postTranslate(bitmap.getWidth(), 0);
			} else if (displayOrientation == 0) {
				if (flipped) {
					matrix.postRotate(180, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
				} else {
					matrix.postScale(1, -1);
					matrix.postTranslate(0, bitmap.getHeight());
				}
			} else if (displayOrientation == 180) {
				if (flipped) {
					matrix.postRotate(180, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
				} else {
					matrix.postScale(1, -1);
					matrix.postTranslate(0, bitmap.getHeight());
				}
			} else if (displayOrientation == 270) {
				if (flipped) {
					return bitmap;
				}
				matrix.postScale(-1, 1);
				matrix.postTranslate(bitmap.getWidth(), 0);
			}
		} else {
			if (displayOrientation == 90) {
				matrix.postScale(-1, 1);
				matrix.postTranslate(bitmap.getWidth(), 0);
			} else if (displayOrientation == 0) {
				if (flipped) {
					matrix.postScale(1, -1);
					matrix.postTranslate(0, bitmap.getHeight());
				} else {
					// Turning 180 degrees and then mirroring horizontally adds up to a vertical
					// mirror: (x, y) ends at (x, h - y).
					matrix.postRotate(180, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
					matrix.postScale(-1, 1);
					matrix.postTranslate(bitmap.getWidth(), 0);
				}
			} else if (displayOrientation == 180) {
				matrix.postScale(1, -1);
				matrix.postTranslate(0, bitmap.getHeight());
			} else if (displayOrientation == 270) {
				if (!flipped) {
					return bitmap;
				}
				matrix.postScale(-1, 1);
				matrix.postTranslate(bitmap.getWidth(), 0);
			}
		}
		Paint p = new Paint();
		p.setAntiAlias(true);
		// The copy has the same width and height as the input, so only mirrors and 180-degree
		// turns are applied here, never 90 or 270.
		Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(copy);
		cv.drawBitmap(bitmap, matrix, p);
		cv.save();
		return copy;
	}
	private boolean saveBitmap(Bitmap bitmap, int quality, String filepath) {
		// Adding 0.00 makes the division floating point, so 1080/1920 gives 0.5625 rather than 0.
		double ratio = bitmap.getWidth() / (bitmap.getHeight() + 0.00);
		double scaleRatio = captureSettings.width / (captureSettings.height + 0.00);
		Bitmap scaledBitmap = null;
		// Example: a 1080x1920 bitmap and a 720x1280 target both give 0.5625, so the zoom path is
		// taken; differing ratios use getScaleBitmap.
		if (scaleRatio != ratio) {
			scaledBitmap = BitmapUtils.getScaleBitmap(bitmap, captureSettings.width, captureSettings.height);
		} else {
			scaledBitmap = BitmapUtils.getZoomBitmap(bitmap, captureSettings.width, captureSettings.height);
		}
		try {
			if(scaledBitmap!=null){
				BitmapUtils.saveBitmapToFile(scaledBitmap, quality, filepath);
				scaledBitmap.recycle();
			}else{
				BitmapUtils.saveBitmapToFile(bitmap, quality, filepath);
			}
			// Both the input and any scaled copy are recycled on success. On an exception false is
			// returned and the input is not recycled.
			bitmap.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * busy stays set until onFrameAvailable sees the next frame, so calls before then are ignored;
	 * a failed rebuild clears it.
	 */
	public void rebuildPreview() {
		if (!busy) {
			busy = true;
			try {
				if (camera != null) {
					// Parameters such as preview size can only change while the preview is
					// stopped, hence stop, reconfigure, then start.
					camera.stopPreview();
					previewing = false;
					initCameraParameters();
					restartPreview();
					camera.startPreview();
					previewing = true;
					onPreviewStarted();
				}
			} catch (Exception e) {
				busy = false;
			}
		}
	}
	/**
	 * Same steps as rebuildPreview, sharing its busy guard.
	 */
	public void rebuildPreviewCopy() {
		if (!busy) {
			busy = true;
			try {
				if (camera != null) {
					camera.stopPreview();
					previewing = false;
					initCameraParameters();
					restartPreview();
					camera.startPreview();
					previewing = true;
					onPreviewStarted();
				}
			} catch (Exception e) {
				busy = false;
			}
		}
	}
	/**
	 * True from the camera stop in reconfigurePreview until resumeTask restarts the preview.
	 */
	protected boolean switching = false;
	@Override
	public void reconfigurePreview() {
		if (!busy && !encoder.isRecording() && !encoder.isPaused()) {
			pausing = true;
			busy = true;
			try {
				if (camera != null) {
					switching = true;
					camera.stopPreview();
					onPreviewStopped();
					previewing = false;
					refreshLayout();
					restartPreview();
					handler.removeCallbacks(resumeTask);
					handler.postDelayed(resumeTask, 500);
				}
			} catch (Exception e) {
				busy = false;
				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean switchCamera() {
		if (!busy) {
			busy = true;
			if (camera != null) {
				beforeCameraRelease();
				camera.setPreviewCallback(null);
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
				previewing = false;
				try {
					camera.setPreviewTexture(null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.release();
				camera = null;
			}
			cameraId = (cameraId + 1) % getCameraCount();
			try {
				// On older platforms the no-argument open is used, so cameraId has no effect
				// there.
				if (CoreUtils.hasFroyo()) {
					camera = Camera.open(cameraId);
				} else {
					camera = Camera.open();
				}
				if (camera == null) {
					return false;
				}
				if (zoomController != null)
					zoomController.setMainCamera(camera);
				initCameraParameters();
				encoder.setConfig(getEncoderConfig());
				configurePreview();
				if (zoomController != null)
					zoomController.initializeZoom();
				PreviewSize size = getPreviewSize();
					renderer.setCameraSize(size.getCameraSize());
				// This path takes the orientation from getCameraOrientation, unlike the other
				// start paths, which use getDisplayRotation.
				displayOrientation = getCameraOrientation();
				camera.setDisplayOrientation(displayOrientation);
				try {
					ensurePreviewBuffer();
					camera.addCallbackBuffer(previewBuffer);
					camera.setPreviewCallbackWithBuffer(this);
					// The new camera draws into the renderer's existing SurfaceTexture.
					camera.setPreviewTexture(renderer.getSurfaceTexture());
				} catch (IOException e) {
					e.printStackTrace();
				}
					renderer.setFrameAvailable(true);
				camera.startPreview();
				previewing = true;
				onPreviewStarted();
				// postStartTask runs one second after the switch, whereas the first start posts it
				// without delay.
				mainHandler.postDelayed(postStartTask, 1000);
				// Flash is a setting of the released camera instance, so it is reapplied on the
				// new one.
				if (flashOn) {
					restoreFlash();
				}
				return true;
			} catch (Exception e) {
				busy = false;
				return false;
			}
		}
		return false;
	}
	@Override
	protected void refreshEffects(boolean checkIfBusy) {
			if (renderer != null) {
				int[] effects = null;
				if (RecorderManager.isBeautifyEnabled() && !RecorderManager.frameCallbackEnabled)
					effects = new int[] { renderer.getFilterId(), 65538 };
				else
					effects = new int[] { renderer.getFilterId() };
				renderer.setFilters(effects);
		}
	}
	/**
	 * Raw NV21 frames are forwarded only when a frame callback is enabled and set, and a buffer of
	 * the wrong length is reported as (null, 0, 0). With the callback off the buffer is not
	 * requeued, so no further raw frames arrive until a start path queues it again.
	 */
	public void onPreviewFrame(byte[] buffer, Camera camera) {
		if (this.camera != null && RecorderManager.frameCallbackEnabled && RecorderManager.getFrameCallback() != null) {
			PreviewSize size = getPreviewSize();
			if (buffer != null && buffer.length == this.previewBuffer.length) {
				RecorderManager.getFrameCallback().onPreviewFrame(buffer, size.getPreviewWidth(), size.getPreviewHeight());
			} else {
				RecorderManager.getFrameCallback().onPreviewFrame(null, 0, 0);
			}
			// hand the buffer back to the camera for the next frame
			this.camera.addCallbackBuffer(this.previewBuffer);
		}
	}
	public void resumeRenderer() {
		if (renderer != null)
			renderer.resume();

	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
}
