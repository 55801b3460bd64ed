package com.quadara.yogrt.android;

import android.app.Activity;
import android.os.Bundle;

import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's library example: a game's activity that uses the Yogrt library, run under
 * Robolectric against the Yogrt server stand-in. Not part of the suite (no *Test name); run it with
 * mvn -B test -Dtest=YogrtExample
 */
@RunWith(RobolectricTestRunner.class)
public class YogrtExample {

    /** The game: registers a listener, starts the SDK and asks the player to log in. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            YogrtSdk2 yogrt = YogrtSdk2.getInstance();
            yogrt.registerListener(new IYogrtListenerStub() {
                @Override
                public void onGetProductList(int code, List<ProductInfo> products) {
                    System.out.println("game heard: products, code " + code + ", "
                            + (products == null ? 0 : products.size()) + " products");
                }

                @Override
                public void onTokenChange(AccessToken token) {
                    System.out.println("game heard: token changed to YOID " + token.getUid());
                }

                @Override
                public void onLogin(int code, AccessToken token) {
                    System.out.println("game heard: login, code " + code + ", YOID " + token.getUid()
                            + ", type " + token.getType());
                }

                @Override
                public void onLoginFailed() {
                    System.out.println("game heard: login failed");
                }
            });
            yogrt.init(this);
            yogrt.requestLogin();
        }

        @Override
        protected void onResume() {
            super.onResume();
            YogrtSdk2.getInstance().onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            YogrtSdk2.getInstance().onPause(this);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            YogrtSdk2.getInstance().onDestroy(this);
        }
    }

    /** Starts the game, and the player taps "guest" on the login screen the library opens. */
    @Test
    public void run() throws Exception {
        YogrtTestEnv.setUp(null);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Yogrt2Activity login = YogrtTestEnv.openStarted(game).get();
        login.findViewById(R.id.btn_guest_login).performClick();
        testsupport.MainLooper.await(() -> YogrtSdk2.getInstance().getAccessToken() != null);
        YogrtTestEnv.idle();
        YogrtTestEnv.tearDown();
    }
}
