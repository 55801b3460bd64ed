/*
 * Keeps string settings in one private SharedPreferences file, and the public constants serve as
 * its keys. initDefaultConfig must run first because put and get reach the file through the static
 * context it saves. Until it has run, both throw NullPointerException.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class AppConfig {

    public static final String APPICON = "app_icon";
    public static final String APPNAME = "app_name";
    public static final String FACEBOOK_APPLICATIONID = "com.facebook.sdk.applicationid";
    public static final String BLUEPAY_ID = "bluepay_id";
    public static final String BLUEPAY_KEY = "bluepay_key";
    public static final String TIMESTAMP = "time_stamp";
    public static final String DATEEYE_KEY = "dateEye_key";
    public static final String APPSFLYER_KEY = "appsflyer_key";
    public static final String YOGRT_AD_APPID = "yogrt_ad_appid";
    public static final String APP_TOKEN = "yogrt_app_token";
    public static final String APPSFLYER_CHANNEL = "appsflyer_channel";
    public static final String GOOGLE_IAB_ID = "google_iab_id";


    private static final String PREFERENCES_NAME = "gamesdkconfi";
    private static final String TAG = AppConfig.class.getSimpleName();
    /**
     * Set only by initDefaultConfig; put and get call getApplicationContext on it on every use.
     */
    public static Context mContex;

    public static void initDefaultConfig(Context context) {
        mContex = context;
        SharedPreferences spf = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.commit();
    }

    private static String getUid() {
        return String.valueOf(new Random().nextInt(10000) + 10002389);
    }

    public static void put(final String key, final String value) {
        SharedPreferences spf = mContex.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        // commit writes synchronously, so a get right after put sees the new value.
        editor.putString(key, value);
        editor.commit();
    }

    public static String get(final String key) {
        SharedPreferences spf = mContex.getApplicationContext().
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A key that was never stored reads back as the empty string, so callers cannot tell it
        // apart from a stored empty value.
        return spf.getString(key, "");
    }

}
