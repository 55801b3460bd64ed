package com.quicksdk.unity;

import android.os.Bundle;

import com.quicksdk.Sdk;
import com.quicksdk.apiadapter.undefined.CheckTool;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity player activity with the SDK: onCreate initialises the SDK with the subclass's
 * product code and key.
 */
public abstract class QuickUnityPlayerproxyActivity extends UnityPlayerActivity {
    public abstract String getProductCode();

    public abstract String getProductKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckTool.getInstance(this).checkOnCreate();
        Sdk.getInstance().init(this, getProductCode(), getProductKey());
    }

    @Override
    protected void onStart() {
        super.onStart();
        CheckTool.getInstance(this).checkOnStart();
    }
}
