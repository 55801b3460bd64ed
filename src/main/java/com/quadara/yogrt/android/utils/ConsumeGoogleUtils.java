/*
 * Consumes Google Play in-app purchases through an IabHelper. For purchases found in the store
 * inventory, each one is first reported to the server and consumed only after that report
 * succeeds. ConsumeGooglePurchase consumes a single purchase, building and setting up a helper
 * when none is passed. checkAllPurchase sets up a helper, queries owned items for the given SKUs,
 * gathers matches into the static purchaseList and walks them with consumeAll. Store calls are
 * asynchronous, so results arrive in listeners and failures are only logged.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GooglePayResultRequest;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Inventory;
import com.quadara.yogrt.android.utils.inapp.Purchase;

import java.util.ArrayList;
import java.util.List;

public class ConsumeGoogleUtils {

    /**
     * Shared by every checkAllPurchase run; each run clears and refills it before consumeAll walks
     * it and removes the purchases it consumes.
     */
    private static List<Purchase> purchaseList = new ArrayList<>();
    private static Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    /**
     * Returns silently on a null purchase or context. A passed helper is used as is, so it must
     * already be set up. Otherwise a new helper is built from the config's Google pay ID. It is
     * set up only when that ID is non-empty and GoogleUtil reports the service available, and the
     * consume runs only if setup succeeds.
     */
    public static void ConsumeGooglePurchase(IabHelper ibaHelper, Purchase mPurchases, Context context) {
        if (null == mPurchases || null == context) {
            return;
        }
        if (null != ibaHelper) {
            consume(ibaHelper, mPurchases);
        } else {
            if (null == YogrtSdk2.getInstance().getConfig()) {
                return;
            }
            final IabHelper finalIbaHelper = new IabHelper(context, YogrtSdk2.getInstance().getConfig().getGooglepayID());
            if (!TextUtils.isEmpty(YogrtSdk2.getInstance().getConfig().getGooglepayID()) && GoogleUtil.getInstance().isServiceAvailable(context)) {
                finalIbaHelper.enableDebugLogging(true);
                finalIbaHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        UetLog.e("PayUtils", "onIabSetupFinished:" + result.toString());
                        if (result.isSuccess()) {
                            consume(finalIbaHelper, mPurchases);
                        }
                    }
                });
            }
        }
    }

    /**
     * The outcome is only logged. If the helper already has an async operation running, the
     * exception is caught and this purchase stays unconsumed.
     */
    private static void consume(final IabHelper ibaHelper, final Purchase purchase) {
        try {
            ibaHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isFailure()) {
                        Log.e("sdk", "onConsumeFinished: failed");
                    } else {
                        Log.e("sdk", "onConsumeFinished: success");
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without an SDK config, a non-empty Google pay ID or an available service. The
     * inventory query asks for item details on the given SKU list.
     */
    public static void checkAllPurchase(Context contex, final String uid, final List<String> finalSkuList) {
        if (null == YogrtSdk2.getInstance().getConfig()) {
            return;
        }
        final IabHelper finalIbaHelper = new IabHelper(contex, YogrtSdk2.getInstance().getConfig().getGooglepayID());
        if (!TextUtils.isEmpty(YogrtSdk2.getInstance().getConfig().getGooglepayID()) && GoogleUtil.getInstance().isServiceAvailable(contex)) {
            finalIbaHelper.enableDebugLogging(true);
            finalIbaHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    UetLog.e("PayUtils", "onIabSetupFinished:" + result.toString());
                    if (result.isSuccess()) {
                        try {
                            finalIbaHelper.queryInventoryAsync(true, finalSkuList, null,
                                    new IabHelper.QueryInventoryFinishedListener() {
                                        // Listener that's called when we finish querying the items and subscriptions we own
                                        @Override
                                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                            UetLog.e("PayUtils", "onQueryInventoryFinished:" + result.toString());
                                            if (result.isFailure()) {
                                                return;
                                            }
                                            if (null == purchaseList) {
                                                purchaseList = new ArrayList<Purchase>();
                                            }
                                            // Only SKUs in finalSkuList are looked up, so owned
                                            // purchases of other SKUs are left alone. consumeAll
                                            // starts at index 0 only when at least one purchase
                                            // was found.
                                            purchaseList.clear();
                                            for (String key : finalSkuList) {
                                                Purchase purchase = inventory.getPurchase(key);
                                                if (null != purchase) {
                                                    purchaseList.add(purchase);
                                                }
                                            }
                                            if (null != purchaseList && purchaseList.size() > 0) {
                                                consumeAll(finalIbaHelper, purchaseList, uid, 0);
                                            }
                                        }
                                    });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Walks the list from index, one server request at a time. On success the purchase is consumed
     * and removed, so the next purchase shifts into the same index. On failure the index advances
     * and the purchase stays in the list. Example for [A, B, C]: A succeeds and the list becomes
     * [B, C] at index 0; B fails, so index 1 is C; the walk ends once index reaches the size.
     */
    private static void consumeAll(final IabHelper iabHelper, final List<Purchase> list, final String uid, final int index) {
        if (null != list && list.size() > index) {
            final Purchase purchase = list.get(index);
            GooglePayResultRequest googlePayResultRequest = new GooglePayResultRequest();
            GooglePayResultRequest.Request request = new GooglePayResultRequest.Request();
            // The purchase's developer payload is sent as the order ID, together with the original
            // purchase JSON and its signature.
            request.orderId = purchase.getDeveloperPayload();
            request.purchaseInfo = purchase.getOriginalJson();
            request.signature = purchase.getSignature();
            googlePayResultRequest.setRequest(request, uid);
            googlePayResultRequest.register(new BaseRequest.Callback() {
                @Override
                public void onSuccess() {
                    // consume only starts the async call, so the next report goes out without
                    // waiting for this consumption to finish.
                    consume(iabHelper, purchase);
                    list.remove(index);
                    Log.e("sdk", "通知成功，onSuccess: 去消费" + list.size() + "uid === " + uid + " index== " + index);
                    consumeAll(iabHelper, list, uid, index);
                }

                @Override
                public void onFail(int errorCode) {
                    consumeAll(iabHelper, list, uid, index + 1);
                }
            });
            googlePayResultRequest.run();
        }
    }

    /**
     * Collects the Google product IDs of products whose type is 1. Returns null, not an empty
     * list, when the SDK has no product list.
     */
    private static List<String> getGoogleProductList() {
        List<ProductInfo> list = YogrtSdk2.getInstance().getProductList();
        if (null != list) {
            List<String> result = new ArrayList<>();
            for (ProductInfo productInfo : list) {
                if (productInfo.getType() == 1) {
                    result.add(productInfo.getGoogleProductID());
                }
            }
            return result;
        }
        return null;
    }
}
