package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quadara.yogrt.android.YogrtSdk2;

/**
 * The SDK's build facts: its version and the Yogrt server it talks to.
 */
public class Build {
	/**
	 * The SDK version 3.0.3.6 as a number, sent with every request.
	 */
	private static final int VERSION = 3036;

	public static int getVersion() {
		return VERSION;
	}

	/**
	 * The server's base URL: the application meta-data "yogrt_server_url" of the app that runs
	 * the SDK (read through the context YogrtSdk2.init keeps); null when it is not set.
	 */
	public static String getHttpServer() {
		Context context = YogrtSdk2.getInstance().getApplicationContext();
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData != null ? info.metaData.getString("yogrt_server_url") : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
