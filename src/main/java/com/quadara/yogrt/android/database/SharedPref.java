/*
 * Keeps app settings as strings, string sets and a logging flag in one named SharedPreferences
 * file, looked up again from the given Context on every call. Changes go through commit, so each
 * write blocks until it is stored. String writes and removals open the file with
 * MODE_MULTI_PROCESS, while string reads and both string-set methods use MODE_PRIVATE.
 */
package com.quadara.yogrt.android.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Set;

public class SharedPref {
	public static final String EMPTY = "";
	private static final String PREFERENCE_NAME = "yogrt-sharepref";
	public static final String YOGRT_FBUSERNAME = "fbUserName";

	public static final String PREF_KEY_LAST_LONGITUDE = "pref_last_longitude";

	public static final String PREF_KEY_LAST_LATITUDE = "pref_last_latitude";

	/**
	 * A key that is missing comes back as the empty string, not null.
	 */
	public static String read(String key, Context context) {
		return read(key, context, EMPTY);
	}

	public static void remove(String key, Context context) {
		final SharedPreferences preferences = context
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public static String read(String key, Context context, String defaultValue) {
		final SharedPreferences preferences = context
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		return preferences.getString(key, defaultValue);

	}

	public static void write(String key, String value, Context context) {
		final SharedPreferences preferences = context
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * The annotation only quiets lint for API 11 calls and adds no runtime version check. It
	 * returns the commit result, so false means the set was not saved.
	 */
	@TargetApi(11)
	public static boolean putStringSet(Context context, String key,
			Set<String> value) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet(key, value);
		return editor.commit();
	}
	
	@TargetApi(11)
	public static Set<String> getStringSet(Context context, String key) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns null when the key is absent, so callers must check for it.
		return preferences.getStringSet(key, null);
	}

	@TargetApi(11)
	public static Set<String> getStringSet(Context context, String key,
			Set<String> defValues) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return preferences.getStringSet(key, defValues);
	}

	public static void setDeveloperLogger(Context context, boolean enable) {
		// The boolean is stored as the text "true" or "false" through string concatenation.
		write("developer_logger", enable + "", context);
	}

	public static String getDeveloperLogger(Context context) {
		// A key that was never written reads as "true", while an empty stored value becomes
		// "false". For example, after remove("developer_logger") this returns "true".
		String value = read("developer_logger", context, "true");
		if (TextUtils.isEmpty(value))
			value = "false";
		return value;
	}

}
