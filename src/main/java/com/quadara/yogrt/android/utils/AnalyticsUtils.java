/*
 * Reports a purchase to Adjust as an event carrying the order ID and revenue in the given
 * currency, with the event token read from the SDK config's getAppsflyerKey value.
 */
package com.quadara.yogrt.android.utils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.quadara.yogrt.android.YogrtSdk2;

public class AnalyticsUtils {

    public static void adjustPurchase(String orderId, String currency, double revenue){
        String token = YogrtSdk2.getInstance().getConfig().getAppsflyerKey();
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.setOrderId(orderId);
        adjustEvent.setRevenue(revenue, currency);
        Adjust.trackEvent(adjustEvent);
    }

}
