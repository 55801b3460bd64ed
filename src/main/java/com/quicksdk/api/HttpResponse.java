/*
 * Wraps the response of an HttpURLConnection so its body can be read once and parsed as JSON. The
 * connection constructor takes the status code and chooses the stream: the error stream if there
 * is one, otherwise the normal input stream, wrapped in gzip decoding when the server says so.
 * readBody drains that stream as UTF-8 text, closes it, disconnects and caches the text, so
 * toJsonObject, toJsonArray and toString all work from the same cached body. When isDalvik is set,
 * numeric character references in the body are decoded after the read. The no-argument constructor
 * only probes the runtime and leaves connection and stream null.
 */
package com.quicksdk.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public final class HttpResponse {
    private static final boolean debug = false;
    /**
     * Only 3 to 5 decimal digits match, so "&#65;" stays as written and "&#233;" becomes 'é'.
     */
    private static Pattern numericEntityPattern = Pattern.compile("&#([0-9]{3,5});");
    private Document document = null;
    /**
     * Cached response text; it stays null until readBody has drained a stream, and after that
     * every reader returns this value.
     */
    private String body = null;
    /**
     * Set only after a full read, so getStream and readBody refuse the raw stream once it has been
     * closed.
     */
    private boolean consumed = false;
    private boolean isDalvik = false;
    private HttpURLConnection connection;
    private int statusCode;
    private InputStream stream;

    /**
     * The probe looks for dalvik.system.VMRuntime, a class found on Android runtimes; a
     * ClassNotFoundException just leaves isDalvik false.
     */
    public HttpResponse() {
        try {
            Class.forName("dalvik.system.VMRuntime");
            this.isDalvik = true;
        } catch (ClassNotFoundException unused) {
        }
    }

    public HttpResponse(HttpURLConnection con) throws IOException {
        this.connection = con;
        // getResponseCode sends the request if it has not gone yet, so any network failure
        // surfaces here as IOException.
        this.statusCode = this.connection.getResponseCode();
        // getErrorStream is non-null only for an error status that carries a body, so an error
        // body such as a 500 page is read in place of the normal content.
        this.stream = this.connection.getErrorStream();
        if (this.stream == null) {
            // For an error status with no body, getInputStream throws, and the constructor passes
            // that IOException to the caller.
            this.stream = con.getInputStream();
        }
        // The header must be exactly "gzip"; any other encoding value leaves the stream unwrapped.
        if (this.stream != null && "gzip".equals(con.getContentEncoding())) {
            this.stream = new GZIPInputStream(this.stream);
        }
    }

    private String getHeader(String name) {
        if (this.connection != null) {
            return this.connection.getHeaderField(name);
        }
        return null;
    }

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    // Replaces numeric character references such as "&#123;" with the referenced character.
    private static String decodeNumericEntities(String original) {
        Matcher numericEntityMatcher = numericEntityPattern.matcher(original);
        StringBuffer result = new StringBuffer();
        while (numericEntityMatcher.find()) {
            // quoteReplacement makes a decoded '$' or '\' go in literally instead of being read as
            // a group reference. The char cast keeps the low 16 bits, so "&#70000;" yields char
            // 4464.
            numericEntityMatcher.appendReplacement(result, Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(numericEntityMatcher.group(1), 10))));
        }
        // appendTail copies the text after the last match, so a body with no entities comes back
        // unchanged.
        numericEntityMatcher.appendTail(result);
        return result.toString();
    }

    private int getStatusCode() {
        return this.statusCode;
    }

    private void setBody(String body) {
        this.body = body;
    }

    private InputStream getStream() {
        if (!this.consumed) {
            return this.stream;
        }
        throw new IllegalStateException("Stream has already been consumed.");
    }

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n" and an
     * empty stream gives "". A second call returns the cached body without touching the stream. A
     * null stream returns null and leaves consumed false.
     */
    private String readBody() throws Exception {
        if (this.body == null) {
            try {
                if (!this.consumed) {
                    InputStream in = this.stream;
                    if (in == null) {
                        return null;
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuffer buf = new StringBuffer();
                    try {
                        while (true) {
                            String line = br.readLine();
                            if (line == null) {
                                break;
                            }
                            buf.append(line).append("\n");
                        }
                    } finally {
                        // Closed and disconnected also when the read fails partway.
                        in.close();
                        this.connection.disconnect();
                    }
                    this.body = buf.toString();
                    if (this.isDalvik) {
                        this.body = decodeNumericEntities(this.body);
                    }
                    this.consumed = true;
                } else {
                    throw new IllegalStateException("Stream has already been consumed.");
                }
            } catch (NullPointerException npe) {
                // NullPointerException and IOException are rethrown as a plain Exception that
                // keeps the original as its cause.
                throw new Exception(npe.getMessage(), npe);
            } catch (IOException ioe) {
                throw new Exception(ioe.getMessage(), ioe);
            }
        }
        return this.body;
    }

    private InputStreamReader getReader() {
        try {
            // If UTF-8 is refused, the reader falls back to the platform default charset.
            return new InputStreamReader(this.stream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new InputStreamReader(this.stream);
        }
    }

    private void disconnect() {
        this.connection.disconnect();
    }

    private static void noop() {
    }

    private String getBody() {
        return this.body;
    }

    public final JSONObject toJsonObject() throws Exception {
        try {
            return new JSONObject(readBody());
        } catch (JSONException jsone) {
            // The body text is appended to the parse error message, so the failing payload shows
            // up in logs.
            throw new Exception(jsone.getMessage() + ":" + this.body, jsone);
        }
    }

    public final JSONArray toJsonArray() throws Exception {
        // An empty body yields an empty array instead of a parse error. The second readBody call
        // returns the cached text, so the stream is still read only once.
        if (readBody().length() == 0) {
            return new JSONArray();
        }
        try {
            return new JSONArray(readBody());
        } catch (Exception jsone) {
            throw new Exception(jsone.getMessage() + ":" + this.body, jsone);
        }
    }

    @Override
    public final String toString() {
        if (this.body != null) {
            return this.body;
        }
        // This branch runs only while body is null, so responseString always prints as null here.
        StringBuilder sb = new StringBuilder();
        sb.append("Response{statusCode=").append(this.statusCode);
        sb.append(", response=").append(this.document);
        sb.append(", responseString='").append(this.body).append('\'');
        sb.append(", is=").append(this.stream);
        sb.append(", con=").append(this.connection);
        sb.append('}');
        return sb.toString();
    }
}
