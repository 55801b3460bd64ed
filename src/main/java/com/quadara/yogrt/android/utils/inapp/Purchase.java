package com.quadara.yogrt.android.utils.inapp;

import lombok.Data;

/**
 * A store purchase as plain values, so Gson can keep it (Tools.setSPPurchase). developerPayload is
 * the payload launchPurchaseFlow was given (our order id); token is what consuming it needs.
 */
@Data
public class Purchase {
    private String orderId;
    private String developerPayload;
    private String sku;
    private String token;
    private String originalJson;
    private String signature;
}
