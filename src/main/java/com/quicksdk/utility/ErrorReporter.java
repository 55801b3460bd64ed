package com.quicksdk.utility;

import android.util.Log;

/**
 * Reports an SDK error to the log.
 */
public final class ErrorReporter {
    public static void report(Exception e) {
        Log.e("quicksdk error", String.valueOf(e.getMessage()), e);
    }
}
