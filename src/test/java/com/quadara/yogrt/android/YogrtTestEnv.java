package com.quadara.yogrt.android;

import static testsupport.MainLooper.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.RegisterRequest;
import com.quadara.yogrt.android.server.ServerManager;
import com.quadara.yogrt.android.widget.FloatView;
import com.quadara.yogrt.standin.YogrtServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import testsupport.NetworkGuard;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test setup for the Yogrt library: the network guard, the Yogrt server stand-in the library is
 * pointed at, a game activity, and a listener that records what it hears.
 */
public final class YogrtTestEnv {
    private YogrtTestEnv() {
    }

    /**
     * Guards the network, starts (once) the stand-in, points the library at url (the stand-in's
     * when null), grants READ_PHONE_STATE, which Yogrt2Activity asks for, and gives a game
     * activity.
     */
    public static Activity setUp(String url) throws Exception {
        NetworkGuard.install();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        server = YogrtServer.shared(meta.getString("yogrt_app_token"));
        String to = url != null ? url : server.url();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("yogrt_server_url", to);
        // ServerManager builds its service once per process; each test is a fresh "process" here
        Field f = ServerManager.class.getDeclaredField("mYogrtService");
        f.setAccessible(true);
        f.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static YogrtServer server;

    /** The stand-in setUp started. */
    public static YogrtServer server() {
        return server;
    }

    /** Ends the SDK instance, as the game's onDestroy does, and stops a server answering() started. */
    public static void tearDown() {
        YogrtSdk2.getInstance().onDestroy(null);
        if (answering != null) {
            answering.stop(0);
            answering = null;
        }
    }

    private static HttpServer answering;

    /** Starts a server that answers every request with this body ("" for none); gives its URL. */
    public static String answering(String body) throws IOException {
        if (answering != null) {
            answering.stop(0);
        }
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        answering.start();
        return "http://127.0.0.1:" + answering.getAddress().getPort();
    }

    /** Runs the request (after BaseRequest.init) and gives what its callback heard: "ok", "fail <code>". */
    public static List<String> results(BaseRequest request) throws Exception {
        List<String> heard = new ArrayList<>();
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                heard.add("ok");
            }

            @Override
            public void onFail(int code) {
                heard.add("fail " + code);
            }
        });
        request.run();
        await(() -> !heard.isEmpty());
        idle();
        return heard;
    }

    /** A URL where no server listens. */
    public static String noServer() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Builds the activity the given one started last (Yogrt2Activity's launchers start it). */
    public static ActivityController<Yogrt2Activity> openStarted(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityController<Yogrt2Activity> c = Robolectric.buildActivity(Yogrt2Activity.class, started).setup();
        idle();
        return c;
    }

    /** The SDK's floating button in the game's window, or null. */
    public static FloatView floatButton(Activity game) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (v instanceof FloatView) {
                return (FloatView) v;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the shown fragment of that class (FragmentSwitcher tags them by class). */
    public static View view(FragmentActivity a, Class<? extends Fragment> type) {
        return FragmentSwitcher.getFragment(a, type).getView();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Makes an account through RegisterRequest (after init), which signs it in; gives its YOID. */
    public static String register(String password) throws Exception {
        RegisterRequest.Request data = new RegisterRequest.Request();
        data.setPassword(password);
        RegisterRequest request = new RegisterRequest();
        request.setRequest(data);
        final int[] code = {1};
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                code[0] = 0;
            }

            @Override
            public void onFail(int c) {
                code[0] = c;
            }
        });
        request.run();
        await(() -> code[0] != 1);
        assertEquals(0, code[0]);
        return YogrtSdk2.getInstance().getAccessToken().getUid();
    }

    /** Records each callback as "name code". */
    public static class Heard extends IYogrtListenerStub {
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public volatile AccessToken token;
        public volatile List<ProductInfo> products, products2;

        public boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onLogin(int code, AccessToken at) {
            token = at;
            events.add("onLogin " + code);
        }

        @Override
        public void onLoginFailed() {
            events.add("onLoginFailed");
        }

        @Override
        public void onLogout(int code) {
            events.add("onLogout " + code);
        }

        @Override
        public void onTokenChange(AccessToken newAccessToken) {
            token = newAccessToken;
            events.add("onTokenChange");
        }

        @Override
        public void onGetProductList(int code, List<ProductInfo> infos) {
            products = infos;
            events.add("onGetProductList " + code);
        }

        @Override
        public void onGetProductList2(int code, List<ProductInfo> infos) {
            products2 = infos;
            events.add("onGetProductList2 " + code);
        }

        @Override
        public void onGooglePayInit(int code, String orderId) {
            events.add("onGooglePayInit " + code);
        }

        @Override
        public void onCreateOrderId(int code, String orderid) {
            events.add("onCreateOrderId " + code);
        }

        @Override
        public void onPayOrderState(int code, String productId, String orgineId, int payType) {
            events.add("onPayOrderState " + code);
        }

        @Override
        public void inviteFriends(int code, String ids) {
            events.add("inviteFriends " + code);
        }

        @Override
        public void onShareLinkResule(int ret, String response) {
            events.add("onShareLinkResule " + ret);
        }

        @Override
        public void onShareImage(int ret, String response) {
            events.add("onShareImage " + ret);
        }
    }
}
