/*
 * Shows how an app gets a camera preview. It prepares RecorderManager inside an Activity's
 * container with a listener. The GL surface is then created and sized, and the main looper is
 * idled so the camera opens. Finally it reads back the chosen sizes and releases the recorder.
 */
package com.rd.recorder;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.rd.recorder.api.RecorderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * What an app does to show the camera preview; Robolectric has no camera and no GL thread, so this
 * declares the camera and plays the GL thread's part.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
	@Test
	public void showPreview() throws Exception {
		// Robolectric lists no cameras, so one back camera at 90 degrees is declared before
		// prepare.
		RecorderTestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		// The listener only prints, so info and error codes appear in the output.
		RecorderManager.prepare(container, new RecorderConfig(), new RecorderManager.IRecorderListener() {
			@Override
			public void onInfo(int code, String msg) {
				System.out.println("info " + code + ": " + msg);
			}

			@Override
			public void onError(int code, RecorderStateException e) {
				System.out.println("error " + code + ": " + e.getMessage());
			}
		});
		GL2Renderer renderer = RecorderTestSupport.renderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		// The camera opens from the main looper once the surface has a size.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		PreviewSize size = RecorderManager.getRecorderConfig().getPreviewSize();
		System.out.println("preview size " + size.getPreviewWidth() + "x" + size.getPreviewHeight());
		System.out.println("output size " + Arrays.toString(RecorderManager.getOutputSize()));
		// The recorder is static, so release frees the camera before other tests run.
		RecorderManager.release();
	}
}
