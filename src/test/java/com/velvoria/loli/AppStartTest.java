package com.velvoria.loli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quicksdk.api.ConnectManager;
import com.quicksdk.standin.ApiServer;
import com.quicksdk.utility.AppConfig;

import testsupport.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: splash, MainActivity's product info, the SDK init against the stand-in, restart. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppRun.startApi(AppRun.productKey());
        AppRun.pointAt(api.getBaseUrl(), "");
        // MainActivity binds MyPushService, so the binding is wired before any activity starts.
        AppRun.bindPushService();
    }

    @After
    public void tearDown() {
        api.close();
    }

    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashHandsOverToMainActivity() throws Exception {
        Intent next = AppRun.runSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainActivityReadsProductCodeAndKeyWithoutUnderscores() {
        MainActivity main = startMain();
        // The manifest's values hold underscores; MainActivity strips them, as AppRun does.
        assertEquals("84217953", main.getProductCode());
        assertEquals("k3d9a71f0c5eb284", main.getProductKey());
        // Sdk.init hands them to AppConfig, which signs the requests with the key.
        assertEquals("84217953", AppConfig.getInstance().getProductCode());
        assertEquals("k3d9a71f0c5eb284", AppConfig.getInstance().getProductKey());
    }

    @Test
    public void initSendsSignedRequestAppliesPaySettingsAndTurnsThemOffWhenRefused() throws Exception {
        // Try-with-resources closes both servers; the one from setUp is closed in tearDown.
        try (ApiServer api = AppRun.startApi(AppRun.productKey());
             ApiServer otherKey = AppRun.startApi("another-key")) {
            api.offerPay("skm01", "alipay");
            // The server list names the right server ahead of the configured one.
            AppRun.pointAt(otherKey.getBaseUrl(), api.getServerListUrl());
            MainActivity main = startMain();
            AppConfig config = AppConfig.getInstance();
            // The settings arrive with the asynchronous init answer, so the test waits for them.
            MainLooper.await(config::isUseSkmPayment);
            assertEquals("skm01", config.getSkmChannelId());
            assertEquals("[\"alipay\"]", config.getSkmPayChannel().toString());
            assertEquals("84217953", config.getSkmPID());
            assertEquals(32, config.getSkmPToken().length());
            // The server list put the right server first, so the wrong-key server got no request.
            assertTrue(otherKey.getExchanges().isEmpty());

            AppRun.pointAt(otherKey.getBaseUrl(), "");
            ConnectManager.getInstance().initSdk(main);
            // This time init goes only to the wrong-key server; its refusal turns the payment
            // settings back off.
            MainLooper.await(() -> !config.isUseSkmPayment());
            assertTrue(otherKey.getExchanges().get(0), otherKey.getExchanges().get(0).contains("wrong sign"));
        }
    }

    @Test
    public void restartActivityStartsTheLaunchIntent() {
        MainActivity main = startMain();
        main.restartActivity();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Checks the CLEAR_TOP bit alone, whatever other flags are set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
