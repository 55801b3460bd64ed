/*
 * Runs the app once under Robolectric against a local ApiServer and prints a report instead of
 * asserting anything. The server is set to offer pay channel skm01 with types alipay and card, and
 * its URLs go to AppRun.pointAt. The Intent from AppRun.runSplash then builds MainActivity through
 * setup. The test waits for the app's server traffic and prints the exchanges, the AppConfig
 * values and selected log lines.
 */
package com.velvoria.loli;

import android.content.Intent;

import com.quicksdk.standin.ApiServer;
import com.quicksdk.utility.AppConfig;

import testsupport.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric against the stand-in API server and prints what it did.
 * Not a test (surefire's patterns skip it): mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The try-with-resources stops the server when start ends, including when the wait below
        // times out.
        try (ApiServer api = AppRun.startApi(AppRun.productKey())) {
            api.offerPay("skm01", "alipay", "card");
            AppRun.pointAt(api.getBaseUrl(), api.getServerListUrl());
            say("stand-in API server: " + api.getBaseUrl() + ", server list " + api.getServerListUrl());
            AppRun.bindPushService();

            Intent next = AppRun.runSplash();
            say("splash started: " + next.getComponent().getClassName());
            MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Idles the main looper every 20 ms until the server has logged at least two exchanges
            // and AppConfig reports the pay settings on. After 10 s MainLooper.await throws
            // AssertionError instead.
            MainLooper.await(() -> api.getExchanges().size() >= 2 && AppConfig.getInstance().isUseSkmPayment());
            say("activity in front: " + main.getClass().getName() + " (after setup: created, started, resumed; finishing " + main.isFinishing() + ")"
                    + "; push service bound: " + (main.myPushService != null));
            for (String exchange : api.getExchanges()) {
                say("API " + exchange);
            }
            AppConfig config = AppConfig.getInstance();
            say("AppConfig: product " + config.getProductCode() + ", API servers " + config.getAPIServers()
                    + ", pay settings on " + config.isUseSkmPayment() + " channel " + config.getSkmChannelId()
                    + " types " + config.getSkmPayChannel() + " product token " + config.getSkmPToken());
            say("app log:");
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith("quicksdk") || item.tag.equals(MainActivity.TAG) || item.tag.equals("YvLoginInit")) {
                    say("  " + item.tag + ": " + item.msg);
                }
            }
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
