// Stand-in for the Yunva voice-chat SDK's start-up hook (not available here): keeps and logs the app id.
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {
    public static String appId;

    public static void initApplicationOnCreate(Application application, String appId) {
        YvLoginInit.appId = appId;
        Log.i("YvLoginInit", "init " + appId);
    }
}
