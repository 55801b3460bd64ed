package com.velvoria.loli;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quicksdk.standin.ApiServer;
import com.quicksdk.utility.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Test helper: runs the app under Robolectric against the stand-in API server. */
final class AppRun {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own meta-data, as the package manager hands it to AppConfig and MainActivity. */
    static Bundle metaData() {
        return shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    /** A stand-in serving the product the manifest names, with this signing key. */
    static ApiServer startApi(String key) throws Exception {
        return new ApiServer(metaData().getString("QUICK_PRODUCT_CODE").replace("_", ""), key);
    }

    static String productKey() {
        return metaData().getString("QUICK_PRODUCT_KEY").replace("_", "");
    }

    /** Points the API server and server-list settings elsewhere; the app's start reloads AppConfig. */
    static void pointAt(String apiServers, String serverListUrl) {
        metaData().putString(AppConfig.META_API_SERVERS, apiServers);
        metaData().putString(AppConfig.META_SERVER_LIST_URL, serverListUrl);
        app().onCreate();
    }

    /** Plays the system's part in binding MyPushService: bindService gets this service's binder. */
    static MyPushService bindPushService() {
        MyPushService service = Robolectric.buildService(MyPushService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MyPushService.class), service.onBind(null));
        return service;
    }

    /** Launches the launcher activity, lets the splash run out, and returns the activity it started. */
    static Intent runSplash() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(SplashActivity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("splash finished", splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
