package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

/**
 * The game's listener for the result of a login check.
 */
public interface LoginNotifier {
    void onSuccess(UserInfo userInfo);

    void onFailed(String message, String trace);
}
