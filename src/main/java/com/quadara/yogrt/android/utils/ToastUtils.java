/*
 * Shows the given text briefly on screen as a short Android toast, using the caller's context.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * A short toast.
	 */
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
