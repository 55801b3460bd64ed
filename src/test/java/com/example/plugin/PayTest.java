package com.example.plugin;

import testsupport.NetworkGuard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Before
    public void setUp() throws Exception {
        NetworkGuard.install();
    }

    /** Messages that reached the UnityPlayer stand-in. */
    static List<String> unityMessages() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            out.add(item.msg);
        }
        return out;
    }

    static String awaitMessage(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (String m : unityMessages()) {
                if (m.startsWith(prefix)) {
                    return m;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void paySendsTheDecodedTestString() {
        new Pay().Pay();
        String prefix = "Main Camera/AndroidLog: Test str1=";
        String message = unityMessages().get(0);
        assertTrue(message, message.startsWith(prefix));
        // Encoded again, the text sent is Pay's test string.
        assertEquals("NjM5MzUsMTAxMDI2OTgzOCxTVERtU2czOTU3NjQ2NDg5OTc4Njc0LDk5OQ==", android.util.Base64.encodeToString(
                message.substring(prefix.length()).getBytes(), android.util.Base64.NO_WRAP));
    }

    @Test
    public void aliPayWithThePlaceholderKeyStillAnswersTheGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the phone has been up a while: PayTask refuses (5000) an order less than 3 s after its last
        // one, and before the clock reaches 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String order = android.util.Base64.encodeToString("60 coins".getBytes("UTF-8"), android.util.Base64.NO_WRAP);

        new Pay().AliPay(activity, 42, order, "60", "6.00");

        String answer = awaitMessage("Andorid_Manager/AliPayResult: ", 30000);
        // PayTask handled the order: offline, with its gateway out of reach, it answers 4000
        assertEquals("Andorid_Manager/AliPayResult: 4000", answer);
    }
}
