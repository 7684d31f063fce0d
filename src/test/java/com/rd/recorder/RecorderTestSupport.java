package com.rd.recorder;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.rd.recorder.api.RecorderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Prepares the recorder in an Activity, with a back camera at 90 degrees and a front one at 270;
 * the tests play the GL thread that Robolectric lacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestSupport {
	final List<Integer> infos = new ArrayList<Integer>();
	final List<Integer> errors = new ArrayList<Integer>();
	Activity activity;
	CameraPreview preview;
	GL2Renderer renderer;

	@Before
	public void prepareRecorder() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		RecorderManager.prepare(container, new RecorderConfig(), new RecorderManager.IRecorderListener() {
			@Override
			public void onInfo(int code, String msg) {
				infos.add(code);
			}

			@Override
			public void onError(int code, RecorderStateException e) {
				errors.add(code);
			}
		});
		// Read after prepare, which creates the preview.
		preview = RecorderManager.preview;
		renderer = renderer();
	}

	@After
	public void releaseRecorder() {
		// the manager is static: what a test set must not reach the next one
		if (RecorderManager.preview != null) {
			RecorderManager.setBeautify(false);
			RecorderManager.release();
		}
		// Cleared outside the check, so it is reset even when no preview exists.
		RecorderManager.setFrameCallback(null);
	}

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		// Registers the camera with the shadow so that Camera can open it and report its info.
		ShadowCamera.addCameraInfo(id, info);
	}

	static GL2Renderer renderer() throws Exception {
		// Read by reflection, with access forced.
		Field field = CameraPreview.class.getDeclaredField("renderer");
		field.setAccessible(true);
		return (GL2Renderer) field.get(RecorderManager.preview);
	}

	// the GL thread makes its surface, then the camera opens
	void createSurface(int width, int height) {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		// Idling lets the camera open posted to the main looper run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	// a camera frame arrives and the GL thread draws it
	void drawFrame() {
		// The frame is signalled first so that the draw has a new frame to take.
		preview.onFrameAvailable(renderer.getSurfaceTexture());
		renderer.onDrawFrame(null);
	}
}
