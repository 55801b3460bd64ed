package com.quicksdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quicksdk.api.ConnectManager;
import com.quicksdk.apiadapter.undefined.CheckTool;
import com.quicksdk.apiadapter.undefined.ToolBar;
import com.quicksdk.utility.AppConfig;

/**
 * SDK start-up: the game activity calls init with its product code and key.
 */
public class Sdk {
    private static Sdk instance;
    private Context context;

    public static synchronized Sdk getInstance() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Keeps the context, sets the product code and key, sends the init request and shows the
     * undefined channel's test toolbar.
     */
    public void init(Activity activity, String productCode, String productKey) {
        Log.d("quicksdk", "init " + productCode);
        context = activity;
        AppConfig.getInstance().setProductCode(productCode);
        AppConfig.getInstance().setProductKey(productKey);
        CheckTool.getInstance(activity).checkInit();
        ConnectManager.getInstance().initSdk(activity);
        ToolBar.getInstance(activity).show();
    }
}
