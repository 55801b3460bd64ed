package com.quicksdk.utility;

import android.util.Base64;

/**
 * Encodes bytes for a request field (Base64).
 */
public final class BytesCodec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
