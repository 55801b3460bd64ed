/*
 * Runs the parent SDK's application setup first, then initializes YvLoginInit with this
 * application and an app id.
 */
package com.velvoria.loli;

import com.quicksdk.QuickSdkApplication;
import com.yunva.im.sdk.lib.YvLoginInit;

public class GameApplication extends QuickSdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        YvLoginInit.initApplicationOnCreate(this,  "YOUR_YUNVA_APP_ID");
    }
}
