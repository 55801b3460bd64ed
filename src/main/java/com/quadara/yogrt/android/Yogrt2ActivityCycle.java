/*
 * Instance state is the current Yogrt2Activity and an IabHelper. onCreate sets the activity and
 * onDestory disposes the helper and clears both, so callbacks that arrive later check mActivity
 * before touching any UI. createOrder first asks the server for an order, then its success
 * branches on the product type: Google billing, coins, an ATM code dialog, or a browser page whose
 * order is polled. Except for the ATM dialog, each payment path ends by closing the activity.
 * Sharing goes through Yogrt's post request or through Facebook dialogs, whose answers come back
 * via the activity's callback manager.
 */
package com.quadara.yogrt.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.quadara.yogrt.android.dialog.DialogCallback;
import com.quadara.yogrt.android.dialog.ShareToYogrtDialog;
import com.quadara.yogrt.android.entity.ApplicationConfig;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.fragment.BaseDialogFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.CoinsPayRequest;
import com.quadara.yogrt.android.request.CreateOrderRequest;
import com.quadara.yogrt.android.request.CreatePostRequest;
import com.quadara.yogrt.android.request.GetOrderDetailRequest;
import com.quadara.yogrt.android.request.GooglePayResultRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.utils.AnalyticsUtils;
import com.quadara.yogrt.android.utils.ConsumeGoogleUtils;
import com.quadara.yogrt.android.utils.GoogleUtil;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.utils.ShareTools;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The work Yogrt2Activity hands on: paying an order the way its product's type says, and sharing
 * an image, a link or an app invite. Each ends by telling the listeners and closing the activity.
 * Polls of web-paid orders outlive the activity (the user pays in the browser) until
 * YogrtSdk2.onDestroy calls destory().
 */
public class Yogrt2ActivityCycle {
    /**
     * The list is static, so a poll started for one activity instance stays reachable after that
     * activity is destroyed. Each poll removes itself when it answers, and destory empties the
     * rest.
     */
    private static final List<GetOrderDetailRequest> sOrderPolls = new ArrayList<>();
    private Yogrt2Activity mActivity;
    /**
     * Created for each Google payment in payByGoogle and kept so the purchase can be consumed
     * after the server answers. It is disposed and nulled in onDestory.
     */
    private IabHelper mIabHelper;

    public void onCreate(Yogrt2Activity activity) {
        mActivity = activity;
    }

    /**
     * The null checks in the later callbacks rely on this cleared field: a request that answers
     * afterwards skips dialogs and finish.
     */
    public void onDestory(Yogrt2Activity activity) {
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
        mActivity = null;
    }

    /** Stops the order polls still running: nothing reports to a destroyed SDK. */
    public static void destory() {
        for (GetOrderDetailRequest poll : sOrderPolls) {
            poll.unregister(null);
        }
        sOrderPolls.clear();
    }

    /** Billing answers through IabHelper's listeners, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * orginId is the game's own order id and cardNo goes into the order body unchanged. Both are
     * carried through to the payment step and orginId later to notifyPay.
     */
    public void createOrder(final ProductInfo product, final String orginId, String cardNo) {
        final PayATMUIFragment atmDialog;
        // The ATM dialog is shown before the order request. executePendingTransactions runs the
        // show transaction now instead of later on the main loop.
        if (product.getType() == PayUtils.PAY_TYPE_ATM && mActivity != null) {
            atmDialog = new PayATMUIFragment();
            atmDialog.show(mActivity.getFragmentManager());
            mActivity.getFragmentManager().executePendingTransactions();
        } else {
            atmDialog = null;
        }
        CreateOrderRequest.Request body = new CreateOrderRequest.Request();
        body.id = String.valueOf(product.getId());
        body.orgineId = orginId;
        body.cardNo = cardNo;
        final CreateOrderRequest request = new CreateOrderRequest();
        request.setRequest(body, YogrtSdk2.getInstance().getUserId());
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                // The cast takes the data of a successful CreateOrderRequest as its Response.
                // order.id is the server's order id, which every payment path below uses.
                CreateOrderRequest.Response order = (CreateOrderRequest.Response) request.getResponse().getData();
                switch (product.getType()) {
                    case PayUtils.PAY_TYPE_GOOGLE:
                        payByGoogle(product, orginId, order.id);
                        break;
                    case PayUtils.PAY_TYPE_COINS:
                        payByCoins(product, orginId, order.id);
                        break;
                    case PayUtils.PAY_TYPE_ATM:
                        // An atm order answers its payment code in productionURL.
                        if (mActivity != null) {
                            mActivity.stopLoading();
                            atmDialog.show(order.productionURL, product.getPrice());
                        }
                        break;
                    default:
                        // Any other type, including an unknown one, pays in the browser.
                        payOnWeb(product, orginId, order);
                }
            }

            @Override
            public void onFail(int code) {
                // A failed order creation is reported as EVENT_CREATE_ORDER_FAIL, whatever code
                // the request gave.
                notifyPay(YogrtEventCode.EVENT_CREATE_ORDER_FAIL.getCode(), product, orginId);
                finish();
            }
        });
        request.run();
    }

    private void payByGoogle(final ProductInfo product, final String orginId, final String orderId) {
        ApplicationConfig config = YogrtSdk2.getInstance().getConfig();
        // Without an activity, a loaded config or Play services, billing never starts and the
        // failure is reported at once.
        if (mActivity == null || config == null || !GoogleUtil.getInstance().isServiceAvailable(mActivity)) {
            googlePayInitFail(product, orginId, orderId, "Google Play services not available");
            return;
        }
        mIabHelper = new IabHelper(mActivity, config.getGooglepayID());
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Setup answers asynchronously, so the activity may have been destroyed in the
                // meantime. That case is reported like a failed setup.
                if (result.isFailure() || mActivity == null) {
                    googlePayInitFail(product, orginId, orderId, result.getMessage());
                    return;
                }
                PayUtils.payByGoogle(mActivity, product.getGoogleProductID(), orderId, new PayUtils.CallBackCode() {
                    @Override
                    public void success(String orderStr, Purchase purchase) {
                        sendGooglePurchase(product, orginId, orderId, purchase);
                    }

                    @Override
                    public void onProcess(int code, String message, String id) {
                    }

                    @Override
                    public void failure(int errorCode, String errorMsg) {
                        // The billing error code is passed to the listeners as it is, not mapped
                        // to a YogrtEventCode.
                        notifyPay(errorCode, product, orginId);
                        finish();
                    }
                }, mIabHelper);
            }
        });
    }

    private void googlePayInitFail(ProductInfo product, String orginId, String orderId, String message) {
        INotifyChangeListener notify = YogrtSdk2.getInstance().getChangeNotify();
        // The listeners hear the third argument: the order id.
        notify.notifyGooglePayInit(YogrtEventCode.ERROR_GOOGLEPAY_INIT_FAIL.getCode(), message, orderId);
        notifyPay(YogrtEventCode.ERROR_GOOGLEPAY_FAIL.getCode(), product, orginId);
        finish();
    }

    /** The purchase is kept, then reported; it is consumed only once the server accepts it. */
    private void sendGooglePurchase(final ProductInfo product, final String orginId, final String orderId,
                                    final Purchase purchase) {
        // context() falls back to the application context when the activity is gone, so the
        // purchase can still be saved.
        final Context context = context();
        // Saving before the request means the purchase is stored even when the report below fails.
        Tools.setSPPurchase(context, purchase);
        GooglePayResultRequest.Request body = new GooglePayResultRequest.Request();
        body.orderId = orderId;
        body.purchaseInfo = purchase.getOriginalJson();
        body.signature = purchase.getSignature();
        GooglePayResultRequest request = new GooglePayResultRequest();
        request.setRequest(body, YogrtSdk2.getInstance().getUserId());
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                ConsumeGoogleUtils.ConsumeGooglePurchase(mIabHelper, purchase, context);
                // The price reads "<currency> <amount>", e.g. "IDR 15000".
                String[] price = String.valueOf(product.getPrice()).trim().split("\\s+");
                // With "IDR 15000" the split gives ["IDR", "15000"], so revenue is 15000.0 and the
                // currency is IDR. A bare "15000" gives one part, so the currency passed is null.
                double revenue = Double.parseDouble(price[price.length - 1]);
                AnalyticsUtils.adjustPurchase(orderId, price.length > 1 ? price[0] : null, revenue);
                notifyPay(YogrtEventCode.EVENT_ORDER_PAY_SUCCESS.getCode(), product, orginId);
                finish();
            }

            @Override
            public void onFail(int code) {
                notifyPay(code, product, orginId);
                finish();
            }
        });
        request.run();
    }

    private void payByCoins(final ProductInfo product, final String orginId, String orderId) {
        CoinsPayRequest request = new CoinsPayRequest();
        // The coin path is a single request that carries the server order id, the product id and
        // the game's order id.
        request.setData(orderId, String.valueOf(product.getId()), orginId);
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                // CoinsPayRequest has told the listeners.
                finish();
            }

            @Override
            public void onFail(int code) {
                notifyPay(code, product, orginId);
                finish();
            }
        });
        request.run();
    }

    /** The user pays on the order's page; the order is polled until it is paid or the poll runs out. */
    private void payOnWeb(final ProductInfo product, final String orginId, CreateOrderRequest.Response order) {
        if (mActivity != null) {
            // The browser opens the order's productionURL. Without an activity the poll still
            // starts, so the order can still be reported as paid.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.productionURL)));
        }
        GetOrderDetailRequest.Request body = new GetOrderDetailRequest.Request();
        body.orderId = order.id;
        final GetOrderDetailRequest poll = new GetOrderDetailRequest();
        poll.setRequest(body, YogrtSdk2.getInstance().getUserId());
        poll.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                // Each answer removes its own poll first, so destory only sees polls that are
                // still waiting.
                sOrderPolls.remove(poll);
                notifyPay(YogrtEventCode.EVENT_ORDER_PAY_SUCCESS.getCode(), product, orginId);
                finish();
            }

            @Override
            public void onFail(int code) {
                sOrderPolls.remove(poll);
                // Every failure code of the poll is reported as EVENT_ORDER_NOT_EXIST.
                notifyPay(YogrtEventCode.EVENT_ORDER_NOT_EXIST.getCode(), product, orginId);
                finish();
            }
        });
        // The poll is listed before it runs, so destory can stop it from the start.
        sOrderPolls.add(poll);
        poll.run();
    }

    /** Shows the image and its text; "share" posts them to Yogrt. */
    public void shareImage(final String path) {
        ApplicationConfig config = YogrtSdk2.getInstance().getConfig();
        // The share text is built from the one image path and the app name; the app name is null
        // when the config isn't loaded yet.
        final String content = ShareTools.getTwitterString(mActivity, null, Collections.singletonList(path),
                config != null ? config.getAppName() : null, null);
        // mActivity must be set here, because this method uses it without a null check.
        new ShareToYogrtDialog().show(mActivity.getSupportFragmentManager(), path, content, new DialogCallback() {
            @Override
            public void onClick(BaseDialogFragment dialog) {
                postImage(path, content);
            }
        });
    }

    private void postImage(final String path, String content) {
        final INotifyChangeListener notify = YogrtSdk2.getInstance().getChangeNotify();
        File file = new File(path);
        TypedMedia media;
        try {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            media = new TypedMedia(mime != null ? mime : "image/*", readFile(file), file.getName());
        } catch (IOException e) {
            // A file that can't be read is reported as DATA_FORMAT_ERROR with its path, and no
            // request is made.
            notify.notifyShareImage(YogrtEventCode.DATA_FORMAT_ERROR.getCode(), path);
            finish();
            return;
        }
        CreatePostRequest request = new CreatePostRequest();
        // context() lets the post go out even if the activity was destroyed after the click.
        request.setData(context(), content, media);
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                notify.notifyShareImage(YogrtEventCode.EVENT_SUCCESS.getCode(), path);
                finish();
            }

            @Override
            public void onFail(int code) {
                notify.notifyShareImage(code, path);
                finish();
            }
        });
        request.run();
    }

    public void shareLink(String link, String quote, String description) {
        // Only onSuccess and tell differ from one dialog to the next; cancel and error come from
        // FacebookAnswer.
        FacebookCallback<Sharer.Result> callback = new FacebookAnswer<Sharer.Result>() {
            @Override
            void tell(int code, String message) {
                YogrtSdk2.getInstance().getChangeNotify().notifyShareLink(code, message);
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                // A successful share passes Facebook's post id on as the message.
                answer(YogrtEventCode.EVENT_SUCCESS.getCode(), result.getPostId());
            }
        };
        ShareDialog dialog = new ShareDialog(mActivity);
        // The result arrives through the activity's CallbackManager, so the activity must forward
        // its activity results there for any answer to come back.
        dialog.registerCallback(mActivity.getCallbackManager(), callback);
        dialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).setQuote(quote).build());
    }

    public void inviteFriends(String appLink, String previewImage) {
        FacebookCallback<AppInviteDialog.Result> callback = new FacebookAnswer<AppInviteDialog.Result>() {
            @Override
            void tell(int code, String message) {
                YogrtSdk2.getInstance().getChangeNotify().notifyInviteFriends(code, message);
            }

            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                // String.valueOf turns the invite's result data into text, so null data reads
                // "null".
                answer(YogrtEventCode.EVENT_SUCCESS.getCode(), String.valueOf(result.getData()));
            }
        };
        // Facebook may no longer offer app invites (then show does nothing): that is its error answer.
        if (!AppInviteDialog.canShow()) {
            // Sent through onError, so the listeners get ERROR_FACEBOOK_ERROR and the activity
            // closes, as for any other dialog error.
            callback.onError(new FacebookException("Facebook can't show app invites"));
            return;
        }
        AppInviteDialog dialog = new AppInviteDialog(mActivity);
        dialog.registerCallback(mActivity.getCallbackManager(), callback);
        dialog.show(new AppInviteContent.Builder().setApplinkUrl(appLink).setPreviewImageUrl(previewImage).build());
    }

    /** A Facebook dialog's answer: tells the listeners (tell) and closes the activity. */
    private abstract class FacebookAnswer<T> implements FacebookCallback<T> {
        /**
         * Each dialog supplies its own INotifyChangeListener method here.
         */
        abstract void tell(int code, String message);

        /**
         * Every dialog outcome goes through here, so each one reports once and then closes the
         * activity.
         */
        void answer(int code, String message) {
            tell(code, message);
            finish();
        }

        @Override
        public void onCancel() {
            answer(YogrtEventCode.ERROR_FACEBOOK_USER_CANCEL.getCode(),
                    YogrtEventCode.ERROR_FACEBOOK_USER_CANCEL.getMessage());
        }

        @Override
        public void onError(FacebookException error) {
            answer(YogrtEventCode.ERROR_FACEBOOK_ERROR.getCode(), error.getMessage());
        }
    }

    /** As CoinsPayRequest tells it: the product id, the game's order id and the payment type. */
    private static void notifyPay(int code, ProductInfo product, String orginId) {
        // The product id is sent as text, and the product's type stands for the payment type.
        YogrtSdk2.getInstance().getChangeNotify()
                .notifyPay(code, String.valueOf(product.getId()), orginId, product.getType());
    }

    private Context context() {
        return mActivity != null ? mActivity : YogrtSdk2.getInstance().getApplicationContext();
    }

    /**
     * Does nothing once onDestory has cleared the activity, so late callbacks can call it freely.
     */
    private void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. The stream is closed in finally, even when
     * a read throws.
     */
    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file. With an 8192-byte buffer it never returns 0, so the
            // test > 0 ends the loop only at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
