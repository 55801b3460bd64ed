/*
 * A single shared SDK object that a host Android app drives for login state, product lists, order
 * creation, sharing, and third-party analytics setup. The host calls init(Activity) first; that
 * stores the activity and contexts, then runs the private init(Runnable). The private init reads
 * the manifest app token and restores the cached token, config and product list from SharedPref,
 * then starts the product-list and SDK-config requests. Public operations pass their work through
 * init(...) or login(...), which run it on the main thread once config or a token is available.
 * Results reach every IYogrtListener in mListeners, and other components push config, products,
 * pay and login events through the notifier that getChangeNotify returns.
 */
package com.quadara.yogrt.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.entity.ApplicationConfig;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetProductListRequest;
import com.quadara.yogrt.android.request.GetSdkConfigRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.server.ServerManager;
import com.quadara.yogrt.android.utils.ConsumeGoogleUtils;
import com.quadara.yogrt.android.utils.Logger;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.utils.UetLog;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.widget.FloatView;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All SDK state lives in instance fields of the one shared instance, except mActivity, which is
 * static and also reachable from subclasses and the package.
 */
public class YogrtSdk2 implements IYogrtService {

    private static final String TAG = "YogrtSdk2";

    /**
     * Created eagerly when the class loads. After onDestroy clears it, getInstance builds a fresh
     * object with no config, token or listeners, so init must run again.
     */
    private static YogrtSdk2 mInstance = new YogrtSdk2();
    /**
     * Assigned only in init(Activity), and only while no config is loaded. onDestroy clears it. It
     * is the host passed to every Yogrt2Activity call and to the float view.
     */
    protected static Activity mActivity;
    private Application mApplication;
    /**
     * Stays null until the first registerListener, which is why every broadcast checks for null.
     * The copy-on-write list lets a listener unregister itself while a broadcast is iterating, as
     * the one-shot listeners in createOrder3 and createOrder(String, int) do.
     */
    private List<IYogrtListener> mListeners;
    private AccessToken mAccessToken;
    private Context mApplicationContext;
    /**
     * Null until restored from the "applicationConfig" entry in init or replaced through
     * notifyConfig. Most paths test it to decide whether setup has finished.
     */
    private ApplicationConfig mConfigs;
    /**
     * Null means never loaded. getProductInfos uses that to choose between requesting the list and
     * answering from this cache.
     */
    private List<ProductInfo> mProductList;
    /**
     * Bound to the main looper so postMainRunnable can hand work from any thread to the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private int ycoins;
    private List<ProductInfo> mCurrentPriceList;
    private FloatView mYogrtBtn;
    /**
     * Set at the end of the first init pass, so the manifest read and the remote requests happen
     * once per instance. doRequetProductsList also uses it to report a config error only after
     * that pass.
     */
    private boolean isInit = false;
    /**
     * Guards initLocalConfig so Facebook, Adjust and Umeng are set up once per instance.
     */
    private boolean setlocalConfig = false;
    private List<String> mProductListPrice;
    private static final int REQUEST_PERMISSION = 10010;
    private String mAppToken;
    private boolean mHaveInitAppFlyer = false; //是否初始化appflyer
    /**
     * Stays 0 until readLocalCountry parses a stored value. doRequetProductsList sends it as the
     * request country unless debug mode is on.
     */
    private int mCountryCode = 0;

    /**
     * Does nothing when the flag is unchanged. Enabling builds the float view if there is none and
     * an activity exists, otherwise it shows the existing one. Disabling only hides the view and
     * keeps it. The flag is stored even when no view could be built, so a later first init still
     * creates the view.
     */
    public void setPopEnable(boolean popEnable) {
        if (this.popEnable == popEnable) {
            return;
        }
        if (popEnable) {

            if (mYogrtBtn == null && mActivity != null) {
                initFloatView(mActivity);
            } else if (mYogrtBtn != null) {
                mYogrtBtn.setVisibility(View.VISIBLE);
            }
        } else if (mYogrtBtn != null) {
            mYogrtBtn.setVisibility(View.GONE);
        }
        this.popEnable = popEnable;
    }

    /**
     * Defaults to true, so the first init pass creates the float view.
     */
    private boolean popEnable = true;
    long startTime;
    float startX, startY;
    private boolean isRequestProduct;
    boolean showProfile = false;

    public boolean isPopEnable() {
        return popEnable;
    }

    /**
     * Reuses the current token object when there is one, so only its uid changes. Otherwise it
     * starts from a new AccessToken. setToken then persists it and notifies listeners.
     */
    public void bindUser(String uid) {
        AccessToken token = mAccessToken;
        if (mAccessToken == null) {
            token = new AccessToken();
        }
        token.setUid(uid);
        setToken(token);
    }

    /**
     * setToken(null) stores an empty string under "accesstoken_v2". init's isEmpty check treats
     * that as no saved token.
     */
    public void unbindUser() {
        setToken(null);
    }

    /**
     * Takes the class lock only when onDestroy has cleared the instance, and rebuilds it in that
     * case.
     */
    public static YogrtSdk2 getInstance() {
        if (mInstance == null) {
            synchronized (YogrtSdk2.class) {
                if (mInstance == null) {
                    mInstance = new YogrtSdk2();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void init(Activity activity) {
        readLocalCountry(activity);
        initHeadParam(activity);
        if (mConfigs == null) {
            mActivity = activity;
            mApplication = activity.getApplication();
            mApplicationContext = activity.getApplicationContext();
            init((Runnable) null);
        }
        UetLog.initLogClasses(activity);
    }

    /**
     * Fetches through ServerManager only when all three stored ids are empty, and then requests
     * all three. If even one id is stored, nothing is refetched.
     */
    private void initHeadParam(Activity activity) {
        String android_id = SharedPref.read("X-abn-android_id", activity);
        String mac = SharedPref.read("X-abn-mac", activity);
        String adid = SharedPref.read("X-abn-gps_adid", activity);

        if (TextUtils.isEmpty(android_id) && TextUtils.isEmpty(mac) && TextUtils.isEmpty(adid)) {
            if (TextUtils.isEmpty(android_id)) {
                ServerManager.getAndroidId(activity);
            }
            if (TextUtils.isEmpty(mac)) {
                ServerManager.getLocalMacAddress(activity);
            }
            if (TextUtils.isEmpty(adid)) {
                ServerManager.getGoogleAdId(activity);
            }
        }
    }

    /**
     * The code is stored as a string under "user_country_code". A non-numeric value such as "abc"
     * throws NumberFormatException, which is caught, and mCountryCode keeps its previous value.
     */
    private void readLocalCountry(Activity activity) {
        try {
            String countyCode = SharedPref.read("user_country_code", activity);
            if (!TextUtils.isEmpty(countyCode)) {
                mCountryCode = Integer.parseInt(countyCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Activity activity) {
    }


    @Override
    public void requestLogin() {
        // Goes through the static activity, so it needs init(Activity) to have run first.
        Yogrt2Activity.checkLogin(mActivity);
    }

    /**
     * Clears the in-memory and persisted token and signs off the Umeng profile. Each listener then
     * gets onLogout with the success code. setToken is not used here, so onTokenChange does not
     * fire on logout.
     */
    @Override
    public void requestLogout() {
        mAccessToken = null;
        MobclickAgent.onProfileSignOff();
        SharedPref.remove("accesstoken_v2", mApplicationContext);
        if (mListeners != null) {
            for (IYogrtListener l : mListeners) {
                l.onLogout(YogrtEventCode.EVENT_SUCCESS.getCode());
            }
        }
    }

    @Override
    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void getProductInfos() {
        if (mProductList == null) {
            init(new Runnable() {
                @Override
                public void run() {
                    doRequetProductsList();
                }
            });
        } else {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onGetProductList(YogrtEventCode.EVENT_SUCCESS.getCode(), mProductList);
                    l.onGetProductList2(YogrtEventCode.EVENT_SUCCESS.getCode(), getFillterCoinTypeList(mProductList));
                }
            }
        }
    }

    @Override
    public void createOrder(final String orgineId, final ProductInfo product) {
        // A null product is logged and dropped. Otherwise the order waits on login(), which
        // discards it and starts a login when no token exists, so the caller must order again
        // after onLogin.
        if (product == null) {
            UetLog.e(TAG, "createOrder product is null!");
            return;
        }
        login(new Runnable() {
            @Override
            public void run() {
                Yogrt2Activity.createOrder(mActivity, orgineId, product);
            }
        });
    }

    //Third pay
    @Override
    public void createOrder2(final String orgineId, final ProductInfo info) {
        if (info == null) {
            UetLog.e(TAG, "createOrder product is null!");
            return;
        }
        login(new Runnable() {
            @Override
            public void run() {
                if (!mThirdPayEnable) {
                    Yogrt2Activity.createOrder(mActivity, orgineId, info);
                } else {
                    if (isOnlyOnePay(info)) {
                        Yogrt2Activity.createOrder(mActivity, orgineId, info);
                    } else {
                        Yogrt2Activity.createOrder2(mActivity, orgineId, info.getGoogleProductID());
                    }
                }
            }
        });
    }

    @Override
    public void createOrder3(final String orgineId, final String productId) {
        login(new Runnable() {
            @Override
            public void run() {
                IYogrtListener listener = new IYogrtListener() {

                    //                   Pay direct
                    @Override
                    public void onGetProductList(int code, List<ProductInfo> data) {
                        if (code == YogrtEventCode.EVENT_SUCCESS.getCode() && data != null) {
                            int size = 0;
                            ProductInfo googleProduct = null;
                            ProductInfo directProduct = null;
                            // Counts entries whose Google product ID equals productId and
                            // remembers the Google-type one. For example, with one Google and one
                            // other entry for "gem", size is 2. With third pay off the Google
                            // entry is ordered; with it on, createOrder2 gets "gem". Each entry
                            // needs a non-null Google product ID for equals to be called.
                            for (ProductInfo info : data) {
                                if (info.getGoogleProductID().equals(productId)) {
                                    if (info.getType() == PayUtils.PAY_TYPE_GOOGLE) {
                                        googleProduct = info;
                                    }
                                    size++;
                                    // Ends as the last matching entry. It is used only when size
                                    // is 1, so it is then the single match.
                                    directProduct = info;
                                }
                            }
                            // With third pay off, non-Google entries are never ordered. A match
                            // that has no Google-type entry only logs.
                            if (!mThirdPayEnable) {
                                if (googleProduct != null) {
                                    Yogrt2Activity.createOrder(mActivity, orgineId, googleProduct);
                                } else {
                                    Logger.i(TAG, "createOrder3: googleProduct == null");
                                }
                            } else {
                                if (size > 0) {
                                    if (size <= 1) {
                                        Yogrt2Activity.createOrder(mActivity, orgineId, directProduct);
                                    } else {
                                        Yogrt2Activity.createOrder2(mActivity, orgineId, productId);
                                    }
                                } else {
                                    Logger.i(TAG, "createOrder3: size <= 0");
                                }
                            }
                        }
                        // Runs after both success and failure, so a failed list request removes
                        // the listener without creating an order.
                        getInstance().unregisterListener(this);
                    }


                    // Only onGetProductList matters to this one-shot listener. The remaining
                    // callbacks are deliberately empty.
                    @Override
                    public void onGetProductList2(int code, List<ProductInfo> data) {

                    }

                    @Override
                    public void onShareImage(int code, String filePath) {

                    }

                    @Override
                    public void onShareLinkResule(int code, String error) {

                    }

                    @Override
                    public void onLoginFailed() {

                    }

                    @Override
                    public void onLogin(int rc, AccessToken accessToken) {

                    }

                    @Override
                    public void onLogout(int rc) {

                    }

                    @Override
                    public void inviteFriends(int rc, String successCount) {

                    }

                    @Override
                    public void onTokenChange(AccessToken accessToken) {

                    }

                    @Override
                    public void onPayOrderState(int rc, String message, String data, int dataCode) {

                    }

                    @Override
                    public void onCreateOrderId(int state, String msg) {

                    }

                    @Override
                    public void onGooglePayInit(int state, String message) {

                    }

                    @Override
                    public void onOrderResult(int rc) {

                    }

                };
                registerListener(listener);
                getProductInfos();
            }
        });
    }


    //Method craete Order(By coinType)
    @Override
    public void createOrder(final String orgineId, final int coinType) {
        login(new Runnable() {
            @Override
            public void run() {
                IYogrtListener listener = new IYogrtListener() {

                    //                   Pay direct
                    @Override
                    public void onGetProductList(int code, List<ProductInfo> data) {
                        if (code == YogrtEventCode.EVENT_SUCCESS.getCode() && data != null) {
                            int size = 0;
                            ProductInfo googleProduct = null;
                            ProductInfo directRrouct = null;
                            for (ProductInfo info : data) {
                                // Example: coin type 3 with one Google and one other entry gives
                                // size 2, so the coin-type order path is taken when third pay is
                                // on.
                                if (info.getCoinType() == coinType) {
                                    if (info.getType() == PayUtils.PAY_TYPE_GOOGLE) {
                                        googleProduct = info;
                                    }
                                    size++;
                                    directRrouct = info;
                                }
                            }
                            if (!mThirdPayEnable) {
                                if (googleProduct != null) {
                                    Yogrt2Activity.createOrder(mActivity, orgineId, googleProduct);
                                }
                            } else {
                                if (size > 0) {
                                    if (size <= 1) {
                                        Yogrt2Activity.createOrder(mActivity, orgineId, directRrouct);
                                    } else {
                                        Yogrt2Activity.createOrder(mActivity, orgineId, coinType);
                                    }
                                }
                            }
                        }
                        // Removed whatever the result, so each call of this method yields at most
                        // one order attempt.
                        getInstance().unregisterListener(this);
                    }


                    @Override
                    public void onGetProductList2(int code, List<ProductInfo> data) {

                    }

                    @Override
                    public void onShareImage(int code, String filePath) {

                    }

                    @Override
                    public void onShareLinkResule(int code, String error) {

                    }

                    @Override
                    public void onLoginFailed() {

                    }

                    @Override
                    public void onLogin(int rc, AccessToken accessToken) {

                    }

                    @Override
                    public void onLogout(int rc) {

                    }

                    @Override
                    public void inviteFriends(int rc, String successCount) {

                    }

                    @Override
                    public void onTokenChange(AccessToken accessToken) {

                    }

                    @Override
                    public void onPayOrderState(int rc, String message, String data, int dataCode) {

                    }

                    @Override
                    public void onCreateOrderId(int state, String msg) {

                    }

                    @Override
                    public void onGooglePayInit(int state, String message) {

                    }

                    @Override
                    public void onOrderResult(int rc) {

                    }
                };
                registerListener(listener);
                getProductInfos();
            }
        });
    }


    @Override
    public void shareImage(final String filePath) {
        init(new Runnable() {
            @Override
            public void run() {
                if (mConfigs == null) {
                    if (mListeners != null) {
                        for (IYogrtListener l : mListeners) {
                            l.onShareImage(YogrtEventCode.ERROR_GET_CONFIG_ERROR.getCode(), null);
                        }
                    }
                    return;
                }
                Yogrt2Activity.shareImage(mActivity, filePath);
            }
        });
    }

    @Override
    public void shareLink(final String contentURL, final String quote, final String description) {
        init(new Runnable() {
            @Override
            public void run() {
                if (mConfigs == null) {
                    if (mListeners != null) {
                        for (IYogrtListener l : mListeners) {
                            l.onShareLinkResule(YogrtEventCode.ERROR_GET_CONFIG_ERROR.getCode(), null);
                        }
                    }
                    return;
                }
                Yogrt2Activity.shareLink(mActivity, contentURL, quote, description);
            }
        });
    }

    @Override
    public void inviteFriends(final String appLinkUrl, final String previewImageUrl) {
        init(new Runnable() {
            @Override
            public void run() {
                if (mConfigs == null) {
                    if (mListeners != null) {
                        for (IYogrtListener l : mListeners) {
                            l.inviteFriends(YogrtEventCode.ERROR_GET_CONFIG_ERROR.getCode(), null);
                        }
                    }
                    return;
                }
                Yogrt2Activity.inviteFriends(mActivity, appLinkUrl, previewImageUrl);
            }
        });
    }

    @Override
    public void registerListener(IYogrtListener listener) {
        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<>();
        }
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(IYogrtListener listener) {
        if (mListeners != null)
            mListeners.remove(listener);
    }


    @Override
    public void onPause(Activity activity) {
        if (activity.isFinishing()) {
            unInitFloatView();
        }
        MobclickAgent.onPause(activity);
        Adjust.onPause();
    }

    @Override
    public void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
        Adjust.onResume();
    }

    @Override
    public void onDestroy(Activity activity) {
        mActivity = null;
        mInstance = null;
        Yogrt2ActivityCycle.destory();
    }

    /**
     * Requires mConfigs to be non-null, because it reads the Facebook ID, Umeng key and Adjust
     * token from it. The Facebook application id must be set before sdkInitialize. Exceptions from
     * the Facebook calls are swallowed so that Adjust and Umeng still start.
     */
    private void initLocalConfig() {
        if (setlocalConfig) return;
        UetLog.i(TAG, "initLocalConfig ");
        FacebookSdk.setApplicationId(mConfigs.getFacebookID());
        try {
            FacebookSdk.sdkInitialize(mApplicationContext);
            AppEventsLogger.activateApp(mApplicationContext);
        } catch (Exception exception) {

        }
        initAdjust(mApplication);
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(mApplicationContext, mConfigs.getUmengKey(), mConfigs.getAppName()));
        MobclickAgent.setDebugMode(true);
        mHaveInitAppFlyer = true;
        // Removes the "accesstoken" entry. The current token lives under "accesstoken_v2" and is
        // left alone.
        SharedPref.remove("accesstoken", mApplicationContext);
        setlocalConfig = true;
        // When an activity is attached, Adjust is resumed right away, because that activity's
        // onResume may have run before Adjust was created.
        if (mActivity != null) {
            Adjust.onResume();
        }
    }

    private void initAdjust(Application application) {
        // The Adjust app token is taken from the config's getAppsflyerChannel value.
        String appToken = mConfigs.getAppsflyerChannel();
        String environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        LogLevel logLevel = LogLevel.DEBUG;
        // Debuggable builds use the sandbox environment with DEBUG logging. All other builds use
        // production with VERBOSE logging.
        if (!isDebug(application)) {
            Log.e(TAG, "initAdjust: ENVIRONMENT_PRODUCTION");
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            logLevel = LogLevel.VERBOSE;
        }
        AdjustConfig config = new AdjustConfig(application, appToken, environment);
        config.setLogLevel(logLevel);
        Adjust.onCreate(config);
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags. Any exception yields false, which
     * makes initAdjust choose production.
     */
    private boolean isDebug(Application application) {
        boolean debuggable = false;
        try {
            debuggable = (0 != (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return debuggable;
    }

    /**
     * Deduplicates by Google product ID and keeps the first entry for each ID. With third pay off,
     * non-Google entries are also dropped. Example: A(Google,"p1"), B(other,"p1"), C(other,"p2")
     * gives [A] with third pay off and [A, C] with it on. A null or empty input returns an empty
     * list, not null.
     */
    private List<ProductInfo> getFillterCoinTypeList(List<ProductInfo> list) {
        synchronized (YogrtSdk2.class) {
            List<String> ids = new ArrayList<>();
            List<ProductInfo> newList = new ArrayList<>();
            if (list != null && list.size() > 0) {
                for (ProductInfo info : list) {
                    if (!mThirdPayEnable) {
                        if (info.getType() == PayUtils.PAY_TYPE_GOOGLE && !ids.contains(info.getGoogleProductID())) {
                            ids.add(info.getGoogleProductID());
                            newList.add(info);
                        }
                    } else {
                        if (!ids.contains(info.getGoogleProductID())) {
                            ids.add(info.getGoogleProductID());
                            newList.add(info);
                        }
                    }
                }
            }
            return newList;
        }
    }

    /**
     * Returns true when no list is loaded. Otherwise it counts entries sharing the product's
     * Google ID and returns false at the second one. For example, "p1" held by a Google and
     * another pay-type entry gives false.
     */
    private boolean isOnlyOnePay(ProductInfo info) {
        if (mProductList == null) {
            return true;
        }
        int count = 0;
        for (ProductInfo product : mProductList) {
            if (info.getGoogleProductID().equals(product.getGoogleProductID())) {
                count++;
                if (count > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    private void getUniqueId() {
    }


    /**
     * Returns 0 when no country code was stored or it failed to parse.
     */
    public int getCountyCode() {
        return mCountryCode;
    }

    /**
     * Has three outcomes. With config loaded, it makes sure local setup is done and runs the
     * runnable. On the first pass it does the full setup below. Once that pass is done and config
     * is still null, it does nothing and the runnable never runs.
     */
    private void init(final Runnable runnable) {
        if (mConfigs != null) {
            initLocalConfig();
            postMainRunnable(runnable);
            return;
        }
        if (!isInit) {
            try {
                ApplicationInfo appInfo = mApplicationContext.getPackageManager().getApplicationInfo(mApplicationContext.getPackageName(), PackageManager.GET_META_DATA);
                // The token comes from the manifest meta-data key "yogrt_app_token". It is
                // persisted only when non-empty.
                mAppToken = appInfo.metaData.getString("yogrt_app_token");
                if (!TextUtils.isEmpty(mAppToken))
                    SharedPref.write("yogrt_app_token", mAppToken, mApplicationContext);
                UetLog.i("YogrtSDK", "appToken:" + mAppToken);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // BaseRequest is initialized before the product and config requests below are built.
            BaseRequest.init(mApplicationContext);

            String token = SharedPref.read("accesstoken_v2", mApplicationContext);
            if (!TextUtils.isEmpty(token)) {
                try {
                    // Malformed JSON is ignored, which leaves the token null on a fresh instance.
                    mAccessToken = new Gson().fromJson(token, AccessToken.class);
                } catch (JsonSyntaxException e) {
                }
            }

            String sconfig = SharedPref.read("applicationConfig", mApplicationContext);
            if (!TextUtils.isEmpty(sconfig)) {
                // A config cached by an earlier run lets setup and the runnable go ahead before
                // the network answers. The runnable is posted here and again when the config
                // request finishes.
                mConfigs = JSONUtils.fromJson(sconfig, ApplicationConfig.class);
                initLocalConfig();
                postMainRunnable(runnable);
                UetLog.e(TAG, sconfig);
            }

            // isInit is still false here, so the config-error branch in doRequetProductsList is
            // skipped and the request always goes out on the first pass.
            doRequetProductsList();
            String sproduct = SharedPref.read("applicationProducts", mApplicationContext);
            if (!TextUtils.isEmpty(sproduct)) {
                mProductList = JSONUtils.fromJsonList(sproduct, ProductInfo.class);
                List<String> list = getGoogleProductList();
                // The token was restored above, so getUserId can already return the saved user.
                // Stored Google purchases are checked only when there are Google products and a
                // user.
                if (list != null && list.size() > 0 && !TextUtils.isEmpty(getUserId())) {
                    ConsumeGoogleUtils.checkAllPurchase(mApplicationContext, getUserId(), list);
                }
            }
            GetSdkConfigRequest req = new GetSdkConfigRequest();
            // Both outcomes post the runnable, so callers waiting in init go ahead and check
            // mConfigs themselves. Local setup runs on success only if mConfigs is set by then.
            req.register(new BaseRequest.Callback() {
                @Override
                public void onSuccess() {
                    if (mConfigs != null)
                        initLocalConfig();
                    postMainRunnable(runnable);
                }

                @Override
                public void onFail(int rc) {
                    postMainRunnable(runnable);
                }
            });
            req.run();
            // Uses mActivity, which init(Activity) has just set.
            if (popEnable) {
                initFloatView(mActivity);
            }

            // Set last, so doRequetProductsList above ran with isInit still false.
            isInit = true;
        }
    }

    /**
     * It reports a config error without sending a request only when config is null, the first init
     * pass is done, and listeners exist. Otherwise it sends the request with the debug country or
     * the parsed country code.
     */
    private void doRequetProductsList() {
        if (mConfigs == null && isInit && mListeners != null) {
            for (IYogrtListener l : mListeners) {
                l.onGetProductList(YogrtEventCode.ERROR_GET_CONFIG_ERROR.getCode(), null);
                l.onGetProductList2(YogrtEventCode.ERROR_GET_CONFIG_ERROR.getCode(), null);
            }
            return;
        }
        GetProductListRequest grequest = new GetProductListRequest();
        GetProductListRequest.Request request = new GetProductListRequest.Request();
        if (mDebug) {
            request.country = String.valueOf(mDebugCounty);
        } else {
            request.country = String.valueOf(mCountryCode);
        }
        grequest.setRequest(request);
        grequest.register(new BaseRequest.Callback() {

            // Reports whatever mProductList holds when onSuccess runs. This method itself does not
            // assign the list.
            @Override
            public void onSuccess() {
                if (mListeners != null) {
                    for (IYogrtListener l : mListeners) {
                        l.onGetProductList(YogrtEventCode.EVENT_SUCCESS.getCode(), mProductList);
                        l.onGetProductList2(YogrtEventCode.EVENT_SUCCESS.getCode(), getFillterCoinTypeList(mProductList));
                    }
                }
            }

            // A failure still hands listeners the cached list when one exists, together with the
            // failure code rc.
            @Override
            public void onFail(int rc) {
                if (mListeners != null) {
                    for (IYogrtListener l : mListeners) {

                        if (mProductList != null) {
                            l.onGetProductList(rc, mProductList);
                            l.onGetProductList2(rc, getFillterCoinTypeList(mProductList));
                        } else {
                            l.onGetProductList(rc, null);
                            l.onGetProductList2(rc, null);
                        }
                    }
                }
            }
        });
        grequest.run();
    }

    /**
     * The field is nulled after onDestroy so that setPopEnable(true) or init can build a new view.
     */
    private void unInitFloatView() {
        if (mYogrtBtn != null) {
            mYogrtBtn.onDestroy();
        }
        mYogrtBtn = null;
    }

    private void initFloatView(Context context) {
        // The button width is the pixel width of the profile mipmap. That resource must decode to
        // a BitmapDrawable or the cast fails.
        int width = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.profile)).getBitmap().getWidth();
        mYogrtBtn = new FloatView(context, R.mipmap.icon_login, 0, width, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Yogrt2Activity.requestLogin(mActivity);
            }
        });
    }

    /**
     * Needs mApplicationContext, so init(Activity) must have run. A null token is stored as an
     * empty string, and listeners get onTokenChange either way.
     */
    public void setToken(AccessToken accessToken) {
        UetLog.i(TAG, "set Token");
        mAccessToken = accessToken;
        SharedPref.write("accesstoken_v2", accessToken != null ? new Gson().toJson(accessToken) : "", mApplicationContext);
        mNotifycationListener.notifyAccessTokenChange(accessToken);
    }

    /**
     * Persisted as a string under "ycoins". getYcoins returns only the in-memory value and does
     * not read this entry back.
     */
    public void setYcoins(int coins) {
        ycoins = coins;
        SharedPref.write("ycoins", String.valueOf(coins), mApplicationContext);
    }

    /**
     * The channel through which other SDK components push results into this object. notifyConfig
     * and notifyProducts only replace fields without broadcasting; the other methods forward to
     * each registered listener.
     */
    private INotifyChangeListener mNotifycationListener = new INotifyChangeListener() {
        @Override
        public void notifyConfig(ApplicationConfig config) {
            mConfigs = config;
        }

        @Override
        public void notifyProducts(List<ProductInfo> products) {
            mProductList = products;
        }


        @Override
        public void notifyShareImage(int code, String filePath) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onShareImage(code, filePath);
                }
            }
        }

        @Override
        public void notifyShareLink(int code, String message) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onShareLinkResule(code, message);
                }
            }
        }

        @Override
        public void notifyInviteFriends(int rc, String message) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.inviteFriends(rc, message);
                }
            }
        }

        @Override
        public void notifyPay(int rc, String productId, String orgineId, int payType) {
            // A billing user cancel and the pay-cancel code are both reported as order cancel, so
            // listeners see one cancel code.
            if(rc == IabHelper.IABHELPER_USER_CANCELLED || rc== YogrtEventCode.EVENT_PAY_CANCEL.getCode()) {
                rc = YogrtEventCode.EVENT_ORDER_CANCEL.getCode();
            }
            Log.e(TAG, "notifyPay: " + productId + " code== " + rc);
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    // The product id arrives as the message argument, the orgineId as data, and
                    // the pay type as dataCode.
                    l.onPayOrderState(rc, productId, orgineId, payType);
                }
            }
        }

        @Override
        public void notifyAccessTokenChange(AccessToken accessToken) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onTokenChange(accessToken);
                }
            }
        }

        @Override
        public void notifyLogin(int code, AccessToken accessToken) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onLogin(code, accessToken);
                }
            }
        }


        @Override
        public void notifyGooglePayInit(int state, String message,String orderId) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    // Listeners receive the third argument, the order id. The message is not
                    // forwarded.
                    l.onGooglePayInit(state,orderId);
                }
            }

        }

        @Override
        public void notifyCreateOrder(int rc, String orderId) {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onCreateOrderId(rc, orderId);
                }
            }
        }

        @Override
        public void notifyLoginFailed() {
            if (mListeners != null) {
                for (IYogrtListener l : mListeners) {
                    l.onLoginFailed();
                }
            }
        }
    };

    @Override
    public INotifyChangeListener getChangeNotify() {
        return mNotifycationListener;
    }

    @Override
    public int getYcoins() {
        return ycoins;
    }

    public ApplicationConfig getConfig() {
        return mConfigs;
    }

    /**
     * Runs after the config attempt and turns on Facebook debug logging. When config is still
     * missing, the callback is never passed to Facebook by this method. Exceptions from Facebook
     * initialization are swallowed.
     */
    public void facebookInit(final FacebookSdk.InitializeCallback callback) {
        init(new Runnable() {
            @Override
            public void run() {
                // The config request may have failed; without a config there is no Facebook ID.
                if (mConfigs == null) {
                    return;
                }
                FacebookSdk.setApplicationId(mConfigs.getFacebookID());
                FacebookSdk.setIsDebugEnabled(true);
                try {
                    FacebookSdk.sdkInitialize(mApplicationContext, callback);
                    AppEventsLogger.activateApp(mApplicationContext);
                } catch (Exception exception) {

                }
            }
        });
    }

    /**
     * A linear search on the numeric id that returns the first match. It returns null when the
     * list is not loaded or nothing matches.
     */
    public ProductInfo getProductInfo(int id) {
        if (mProductList != null) {
            for (ProductInfo p : mProductList) {
                if (p.getId() == id) {
                    return p;
                }
            }
        }
        return null;
    }


    public List<ProductInfo> getProductList() {
        return mProductList;
    }

    /**
     * Returns null when no list is loaded and an empty list when none of the entries is
     * Google-type. init checks for both before the purchase check.
     */
    private synchronized List<String> getGoogleProductList() {
        if (mProductList != null) {
            List<String> list = new ArrayList<>();
            for (ProductInfo info : mProductList) {
                if (info.getType() == PayUtils.PAY_TYPE_GOOGLE) {
                    list.add(info.getGoogleProductID());
                }
            }
            return list;
        }
        return null;
    }


    /**
     * Guest tokens report the literal "GUEST" instead of a stored name. The result is null when no
     * one is logged in.
     */
    public String getUserName() {
        AccessToken token = getAccessToken();
        String name = null;
        if (token != null) {
            if (token.getType().equals("GUEST")){
                name = "GUEST";
            }else {
                name = token.getName();
            }
        } else {
            UetLog.i("yogrt", "getUserName: Yogrt don't login");
        }
        return name;
    }

    public String getUserId() {
        AccessToken token = getAccessToken();
        String uid = null;
        if (token != null) {
            uid = token.getUid();
        } else {
            UetLog.i("yogrt", "getUserId: Yogrt don't login");
        }
        return uid;
    }

    public String getLoginType() {
        AccessToken token = getAccessToken();
        String type = null;
        if (token != null) {
            type = token.getType();
        } else {
            UetLog.i("yogrt", "getLoginType: Yogrt don't login");
        }
        return type;
    }


    /**
     * With a token present, the runnable is posted to the main thread. Without one, login is
     * requested after init and the runnable is discarded rather than kept for after login.
     */
    private void login(Runnable runnable) {
        if (getAccessToken() == null) {
            init(new Runnable() {
                @Override
                public void run() {
                    requestLogin();
                }
            });
        } else {
            postMainRunnable(runnable);
        }

    }


    /**
     * A null runnable is ignored. On the main thread the runnable runs before this call returns;
     * from any other thread it is queued on the main handler.
     */
    private void postMainRunnable(final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else
            mHandler.post(runnable);
    }

    private void realesAllRunnable(final Runnable runnable) {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Each login type writes its uid and token under its own pair of keys. The aesKey is stored
     * only for GUEST, and other types write nothing.
     */
    public void saveUserToken(LoginRequest.SdkLoginType type, String uid, String accesstoken, String aesKey) {
        switch (type) {
            case YOGRT:
                SharedPref.write("yogrt_uid", uid, mApplicationContext);
                SharedPref.write("yogrt_token", accesstoken, mApplicationContext);
                break;
            case FACEBOOK:
                SharedPref.write("faceboo_uid", uid, mApplicationContext);
                SharedPref.write("facebook_token", accesstoken, mApplicationContext);
                break;
            case GUEST:
                SharedPref.write("gust_uid", uid, mApplicationContext);
                SharedPref.write("gust_token", accesstoken, mApplicationContext);
                SharedPref.write("guest_psw", aesKey, mApplicationContext);
                break;
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }


    /**
     * Defaults to false, so only Google-type products are offered and ordered until the host
     * enables third pay.
     */
    private boolean mThirdPayEnable = false;

    /**
     * On a real change, the refiltered list is pushed to listeners through onGetProductList2. If
     * no list is loaded, the filter yields an empty list, which is still reported with the success
     * code.
     */
    public void setThirdPayEnable(boolean enable){
        if(mThirdPayEnable != enable) {
            mThirdPayEnable = enable;
            if(mListeners!=null) {
                for (IYogrtListener l : mListeners) {
                    l.onGetProductList2(YogrtEventCode.EVENT_SUCCESS.getCode(), getFillterCoinTypeList(mProductList));
                }
            }
        }
    }

    private boolean mDebug = false;
    private int mDebugCounty = 62;

    /**
     * Uses the same default debug country that mDebugCounty starts with.
     */
    public void setDebug(boolean debug) {
        setDebug(debug, 62);
    }

    /**
     * Turning debug off keeps the previous country, but doRequetProductsList then ignores it and
     * uses mCountryCode.
     */
    public void setDebug(boolean debug, int country) {
        mDebug = debug;
        if (debug) {
            mDebugCounty = country;
        }
    }

    private boolean mHideGuestLogin = false;

    /**
     * Only stores the flag, which getGuestLoginHideState returns to whoever builds the login
     * screen.
     */
    public void hideGuestLogin(boolean hide) {
        mHideGuestLogin = hide;
    }

    public boolean getGuestLoginHideState() {
        return mHideGuestLogin;
    }

}
