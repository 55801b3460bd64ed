package com.quicksdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.quicksdk.api.ConnectManager;
import com.quicksdk.apiadapter.undefined.CheckTool;
import com.quicksdk.apiadapter.undefined.ToolBar;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.standin.ApiServer;
import com.quicksdk.utility.AppConfig;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.MainLooper;

/**
 * Test set-up for the com.quicksdk tests: the API stand-in on 127.0.0.1, the app's manifest
 * settings pointed at it, fresh SDK singletons, and a notifier that records what it is told.
 */
public final class QuickTestEnv {
    /** The manifest's product code and key, as MainActivity hands them to Sdk.init. */
    public static final String CODE = "84217953";
    public static final String KEY = "k3d9a71f0c5eb284";

    /** Starts the stand-in, points AppConfig at it and clears the singletons of earlier tests. */
    public static ApiServer startServer(boolean serverCheck, boolean landscape) throws Exception {
        for (Class<?> c : new Class<?>[] {ConnectManager.class, CheckTool.class, ToolBar.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ApiServer server = new ApiServer(CODE, KEY);
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString(AppConfig.META_API_SERVERS, server.getBaseUrl());
        meta.putBoolean(AppConfig.META_SERVER_CHECK, serverCheck);
        meta.putBoolean(AppConfig.META_LANDSCAPE, landscape);
        app.onCreate();
        return server;
    }

    /** A game activity after Sdk.init with this key, once the init request has been answered. */
    public static Activity initSdk(ApiServer server, String key) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.getInstance().init(activity, CODE, key);
        MainLooper.await(() -> server.getExchanges().toString().contains("/v1/api/init"));
        return activity;
    }

    /** Records each notifier call, marked when it comes off the main thread. */
    public static final class Recorder implements LoginNotifier, PayNotifier, LogoutNotifier {
        public final List<String> calls = new CopyOnWriteArrayList<String>();

        private void add(String call) {
            calls.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + call);
        }

        public void onSuccess(UserInfo user) {
            add("login " + user.getUID() + " " + user.getUserName() + " " + user.getToken());
        }

        public void onFailed(String message, String trace) {
            add("login failed " + message + " " + trace);
        }

        public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
            add("pay " + sdkOrderID + " " + cpOrderID + " " + extrasParams);
        }

        public void onFailed(String cpOrderID, String message, String trace) {
            add("pay failed " + cpOrderID + " " + message + " " + trace);
        }

        public void onSuccess() {
            add("logout");
        }

        public void await(int count) throws Exception {
            MainLooper.await(() -> calls.size() >= count);
        }
    }
}
