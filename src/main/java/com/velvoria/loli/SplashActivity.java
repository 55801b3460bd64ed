/*
 * When the SDK splash stops, opens MainActivity and finishes itself so that Back does not return
 * to the splash; the splash background is transparent.
 */
package com.velvoria.loli;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {

    @Override
    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        SplashActivity.this.finish();
    }

    @Override
    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

}
