package com.quicksdk.utility;

import android.content.Context;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a request's json_data and signs a request with the product key.
 */
public final class RequestSigner {
    public static String buildJsonData(Context context, Map data) {
        return new JSONObject(data).toString();
    }

    /**
     * Lower-case hex MD5 of the entries sorted by name, as name=value joined with '&', followed
     * by the product key.
     */
    public static String sign(Map data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object entry : new TreeMap(data).entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(AppConfig.getInstance().getProductKey());
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
