/*
 * Shows a plain view filled with the subclass's colour for SPLASH_MS, then hands control to the
 * subclass's onSplashStop.
 */
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * A full-screen splash in the subclass's colour; calls onSplashStop after a short delay.
 */
public abstract class QuickSdkSplashActivity extends Activity {
    static final long SPLASH_MS = 1500;
    /**
     * Created on the thread that builds the activity, so stop runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            onSplashStop();
        }
    };

    public abstract void onSplashStop();

    public abstract int getBackgroundColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        handler.postDelayed(stop, SPLASH_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending stop keeps onSplashStop from running when the activity is destroyed
        // within the 1500 ms.
        handler.removeCallbacks(stop);
        super.onDestroy();
    }
}
