package com.quadara.yogrt.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageFileUtils {

	/**
	 * Decodes the image file; null when it can't be read as an image.
	 */
	public static Bitmap getBitmap(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
