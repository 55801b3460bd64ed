package com.quicksdk;

import android.app.Application;

import com.quicksdk.utility.AppConfig;

/**
 * The game's Application base: loads the SDK settings from the manifest meta-data.
 */
public class QuickSdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.getInstance().load(this);
    }
}
