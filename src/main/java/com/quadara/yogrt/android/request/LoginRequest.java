/*
 * Logs a user in through mService.loginUser, sending a hashed key-derived id alongside the request
 * body. setRequest must run first, because it stamps client and version on the request and derives
 * authUid. On an accepted response, an AccessToken is built from the reply and then adjusted per
 * login type: Facebook avatar and name, or guest password. Analytics events are logged, the
 * credentials and token are stored in YogrtSdk2, and listeners are notified before success().
 * Rejected or failed calls go to failure() with either the server code or the inherited code.
 */
package com.quadara.yogrt.android.request;

import android.os.Handler;
import android.text.TextUtils;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.util.HashUtils;
import com.umeng.analytics.MobclickAgent;

import retrofit.RetrofitError;

public class LoginRequest extends BaseRequest {
	private Request request;
    /**
     * Hashed id sent with the login call; null when setRequest got an empty key.
     */
    private String authUid;

    /**
     * SHA-256 of "$" + stored yogrt_key + "%" + uid + "/", hex-encoded. For example, key "k" and
     * uid "u" hash the string "$k%u/". An empty or null uid yields null without reading
     * preferences.
     */
    public String AdaptationOldSdk(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        } else {
            String strKey = SharedPref.read("yogrt_key", BaseRequest.mContext);
            StringBuilder sb = new StringBuilder();
            sb.append("$").append(strKey).append("%").append(uid).append("/");

            uid = HashUtils.toHex( (HashUtils.sha256(sb.toString())) );
            return uid;
        }
    }

    /**
     * Selects both the token adjustments and the analytics event in the success path, and its
     * name() becomes the token type.
     */
    public static enum SdkLoginType {GUEST, YOGRT, FACEBOOK}
	
	public static class Response {
		public String id;
		public String token;
        public String password;
        public String name;
        public String avatar;
        public int bind;
	}
	public static class Request{
		public String id;
		public String token;
        public String countryCode;
        public String mobileNumber;
        public String email;
        public String password;
        public SdkLoginType type;
        public String socialUid;
        public String socialName;
        public String socialToken;
        public int socialType;
        public String appClient;
        public String appVersion;
        public UserType userType;
	}
	
	
	/**
	 * Mutates the caller's request object in place rather than copying it, and treats sdkKey as
	 * the uid to hash.
	 */
	public void setRequest(Request request, String sdkKey){
		this.request = request;
        this.request.appClient = "ANDROID";
        this.request.appVersion = String.valueOf(Build.getVersion());

        this.authUid = AdaptationOldSdk(sdkKey);
	}
	
	@Override
	protected void doRequest() {

        mService.loginUser(authUid, request, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> result, retrofit.client.Response httpResponse) {
                mResponse = result;

                // The payload is read only when dataResponse accepts the result. Any other outcome
                // falls to the code handling below.
                if (dataResponse(result)) {
                    Response response = result.getData();
                    MobclickAgent.onProfileSignIn(response.id);

                    AccessToken token = new AccessToken();
                    token.setName(response.name);
                    token.setToken(response.token);
                    token.setUid(response.id);
                    token.setBind(response.bind);
                    // request.type must be non-null here: name() and the later switch would both
                    // throw NullPointerException on null.
                    token.setType(request.type.name());
                    token.setUserType(request.userType != null ? request.userType.name() : null);
                    token.setProfileUrl(response.avatar);

                    // For Facebook logins, the server's avatar and name are replaced with the
                    // Graph picture URL for socialUid and the locally stored fbUserName.
                    if (request.type == SdkLoginType.FACEBOOK) {
                        token.setProfileUrl("https://graph.facebook.com/" + request.socialUid + "/picture?type=large");
                        token.setName(SharedPref.read("fbUserName", mContext));
                    }

                    switch (request.type) {
                        case FACEBOOK:
                            MobclickAgent.onEvent(mContext, "FaceBookLogin");
                            break;
                        case YOGRT:
                            if (request.userType == UserType.MOBILE) {
                                MobclickAgent.onEvent(mContext, "MobileLogin");
                            } else if (request.userType == UserType.EMAIL) {
                                MobclickAgent.onEvent(mContext, "EmailLogin");
                            }
                            break;
                        case GUEST:
                            // Guest password priority: the server's password, then the one sent in
                            // the request, then the stored guest password. The stored password is
                            // used only if the stored guest uid matches the returned id.
                            if (!TextUtils.isEmpty(response.password)) {
                                token.setPassword(response.password);
                            } else {
                                if (!TextUtils.isEmpty(request.password)) {
                                    token.setPassword(request.password);
                                } else {
                                    String Uid = SharedPref.read("gust_uid", BaseRequest.mContext);
                                    String psw = SharedPref.read("guest_psw", BaseRequest.mContext);
                                    if (Uid.equals(response.id))
                                        token.setPassword(psw);
                                }
                            }

                            // No id given but an auth uid derived for the old SDK: drop the stored uid.
                            if (TextUtils.isEmpty(request.id) && !TextUtils.isEmpty(authUid)){
                                SharedPref.remove("uid", BaseRequest.mContext);
                            }
                            MobclickAgent.onEvent(mContext, "GuestLogin");
                            break;
                    }

                    // setToken runs before notifyLogin and success(), so the token is already
                    // installed in YogrtSdk2 when they run. Non-guest types pass whatever password
                    // the token holds by default.
                    YogrtSdk2.getInstance().saveUserToken(request.type, response.id, response.token, token.getPassword());
                    MobclickAgent.onEvent(mContext, "TotalRegister");
                    YogrtSdk2.getInstance().setToken(token);
                    // Passes the inherited code field, not result.getCode().
                    YogrtSdk2.getInstance().getChangeNotify().notifyLogin(code, token);
                    LoginRequest.this.success();
                } else {
                    // A missing body or server code -1 keeps the current code. Any other server
                    // code replaces it, so the caller sees the server's reason.
                    if (LoginRequest.this.mResponse == null || LoginRequest.this.mResponse.getCode() == -1) {
                        LoginRequest.this.failure(code);
                    } else {
                        code = mResponse.getCode();
                        LoginRequest.this.failure(code);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Clears any earlier result so a stale response is not left behind after a
                // transport error.
                mResponse = null;
                LoginRequest.this.failure(code);
            }
        });
	}

    public void setHandler(Handler mHandler) {
    }
}
