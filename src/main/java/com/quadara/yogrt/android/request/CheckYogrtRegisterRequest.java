/*
 * Asks the server whether a Yogrt registration exists and, once it does, turns the returned name,
 * id, avatar and token into an AccessToken that it installs on YogrtSdk2. A rejected body is
 * retried up to five times, three seconds apart, through mHandler. A transport error fails at
 * once. setRequest must be called before the request runs, because doRequest sends the stored
 * Request and the stored userType decides the token's user type.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.Callback;
import retrofit.RetrofitError;

public class CheckYogrtRegisterRequest extends BaseRequest {
    public static class Request {
        public String id;
        public String requestId;
        public String uid;
    }

    public static class Response {
        public String name;
        public String id;
        public String avatar;
        public String token;
    }

    private Request request;

    public void setRequest(Request request, UserType userType) {
        this.request = request;
        this.userType = userType;
    }

    private UserType userType;

    /**
     * Retries left. It starts at 5 and drops by one for each scheduled retry, so the sixth
     * rejected body reports failure instead of retrying.
     */
    private int index = 5;

    @Override
    protected void doRequest() {
        mService.checkYogrtRegister(request, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
                // The callback parameter shadows the inherited field, so the outer instance is
                // named explicitly to store the body.
                CheckYogrtRegisterRequest.this.mResponse = mResponse;
                if (dataResponse(mResponse)) {
                    Response data = mResponse.getData();
                    AccessToken token = new AccessToken();
                    token.setName(data.name);
                    token.setToken(data.token);
                    token.setUid(data.id);
                    token.setProfileUrl(data.avatar);
                    // Marks the token as a YOGRT login. userType is copied only when setRequest
                    // supplied one, and stays unset on the token otherwise.
                    token.setType(LoginRequest.SdkLoginType.YOGRT.name());
                    if(userType != null) {
                        token.setUserType(userType.name());
                    }
                    YogrtSdk2.getInstance().setToken(token);
                    CheckYogrtRegisterRequest.this.success();
                } else {
                    // Retry a limited number of times while the registration is not yet visible
                    if(index>0 && mHandler != null) {
                        // Each retry calls doRequest again, which sends the same Request with a
                        // new callback. When mHandler is null, a rejected body fails straight away
                        // without retrying.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doRequest();
                                }
                            }, 3000);
                            index--;
                    } else {
                        CheckYogrtRegisterRequest.this.failure(code);

                    }
                }
            }
            @Override
            public void failure(RetrofitError error) {
                mResponse = null;
                CheckYogrtRegisterRequest.this.failure(code);
            }
        });

    }

}
