/*
 * Drives the SDK's own screens inside a Robolectric activity against a test server, checking what
 * the player sees and what the game's listener hears. Each test starts from YogrtTestEnv.setUp and
 * tears down afterwards. Most tests call init() first, which waits for the config and product list
 * before registering the listener. Screen tests press the floating button or call a Yogrt2Activity
 * request method, fetch the started activity, and wait on the main looper for the fragment they
 * check. Request tests build and run request objects directly.
 */
package com.quadara.yogrt.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.RechargeHistoryFragment;
import com.quadara.yogrt.android.fragment.UserInfoFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.BindingAccountRequest;
import com.quadara.yogrt.android.request.CoinsPayRequest;
import com.quadara.yogrt.android.request.CreateOrderRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.widget.CircleColorDrawable;
import com.quadara.yogrt.android.widget.HalfCircleDrawable;
import com.quadara.yogrt.android.widget.RoundedColorDrawable;
import com.quadara.yogrt.standin.Operator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static testsupport.MainLooper.await;
import static com.quadara.yogrt.android.YogrtTestEnv.click;
import static com.quadara.yogrt.android.YogrtTestEnv.text;
import static com.quadara.yogrt.android.YogrtTestEnv.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen, product lists, the more page, the recharge history, the referrer. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    /**
     * Records listener callbacks as text such as "onLogout 0" and keeps the product lists the
     * listener is given.
     */
    private final Heard heard = new Heard();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = YogrtTestEnv.setUp(null);
    }

    @After
    public void tearDown() {
        YogrtTestEnv.tearDown();
    }

    private void init() throws Exception {
        sdk.init(game);
        await(() -> sdk.getConfig() != null && sdk.getProductList() != null);
        sdk.registerListener(heard);
    }

    @Test
    public void floatingButtonOpensTheAccountScreenWhichLogsOut() throws Exception {
        init();
        // Registers an account whose password is checked later on the screen, then credits it 250
        // coins on the test server.
        String yoId = YogrtTestEnv.register("secret77");
        Operator.addCoins(YogrtTestEnv.server(), yoId, 250);
        YogrtTestEnv.floatButton(game).performClick();
        Yogrt2Activity y = YogrtTestEnv.openStarted(game).get();
        await(() -> FragmentSwitcher.getFragment(y, UserInfoFragment.class) != null);
        View account = view(y, UserInfoFragment.class);

        assertEquals("YOID: " + yoId, text(account, R.id.txt_yoid));
        assertEquals("250", text(account, R.id.txt_ycoins));
        assertEquals(View.VISIBLE, account.findViewById(R.id.btn_bind).getVisibility());
        assertEquals("PASSWORD: ******", text(account, R.id.txt_password));
        // The eye icon toggles between the masked password and the real one, so two taps return to
        // the mask.
        click(account, R.id.img_eye);
        assertEquals("PASSWORD: secret77", text(account, R.id.txt_password));
        click(account, R.id.img_eye);
        assertEquals("PASSWORD: ******", text(account, R.id.txt_password));

        click(account, R.id.btn_service);
        // The service button starts a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(y).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Logging out must tell the listener with code 0, clear the in-memory token, store "" as
        // the saved token, and close the screen.
        click(account, R.id.btn_logout);
        assertTrue(heard.has("onLogout 0"));
        assertNull(sdk.getAccessToken());
        assertEquals("", SharedPref.read("accesstoken_v2", game));
        await(y::isFinishing);
    }

    @Test
    public void floatingButtonLetGoAsTheGameEndsMovesNoMore() throws Exception {
        init();
        View button = YogrtTestEnv.floatButton(game);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp, and the move from (5,5) to (90,90) makes this a
        // drag rather than a tap, so letting go starts the snap to the side.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 90, 90, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 90, 0));
        // The game finishes and pauses before the snap's posted moves run, which is the ordering
        // this test exercises.
        game.finish();
        sdk.onPause(game);
        Thread.sleep(100); // the side-snap thread posts its moves; none may reach the removed window
        YogrtTestEnv.idle();
        assertNull(YogrtTestEnv.floatButton(game));
    }

    /** The shapes of the account screen's buttons: drawn in their bounds, opaque insides filled. */
    @Test
    public void shapesDrawInTheirBoundsAndFillOpaqueInsides() {
        List<String> drawn = new ArrayList<>();
        // Records only drawCircle and drawRoundRect calls, as centre and hex colour, so the shapes
        // are checked through these two calls alone.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float r, Paint paint) {
                drawn.add(cx + "," + cy + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn.add(rect.centerX() + "," + rect.centerY() + " " + Integer.toHexString(paint.getColor()));
            }
        };
        Drawable[] shapes = {new CircleColorDrawable(Color.RED), new HalfCircleDrawable(Color.RED, 2, Color.BLUE),
                new RoundedColorDrawable(Color.RED, 2, 4, Color.BLUE)};
        for (Drawable shape : shapes) {
            // Bounds of 40..60 by 0..20 put every centre at (50,10).
            shape.setBounds(40, 0, 60, 20);
            shape.draw(canvas);
        }
        // There are five records: the circle draws red once, and the half circle and the rounded
        // rectangle each draw red and then blue. ffff0000 is Color.RED and ff0000ff is Color.BLUE.
        assertEquals("[50.0,10.0 ffff0000, 50.0,10.0 ffff0000, 50.0,10.0 ff0000ff, 50.0,10.0 ffff0000, 50.0,10.0 ff0000ff]",
                drawn.toString());
    }

    @Test
    public void anAccountTheServerDoesNotKnowClosesTheAccountScreen() throws Exception {
        // This is a saved token for uid 999 that the test server never issued, written under the
        // key the SDK reads on start.
        AccessToken stale = new AccessToken();
        stale.setUid("999");
        stale.setToken("gone");
        SharedPref.write("accesstoken_v2", new Gson().toJson(stale), game);
        init();
        Yogrt2Activity.requestLogin(game);
        Yogrt2Activity y = YogrtTestEnv.openStarted(game).get();
        await(y::isFinishing);
        assertNull(FragmentSwitcher.getFragment(y, UserInfoFragment.class));
    }

    @Test
    public void productListsFollowTheThirdPaySetting() throws Exception {
        init();
        // Without third pay, products2 holds only products of type 1.
        sdk.getProductInfos();
        assertEquals(sdk.getProductList(), heard.products);
        assertTrue(heard.products2.size() > 0);
        for (ProductInfo p : heard.products2) {
            assertEquals(1, p.getType());
        }

        // The setter itself makes the listener receive new lists. With third pay on, products2
        // holds one entry per distinct getGoogleProductID value, and since the full list is
        // longer, several products share an ID.
        sdk.setThirdPayEnable(true);
        Set<String> googleIds = new HashSet<>();
        for (ProductInfo p : heard.products) {
            googleIds.add(p.getGoogleProductID());
        }
        assertEquals(googleIds.size(), heard.products2.size());
        assertTrue(heard.products.size() > heard.products2.size());
    }

    @Test
    public void moreShowsItsWebPage() throws Exception {
        init();
        Yogrt2Activity.requestMore(game);
        Yogrt2Activity y = YogrtTestEnv.openStarted(game).get();
        WebView web = y.findViewById(R.id.webview_more);
        assertEquals("https://www.sdkhost.example/games/carrunner/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rechargeHistoryListsPaidOrdersOrShowsItsEmptyView() throws Exception {
        init();
        String yoId = YogrtTestEnv.register("secret77");
        Yogrt2Activity y = openHistory();
        // A new account has no orders, so the history first shows its empty view.
        await(() -> view(y, RechargeHistoryFragment.class).findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        ProductInfo ycoins = null;
        // Takes the last product of type 9 in the list, because the loop does not stop at the
        // first match.
        for (ProductInfo p : sdk.getProductList()) {
            if (p.getType() == 9) {
                ycoins = p;
            }
        }
        // Credits the price truncated to whole coins; for example, "100.00" gives 100.
        Operator.addCoins(YogrtTestEnv.server(), yoId, (int) Double.parseDouble(ycoins.getPrice()));
        payWithYcoins(ycoins);
        // The history is opened again so that it loads after the payment.
        Yogrt2Activity again = openHistory();
        View history = view(again, RechargeHistoryFragment.class);
        RecyclerView list = history.findViewById(R.id.recycler_history);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, history.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void referrerReceiverStoresTheDecodedReferrer() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName());
        // The referrer arrives URL-encoded and is stored decoded, with %3D becoming = and %26
        // becoming &.
        game.sendBroadcast(referrer.putExtra("referrer", "utm_source%3Dloli%26utm_medium%3Dad"));
        YogrtTestEnv.idle();
        assertEquals("utm_source=loli&utm_medium=ad", SharedPref.read("X-abn-referrer", game));
        // The same intent is sent again carrying a truncated escape "%2", which cannot be decoded,
        // so "malformed" is stored instead.
        game.sendBroadcast(referrer.putExtra("referrer", "utm_source%3Dloli%2"));
        YogrtTestEnv.idle();
        assertEquals("malformed", SharedPref.read("X-abn-referrer", game));
    }

    /** A bind the server refuses, answers without data or with no body ends in one failure. */
    @Test
    public void bindingAccountReportsOneFailure() throws Exception {
        init();
        // Each case pairs a server body with the expected result list. A refusal reports its code,
        // code 0 without data reports 0, and an empty body reports -1.
        String[][] cases = {{"{\"code\":1109}", "[fail 1109]"}, {"{\"code\":0}", "[fail 0]"}, {"", "[fail -1]"}};
        for (String[] c : cases) {
            // Re-initialises the request layer with a fresh environment whose server answers only
            // that body.
            BaseRequest.init(YogrtTestEnv.setUp(YogrtTestEnv.answering(c[0])));
            BindingAccountRequest bind = new BindingAccountRequest();
            bind.setRequest(new BindingAccountRequest.Request());
            // Expects exactly one result per bind, because a second callback would appear as a
            // second list entry.
            assertEquals(c[1], YogrtTestEnv.results(bind).toString());
        }
    }

    /** Opens the account screen from the floating button and taps its RECHARGE HISTORY button. */
    private Yogrt2Activity openHistory() throws Exception {
        YogrtTestEnv.floatButton(game).performClick();
        Yogrt2Activity y = YogrtTestEnv.openStarted(game).get();
        await(() -> FragmentSwitcher.getFragment(y, UserInfoFragment.class) != null);
        click(view(y, UserInfoFragment.class), R.id.btn_pay_history);
        return y;
    }

    /** Orders and pays a Ycoins product through the order requests. */
    private void payWithYcoins(ProductInfo product) throws Exception {
        CreateOrderRequest order = new CreateOrderRequest();
        CreateOrderRequest.Request data = new CreateOrderRequest.Request();
        data.id = String.valueOf(product.getId());
        order.setRequest(data, sdk.getUserId());
        final String[] orderId = {null};
        // The arrays serve as mutable holders the lambdas can write to, and waiting on orderId
        // makes the pay step use the created order's id.
        order.register(done(() -> orderId[0] = ((CreateOrderRequest.Response) order.getResponse().getData()).id));
        order.run();
        await(() -> orderId[0] != null);
        CoinsPayRequest pay = new CoinsPayRequest();
        // Pays the created order with the product id and a game-side order id.
        pay.setData(orderId[0], String.valueOf(product.getId()), "game-order-1");
        final boolean[] paid = {false};
        pay.register(done(() -> paid[0] = true));
        pay.run();
        await(() -> paid[0]);
    }

    /**
     * Wraps a step to run on success, while any failure code throws an AssertionError that names
     * it.
     */
    private static BaseRequest.Callback done(Runnable then) {
        return new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                then.run();
            }

            @Override
            public void onFail(int code) {
                throw new AssertionError("request failed: " + code);
            }
        };
    }
}
