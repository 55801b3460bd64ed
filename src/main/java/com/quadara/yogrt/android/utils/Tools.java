/*
 * Static helpers for the SDK: a cached screen size in portrait order, Android version and
 * manufacturer checks, short toasts, and thousands-grouped coin text. It also keeps a per-user
 * list of purchases as a JSON array in shared preferences, and the preferences file is named from
 * the uid of the YogrtSdk2 access token.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Tools {
	private static Tools mInstance;
	private static Point sDisplaySize;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static Tools getInstance() {
		if (mInstance == null) {
			mInstance = new Tools();
		}
		return mInstance;
	}

	/**
	 * Computed once from the first context and ignored for later contexts. x is always the shorter
	 * side and y the longer, so a 1920x1080 landscape reading is stored as 1080x1920.
	 */
	public static Point getDisplaySize(final Context mContext) {
		if (sDisplaySize == null) {
			sDisplaySize = new Point();

			final DisplayMetrics metrics = mContext.getResources()
					.getDisplayMetrics();

			if (metrics.widthPixels < metrics.heightPixels) {
				sDisplaySize.x = metrics.widthPixels;
				sDisplaySize.y = metrics.heightPixels;
			} else {
				sDisplaySize.x = metrics.heightPixels;
				sDisplaySize.y = metrics.widthPixels;
			}
		}

		return sDisplaySize;
	}

	public static boolean isBrokenSamsungDevice() {
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
				Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	/**
	 * A null context is ignored here, while the String overload has no such check.
	 */
	public static void showToast(Context context, int resId) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rounds to a whole number and groups thousands with the default locale's separator, so
	 * "1234567.6" becomes 1,234,568. Non-numeric text throws NumberFormatException.
	 */
	public static String getDecimalCoins(String coins) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###");
		return decimalFormat.format(Double.parseDouble(coins));

	}

	public static void setSPPurchase(Context context, Purchase purchase) {

		if (purchase == null || TextUtils.isEmpty(purchase.getOrderId())) {
			return;
		}
		if (context == null)
			return;

		// Reads the stored list, appends the new purchase and writes the whole list back. Each
		// user's uid selects a separate preferences file.
		List<Purchase> purchaseList = new ArrayList<>();
		SharedPreferences sp = context.getSharedPreferences("google_play"
				+ YogrtSdk2.getInstance().getAccessToken().getUid(), 0);
		String existingPurchaseText = sp.getString("googlePlayOrder", null);
		if (existingPurchaseText != null) {
			Gson gson = new Gson();
			JsonArray jsonArray = new JsonParser().parse(existingPurchaseText)
					.getAsJsonArray();
			for (JsonElement json : jsonArray) {
				purchaseList.add(gson.fromJson(json, Purchase.class));
			}
		}
		purchaseList.add(purchase);

		Log.e("tubing", "setSPPurchase: succes");
		String listString = new Gson().toJson(purchaseList);
		SharedPreferences.Editor purchaseEditor = sp.edit();
		purchaseEditor.putString("googlePlayOrder", listString);
		// apply() commits to memory at once and writes to disk in the background.
		purchaseEditor.apply();

	}
}
