package com.quicksdk.notifier;

/**
 * The game's listener for the result of an order.
 */
public interface PayNotifier {
    void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams);

    void onFailed(String cpOrderID, String message, String trace);
}
