// Stand-in for the Yunva voice-chat SDK's start-up hook (not available here): logs the app id.
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {
    public static void initApplicationOnCreate(Application application, String appId) {
        Log.i("YvLoginInit", "init " + appId);
    }
}
