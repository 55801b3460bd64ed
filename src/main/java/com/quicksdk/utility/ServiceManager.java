/*
 * Keeps one process-wide count of requests in flight. Each start adds one, each finish removes
 * one, and both log the new count. The counter is a plain int with no locking, so the calls are
 * expected to come from one thread.
 */
package com.quicksdk.utility;

import android.content.Context;
import android.util.Log;

/**
 * Counts the SDK requests in flight (ConnectHandler calls it on the main thread).
 */
public final class ServiceManager {
    private static ServiceManager instance;
    private int running;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public void onRequestStart(Context context) {
        running++;
        Log.d("quicksdk service", "request started, in flight: " + running);
    }

    public void onRequestFinish() {
        // The count stops at zero, so a finish with no matching start leaves it at 0 instead of
        // -1.
        if (running > 0) {
            running--;
        }
        Log.d("quicksdk service", "request finished, in flight: " + running);
    }
}
