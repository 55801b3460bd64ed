package com.quadara.yogrt.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.quadara.yogrt.android.YogrtSdk2;

/**
 * The device's last known location, for tagging posts.
 */
public class LocationUtil {
	private static final LocationUtil INSTANCE = new LocationUtil();

	public static LocationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The newest last-known fix among the enabled providers; null without a location permission,
	 * before YogrtSdk2.init, or when no provider has one.
	 */
	public Location getLastLocation() {
		Context context = YogrtSdk2.getInstance().getApplicationContext();
		if (context == null || (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	private static boolean granted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
