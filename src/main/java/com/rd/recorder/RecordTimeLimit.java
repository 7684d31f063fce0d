/*
 * Keeps one shared static recording time limit, 30 seconds by default; checkLimit() compares
 * elapsed time since start() and notifies RecorderManager, returning 1 within the limit or 0 once
 * over it.
 */
package com.rd.recorder;

class RecordTimeLimit {
	private static long startTime = 0;
	private static int limit = 30 * 1000;
	static void start() {
		startTime = System.currentTimeMillis();
	}
	static int getLimit() {
		return limit;
	}
	static int checkLimit() {
			if (System.currentTimeMillis() - startTime < limit) {
				RecorderManager.onWithinTimeLimit();
				return 1;
			} else {
				RecorderManager.onTimeLimitExceeded();
				return 0;
			}
	}
	static void setLimit(int plimit) {
		limit = plimit;
	}
}
