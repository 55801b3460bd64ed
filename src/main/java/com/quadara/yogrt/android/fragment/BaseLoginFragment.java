/*
 * Runs the login and account-binding flows behind a login screen. Subclasses call startLogin,
 * login, clickFacebook, bindingYogrt or bindingFaceBook. Each shows loading, fills a request
 * object kept in a field and reused across attempts, and runs it with one of the callback fields
 * registered. Facebook profile values from ShareTools are cached in the mFB fields so a later
 * callback can build a registration from them. Successful results end in onLoginSuccess,
 * SuccessFragment or finishing the activity; most failures show a toast, hide loading and post
 * MSG_LOGIN_FAIL to mLoginHandler, which forwards to the overridable hooks.
 */
package com.quadara.yogrt.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.Yogrt2Activity;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.BindingAccountRequest;
import com.quadara.yogrt.android.request.CheckSocialIdRequest;
import com.quadara.yogrt.android.request.FacebookLoginRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.request.RegisterUserRequest;
import com.quadara.yogrt.android.request.SdkLoginRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ShareTools;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.commons.constant.ExceptionStatus;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.facebook.CallbackManager;

public abstract class BaseLoginFragment extends Fragment {

    /**
     * Subclass hooks for the progress indicator; they can run more than once per attempt, since
     * onLogin and onGetInfo each call showLoading before the request itself runs.
     */
    protected abstract void showLoading();
    protected abstract void hideLoading();

    private RegisterUserRequest mRegisterUserRequest;
    private LoginRequest mLoginRequest;
    private FacebookLoginRequest mFacebookLoginReq;

    /**
     * Facebook profile values written by the ShareTools callbacks and read later by
     * socialIdRequestCallback, so they always hold whatever the latest non-empty Facebook result
     * delivered; mFBBusiToken is written only by clickFacebook.
     */
    private String mFBEmail = null;
    private String mFBBirthday = null;
    private String mFBGender = null;
    private String mFBToken = null;
    private String mFBName = null;
    private String mFBId = null;
    private String mFBBusiToken = null;
    /**
     * Filled lazily by getManager from the hosting activity; onActivityResult forwards results
     * only after that first call has happened.
     */
    protected CallbackManager manager;
    private SdkLoginRequest mSdkLoginReq;
    private CheckSocialIdRequest mCheckSocialIdRequest;
    protected BindingAccountRequest mBindingAccountRequest;

    /**
     * Receives the result of the FACEBOOK registration started by socialIdRequestCallback; a
     * failure only hides loading, with no toast and no MSG_LOGIN_FAIL.
     */
    private BaseRequest.Callback loginFBCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            onLoginSuccess();
        }

        @Override
        public void onFail(int errorCode) {
            hideLoading();
        }
    };
    /**
     * Shared by startLogin and bindingYogrt. generalErrorCodeAndToast is tried first, and the
     * generic login_failed toast appears only when it returns false; once detached (mActivity
     * null) no toast is shown, but loading is still hidden and MSG_LOGIN_FAIL still posted.
     */
    private BaseRequest.Callback loginYogrtCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            onLoginSuccess();
        }

        @Override
        public void onFail(int errorCode) {
            if (mActivity != null) {
                if (!YogrtEventCode.generalErrorCodeAndToast(mActivity, errorCode)) {
                    Tools.showToast(mActivity, R.string.login_failed);
                }
            }
            hideLoading();
            mLoginHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
        }
    };
    /**
     * Registered by bindingFaceBook; its failure handling matches loginYogrtCallback but passes
     * getActivity() straight to the toast helpers.
     */
    protected BaseRequest.Callback bindFacebookCallBack = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            onLoginSuccess();
        }

        @Override
        public void onFail(int errorCode) {
            if (!YogrtEventCode.generalErrorCodeAndToast(getActivity(), errorCode)) {
                Tools.showToast(getActivity(), R.string.login_failed);
            }
            hideLoading();
            mLoginHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
        }
    };

    /**
     * These codes only need to be distinct within mLoginHandler, which is handed to LoginRequest in
     * startLogin.
     */
    public static final int MSG_SHOW_LOADING = 1007;
    public static final int MSG_HIDE_LOADING = 1008;
    public static final int MSG_ACCEPT_WRONG = 1011;
    public static final int MSG_PASSWORD_WRONG = 1012;
    public static final int MSG_LOGIN_FAIL = 1013;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * fragment, so the hooks below run on that thread whichever thread posts the message.
     */
    public Handler mLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    showLoading();
                    break;

                case MSG_HIDE_LOADING:
                    hideLoading();
                    break;

                case MSG_PASSWORD_WRONG:
                    passwordWrong();
                    break;

                case MSG_ACCEPT_WRONG:
                    acceptWrong();
                    break;
                // This case falls into default, which only breaks, so loginFail still runs once
                // per message.
                case MSG_LOGIN_FAIL:
                    loginFail();
                default:
                    break;
            }
        }
    };

    /**
     * Casts the host to Yogrt2Activity, so the fragment must be hosted by one; after the first
     * call the cached CallbackManager is returned.
     */
    protected CallbackManager getManager() {
        if (manager == null) {
            manager = ((Yogrt2Activity)getActivity()).getCallbackManager();
        }
        return manager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's CallbackManager needs these activity results to finish its login flow; they
        // are dropped if getManager has not run yet.
        if (manager != null) {
            manager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance gets its own request objects; mRegisterUserRequest is still
        // null-checked where it is used.
        mCheckSocialIdRequest = new CheckSocialIdRequest();
        mRegisterUserRequest = new RegisterUserRequest();
    }

    /**
     * Empty hooks for subclasses to override; loginFail runs through MSG_LOGIN_FAIL after every
     * failure callback here except loginFBCallback and socialIdRequestCallback.
     */
    protected void loginFail() {
    }

    /**
     * 密码错误
     */
    protected void passwordWrong() {

    }

    /**
     * 账号错误
     */
    protected void acceptWrong() {

    }

    /**
     * 登录成功
     */
    protected void onLoginSuccess() {
        // Nothing happens once the fragment is detached. The "pay" and "recharge" actions keep the
        // current screen, "user_info" swaps in UserInfoFragment, and any other action or no
        // arguments gives the activity the token as its result and finishes it.
        if (getActivity() != null) {
            // Example: a Bundle without an "action" key gives null here, which matches none of the
            // branches and falls through to setting the result and finishing.
            if (getArguments() != null) {
                final String action = getArguments().getString("action");

                /**payment*/
                if ("pay".equals(action)) {
                    return;
                }

                /**更新资料*/
                if ("user_info".equals(action)) {
                    // The current screen is replaced by UserInfoFragment, and the method returns
                    // without setting an activity result.
                    FragmentSwitcher.replaceFragment(getActivity(), UserInfoFragment.class, null);
                    String uid = YogrtSdk2.getInstance().getAccessToken().getUid();

                    if (TextUtils.isEmpty(uid)) {
                        return;
                    }

                    return;
                }

                /**充值*/
                if ("recharge".equals(action)) {
                    return;
                }
            }

            // The access token travels back to the starting activity as the "token" extra of the
            // RESULT_OK result.
            Intent intent = new Intent();
            intent.putExtra("token", YogrtSdk2.getInstance().getAccessToken());

            String uid = YogrtSdk2.getInstance().getUserId();
            TextUtils.isEmpty(uid);

            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Binds the guest account stored under gust_uid and gust_token to an email or mobile
     * credential; isEmail decides whether name or phoneNumber plus code is sent. The result goes
     * to loginYogrtCallback, so success ends in onLoginSuccess.
     */
    protected void bindingYogrt(boolean isEmail, String name, String password, String phoneNumber, String code) {
        showLoading();
        BindingAccountRequest.Request req = new BindingAccountRequest.Request();
        YogrtSdk2.getInstance().getAccessToken();
        req.type = LoginRequest.SdkLoginType.YOGRT;
        if (!isEmail) {
            req.mobileNumber = phoneNumber;
            req.countryCode = code;
            req.userType = UserType.MOBILE;
        } else {
            req.email = name;
            req.userType = UserType.EMAIL;
        }
        // getContext() returns null once the fragment is detached, so this method must only be
        // called while attached.
        String uid = SharedPref.read("gust_uid", getContext().getApplicationContext());
        String token_temp = SharedPref.read("gust_token", getContext().getApplicationContext());
        req.password = password;
        req.token = token_temp;
        req.id = uid;
        // The binding request is created lazily and shared with bindingFaceBook, and
        // loginYogrtCallback is registered on it before every run.
        if (mBindingAccountRequest == null){
            mBindingAccountRequest = new BindingAccountRequest();
        }
        mBindingAccountRequest.setRequest(req);
        mBindingAccountRequest.register(loginYogrtCallback);
        mBindingAccountRequest.run();
    }

    /**
     * Starts a Facebook login through ShareTools; when a Facebook id comes back, that social
     * identity is bound to the stored guest uid and the result goes to bindFacebookCallBack.
     */
    public void bindingFaceBook(){
        // The callback is registered here only when the request is first created; onGetInfo
        // registers it again before each run.
        if (mBindingAccountRequest == null){
            mBindingAccountRequest = new BindingAccountRequest();
            mBindingAccountRequest.register(bindFacebookCallBack);
        }

        ShareTools.loginFacebook(getActivity(), getManager(), new ShareTools.OnGetFbInfo() {
            @Override
            public void onGetInfo(@Nullable String facebookId, String birthday, String email, String gender, String name, String authToken,String businessToken) {
                showLoading();
                Log.i("ShareTools", "get info");

                // A null or empty facebookId means the Facebook step produced no account, so
                // loading is hidden and nothing is sent.
                if (!TextUtils.isEmpty(facebookId)) {
                    mFBId = facebookId;
                    mFBEmail = email;
                    mFBGender = gender;
                    mFBToken = authToken;
                    mFBName = name;
                    mFBBirthday = birthday;

                    // Once detached, the binding is skipped and loading hidden, because both the
                    // SharedPref write and the guest uid read go through mActivity.
                    if (mActivity != null) {
                        SharedPref.write("fbUserName", name, mActivity);
                        Log.i("dai", "bind name : " + mFBName);

                        String uid = SharedPref.read("gust_uid", mActivity.getApplicationContext());
                        mBindingAccountRequest.register(bindFacebookCallBack);
                        BindingAccountRequest.Request request = new BindingAccountRequest.Request();
                        request.socialToken = authToken;
                        request.socialUid = facebookId;
                        request.id = uid;
                        request.type = LoginRequest.SdkLoginType.FACEBOOK;

                        mBindingAccountRequest.setRequest(request);
                        mBindingAccountRequest.run();
                    } else {
                        hideLoading();
                    }

                }
                else {
                    hideLoading();
                }
            }

            @Override
            public void onLogin() {
                showLoading();
            }
        });
    }

    /**
     * Logs in with Facebook directly: the profile from ShareTools is cached, then a
     * FacebookLoginRequest runs and its result arrives at mFacebookLoginCallback.
     */
    public void clickFacebook() {
        ShareTools.loginFacebook(getActivity(), getManager(), new ShareTools.OnGetFbInfo() {
            @Override
            public void onGetInfo(@Nullable String facebookId, String birthday, String email, String gender, String name, String authToken,String businessToken) {
                showLoading();
                Log.i("ShareTools", "get info");

                if (!TextUtils.isEmpty(facebookId)) {
                    mFBBusiToken = businessToken;
                    mFBId = facebookId;
                    mFBEmail = email;
                    mFBGender = gender;
                    mFBToken = authToken;
                    mFBName = name;
                    mFBBirthday = birthday;
                    if (mActivity != null) {
                        SharedPref.write("fbUserName", name, mActivity);
                    }

                    Log.i("dai", "name : " + mFBName);

                    if (mFacebookLoginReq == null) {
                        mFacebookLoginReq = new FacebookLoginRequest();
                    }
                    mFacebookLoginReq.register(mFacebookLoginCallback);
                    FacebookLoginRequest.Request req = new FacebookLoginRequest.Request();
                    // A non-empty business token is sent as the Facebook id in place of
                    // facebookId; for example, an empty businessToken with facebookId "123" sends
                    // "123".
                    if (!TextUtils.isEmpty(businessToken)) {
                        req.setFacebookId(businessToken);
                    } else {
                        req.setFacebookId(facebookId);
                    }
                    req.setSocialToken(authToken);
                    mFacebookLoginReq.setRequest(req);
                    mFacebookLoginReq.register(mFacebookLoginCallback);
                    mFacebookLoginReq.run();

                }else {
                    hideLoading();
                }



            }

            @Override
            public void onLogin() {
                showLoading();
            }
        });
    }

    /**
     * On failure it reads mLoginRequest's last response rather than a response of its own; only
     * when that code equals ACCOUNT_ALREADY_EXIST does it register a FACEBOOK user from the cached
     * mFB fields, and any other case just hides loading.
     */
    BaseRequest.Callback socialIdRequestCallback = new BaseRequest.Callback() {

        @Override
        public void onSuccess() {
            Log.i("dai", "socialIdRequestCallback onSuccess");
            onLoginSuccess();
        }

        @Override
        public void onFail(int errorCode) {

            if (mLoginRequest != null && mLoginRequest.getResponse() != null) {
                DataResponse response = mLoginRequest.getResponse();
                Log.i("dai", "user found = " + ExceptionStatus.USER_NOT_FOUND.getCode());
                if (response != null && response.getCode() == YogrtEventCode.ACCOUNT_ALREADY_EXIST.getCode()) {
                    RegisterUserRequest.Request request = new RegisterUserRequest.Request();
                    request.setUserType(UserType.FACEBOOK);
                    request.setSocialUid(mFBId);
                    request.setSocialToken(mFBToken);
                    request.setName(mFBName);
                    request.setGender(Gender.toGender(mFBGender));
                    request.setEmail(mFBEmail);
                    request.setBirthDate(mFBBirthday);
                    // The profile image URL is built from the cached Facebook id.
                    request.setUrlImage("https://graph.facebook.com/" + mFBId + "/picture?type=large");
                    // On a reused request, loginFBCallback is unregistered before being registered
                    // again below.
                    if (mRegisterUserRequest != null) {
                        mRegisterUserRequest.unregister(loginFBCallback);
                    } else {
                        mRegisterUserRequest = new RegisterUserRequest();
                    }
                    mRegisterUserRequest.setRequest(request);
                    mRegisterUserRequest.register(loginFBCallback);
                    mRegisterUserRequest.run();
                } else {
                    hideLoading();
                }
            } else {
                hideLoading();
            }
        }
    };

    /**
     * Password login by email or mobile number: isEmail decides whether name or phoneNumber plus
     * code is sent, and the stored yogrt_uid and yogrt_token go along as id and token. The
     * fragment must be attached, since getContext() is dereferenced.
     */
    protected void startLogin(boolean isEmail, String name, String password, String phoneNumber, String code) {
        showLoading();
        LoginRequest.Request request = new LoginRequest.Request();
        request.type = LoginRequest.SdkLoginType.YOGRT;
        if (!isEmail)
        {
            request.mobileNumber = phoneNumber;
            request.countryCode = code;
            request.userType = UserType.MOBILE;
        }
        else
        {
            request.email = name;
            request.userType = UserType.EMAIL;
        }
        request.password = password;
        String uid = SharedPref.read("yogrt_uid", getContext().getApplicationContext());
        String token = SharedPref.read("yogrt_token", getContext().getApplicationContext());
        SharedPref.read("uid", getContext().getApplicationContext());

        request.id = uid;
        request.token = token;

        // The request is created once and reused. The handler is attached only at creation, so
        // password and account errors posted by LoginRequest reach mLoginHandler on every later login
        // too.
        if (mLoginRequest == null) {
            mLoginRequest = new LoginRequest();
            mLoginRequest.setHandler(mLoginHandler);
        }
        mLoginRequest.setRequest(request,uid);
        mLoginRequest.register(loginYogrtCallback);
        mLoginRequest.run();
    }

    /**
     * Runs an SdkLoginRequest built by the subclass; success skips onLoginSuccess, because
     * mSdkLoginCallback either opens SuccessFragment or finishes the activity itself.
     */
    protected void login(SdkLoginRequest.Request req) {
        showLoading();

        if (mSdkLoginReq == null) {
            mSdkLoginReq = new SdkLoginRequest();
        }

        mSdkLoginReq.setRequest(req);
        mSdkLoginReq.register(mSdkLoginCallback);
        mSdkLoginReq.run();
    }

    /**
     * Non-null only between onAttach and onDetach; the callbacks test it to skip toasts and
     * SharedPref access after detach.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * The binding request drops its callback here (unregister clears whichever it holds,
     * bindFacebookCallBack too), so a binding result that arrives after detach does not reach
     * this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (mBindingAccountRequest != null)
        {
            mBindingAccountRequest.unregister(loginYogrtCallback);
        }
        // Cleared after unregistering, so any callback that still fires afterwards takes its
        // detached branch.
        mActivity = null;
    }

    /**
     * Unregisters the SDK and Facebook login callbacks from their requests; each request is
     * null-checked because it exists only once login or clickFacebook has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSdkLoginCallback != null) {
            if (mSdkLoginReq != null) {
                mSdkLoginReq.unregister(mSdkLoginCallback);
            }
        }

        if (mFacebookLoginCallback != null) {
            if (mFacebookLoginReq != null) {
                mFacebookLoginReq.unregister(mFacebookLoginCallback);
            }
        }
    }

    public abstract void FragmentFinish();

    /**
     * On success the response's isNewUser flag picks the path: a new user gets SuccessFragment
     * with new_user set to true, and an existing user's activity finishes with no result set.
     */
    private BaseRequest.Callback mSdkLoginCallback = new BaseRequest.Callback() {

        @Override
        public void onSuccess() {
            DataResponse<SdkLoginRequest.Response> response = (DataResponse<SdkLoginRequest.Response>) mSdkLoginReq.getResponse();

            if (getActivity() != null) {
                if (response.getData().isNewUser()) {
                    Bundle args = new Bundle();
                    args.putBoolean("new_user",true);
                    FragmentSwitcher.replaceFragment(getActivity(), SuccessFragment.class, args);
                } else {
                    getActivity().finish();
                }
            }

        }

        @Override
        public void onFail(int errorCode) {
            if (mActivity != null) {
                // ACCOUNT_NOT_FOUND and ACCOUNT_PASSWORD_INVALID both show the same
                // login_failed_pwd toast; other codes go to generalErrorCodeAndToast, with
                // login_failed as the fallback.
                if (errorCode == YogrtEventCode.ACCOUNT_NOT_FOUND.getCode() ||
                        errorCode == YogrtEventCode.ACCOUNT_PASSWORD_INVALID.getCode()) {
                    Tools.showToast(mActivity, R.string.login_failed_pwd);
                } else if (!YogrtEventCode.generalErrorCodeAndToast(mActivity, errorCode)) {
                    Tools.showToast(mActivity, R.string.login_failed);
                }
            }
            hideLoading();
            // hideLoading has already run directly, so loginFail runs later through the handler,
            // after the indicator is hidden.
            mLoginHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
        }

    };

    /**
     * Same success and failure handling as mSdkLoginCallback, applied to the response of
     * mFacebookLoginReq.
     */
    private BaseRequest.Callback mFacebookLoginCallback = new BaseRequest.Callback() {

        @Override
        public void onSuccess() {

            DataResponse<FacebookLoginRequest.Response> response = (DataResponse<FacebookLoginRequest.Response>) mFacebookLoginReq.getResponse();
            if (getActivity() != null) {
                if (response.getData().isNewUser()) {
                    Bundle args = new Bundle();
                    args.putBoolean("new_user",true);
                    FragmentSwitcher.replaceFragment(getActivity(), SuccessFragment.class, args);
                } else {
                    getActivity().finish();
                }
            }
        }

        @Override
        public void onFail(int errorCode) {
            if (mActivity != null) {
                if (errorCode == YogrtEventCode.ACCOUNT_NOT_FOUND.getCode() ||
                        errorCode == YogrtEventCode.ACCOUNT_PASSWORD_INVALID.getCode()) {
                    Tools.showToast(mActivity, R.string.login_failed_pwd);
                } else if (!YogrtEventCode.generalErrorCodeAndToast(mActivity, errorCode)) {
                    Tools.showToast(mActivity, R.string.login_failed);
                }
            }
            hideLoading();
            mLoginHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
        }

    };
}
