/*
 * Builds HttpURLConnection requests with shared timeouts and any headers added beforehand.
 * sendRequest URL-encodes RequestParam pairs into a POST body; fetch sends a plain GET; both wrap
 * the connection in HttpResponse.
 */
package com.quicksdk.api;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's HTTP requests: a form-encoded POST or a GET.
 */
public final class HttpClient {
    /**
     * Connecting and reading each wait at most 15000 ms.
     */
    private static final int TIMEOUT_MS = 15000;
    private final Map<String, String> headers = new HashMap<String, String>();

    /** Turns off connection reuse (keep-alive): each request gets its own connection. */
    public void prepareConnection() {
        // This is a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only this client's.
        System.setProperty("http.keepAlive", "false");
    }

    /** Asks for a gzip body, which HttpResponse unpacks. */
    public void prepareRequest() {
        headers.put("Accept-Encoding", "gzip");
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        // Headers added by prepareRequest apply only to connections opened after it, so it must be
        // called before sending.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            con.setRequestProperty(header.getKey(), header.getValue());
        }
        return con;
    }

    public HttpResponse sendRequest(String url, RequestParam[] params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (RequestParam param : params) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Names and values are URL-encoded as UTF-8, and a null value is sent empty: the pair
            // ("k", null) becomes "k=".
            body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection con = open(url);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The fixed length equals the encoded byte count, so the body goes with a Content-Length
        // rather than in chunks.
        con.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = con.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return new HttpResponse(con);
    }

    public HttpResponse fetch(String url) throws Exception {
        HttpURLConnection con = open(url);
        con.setRequestMethod("GET");
        return new HttpResponse(con);
    }
}
