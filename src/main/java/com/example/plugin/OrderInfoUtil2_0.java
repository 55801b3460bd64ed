/*
 * Turns an order into Alipay request parameters in three steps on one map. buildOrderParamMap
 * fills the map, buildOrderParam writes it as a URL-encoded query string in insertion order, and
 * getSign signs the same map, sorted by key and with raw values, and returns its own sign= pair.
 * The signed text and the sent text differ in order and in encoding, so both must come from the
 * same map, left unchanged between the calls.
 */
package com.example.plugin;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and signs the parameters of an Alipay app-pay order (alipay.trade.app.pay).
 */
public class OrderInfoUtil2_0 {
    private static final String TAG = "OrderInfoUtil2_0";

    /**
     * The game's id becomes out_trade_no, the price string total_amount, the order text subject
     * and the coin count body, while product_code is fixed. A JSONException from put is rethrown
     * unchecked.
     */
    public static Map<String, String> buildOrderParamMap(String appId, int id, String orderContent,
                                                         String coinNum, String money, boolean rsa2) {
        JSONObject biz = new JSONObject();
        try {
            biz.put("out_trade_no", String.valueOf(id));
            biz.put("total_amount", money);
            biz.put("subject", orderContent);
            biz.put("body", coinNum);
            biz.put("product_code", "QUICK_MSECURITY_PAY");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        // LinkedHashMap keeps this insertion order, and buildOrderParam writes the pairs in that
        // order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_id", appId);
        params.put("biz_content", biz.toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        // Locale.US keeps the digits ASCII whatever the device language. The clock read is the
        // device's, in its default time zone.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("version", "1.0");
        return params;
    }

    /** Joins the parameters as key=URL-encoded value pairs with &. */
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Only values are URL-encoded: a subject "coin pack" is sent as subject=coin+pack,
            // because URLEncoder writes a space as +.
            sb.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Signs the parameters sorted by key, joined as key=value with &, with the PKCS#8 private key
     * (Base64): SHA256withRSA for RSA2, else SHA1withRSA. Returns "sign=" and the URL-encoded
     * signature, or "sign=" alone when the key can't be used.
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        List<String> keys = new ArrayList<String>(map.keySet());
        // Keys sort in String order, so app_id comes first and version last, whatever order the
        // map holds.
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            if (content.length() > 0) {
                content.append('&');
            }
            // Values go in unencoded here, unlike in buildOrderParam: the signature covers the raw
            // text.
            content.append(key).append('=').append(map.get(key));
        }

        String sign = "";
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaKey)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(key);
            signature.update(content.toString().getBytes("UTF-8"));
            sign = android.util.Base64.encodeToString(signature.sign(), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            // Bad Base64, a key that isn't PKCS#8 or an unknown algorithm each leave sign empty,
            // and the method still returns.
            Log.e(TAG, "can't sign the order", e);
        }
        return "sign=" + encode(sign);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
