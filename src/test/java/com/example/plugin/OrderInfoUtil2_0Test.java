/*
 * Checks the order helper from the outside: the parameter map it builds, the joined and
 * URL-encoded query string, and the signature over the sorted parameters. The signing test makes a
 * fresh RSA key pair, so it needs no stored key and checks the result only by verifying it with
 * the public half.
 */
package com.example.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class OrderInfoUtil2_0Test {

    @Test
    public void buildsAndJoinsTheOrderParameters() throws Exception {
        // The arguments are, in order: app id, order number, subject, body, total amount, and true
        // for RSA2.
        Map<String, String> p = OrderInfoUtil2_0.buildOrderParamMap("2016", 42, "60 coins & more", "60", "6.00", true);

        assertEquals("2016", p.get("app_id"));
        assertEquals("alipay.trade.app.pay", p.get("method"));
        assertEquals("utf-8", p.get("charset"));
        assertEquals("RSA2", p.get("sign_type"));
        assertEquals("1.0", p.get("version"));
        // The timestamp comes from the clock, so only its yyyy-MM-dd HH:mm:ss shape is checked.
        assertTrue(p.get("timestamp").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        JSONObject biz = new JSONObject(p.get("biz_content"));
        assertEquals("42", biz.getString("out_trade_no"));
        assertEquals("6.00", biz.getString("total_amount"));
        assertEquals("60 coins & more", biz.getString("subject"));
        assertEquals("60", biz.getString("body"));

        String joined = OrderInfoUtil2_0.buildOrderParam(p);
        // The subject contains " & ", so this count matches only if each value is URL-encoded;
        // left raw, the subject would split into an extra pair.
        String[] pairs = joined.split("&");
        assertEquals(p.size(), pairs.length);
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            assertEquals(p.get(kv[0]), URLDecoder.decode(kv[1], "UTF-8"));
        }
        // Keys come out sorted by name, and the '{' that opens biz_content is encoded as %7B.
        assertTrue(joined.startsWith("app_id=2016&biz_content=%7B"));
        assertEquals("RSA", OrderInfoUtil2_0.buildOrderParamMap("2016", 42, "x", "1", "1", false).get("sign_type"));
    }

    @Test
    public void signVerifiesWithThePublicKeyForRsa2AndRsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        // The key is encoded with Base64.DEFAULT, which wraps lines, so getSign is shown accepting
        // a key that contains line breaks.
        String privateKey = android.util.Base64.encodeToString(pair.getPrivate().getEncoded(), android.util.Base64.DEFAULT);

        for (boolean rsa2 : new boolean[] {true, false}) {
            // handed in reverse key order: getSign must sort them itself
            Map<String, String> p = new TreeMap<String, String>(Collections.<String>reverseOrder());
            p.putAll(OrderInfoUtil2_0.buildOrderParamMap("2016", 7, "order", "10", "1.00", rsa2));
            String sign = OrderInfoUtil2_0.getSign(p, privateKey, rsa2);
            assertTrue(sign.startsWith("sign="));
            // The signature follows the 5-character "sign=" prefix and is URL-encoded over Base64.
            byte[] sig = Base64.decode(URLDecoder.decode(sign.substring(5), "UTF-8"));

            // what is signed: every key sorted by name, key=value joined with &
            String content = "app_id=2016&biz_content=" + p.get("biz_content") + "&charset=utf-8"
                    + "&method=alipay.trade.app.pay&sign_type=" + (rsa2 ? "RSA2" : "RSA")
                    + "&timestamp=" + p.get("timestamp") + "&version=1.0";
            // RSA2 is verified with SHA256withRSA and RSA with SHA1withRSA, and the signed text
            // uses the raw values, not the URL-encoded ones.
            Signature v = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            v.initVerify(pair.getPublic());
            v.update(content.getBytes("UTF-8"));
            assertTrue("rsa2=" + rsa2, v.verify(sig));
        }
    }
}
