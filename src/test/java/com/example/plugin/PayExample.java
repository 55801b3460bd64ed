package com.example.plugin;

import testsupport.NetworkGuard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Example: does the Unity game's part. Calls Pay() and AliPay(...) as the game would and prints the
 * messages that reach the UnityPlayer stand-in. Run with
 * mvn -B test -Dtest=PayExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    @Before
    public void setUp() throws Exception {
        NetworkGuard.install();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the phone has been up a while: PayTask refuses an order before the clock reaches 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String order = android.util.Base64.encodeToString("60 coins".getBytes("UTF-8"), android.util.Base64.NO_WRAP);

        new Pay().Pay();
        new Pay().AliPay(activity, 42, order, "60", "6.00");
        PayTest.awaitMessage("Andorid_Manager/AliPayResult: ", 30000);

        for (String m : PayTest.unityMessages()) {
            System.out.println("UnityPlayer <- " + m);
        }
    }
}
