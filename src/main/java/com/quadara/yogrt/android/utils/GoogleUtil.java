package com.quadara.yogrt.android.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Whether Google Play services, which Google billing needs, can be used on this device.
 */
public class GoogleUtil {
	private static final GoogleUtil INSTANCE = new GoogleUtil();

	public static GoogleUtil getInstance() {
		return INSTANCE;
	}

	public boolean isServiceAvailable(Context context) {
		return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
				== ConnectionResult.SUCCESS;
	}
}
