package com.quicksdk.apiadapter.undefined;

import android.app.Activity;

import com.quicksdk.QuickSDK;
import com.quicksdk.api.ConnectManager;
import com.quicksdk.entity.UserInfo;

/**
 * Login of the undefined (test) channel: it has no account system of its own, so it signs in a
 * fixed test user and has the SDK server check it.
 */
public class UserAdapter {
    static final String TEST_UID = "undefined_test_uid";
    static final String TEST_USER_NAME = "undefined_test_user";
    static final String TEST_TOKEN = "undefined_test_token";

    private static UserAdapter instance;

    public static UserAdapter getInstance() {
        if (instance == null) {
            instance = new UserAdapter();
        }
        return instance;
    }

    public void login(Activity activity) {
        CheckTool.getInstance(activity).checkLogin();
        UserInfo userInfo = new UserInfo();
        userInfo.setUID(TEST_UID);
        userInfo.setUserName(TEST_USER_NAME);
        userInfo.setToken(TEST_TOKEN);
        ConnectManager.getInstance().checkLogin(activity, userInfo,
                QuickSDK.getInstance().getLoginNotifier());
    }
}
