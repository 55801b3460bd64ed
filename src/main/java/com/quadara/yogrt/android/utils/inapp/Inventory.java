package com.quadara.yogrt.android.utils.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as IabHelper.queryInventoryAsync found them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
