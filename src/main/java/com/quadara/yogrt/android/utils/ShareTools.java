/*
 * Connects the app to the Facebook SDK for login and publish permission, reads the user's profile
 * from the Graph API, and builds short share text. Both Facebook entry points first check that the
 * SDK is initialized; if it is not, they start initialization and call themselves again from its
 * callback. Login results flow from LoginManager's callback, registered on the caller's
 * CallbackManager, into makeMeRequest. Its asynchronous Graph response is reduced to the fields
 * passed to OnGetFbInfo. The caller must forward activity results to the CallbackManager, since
 * the SDK delivers login outcomes through it.
 */
package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.util.DateFormatterUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ShareTools {
    public static final String TAG = "ShareTools";

    /**
     * onLogin fires once login is known to have succeeded, before the profile request. onGetInfo
     * follows with the profile, or with all nulls on cancel, error or an empty response.
     */
    public interface OnGetFbInfo {
        void onGetInfo(String facebookId, String birthday, String email, String gender,
                       String username, String accessToken, String userNameForBusiness);

        void onLogin();
    }

    public interface OnGetPublish {
        /**
         * @param isGranted 是否授权
         * @param msg       错误原因
         */
        void onGetPublish(boolean isGranted, String msg);
    }

    public static void shareToFacebook(String pictureUrl, List<String> pictureList, String type,
                                       String roomId, final double longitude, final double latitude) {
    }

    public static void shareToTwitter(String pictureUrl, List<String> pictureList, String type,
                                      String roomId, final double longitude, final double latitude) {

    }

    /**
     * Skips the login dialog when the current token already carries publish_actions. Otherwise it
     * asks LoginManager for that permission and relays the success, cancel or error.
     */
    public static void requestFacebookPublish(final Activity context, final CallbackManager manager,
                                              final OnGetPublish callback) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    // Retries once initialization completes; the early return below keeps the rest
                    // from running on an uninitialized SDK.
                    requestFacebookPublish(context, manager, callback);
                }
            });
            return;
        }

        if (AccessToken.getCurrentAccessToken() != null && AccessToken
            .getCurrentAccessToken().getPermissions().contains("publish_actions")) {
            if (callback != null) {
                callback.onGetPublish(true, null);
            }
        } else {
            UetLog.e("tubing", "requestFacebookPublish: registerCallback:start");
            LoginManager.getInstance().registerCallback(manager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    UetLog.e("tubing", "requestFacebookPublish: onSuccess");
                    // A success result without an access token is reported as not granted, with no
                    // message.
                    if (loginResult.getAccessToken() != null) {
                        if (callback != null) {
                            callback.onGetPublish(true, null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onGetPublish(false, null);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onGetPublish(false, "User cancel");
                    }
                }

                @Override
                public void onError(FacebookException exception) {
                    if (callback != null) {
                        // Errors pass the SDK exception message on as the reason.
                        callback.onGetPublish(false, exception.getMessage());
                    }
                }

            });

            ArrayList<String> permission = new ArrayList<String>();
            permission.add("publish_actions");
            // The callback is registered before this call, so it is in place when the result
            // arrives.
            LoginManager.getInstance().logInWithPublishPermissions(context, permission);
        }

    }

    /**
     * Builds the Graph API fields parameter naming the profile values that makeMeRequest reads;
     * token_for_business is passed back as userNameForBusiness.
     */
    public static Bundle getFacebookPermission() {
        Bundle parameters = new Bundle();
        String fields =
            "id,cover,name,first_name,middle_name,last_name,age_range,link,gender,picture,updated_time," +
                "verified,email,token_for_business";
        parameters.putString("fields", fields);
        return parameters;
    }

    private static void makeMeRequest(final AccessToken token, final OnGetFbInfo callback) {
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    UetLog.i("dai", "facebook json = " + object);
                    // optString yields an empty string, not null, for missing fields, and the
                    // emptiness checks below rely on that.
                    String facebookId = object.optString("id");
                    String birthday = object.optString("birthday");
                    // Only a non-empty birthday is passed through DateFormatterUtils.
                    if (!TextUtils.isEmpty(birthday)) {
                        birthday = DateFormatterUtils.formatDate(birthday);
                    }
                    String email = object.optString("email");
                    String gender = object.optString("gender");
                    String firstName = object.optString("first_name");
                    String lastName = object.optString("last_name");
                    // Joins the names with one space only when a first name exists: first name Ann
                    // and last name Lee give "Ann Lee", while an empty first name gives just
                    // "Lee".
                    String storeName = firstName;
                    if (!TextUtils.isEmpty(firstName)) {
                        storeName = firstName + " ";
                    }
                    storeName += lastName;
                    // A missing gender defaults to the string form of Gender.FEMALE.
                    if (TextUtils.isEmpty(gender)) {
                        gender = Gender.FEMALE.toString();
                    }
                    String userNameForBusiness = object.optString("token_for_business");
                    if (callback != null) {
                        callback
                            .onGetInfo(facebookId, birthday, email, gender, storeName, token.getToken(),
                                userNameForBusiness);
                    }

                } else {
                    if (callback != null) {
                        // A null JSON object is reported as all-null values, the same shape as a
                        // cancelled login.
                        callback.onGetInfo(null, null, null, null, null, null, null);
                    }
                }

            }
        });
        Bundle parameters = getFacebookPermission();
        request.setParameters(parameters);
        // Runs in the background; the callback above fires later, after loginFacebook has
        // returned.
        request.executeAsync();
    }

    /**
     * facebook登录
     */
    public static void loginFacebook(final Activity activity, final CallbackManager manager,
                                     final OnGetFbInfo callback) {
        if (!FacebookSdk.isInitialized()) {
            // Initializes through YogrtSdk2 instead of calling FacebookSdk directly, logs out,
            // then retries the whole login.
            YogrtSdk2
                .getInstance().facebookInit(new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    LoginManager.getInstance().logOut();
                    loginFacebook(activity, manager, callback);
                }
            });
            return;
        } else {
            // Any cached session is dropped before the token check below.
            LoginManager.getInstance().logOut();
        }

        // The shortcut applies only to a token holding both email and user_birthday; it calls
        // onLogin and goes straight to the profile request.
        if (AccessToken.getCurrentAccessToken() != null && AccessToken
            .getCurrentAccessToken().getPermissions().contains("email") && AccessToken.getCurrentAccessToken()
            .getPermissions()
            .contains("user_birthday")) {
            if (callback != null) {
                callback.onLogin();
            }
            makeMeRequest(AccessToken.getCurrentAccessToken(), callback);
        } else {

            LoginManager.getInstance().registerCallback(manager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if (callback != null) {
                        callback.onLogin();
                    }
                    UetLog.e(TAG, "facebook login onSuccess ");
                    // Reads the current token instead of loginResult's, relying on LoginManager
                    // having stored the new token on success.
                    makeMeRequest(AccessToken.getCurrentAccessToken(), callback);

                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        // Cancel and error skip onLogin and deliver all-null profile values.
                        callback.onGetInfo(null, null, null, null, null, null, null);
                    }
                    UetLog.e(TAG, "facebook login onCancel ");
                }

                @Override
                public void onError(FacebookException exception) {

                    if (callback != null) {
                        callback.onGetInfo(null, null, null, null, null, null, null);
                    }
                    UetLog.e(TAG, "facebook login error " + exception.getMessage());
                }
            });

            String[] permissions = new String[]{"public_profile"};

            // The login dialog asks only for public_profile.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
        }
    }

    public interface OnFacebookLogin {
        void onLogin(boolean isLogin);
    }

    /**
     * Builds a one-line share text. Content over 100 characters is cut to its first 99 plus "...",
     * so 150 characters become 102. Content "Hi" with location "Paris", two pictures and extra
     * "app" gives "Hi ( At Paris )  [pic]  - app".
     */
    public static String getTwitterString(Context context, String content, List<String> shareList, String extra,
                                          String location) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(content)) {
            if (content.length() > 100) {
                builder.append(content.substring(0, 99));
                builder.append("...");
            } else {
                builder.append(content);
            }
            if (!TextUtils.isEmpty(location)) {
                builder.append(" ( At " + location + " ) ");
            }
        } else {
            // Without content, the location is wrapped in spaces instead of brackets.
            if (!TextUtils.isEmpty(location)) {
                builder.append(" At " + location + " ");
            }
        }

        if (shareList != null && shareList.size() > 0) {
            // A picture with nothing before it gets the localized share_photo text instead of the
            // [pic] marker.
            if (builder.length() <= 0) {
                builder.append(context.getString(R.string.share_photo));
            } else {
                builder.append(" [pic] ");
            }

        }

        if (!TextUtils.isEmpty(extra)) {
            builder.append(" - ");
            builder.append(extra);
        }
        return builder.toString();
    }
}
