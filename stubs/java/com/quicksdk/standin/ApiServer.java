// Stand-in for the com.quicksdk API server (the SDK maker's server; not available here): a small
// HTTP server on 127.0.0.1 (a free port) answering the requests ApiRequest sends, in the shape
// ApiResponse parses, and the server-list page ApiRequest.refreshServers fetches.
package com.quicksdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ApiServer implements Closeable, HttpHandler {
    private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();

    static {
        REQUIRED.put("/v1/api/init", new String[0]);
        REQUIRED.put("/v2/users/checkLogin", new String[] {"uid", "token"});
        REQUIRED.put("/v1/users/updateGameRoleInfo", new String[] {"uid", "game_role_id"});
        REQUIRED.put("/v1/order/orderpay", new String[] {"uid", "goods_id", "cp_order_id", "amount"});
    }

    private final HttpServer server;
    private final String productCode;
    private final String productKey;
    private final AtomicLong orders = new AtomicLong();
    private final List<String> exchanges = Collections.synchronizedList(new ArrayList<String>());
    private volatile String payChannelCode = "";
    private volatile List<String> payChannels = new ArrayList<String>();

    /** Starts serving the product with this code and signing key. */
    public ApiServer(String productCode, String productKey) throws IOException {
        this.productCode = productCode;
        this.productKey = productKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The server-list base URL: pages are <this>/<product code>-<channel type>.html */
    public String getServerListUrl() {
        return getBaseUrl() + "/serverlist";
    }

    /** Switches the product's pay settings on: this pay channel and its payment types. */
    public void offerPay(String channelCode, String... channels) {
        payChannelCode = channelCode;
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, channels);
        payChannels = list;
    }

    /** Each request and its answer, as "METHOD path params -> answer". */
    public List<String> getExchanges() {
        synchronized (exchanges) {
            return new ArrayList<String>(exchanges);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String params = "";
        String answer;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/serverlist/")) {
                if (path.startsWith("/serverlist/" + productCode + "-") && path.endsWith(".html")) {
                    answer = new JSONArray().put(getBaseUrl()).toString();
                } else {
                    status = 404;
                    answer = "not found";
                }
            } else if ("POST".equals(exchange.getRequestMethod()) && REQUIRED.containsKey(path)) {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                params = form.toString();
                answer = answer(path, form).toString();
            } else {
                status = 404;
                answer = "not found";
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        exchanges.add(exchange.getRequestMethod() + " " + path + " " + params + " -> " + answer);
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 && path.endsWith(".html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> form) throws Exception {
        String sign = form.get("sign");
        String code = form.get("product_code");
        String jsonData = form.get("json_data");
        if (isEmpty(sign) || isEmpty(code) || jsonData == null) {
            return refuse("1001", "missing field: sign, product_code or json_data");
        }
        if (!code.equals(productCode)) {
            return refuse("1003", "unknown product " + code);
        }
        Map<String, String> signed = new TreeMap<String, String>();
        signed.put("json_data", jsonData);
        signed.put("product_code", code);
        if (!sign.equals(sign(signed, productKey))) {
            return refuse("1002", "wrong sign");
        }
        JSONObject json = new JSONObject(jsonData);
        for (String field : REQUIRED.get(path)) {
            if (json.isNull(field) || isEmpty(json.optString(field))) {
                return refuse("1001", "missing field: " + field);
            }
        }
        JSONObject data = new JSONObject();
        if (path.equals("/v1/api/init")) {
            data.put("pay_sky", payChannels.isEmpty() ? 0 : 1);
            data.put("list", new JSONArray(payChannels));
            data.put("channel_code", payChannelCode);
            data.put("product_toekn", md5(productCode + ":" + payChannelCode + ":" + productKey));
            data.put("product_code", productCode);
        } else if (path.equals("/v2/users/checkLogin")) {
            String uid = json.getString("uid");
            data.put("uid", uid);
            data.put("user_name", json.optString("user_name"));
            data.put("user_token", md5(productCode + ":" + uid + ":" + productKey));
            data.put("token", json.getString("token"));
        } else if (path.equals("/v1/users/updateGameRoleInfo")) {
            data.put("game_role_id", json.getString("game_role_id"));
        } else {
            data.put("order_id", productCode + System.currentTimeMillis() + orders.incrementAndGet());
        }
        return new JSONObject().put("result", true)
                .put("error", new JSONObject().put("id", "0").put("message", "")).put("data", data);
    }

    private static JSONObject refuse(String id, String message) throws Exception {
        return new JSONObject().put("result", false)
                .put("error", new JSONObject().put("id", id).put("message", message)).put("data", "");
    }

    /** MD5 over the fields sorted by name as name=value joined with '&', then the key. */
    static String sign(Map<String, String> fields, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(sb.append(key).toString());
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new TreeMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
