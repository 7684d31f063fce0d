package com.rd.recorder;

import android.content.Intent;

/**
 * The broadcast that tells the app a screenshot's result: 1 saved at the path, -1 failed.
 */
public class RecordBroadcasts {
	public static final String ACTION_CAPTURE = "com.rd.recorder.action.CAPTURE";
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_PATH = "path";

	/**
	 * The path is sent with both results.
	 */
	static Intent createCaptureIntent(int result, String path) {
		return new Intent(ACTION_CAPTURE).putExtra(EXTRA_RESULT, result).putExtra(EXTRA_PATH, path);
	}
}
