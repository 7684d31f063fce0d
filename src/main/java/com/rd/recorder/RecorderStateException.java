package com.rd.recorder;

/**
 * Codes: -1 the camera could not be opened, -2 the preview could not start.
 */
public class RecorderStateException extends Exception {
	private int code;

	/**
	 * The listener receives this code through getCode.
	 */
	public RecorderStateException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
