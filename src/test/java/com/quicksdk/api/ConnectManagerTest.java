package com.quicksdk.api;

import static com.quicksdk.QuickTestEnv.CODE;
import static com.quicksdk.QuickTestEnv.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quicksdk.QuickTestEnv;
import com.quicksdk.QuickTestEnv.Recorder;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.standin.ApiServer;

import testsupport.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Login check, role update and order pay through ConnectManager against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    private ApiServer server;
    private final Recorder recorder = new Recorder();

    @After
    public void stopServer() {
        server.close();
    }

    private static UserInfo user() {
        UserInfo user = new UserInfo();
        user.setUID("u1");
        user.setUserName("player");
        user.setToken("t1");
        return user;
    }

    private static GameRoleInfo role() {
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("3");
        role.setServerName("Dawn");
        role.setGameRoleID("r9");
        role.setGameRoleName("Mia");
        return role;
    }

    private static OrderInfo order() {
        OrderInfo order = new OrderInfo();
        order.setGoodsID("g1");
        order.setCpOrderID("cp1");
        order.setAmount(6);
        order.setCount(60);
        order.setExtrasParams("ex");
        return order;
    }

    /**
     * Returns the first recorded exchange whose text contains the path, or "" when none does, so
     * callers can test length or contents without a null check.
     */
    private String exchange(String path) {
        for (String e : server.getExchanges()) {
            if (e.contains(path)) {
                return e;
            }
        }
        return "";
    }

    @Test
    public void loginCheckAnswersTheServersUserOnTheMainThread() throws Exception {
        server = QuickTestEnv.startServer(true, false);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        ConnectManager.getInstance().checkLogin(activity, user(), recorder);
        recorder.await(1);
        assertTrue(recorder.calls.get(0), recorder.calls.get(0).matches("login u1 player [0-9a-f]{32}"));
    }

    @Test
    public void wrongSignIsRefusedForLoginRoleAndPay() throws Exception {
        server = QuickTestEnv.startServer(true, false);
        Activity activity = QuickTestEnv.initSdk(server, "not" + KEY);
        ConnectManager.getInstance().checkLogin(activity, user(), recorder);
        ConnectManager.getInstance().updateGameRoleInfo(activity, "u1", "player", "t1", role());
        ConnectManager.getInstance().pay(activity, "u1", "player", "t1", order(), role(), "", recorder);
        // Only login and pay report to the Recorder, so two calls are awaited; the role update has
        // no notifier and is awaited by its exchange instead.
        recorder.await(2);
        MainLooper.await(() -> exchange("updateGameRoleInfo").length() > 0);
        assertTrue(recorder.calls.contains("login failed wrong sign code=1002"));
        assertTrue(recorder.calls.contains("pay failed cp1 wrong sign code=1002"));
        // The role update's refusal shows up only in the log, so the test polls the log under that
        // tag.
        MainLooper.await(() -> ShadowLog.getLogsForTag("quicksdk connect").toString()
                .contains("update gameRoleInfo error，code:1002,message:wrong sign"));
    }

    @Test
    public void roleUpdatePostsTheRoleAndLogsTheAnswer() throws Exception {
        server = QuickTestEnv.startServer(true, false);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        ConnectManager.getInstance().updateGameRoleInfo(activity, "u1", "player", "t1", role());
        MainLooper.await(() -> ShadowLog.getLogsForTag("quicksdk connect").toString()
                .contains("update game role info success"));
        String sent = exchange("/v1/users/updateGameRoleInfo");
        assertTrue(sent, sent.contains("\"server_name\":\"Dawn\"") && sent.contains("\"game_role_id\":\"r9\""));
    }

    @Test
    public void payGivesTheServersOrderId() throws Exception {
        server = QuickTestEnv.startServer(true, false);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        ConnectManager.getInstance().pay(activity, "u1", "player", "t1", order(), role(), "p=1", recorder);
        recorder.await(1);
        String sent = exchange("/v1/order/orderpay");
        // The offset 12 is the length of "order_id":" with its quotes, so the substring starts at
        // the id; splitting on the next quote cuts it off there. For ..."order_id":"84217953x"...
        // this gives 84217953x.
        String orderId = sent.substring(sent.indexOf("\"order_id\":\"") + 12).split("\"")[0];
        assertTrue(orderId.startsWith(CODE));
        assertEquals("pay " + orderId + " cp1 ", recorder.calls.get(0));
        String roleInfo = java.util.Base64.getEncoder().encodeToString("{\"server_name\":\"Dawn\"".getBytes());
        // Base64 turns every 3 bytes into 4 characters, so the first 24 characters encode the
        // first 18 bytes, {"server_name":"Da. They match only if the sent role info is Base64 of
        // JSON that starts with the server name.
        assertTrue(sent, sent.contains("\"cp_order_id\":\"cp1\"") && sent.contains(roleInfo.substring(0, 24)));
    }

    @Test
    public void withoutServerCheckLoginAndPaySucceedAtOnce() throws Exception {
        server = QuickTestEnv.startServer(false, false);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        ConnectManager.getInstance().checkLogin(activity, user(), recorder);
        ConnectManager.getInstance().pay(activity, "u1", "player", "t1", order(), role(), "", recorder);
        // No wait is needed: both notifiers were called before the calls returned. Login echoes
        // the token "t1", pay has an empty SDK order id (the double space), and the order's extras
        // "ex" are passed back.
        assertEquals("[login u1 player t1, pay  cp1 ex]", recorder.calls.toString());
        assertFalse(server.getExchanges().toString().contains("checkLogin"));
    }
}
