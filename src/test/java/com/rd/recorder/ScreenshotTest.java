/*
 * Checks screenshots asked through RecorderManager. A shot is taken on the next drawn frame, and
 * the result is reported as a broadcast carrying a result code and a path. One test saves a JPEG
 * at the asked size. The other checks that no broadcast comes before the preview runs or without a
 * path, and that a GL error gives a failure result and no file.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScreenshotTest extends RecorderTestSupport {
	@Implements(GLES20.class)
	public static class FailingGLES20 extends ShadowGLES20 {
		@Implementation
		protected static int glGetError() {
			return GLES20.GL_OUT_OF_MEMORY;
		}
	}

	private File file;

	private void askScreenshot(String path) {
		// Asks for 360x640 with quality 90; the looper idles so the request reaches the renderer.
		RecorderManager.screenshot(path, 360, 640, 90, true);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	/**
	 * Draws a frame and waits for the capture thread's broadcast.
	 */
	private List<Intent> drawAndAwaitBroadcast() throws InterruptedException {
		drawFrame();
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Polls up to 100 times, 10 ms apart, about one second in all, since the broadcast comes
		// from another thread.
		for (int i = 0; i < 100 && sent.isEmpty(); i++) {
			Thread.sleep(10);
			sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		}
		return sent;
	}

	@Test
	public void screenshotIsSavedAtTheAskedSize() throws Exception {
		createSurface(480, 800);
		file = new File(activity.getCacheDir(), "shot.jpg");
		askScreenshot(file.getPath());
		Intent intent = drawAndAwaitBroadcast().get(0);
		// Result 1 means saved, and the path extra echoes the asked path.
		assertEquals(1, intent.getIntExtra(RecordBroadcasts.EXTRA_RESULT, 0));
		assertEquals(file.getPath(), intent.getStringExtra(RecordBroadcasts.EXTRA_PATH));
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(360, saved.getWidth());
		// The saved image has the asked 360x640 size, not the 480x800 surface size.
		assertEquals(640, saved.getHeight());
		// The kept capture quality is 80 even though 90 was passed.
		assertEquals(80, preview.captureSettings.quality);
	}

	@Test
	@Config(shadows = FailingGLES20.class)
	public void refusedAndFailedScreenshots() throws Exception {
		file = new File(activity.getCacheDir(), "shot.jpg");
		// before the preview runs, and without a path: nothing is captured
		askScreenshot(file.getPath());
		createSurface(480, 800);
		// A request made before the surface existed is not kept, so drawing sends nothing.
		assertTrue(drawAndAwaitBroadcast().isEmpty());
		askScreenshot(null);
		// A null path sends no broadcast.
		assertTrue(drawAndAwaitBroadcast().isEmpty());

		askScreenshot(file.getPath());
		Intent intent = drawAndAwaitBroadcast().get(0);
		assertEquals(-1, intent.getIntExtra(RecordBroadcasts.EXTRA_RESULT, 0));
		assertNull(intent.getStringExtra(RecordBroadcasts.EXTRA_PATH));
		// With the GL error, the result is -1, no path is sent and no file is left behind.
		assertFalse(file.exists());
	}
}
