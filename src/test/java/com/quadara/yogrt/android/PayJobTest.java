/*
 * Pays for orders made with createOrder and its variants, each by the payment route the product's
 * type selects, against the YogrtServer from YogrtTestEnv. signIn inits the sdk, waits for config
 * and products, and registers a fresh account whose uid the coin tests use. Order tests build the
 * Yogrt2Activity from the intent the game was asked to start, then follow Heard events, started
 * page intents and server records. Polling orders need pump, which advances the main looper's
 * clock. The last two tests drive IabHelper directly: its one-operation-at-a-time rule, and its
 * handling of signed purchase results.
 */
package com.quadara.yogrt.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.quadara.yogrt.standin.Operator;
import com.quadara.yogrt.standin.YogrtServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static testsupport.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** createOrder paid the way the product's type says, against the Yogrt stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    private final Heard heard = new Heard();
    private Activity game;
    private YogrtServer server;
    private String uid;

    @Before
    public void signIn() throws Exception {
        game = YogrtTestEnv.setUp(null);
        server = YogrtTestEnv.server();
        sdk.registerListener(heard);
        sdk.init(game);
        await(() -> heard.has("onGetProductList 0") && sdk.getConfig() != null);
        uid = YogrtTestEnv.register("123456");
    }

    @After
    public void tearDown() {
        YogrtTestEnv.tearDown();
    }

    /** The Yogrt2Activity the game's activity was asked to start. */
    private Yogrt2Activity started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call picks up the next
        // launch; setup takes the activity through create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Yogrt2Activity.class, intent).setup().get();
    }

    private Yogrt2Activity order(int productId) {
        // The product is taken from the list that init loaded, by its numeric id.
        sdk.createOrder("game-order", sdk.getProductInfo(productId));
        return started(game);
    }

    /** Like await, with the clock running, for requests that retry later. */
    private static void pump(Callable<Boolean> condition) throws Exception {
        // Runs at most 400 rounds, each advancing the looper by 500 ms, for up to 200 s of
        // simulated time. Each round also sleeps 10 ms of real time so server replies on other
        // threads can arrive. The final assertTrue fails if the condition never held.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void ycoinsOrderTakesTheCoinsOrGivesTheServersRefusal() throws Exception {
        // 20000 coins are added; the balance of 5000 afterwards means the order took 15000.
        Operator.addCoins(server, uid, 20000);
        Yogrt2Activity pay = order(104);
        await(() -> heard.has("onPayOrderState 0"));
        // The event list is passed as the message so that a failure shows what was heard instead.
        assertTrue(heard.events.toString(), heard.has("onCreateOrderId 0"));
        assertEquals(5000, server.coins(uid));
        assertTrue(pay.isFinishing());

        // The same order again cannot be covered by the remaining 5000, so the server's refusal
        // code comes back and the balance is unchanged.
        order(104);
        await(() -> heard.has("onPayOrderState 1112"));
        assertEquals(5000, server.coins(uid));
    }

    @Test
    public void atmOrderShowsItsPaymentCodeAndPriceTillClosed() throws Exception {
        Yogrt2Activity pay = order(103);
        // The ATM screen is found by its fragment tag; the payment code is filled in only after
        // the server replies, hence the await.
        PayATMUIFragment atm = (PayATMUIFragment) pay.getFragmentManager().findFragmentByTag("111");
        TextView code = atm.getView().findViewById(R.id.paycode);
        await(() -> code.getText().length() > 0);
        // The code must be exactly sixteen digits.
        assertTrue(code.getText().toString().matches("\\d{16}"));
        assertEquals(sdk.getProductInfo(103).getPrice(), ((TextView) atm.getView().findViewById(R.id.price)).getText().toString());
        atm.getView().findViewById(R.id.close).performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void webOrderOpensItsPageAndReportsPaidOnceItIsPaid() throws Exception {
        Yogrt2Activity pay = order(106);
        // The web order opens its payment page as a VIEW intent once the server has created it.
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent page = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Five simulated seconds with nothing paid must not produce the paid state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(heard.events.toString(), !heard.has("onPayOrderState 100077"));

        // Loading the page must succeed; the last path segment of its URL is then passed to
        // Operator.pay to pay that order on the server.
        HttpURLConnection open = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        assertEquals(200, open.getResponseCode());
        Operator.pay(server, page.getData().getLastPathSegment());
        // The paid state comes from a poll that retries later, so pump advances the clock instead
        // of await.
        pump(() -> heard.has("onPayOrderState 100077"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void unpaidWebOrderEndsAsNotExistingWhenThePollRunsOut() throws Exception {
        Yogrt2Activity pay = order(112);
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        HttpURLConnection open = (HttpURLConnection) new URL(shadowOf(pay).getNextStartedActivity().getDataString()).openConnection();
        // Only the page is loaded and Operator.pay is never called, so the poll keeps finding the
        // order unpaid.
        assertEquals(200, open.getResponseCode()); // opening the page pays nothing
        // The end state is reached only once the poll has run out, which takes the long clock that
        // pump provides.
        pump(() -> heard.has("onPayOrderState 100081"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void googleOrderWithoutAStoreFailsItsInit() throws Exception {
        // Product 101 goes through Google billing, which has no store here. Both the billing init
        // failure and the order failure are reported, and the activity closes.
        Yogrt2Activity pay = order(101);
        await(() -> heard.has("onPayOrderState 100071"));
        assertTrue(heard.has("onGooglePayInit 100072"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payTypeChoiceShowsTheProductsTypesAndMogplayTakesACardOf16() throws Exception {
        // With third-party payment enabled, createOrder2 opens a chooser that shows the payment
        // types the product offers.
        sdk.setThirdPayEnable(true);
        sdk.createOrder2("game-order", sdk.getProductInfo(101));
        Yogrt2Activity choose = started(game);
        int[] shown = {R.id.btn_choose_google, R.id.btn_choose_sms, R.id.btn_choose_balance, R.id.btn_choose_atm,
                R.id.btn_choose_coins, R.id.btn_choose_codapay};
        for (int id : shown) {
            assertEquals(View.VISIBLE, choose.findViewById(id).getVisibility());
        }
        // Of the listed buttons, only the OTC one is hidden for this product.
        assertEquals(View.GONE, choose.findViewById(R.id.btn_choose_otc).getVisibility());

        // Picking a type closes the chooser, and the game starts a new Yogrt2Activity for that
        // payment.
        choose.findViewById(R.id.btn_choose_balance).performClick();
        assertTrue(choose.isFinishing());
        Yogrt2Activity pay = started(game);
        TextView card = pay.findViewById(R.id.edit_card_no);
        // A ten-digit card number is refused with card_wrong, and one simulated second later still
        // no payment page has been started.
        card.setText("1234567890");
        pay.findViewById(R.id.btn_send).performClick();
        assertEquals(pay.getString(R.string.card_wrong), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(pay).peekNextStartedActivity());

        card.setText("1234567890123456");
        pay.findViewById(R.id.btn_send).performClick();
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent page = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A sixteen-digit number is accepted, and the server has stored that card number against
        // the order named by the page URL.
        assertEquals("1234567890123456", YogrtTestEnv.server().cardNo(page.getData().getLastPathSegment()));
    }

    /** createOrder3 by a Google product id that several payment types share opens the pay-type chooser. */
    @Test
    public void orderByGoogleIdWithSeveralPayTypesOpensTheChooser() throws Exception {
        sdk.setThirdPayEnable(true);
        // Uses the Google product id of product 101, which product 101 shares with other payment
        // types, so the chooser opens with at least the Google and ATM choices.
        sdk.createOrder3("game-order", sdk.getProductInfo(101).getGoogleProductID());
        Yogrt2Activity choose = started(game);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.btn_choose_google).getVisibility());
        assertEquals(View.VISIBLE, choose.findViewById(R.id.btn_choose_atm).getVisibility());
    }

    /** createOrder3 by a Google product id that one product alone has, not a Google one, orders that product. */
    @Test
    public void orderByGoogleIdOfOneProductOrdersIt() throws Exception {
        sdk.setThirdPayEnable(true);
        sdk.createOrder3("game-order", "loli.gems.1000");
        // Only product 121 carries loli.gems.1000, so the game starts an activity directly, and
        // the productId in its "data" extra names that product.
        Object bundle = shadowOf(game).getNextStartedActivity().getParcelableExtra("data");
        assertEquals(121, (int) ReflectionHelpers.getField(bundle, "productId"));
    }

    @Test
    public void billingRunsOneOperationAtATime() throws Exception {
        // Built with the googlepayID from the loaded config; idling the looper delivers the setup
        // result into results.
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), sdk.getConfig().getGooglepayID());
        List<IabResult> results = new ArrayList<>();
        helper.startSetup(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.get(0).getResponse()); // no store here: billing unavailable
        Purchase owned = new Purchase();
        owned.setToken("token");

        // While the inventory query is running, a consume must be rejected with
        // IabAsyncInProgressException, not queued.
        helper.queryInventoryAsync(false, null, null, (result, inventory) -> results.add(result));
        try {
            helper.consumeAsync(owned, (purchase, result) -> results.add(result));
            fail("a second operation started");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The query itself fails, as there is no store; once it has finished, a consume is
        // accepted, giving three results: setup, query and consume.
        assertTrue(results.get(1).isFailure());
        helper.consumeAsync(owned, (purchase, result) -> results.add(result));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.size());
    }

    /** The store's answer to a purchase: paid (state 0) goes on, pending (state 4, paid later) does not. */
    @Test
    public void onlyAPaidPurchaseEndsThePurchaseFlowWell() throws Exception {
        // A fresh RSA pair: the helper gets the Base64 public key, so it accepts only purchase
        // data signed with the private key below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        IabHelper helper = new IabHelper(game, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(result -> { });
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = new ArrayList<>();
        for (int state : new int[] {4, 0}) {
            helper.launchPurchaseFlow(game, "loli.gems.60", 1000,
                    (result, purchase) -> results.add(result.isSuccess() + " " + (purchase == null ? null : purchase.getOrderId())),
                    "order-" + state);
            String json = "{\"orderId\":\"GPA." + state + "\",\"productId\":\"loli.gems.60\",\"purchaseState\":" + state
                    + ",\"purchaseToken\":\"token\",\"obfuscatedAccountId\":\"order-" + state + "\"}";
            // Signs the exact UTF-8 bytes of the JSON given to Purchase with SHA1withRSA, so the
            // signature check passes for both states.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(json.getBytes("UTF-8"));
            helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    Collections.singletonList(new com.android.billingclient.api.Purchase(
                            json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP))));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the paid purchase reaches the listener as a success carrying its order id; the
        // pending one gives a failure with no purchase.
        assertEquals("[false null, true GPA.0]", results.toString());
    }
}
