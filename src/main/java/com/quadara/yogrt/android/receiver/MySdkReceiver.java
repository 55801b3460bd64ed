/*
 * Handles the install-referrer broadcast. It first forwards the broadcast to Adjust's receiver,
 * then URL-decodes the "referrer" extra as UTF-8 and stores it in shared preferences under
 * "X-abn-referrer". When the extra is absent nothing is written, so any earlier stored value
 * stays.
 */
package com.quadara.yogrt.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.quadara.yogrt.android.database.SharedPref;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MySdkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Gets the same intent, so Adjust sees the broadcast unchanged.
        new AdjustReferrerReceiver().onReceive(context, intent);

        String rawReferrerString = intent.getStringExtra("referrer");
        Log.i("yogrtSdk", "rawReferrer: " +rawReferrerString);
        if (null != rawReferrerString) {
            // Stored as "malformed" when the referrer can't be decoded (e.g. a broken % escape).
            String referrerString = "malformed";
            try {
                referrerString = URLDecoder.decode(rawReferrerString, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
            Log.i("yogrtSdk", "referrer: " +referrerString);
            SharedPref.write("X-abn-referrer", referrerString, context);
        }
    }
}
