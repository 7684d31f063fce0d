/*
 * Exposes the recorder as static calls around one CameraPreview. prepare keeps the listener,
 * copies the app's config into the library's own, adds a preview that fills the container and
 * starts it. The other calls forward to that preview or to its encoder and zoom controller, so
 * they need prepare to have run and release not yet. The config copy, the listener and the
 * callbacks are static state that the preview reads back through the package-level getters.
 */
package com.rd.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rd.recorder.api.RecorderConfig;

import java.io.IOException;
import java.util.List;

/**
 * The library's start: puts a camera preview into the app's layout and hands the app's calls on to
 * it. Info codes: 1 the preview runs, 2 the recording reached its time limit and stopped.
 */
public class RecorderManager {
	public interface IRecorderListener {
		void onInfo(int code, String msg);

		void onError(int code, RecorderStateException e);
	}

	public interface IFrameCallback {
		/**
		 * Gets preview frames as NV21 bytes with their width and height.
		 */
		void onPreviewFrame(byte[] nv21, int width, int height);
	}

	static final String TAG = "RecorderManager";
	static boolean frameCallbackEnabled = false;
	/**
	 * Made once and reused, so the preview size chosen into it survives later setConfig calls.
	 */
	private static RecorderConfigImpl config;
	private static IRecorderListener listener;
	private static IFrameCallback frameCallback;
	static CameraPreview preview;
	private static boolean beautifyEnabled = false;
	private static boolean timeLimitNotified = false;

	public static void prepare(FrameLayout container, RecorderConfig config, IRecorderListener listener) {
		RecorderManager.listener = listener;
		setConfig(config);
		preview = new CameraPreview(container.getContext());
		container.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		preview.prepareView();
	}

	public static void onResume() {
		preview.restoreView();
	}

	public static void onPause() {
		preview.stop();
	}

	public static void release() {
		// The preview releases its camera and handler queue before leaving the layout; later
		// forwarding calls need a new prepare.
		preview.release();
		((ViewGroup) preview.getParent()).removeView(preview);
		preview = null;
	}

	public static void setConfig(RecorderConfig recorderConfig) {
		if (config == null) {
			config = new RecorderConfigImpl();
		}
		// copyFrom leaves the chosen preview size as it is; a running preview then reconfigures
		// for the new settings.
		config.copyFrom(recorderConfig);
		if (preview != null) {
			preview.reconfigurePreview();
		}
	}

	static RecorderConfigImpl getRecorderConfig() {
		return config;
	}

	public static List<String> addFilter(int id, boolean clear) {
		return preview.addFilter(id, clear);
	}

	public static List<String> getFilters() {
		return preview.getFilters();
	}

	public static void setFilter(String filter) {
		preview.setFilter(filter);
	}

	public static void setFilter(String filter, String filter2, double factor) {
		preview.applyEffect(filter, filter2, factor);
	}

	public static void setBeautify(boolean enable) {
		beautifyEnabled = enable;
		preview.refreshEffects(false);
	}

	static boolean isBeautifyEnabled() {
		return beautifyEnabled;
	}

	public static boolean switchCamera() {
		return preview.switchCamera();
	}

	public static void setFlash(boolean on) {
		preview.setFlash(on);
	}

	public static void setZoom(float ratio) {
		// Ratio 0 to 1 of the camera's max zoom; nothing happens while the zoom controller has no
		// camera.
		preview.zoomController.setZoom(ratio);
	}

	public static void setCustomData(ICustomData customData) {
		preview.setCustomData(customData);
	}

	public static int[] getOutputSize() {
		return preview.getOutputSize();
	}

	public static void screenshot(String path, int width, int height, int quality, boolean notify) {
		// Only queues the request; the capture itself runs later on the main thread.
		preview.capture(path, width, height, quality, notify);
	}

	public static void startRecord(String path) throws IOException {
		// The encoder's size is the one last given by the preview; this throws when the codec or
		// the muxer cannot be made.
		preview.encoder.start(path);
	}

	public static void pauseRecord() {
		preview.encoder.pause();
	}

	public static void resumeRecord() {
		preview.encoder.resume();
	}

	public static void stopRecord() {
		// Goes through the preview, which stops the encoder and frees its codec, muxer and EGL
		// surface.
		preview.releaseRecorder();
	}

	public static void setFrameCallback(IFrameCallback callback) {
		frameCallback = callback;
		frameCallbackEnabled = callback != null;
		if (preview != null) {
			preview.refreshEffects(false);
			if (frameCallbackEnabled) {
				// the camera's buffer is queued again when the preview restarts
				preview.reconfigurePreview();
			}
		}
	}

	static IFrameCallback getFrameCallback() {
		return frameCallback;
	}

	static void notifyInfo(int code, String msg) {
		if (listener != null) {
			listener.onInfo(code, msg);
		}
	}

	static void notifyError(Context context, int code, RecorderStateException e) {
		if (listener != null) {
			// The listener gets the exception's own code, such as -1 when the camera cannot be
			// opened.
			listener.onError(e.getCode(), e);
		}
	}

	static void onWithinTimeLimit() {
		// Clears the latch so a later over-limit check notifies again.
		timeLimitNotified = false;
	}

	// once a recording is past its limit: stops it on the main thread and tells the listener
	static void onTimeLimitExceeded() {
		if (!timeLimitNotified) {
			// Only the first over-limit call after a clear posts the stop.
			timeLimitNotified = true;
			// Posted to the main looper, so the stop and the info call run there, not on the
			// caller's thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					stopRecord();
					notifyInfo(2, "录制时长已到");
				}
			});
		}
	}
}
