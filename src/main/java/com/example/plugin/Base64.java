package com.example.plugin;

/**
 * Decodes the standard Base64 text the game passes in (the order content, a protocol encoding).
 */
public class Base64 {

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
