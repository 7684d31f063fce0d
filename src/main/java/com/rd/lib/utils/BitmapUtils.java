package com.rd.lib.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	/**
	 * Resizes a picture of the same aspect; null when it already has that size.
	 */
	public static Bitmap getZoomBitmap(Bitmap bmp, int width, int height) {
		if (bmp.getWidth() == width && bmp.getHeight() == height) {
			return null;
		}
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * Crops the centre to the width:height aspect, then resizes; null when the picture already has
	 * that size.
	 */
	public static Bitmap getScaleBitmap(Bitmap bmp, int width, int height) {
		if (bmp.getWidth() == width && bmp.getHeight() == height) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// Compares the aspects by cross-multiplying: a wider picture loses width, otherwise
		// height. E.g. 1920x1080 to 500x500 keeps 1080x1080, cropped from x 420.
		if (w * height > h * width) {
			w = h * width / height;
		} else {
			h = w * height / width;
		}
		Bitmap crop = Bitmap.createBitmap(bmp, (bmp.getWidth() - w) / 2, (bmp.getHeight() - h) / 2, w, h);
		return Bitmap.createScaledBitmap(crop, width, height, true);
	}

	/**
	 * Writes JPEG whatever the path's extension; quality runs 0 to 100. The stream closes even
	 * when compress throws.
	 */
	public static void saveBitmapToFile(Bitmap bmp, int quality, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
	}
}
