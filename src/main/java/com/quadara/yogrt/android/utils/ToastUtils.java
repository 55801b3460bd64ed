package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * A short toast; nothing when the screen is already gone (null context).
	 */
	public static void show(Context context, String text) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
