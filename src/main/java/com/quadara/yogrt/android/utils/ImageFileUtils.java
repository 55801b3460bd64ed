package com.quadara.yogrt.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageFileUtils {

	/**
	 * Decodes the image file; null when it is missing or not an image.
	 */
	public static Bitmap getBitmap(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
