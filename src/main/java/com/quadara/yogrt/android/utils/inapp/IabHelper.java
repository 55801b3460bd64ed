/*
 * Wraps the Play Billing Library's BillingClient behind callback listeners that take IabResult,
 * Inventory and Purchase values. Each public operation first checks that startSetup built a
 * client, then claims the single mAsyncOperation slot. The library's callbacks convert its
 * results, keep only paid purchases whose signature checks out, and pass them to deliver, which
 * frees the slot on the main thread and then calls the listener. A purchase spans two callbacks:
 * launchPurchaseFlow stores the SKU and listener, and onPurchasesUpdated matches the store's
 * answer against that SKU and reports through endPurchase.
 */
package com.quadara.yogrt.android.utils.inapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google in-app billing on the Play Billing Library: startSetup connects a BillingClient, then one
 * operation runs at a time (a second one throws IabAsyncInProgressException). Results reach the
 * listeners on the main thread. A purchase counts only when its signature verifies with the
 * app's public key given to the constructor.
 */
public class IabHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IabHelper";
    /** The user left the purchase flow (YogrtSdk2 reports it as an order cancel). */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Result code for a purchase of the requested SKU whose signature does not verify; the
     * purchase is still handed to the listener with it.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * The application context is kept, so the helper holds no Activity.
     */
    private final Context mContext;
    private final String mPublicKey;
    /**
     * Every listener call, and the purchase launch, is posted here so it runs on the main thread
     * whatever thread the library calls back on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null before startSetup and after dispose; checkSetup throws IllegalStateException while it
     * is null, and startSetup throws once it is set.
     */
    private BillingClient mClient;
    /** The operation running, null when none. */
    private String mAsyncOperation;
    /**
     * SKU of the purchase flow in progress; onPurchasesUpdated reports the store purchase with
     * this SKU and names it in error messages.
     */
    private String mPurchaseSku;
    /**
     * Listener of the purchase flow in progress; endPurchase takes and clears it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync when mAsyncOperation is already set; the operation asked for does
     * not start.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The setup result does not take the async slot, since deliver gets a null operation, so it
     * never clears a slot another operation holds.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mClient != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // Registering this object as listener is how launchPurchaseFlow's result comes back,
        // through onPurchasesUpdated.
        mClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final IabResult result = toResult(billingResult);
                deliver(null, new Runnable() {
                    @Override
                    public void run() {
                        listener.onIabSetupFinished(result);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; mClient stays set and the helper does not
                // reconnect.
                logDebug("Billing service disconnected.");
            }
        });
    }

    /** Ends the billing connection; the helper can't be used afterwards. */
    public void dispose() {
        if (mClient != null) {
            mClient.endConnection();
        }
        // After this, checkSetup makes every operation throw IllegalStateException, and startSetup
        // can build a new client.
        mClient = null;
        mPurchaseListener = null;
    }

    /** Lists the in-app purchases the user owns (SKU details are not fetched: no caller reads them). */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // checkSetup comes before flagStartAsync, so a helper that is not set up throws without
        // taking the slot.
        checkSetup();
        flagStartAsync("queryInventory");
        mClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<com.android.billingclient.api.Purchase> purchases) {
                final IabResult result = toResult(billingResult);
                final Inventory inventory = new Inventory();
                // A failed query, or a null list, gives an empty Inventory together with the
                // failure result.
                if (result.isSuccess() && purchases != null) {
                    for (com.android.billingclient.api.Purchase p : purchases) {
                        for (Purchase purchase : toPurchases(p)) {
                            // Each store purchase is split into one Purchase per SKU; pending ones
                            // give none and unverified ones are left out, so the inventory holds
                            // only paid, signed items.
                            if (verify(purchase)) {
                                // Inventory maps SKU to Purchase, so when two owned purchases
                                // share a SKU the later one wins.
                                inventory.addPurchase(purchase);
                            }
                        }
                    }
                }
                deliver("queryInventory", new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetup();
        flagStartAsync("consume");
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
        mClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                final IabResult result = toResult(billingResult);
                deliver("consume", new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets back the Purchase it passed in, not the token the
                        // library returns.
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * Finds the SKU and starts the store's purchase screen; the payload comes back as the
     * purchase's developer payload. requestCode is unused: the store answers through its listener,
     * not through onActivityResult.
     */
    public void launchPurchaseFlow(final Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, final String payload)
            throws IabAsyncInProgressException {
        checkSetup();
        flagStartAsync("launchPurchaseFlow");
        // Both are stored before the SKU query, because the result arrives later through
        // onPurchasesUpdated, which reads them.
        mPurchaseSku = sku;
        mPurchaseListener = listener;
        // The SKU is looked up as a one-time in-app product, and details.get(0) below is the only
        // one asked for.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build();
        mClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> details) {
                // Handled on the main thread; the mClient check below skips the launch when
                // dispose ran in the meantime.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each failure ends the flow through endPurchase, which frees the slot and
                        // tells the listener; an empty details list, for instance, gives
                        // ITEM_UNAVAILABLE with the SKU in the message.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            endPurchase(toResult(billingResult), null);
                        } else if (details == null || details.isEmpty()) {
                            endPurchase(new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                    "SKU not found: " + mPurchaseSku), null);
                        } else if (mClient != null) {
                            BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(details.get(0))
                                    .setObfuscatedAccountId(payload).build();
                            BillingResult launched = mClient.launchBillingFlow(activity, flow);
                            // When the launch succeeds the flow stays open: the slot is freed only
                            // when onPurchasesUpdated calls endPurchase.
                            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                endPurchase(toResult(launched), null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the store's answer into one endPurchase call: a cancel gives IABHELPER_USER_CANCELLED,
     * another non-OK code or a null list passes the library code through, and an OK list without a
     * paid purchase of mPurchaseSku gives ERROR.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            endPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            endPurchase(toResult(billingResult), null);
            return;
        }
        for (com.android.billingclient.api.Purchase p : purchases) {
            for (Purchase purchase : toPurchases(p)) {
                // Only the first paid purchase with the flow's SKU is reported; purchases of other
                // SKUs in the list are ignored.
                if (purchase.getSku().equals(mPurchaseSku)) {
                    if (verify(purchase)) {
                        // code is OK here, so the result's isSuccess is true.
                        endPurchase(new IabResult(code, "Purchase successful."), purchase);
                    } else {
                        endPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED,
                                "Signature verification failed for SKU " + mPurchaseSku), purchase);
                    }
                    return;
                }
            }
        }
        endPurchase(new IabResult(BillingClient.BillingResponseCode.ERROR, "No purchase of " + mPurchaseSku), null);
    }

    private void endPurchase(final IabResult result, final Purchase purchase) {
        // The listener is taken and cleared before the post, so a second endPurchase for the same
        // flow finds null and calls no one.
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        deliver("launchPurchaseFlow", new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /** Hands a result to the main thread, ending the operation first so the listener may start another. */
    private void deliver(final String operation, final Runnable call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is cleared only if it still holds this operation; setup passes null, so
                // its result never clears a slot held by another operation.
                if (operation != null && operation.equals(mAsyncOperation)) {
                    mAsyncOperation = null;
                }
                logDebug("Ending async operation: " + operation);
                call.run();
            }
        });
    }

    private void checkSetup() {
        if (mClient == null) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }

    /**
     * The check and set are not synchronized, so operations should be started on the main thread,
     * where deliver clears the flag.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private static IabResult toResult(BillingResult billingResult) {
        // The library's code is kept as is, so IabResult counts the library's OK (0) as success;
        // the debug message becomes the message.
        return new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    private static List<Purchase> toPurchases(com.android.billingclient.api.Purchase p) {
        AccountIdentifiers ids = p.getAccountIdentifiers();
        List<Purchase> list = new ArrayList<>();
        // A pending purchase (paid later, e.g. in cash) is not paid yet.
        if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
            return list;
        }
        // A store purchase may hold several SKUs; each gets its own Purchase with the same order
        // id, token, JSON and signature, so they verify alike.
        for (String sku : p.getSkus()) {
            Purchase purchase = new Purchase();
            purchase.setOrderId(p.getOrderId());
            // The account id set at launch is preferred; getDeveloperPayload is used only when the
            // purchase has no account identifiers.
            purchase.setDeveloperPayload(ids != null ? ids.getObfuscatedAccountId() : p.getDeveloperPayload());
            purchase.setSku(sku);
            purchase.setToken(p.getPurchaseToken());
            purchase.setOriginalJson(p.getOriginalJson());
            purchase.setSignature(p.getSignature());
            list.add(purchase);
        }
        return list;
    }

    /** The store signs each purchase's JSON with the app's key (SHA1withRSA). */
    private boolean verify(Purchase purchase) {
        try {
            // The key is decoded on every call; any failure, such as text that is not Base64 or a
            // null JSON, is caught below and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The exact JSON string the store signed is checked as UTF-8 bytes, against a Base64
            // signature.
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
