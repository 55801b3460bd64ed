// Stand-in for the Yogrt sign-in and billing service, the server behind the library's
// server.YogrtService (the real one can't be had here). A small HTTP server on 127.0.0.1 (a free
// port) that keeps accounts, SMS codes, orders and posts in memory, reads the SDK config and the
// products from stubs/yogrt-server.json, and answers in the StatusResponse/DataResponse shape:
// code 0 with data, or a request.YogrtEventCode code without data. Started and stopped by tests
// and runs; the library finds it through the meta-data yogrt_server_url.
package com.quadara.yogrt.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quadara.yogrt.android.request.YogrtEventCode.*;

public class YogrtServer {
    /** The data file, relative to the project root (the working directory of tests and runs). */
    public static final String DATA_FILE = "stubs/yogrt-server.json";

    static class Account {
        String yoId, password, token, countryCode = "", phoneNum = "", facebookId;
        int coins;
    }

    static class Order {
        String id, yoId, productionURL, cardNo;
        JsonObject product;
        int statu = 1; // 1 waiting for payment, 2 paid
        long created = System.currentTimeMillis();
    }

    /** A post addPost received, with its image. */
    public static class Post {
        public long id, createdTime;
        public String yoId, content, imageName;
        public byte[] image;
    }

    private static YogrtServer shared;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String appToken;
    private final JsonObject data;
    private final HttpServer http;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> guests = new LinkedHashMap<>(); // X-abn-deviceid -> that device's guest account
    private final Map<String, String[]> smsCodes = new LinkedHashMap<>(); // reference -> phone, code
    final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private int next = 100000;

    private YogrtServer(String appToken, File dataFile) throws IOException {
        this.appToken = appToken;
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        log("listening on " + url() + " for app token " + appToken);
    }

    /** Starts a server that accepts requests carrying this app token (header X-abn-app-id). */
    public static YogrtServer start(String appToken) throws IOException {
        return new YogrtServer(appToken, new File(DATA_FILE));
    }

    /**
     * One server for the whole JVM: the library builds its retrofit service once (ServerManager),
     * so every test in one JVM talks to the server it first pointed at. It stops when the JVM ends.
     */
    public static synchronized YogrtServer shared(String appToken) throws IOException {
        if (shared == null) {
            final YogrtServer server = start(appToken);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            shared = server;
        }
        return shared;
    }

    /** The base URL for the meta-data yogrt_server_url, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        synchronized (YogrtServer.class) {
            if (shared == this) shared = null;
        }
    }

    /** The code the server texted for this reference (what the phone's owner would read), or null. */
    public synchronized String smsCode(String referenceCode) {
        String[] sms = smsCodes.get(referenceCode);
        return sms == null ? null : sms[1];
    }

    /** The account's Ycoin balance, or -1 for an unknown YOID. */
    public synchronized int coins(String yoId) {
        Account a = accounts.get(yoId);
        return a == null ? -1 : a.coins;
    }

    /** The card number an order was made with (mogplay), or null. */
    public synchronized String cardNo(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.cardNo;
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    // ---- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/pay/web/")) {
                payPage(ex, path.substring("/pay/web/".length()));
                return;
            }
            Object reply;
            if (!appToken.equals(ex.getRequestHeaders().getFirst("X-abn-app-id"))) {
                reply = error(APP_UNAUTHORIZED);
            } else if (path.equals("/post/add")) {
                reply = addPost(ex, body);
            } else {
                JsonObject in = body.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                reply = route(path, in, caller(ex), ex.getRequestHeaders().getFirst("X-abn-deviceid"));
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "no such path: " + path);
            } else {
                String json = gson.toJson(reply);
                log(ex.getRequestMethod() + " " + path + " -> " + json);
                send(ex, 200, "application/json", json);
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(ex, 200, "application/json", gson.toJson(error(INVALID_PARAMETER)));
        }
    }

    private Object route(String path, JsonObject in, Account me, String device) {
        switch (path) {
            case "/account/register": return register(in);
            case "/account/login": return login(in, device);
            case "/account/login/facebook": return facebookLogin(in);
            case "/account/bind/phone": return bindPhone(in, me);
            case "/account/coins": return coins(in, me);
            case "/sms/send": return sendSms(in, me);
            case "/sdk/config": return ok(data.get("config"));
            case "/product/list": return productList(in);
            case "/order/create": return createOrder(in, me);
            case "/order/detail": return orderDetail(in, me);
            case "/order/pay/coins": return payCoins(in, me);
            case "/order/pay/google": return googlePay(in);
            case "/pay/history": return history(in, me);
            default: return null;
        }
    }

    // ---- accounts

    private Object register(JsonObject in) {
        String password = str(in, "password");
        if (password == null || password.isEmpty()) return error(INVALID_PARAMETER);
        Account a = newAccount(password);
        return ok(obj("yoId", a.yoId, "password", a.password, "token", a.token));
    }

    /** SdkLoginRequest: guest (the device's guest account), plain (YOID and password), phone (SMS code). */
    private Object login(JsonObject in, String device) {
        String type = str(in, "requestType");
        Account a;
        boolean newUser = false;
        if ("guest".equals(type)) {
            a = device == null || device.isEmpty() ? null : guests.get(device);
            if (a == null) {
                a = newAccount(randomPassword());
                if (device != null && !device.isEmpty()) guests.put(device, a);
                newUser = true;
            }
        } else if ("plain".equals(type)) {
            a = accounts.get(str(in, "yoId"));
            if (a == null) return error(ACCOUNT_NOT_FOUND);
            if (!a.password.equals(str(in, "password"))) return error(ACCOUNT_PASSWORD_INVALID);
        } else if ("phone".equals(type)) {
            String cc = str(in, "countryCode"), phone = str(in, "phoneNum");
            if (!checkSms(str(in, "referenceCode"), cc, phone, str(in, "verificationCode"))) return error(INVALID_CODE);
            a = byPhone(cc, phone);
            if (a == null) {
                a = newAccount(randomPassword());
                a.countryCode = cc;
                a.phoneNum = phone;
                newUser = true;
            }
        } else {
            return error(INVALID_PARAMETER);
        }
        return ok(signedIn(a, newUser));
    }

    /** A login's answer: the account, its Ycoins and whether the login made it. */
    private static JsonObject signedIn(Account a, boolean newUser) {
        JsonObject out = obj("countryCode", a.countryCode, "phoneNum", a.phoneNum, "yoId", a.yoId,
                "password", a.password, "token", a.token);
        out.addProperty("coins", a.coins);
        out.addProperty("newUser", newUser);
        return out;
    }

    private Object facebookLogin(JsonObject in) {
        String fbId = str(in, "facebookId");
        if (fbId == null || fbId.isEmpty()) return error(INVALID_PARAMETER);
        Account a = byFacebook(fbId);
        boolean newUser = a == null;
        if (newUser) {
            a = newAccount(randomPassword());
            a.facebookId = fbId;
        }
        JsonObject out = signedIn(a, newUser);
        out.addProperty("facebookId", fbId);
        return ok(out);
    }

    private Object bindPhone(JsonObject in, Account me) {
        Account a = accounts.get(str(in, "yoId"));
        if (a == null) return error(ACCOUNT_NOT_FOUND);
        if (a != me) return error(ACCOUNT_AUTHORIZE_FAILED);
        String cc = str(in, "countryCode"), phone = str(in, "phoneNum");
        if (!checkSms(str(in, "referenceCode"), cc, phone, str(in, "verificationCode"))) return error(INVALID_CODE);
        Account owner = byPhone(cc, phone);
        if (owner != null && owner != a) return error(ACCOUNT_ALREADY_EXIST);
        a.countryCode = cc;
        a.phoneNum = phone;
        return ok(obj("phoneNum", phone, "yoId", a.yoId));
    }

    private Object coins(JsonObject in, Account me) {
        Account a = accounts.get(str(in, "userId"));
        if (a == null) return error(ACCOUNT_NOT_FOUND);
        if (a != me) return error(ACCOUNT_AUTHORIZE_FAILED);
        JsonObject out = new JsonObject();
        out.addProperty("coins", a.coins);
        return ok(out);
    }

    // ---- SMS codes

    /** Makes a 4-digit code for the phone and "texts" it (logs it); a phone of another account is refused to a signed-in caller. */
    private Object sendSms(JsonObject in, Account me) {
        String cc = str(in, "countryCode"), phone = str(in, "phoneNumber");
        if (cc == null || phone == null || phone.isEmpty()) return error(INVALID_PARAMETER);
        Account owner = byPhone(cc, phone);
        if (me != null && owner != null && owner != me) return error(ACCOUNT_ALREADY_EXIST);
        String reference = "R" + (next++);
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(reference, new String[]{cc + " " + phone, code});
        log("SMS to " + cc + " " + phone + ": your Yogrt code is " + code + " (reference " + reference + ")");
        return ok(obj("referenceCode", reference));
    }

    /** True when the code texted under this reference to this phone matches; a matched code is used up. */
    private boolean checkSms(String reference, String cc, String phone, String code) {
        String[] sms = reference == null ? null : smsCodes.get(reference);
        if (sms == null || !sms[0].equals(cc + " " + phone) || !sms[1].equals(code)) return false;
        smsCodes.remove(reference);
        return true;
    }

    // ---- products, orders, payments

    private Object productList(JsonObject in) {
        String country = str(in, "country") == null ? "" : str(in, "country").replace("+", "");
        JsonArray list = productsOf(country);
        if (list.size() == 0) list = productsOf(data.get("defaultCountry").getAsString());
        JsonObject out = new JsonObject();
        out.add("list", list);
        return ok(out);
    }

    private JsonArray productsOf(String country) {
        JsonArray list = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("products")) {
            if (country.equals(p.getAsJsonObject().get("country").getAsString())) list.add(p);
        }
        return list;
    }

    /** An order for a product: web-paid types get a payment page URL, atm a payment code. */
    private Object createOrder(JsonObject in, Account me) {
        if (me == null) return error(ACCOUNT_AUTHORIZE_FAILED);
        JsonObject product = null;
        for (JsonElement p : data.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id").getAsString().equals(str(in, "id"))) product = p.getAsJsonObject();
        }
        if (product == null) return error(INVALID_PARAMETER);
        Order o = new Order();
        o.id = "O" + (next++);
        o.yoId = me.yoId;
        o.product = product;
        o.cardNo = str(in, "cardNo");
        orders.put(o.id, o);
        String type = product.get("type").getAsString();
        if (type.equals("atm")) {
            o.productionURL = String.format("8808%012d", Math.floorMod(random.nextLong(), 1000000000000L));
        } else if (!type.equals("google") && !type.equals("ycoins")) {
            o.productionURL = url() + "/pay/web/" + o.id;
        }
        return ok(obj("id", o.id, "productionURL", o.productionURL));
    }

    private Object orderDetail(JsonObject in, Account me) {
        Order o = orders.get(str(in, "orderId"));
        if (o == null || me == null || !o.yoId.equals(me.yoId)) return error(INVALID_PARAMETER);
        JsonObject out = new JsonObject();
        out.addProperty("statu", o.statu);
        return ok(out);
    }

    /** Pays a ycoins order from the caller's Ycoins. */
    private Object payCoins(JsonObject in, Account me) {
        if (me == null) return error(ACCOUNT_AUTHORIZE_FAILED);
        Order o = orders.get(str(in, "orderId"));
        if (o == null || !o.yoId.equals(me.yoId) || o.statu != 1
                || !"ycoins".equals(o.product.get("type").getAsString())) return error(INVALID_PARAMETER);
        int price = price(o);
        if (me.coins < price) return error(INSUFFICIENT_YCOINS);
        me.coins -= price;
        o.statu = 2;
        log("order " + o.id + " paid with " + price + " Ycoins by " + me.yoId + ", " + me.coins + " left");
        return ok(null);
    }

    /** A Google purchase reported for an order: accepted for a Google order this server made. */
    private Object googlePay(JsonObject in) {
        Order o = orders.get(str(in, "orderId"));
        if (o == null || !"google".equals(o.product.get("type").getAsString())) return error(GOOGLE_ORDER_ERROR);
        o.statu = 2;
        return ok(new JsonObject());
    }

    private Object history(JsonObject in, Account me) {
        Account a = me != null ? me : byToken(str(in, "token"));
        if (a == null) return error(ACCOUNT_AUTHORIZE_FAILED);
        JsonArray list = new JsonArray();
        for (Order o : orders.values()) {
            if (!o.yoId.equals(a.yoId) || o.statu != 2) continue;
            JsonObject h = obj("_id", o.id, "name", o.product.get("name").getAsString(),
                    "type", o.product.get("type").getAsString(), "status", "paid");
            h.addProperty("price", price(o));
            h.addProperty("cts", o.created);
            list.add(h);
        }
        JsonObject out = new JsonObject();
        out.add("list", list);
        return ok(out);
    }

    /** The payment page a web-paid order's productionURL opens: it shows whether the order is paid and pays nothing (the provider behind it can't be had). */
    private void payPage(HttpExchange ex, String orderId) throws IOException {
        Order o = orders.get(orderId);
        if (o == null || !(url() + "/pay/web/" + orderId).equals(o.productionURL)) {
            send(ex, 404, "text/plain", "no such order");
            return;
        }
        send(ex, 200, "text/html", "<html><body>Order " + o.id + " (" + o.product.get("name").getAsString()
                + ") is " + (o.statu == 2 ? "paid" : "not paid") + ".</body></html>");
    }

    // ---- posts

    /** addPost: multipart with a JSON part "post" and media parts (image, ...). */
    private Object addPost(HttpExchange ex, byte[] body) {
        Account me = caller(ex);
        if (me == null) return error(ACCOUNT_AUTHORIZE_FAILED);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return error(INVALID_PARAMETER);
        Post post = new Post();
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2, next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String part = name.find() ? name.group(1) : "";
            if (part.equals("post")) {
                JsonObject p = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
                post.content = str(p, "content");
            } else if (part.equals("image")) {
                post.image = content;
                post.imageName = file.find() ? file.group(1) : null;
            }
            pos = next;
        }
        if (post.image == null && (post.content == null || post.content.isEmpty())) return error(INVALID_PARAMETER);
        post.id = next++;
        post.createdTime = System.currentTimeMillis();
        post.yoId = me.yoId;
        posts.add(post);
        log("post " + post.id + " by " + me.yoId + ": " + post.content + " (" + (post.image == null ? 0 : post.image.length) + " image bytes)");
        JsonObject out = new JsonObject();
        out.addProperty("id", post.id);
        out.addProperty("created_time", post.createdTime);
        return ok(out);
    }

    // ---- helpers

    /** The password of an account the server makes itself (guest, phone, Facebook). */
    private String randomPassword() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private Account newAccount(String password) {
        Account a = new Account();
        a.yoId = String.valueOf(10000000 + (next++));
        a.password = password;
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder sb = new StringBuilder();
        for (byte x : t) sb.append(String.format("%02x", x));
        a.token = sb.toString();
        accounts.put(a.yoId, a);
        return a;
    }

    /** The signed-in caller: the account whose token starts the Authorization header (token:signature) and whose id is X-abn-uid. */
    private Account caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account a = auth == null ? null : byToken(auth.substring(0, Math.max(0, auth.indexOf(':'))));
        return a != null && a.yoId.equals(ex.getRequestHeaders().getFirst("X-abn-uid")) ? a : null;
    }

    private Account byToken(String token) {
        for (Account a : accounts.values()) if (a.token.equals(token)) return a;
        return null;
    }

    private Account byPhone(String cc, String phone) {
        for (Account a : accounts.values()) if (!a.phoneNum.isEmpty() && a.phoneNum.equals(phone) && a.countryCode.equals(cc)) return a;
        return null;
    }

    private Account byFacebook(String fbId) {
        for (Account a : accounts.values()) if (a.facebookId != null && a.facebookId.equals(fbId)) return a;
        return null;
    }

    /** The amount of the product's price ("IDR 15000", or a number of Ycoins). */
    private static int price(Order o) {
        String[] price = o.product.get("price").getAsString().trim().split("\\s+");
        return (int) Double.parseDouble(price[price.length - 1]);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 0);
        if (data != null) reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> error(YogrtEventCode code) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code.getCode());
        return reply;
    }

    private static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String message) {
        System.out.println("[yogrt-server] " + message);
    }
}
