package com.quicksdk.notifier;

/**
 * The game's listener for a logout.
 */
public interface LogoutNotifier {
    void onSuccess();
}
