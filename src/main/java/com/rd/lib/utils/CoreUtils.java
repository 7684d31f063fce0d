package com.rd.lib.utils;

import android.os.Build;

public class CoreUtils {
	/**
	 * True on Android 2.2 (Froyo) and later.
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
