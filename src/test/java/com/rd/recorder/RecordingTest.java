/*
 * Drives recording through RecorderManager over a running preview: start, pause, resume and stop,
 * a time limit that ends recording, and config changes refused mid-recording. Encoder frames are
 * fed by hand with a request that counts how often it is drawn.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rd.recorder.api.RecorderConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class RecordingTest extends RecorderTestSupport {
	private int drawn;
	/**
	 * Each frame the encoder draws bumps the counter, so pauses show up as missing counts.
	 */
	private final CaptureRequest counting = new CaptureRequest(request -> drawn++);

	/**
	 * The preview is running with a first frame drawn before recording starts, and the file goes
	 * into the app's cache dir.
	 */
	private String startRecording() throws Exception {
		createSurface(720, 1280);
		drawFrame();
		String path = new File(activity.getCacheDir(), "video.mp4").getPath();
		RecorderManager.startRecord(path);
		return path;
	}

	@Test
	public void recordPauseResumeStop() throws Exception {
		String path = startRecording();
		drawFrame();
		preview.encoder.onFrame(1, counting);
		RecorderManager.pauseRecord();
		preview.encoder.onFrame(2, counting);
		// Frame 2 arrives while paused and is not drawn.
		assertEquals(1, drawn);
		RecorderManager.resumeRecord();
		preview.encoder.onFrame(3, counting);
		assertEquals(2, drawn);
		RecorderManager.stopRecord();
		assertFalse(preview.encoder.isRecording());
		assertTrue(new File(path).exists());
		// Stopping leaves the file on disk and the camera still previewing.
		assertTrue(shadowOf(preview.camera).isPreviewing());
	}

	@Test
	@Config(instrumentedPackages = "com.rd.recorder")
	public void timeLimitStopsRecordingOnce() throws Exception {
		startRecording();
		drawFrame();
		// Idling 31 seconds passes the time limit, after which frames are no longer drawn.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		preview.encoder.onFrame(1, counting);
		preview.encoder.onFrame(2, counting);
		assertEquals(0, drawn);
		ShadowLooper.idleMainLooper();
		assertFalse(preview.encoder.isRecording());
		// The stop lands on the next looper turn and reports code 2 once, after the preview's code
		// 1.
		assertEquals(Arrays.asList(1, 2), infos);
	}

	@Test
	public void noReconfigurationWhileRecording() throws Exception {
		startRecording();
		RecorderManager.setConfig(new RecorderConfig().setCameraParams(new CameraParams(320, 240)));
		RecorderManager.pauseRecord();
		RecorderManager.setConfig(new RecorderConfig().setCameraParams(new CameraParams(320, 240)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Both configs, one while recording and one while paused, are ignored, so the width stays
		// 640.
		assertEquals(640, preview.getPreviewSize().getPreviewWidth());
		RecorderManager.onPause();
		// Pausing the recorder also ends an active recording.
		assertFalse(preview.encoder.isRecording());
	}
}
