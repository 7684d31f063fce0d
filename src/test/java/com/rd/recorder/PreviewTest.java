/*
 * Covers the camera preview's life: opening on a new surface, release on pause, reopening on
 * resume, and failure to start. It also covers the controls that act on the open camera, such as
 * switching, flash, zoom, new sizes and raw frames. The main looper is idled after each step,
 * because camera work is posted to it. A switch only succeeds once a frame has been drawn since
 * the last one.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Surface;

import com.rd.recorder.api.RecorderConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The preview's start and stop, then the camera controls.
 */
public class PreviewTest extends RecorderTestSupport {
	/**
	 * Raw frames collected as "length WxH", or "null WxH" when no data reached the callback.
	 */
	private final List<String> frames = new ArrayList<String>();
	/**
	 * Records each raw frame the preview hands back, so tests can compare sizes.
	 */
	private final RecorderManager.IFrameCallback callback = (nv21, width, height) -> frames.add((nv21 == null ? "null" : nv21.length) + " " + width + "x" + height);

	/**
	 * A first drawn frame is needed as well as the surface, or switchCamera reports busy.
	 */
	private void startPreview() {
		createSurface(720, 1280);
		drawFrame();
	}

	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		static FailingCamera failed;

		@Implementation
		protected void startPreview() {
			failed = this;
			throw new RuntimeException("no preview");
		}
	}

	@Test
	public void previewStartsStopsAndStartsAgain() {
		createSurface(720, 1280);
		Camera camera = preview.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
		// Opening the preview reports info code 1 once and queues one callback buffer.
		assertEquals(Collections.singletonList(1), infos);

		RecorderManager.onPause();
		ShadowLooper.idleMainLooper();
		// Pausing releases the camera once the main looper runs.
		assertTrue(shadowOf(camera).isReleased());

		RecorderManager.onResume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		createSurface(720, 1280);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		// After resume, a new surface opens a new camera and reports code 1 a second time.
		assertEquals(Arrays.asList(1, 1), infos);

		camera = preview.camera;
		RecorderManager.release();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void startAfterPauseOpensNoCamera() {
		// Only onSurfaceCreated runs, so the camera open is still pending when the pause comes,
		// and it never happens.
		renderer.onSurfaceCreated(null, null);
		RecorderManager.onPause();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(preview.camera);
		assertTrue(infos.isEmpty());
	}

	@Test
	@Config(shadows = FailingCamera.class)
	public void previewThatCannotStartReportsMinusTwo() {
		createSurface(720, 1280);
		// A preview that fails to start reports error -2, releases its camera and is not marked as
		// previewing.
		assertEquals(Collections.singletonList(-2), errors);
		assertTrue(FailingCamera.failed.isReleased());
		assertFalse(preview.previewing);
	}

	@Test
	public void switchGoesFrontAndBack() {
		startPreview();
		Camera back = preview.camera;
		assertTrue(RecorderManager.switchCamera());
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, preview.cameraId);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		// The front camera, id 1, turns the renderer's flip on, and going back to id 0 turns it
		// off.
		assertTrue(renderer.flipped);
		// The frame frees switching again before the second switch.
		drawFrame();
		assertTrue(RecorderManager.switchCamera());
		assertEquals(0, preview.cameraId);
		assertFalse(renderer.flipped);
	}

	@Test
	public void flashAndZoom() {
		startPreview();
		RecorderManager.setFlash(true);
		assertEquals("torch", preview.camera.getParameters().getFlashMode());
		RecorderManager.setFlash(false);
		assertEquals("off", preview.camera.getParameters().getFlashMode());

		Camera.Parameters params = preview.camera.getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", 10);
		RecorderManager.setZoom(0.5f);
		// Zoom 0.5 of a max-zoom of 10 sets zoom 5.
		assertEquals(5, preview.camera.getParameters().getZoom());
		// a new camera starts at zoom 0
		RecorderManager.switchCamera();
		params = preview.camera.getParameters();
		params.set("zoom-supported", "true");
		params.set("zoom", 3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Zoom 3 is written into the new camera's parameters, yet it reads 0 once the looper has
		// run.
		assertEquals(0, preview.camera.getParameters().getZoom());
	}

	@Test
	public void newAskedSizeRestartsPreview() {
		startPreview();
		// The default 640x480 preview comes out as 480x640 for the portrait surface.
		assertArrayEquals(new int[] { 480, 640 }, RecorderManager.getOutputSize());
		RecorderManager.setConfig(new RecorderConfig().setCameraParams(new CameraParams(320, 240)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(320, preview.camera.getParameters().getPreviewSize().width);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		// Asking for 320x240 restarts the preview at that size, and the output becomes 240x320.
		assertArrayEquals(new int[] { 240, 320 }, RecorderManager.getOutputSize());
		// raw frames of the new size still reach the callback
		RecorderManager.setFrameCallback(callback);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// 320*240*3/2 = 115200 bytes, one NV21 frame at the new size.
		shadowOf(preview.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertEquals(Arrays.asList("115200 320x240"), frames);
	}

	@Test
	public void failedRebuildsAndSwitchesLeaveSwitchingFree() {
		startPreview();
		// a camera without preview sizes throws while its preview is set up
		Camera.Parameters back = preview.camera.getParameters();
		String sizes = back.get("preview-size-values");
		back.remove("preview-size-values");
		try {
			preview.rebuildPreview();
			RecorderManager.setConfig(new RecorderConfig());
			assertTrue(RecorderManager.switchCamera());
			drawFrame();
			// The one switch that fails here returns false, and the next one still returns true,
			// so no failure leaves switching blocked.
			assertFalse(RecorderManager.switchCamera());
			assertTrue(RecorderManager.switchCamera());
		} finally {
			// The sizes are put back, so the camera's parameters end as they were found.
			back.set("preview-size-values", sizes);
		}
	}

	@Test
	public void rawFramesWhileEnabled() {
		startPreview();
		RecorderManager.setFrameCallback(callback);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Setting a frame callback adds a second callback buffer.
		assertEquals(2, shadowOf(preview.camera).getAddedCallbackBuffers().size());
		shadowOf(preview.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		RecorderManager.setFrameCallback(null);
		shadowOf(preview.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// 640*480*3/2 = 460800, and the frame that arrives after the callback is cleared is not
		// recorded.
		assertEquals(Arrays.asList("460800 640x480"), frames);
	}

	@Test
	public void controlBranches() {
		createSurface(720, 1280);
		// busy until the first frame arrives
		assertFalse(RecorderManager.switchCamera());
		drawFrame();
		RecorderManager.setFlash(true);
		assertTrue(RecorderManager.switchCamera());
		// The torch setting carries over to the camera opened by the switch.
		assertEquals("torch", preview.camera.getParameters().getFlashMode());

		RecorderManager.setFrameCallback(callback);
		shadowOf(preview.camera).invokePreviewCallback(new byte[10]);
		// A 10-byte buffer is too short for a frame, so the callback gets null data and a size of
		// 0x0.
		assertEquals(Arrays.asList("null 0x0"), frames);

		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// With the display turned 90 degrees, the output size is no longer swapped: 640x480.
		assertArrayEquals(new int[] { 640, 480 }, RecorderManager.getOutputSize());
	}
}
