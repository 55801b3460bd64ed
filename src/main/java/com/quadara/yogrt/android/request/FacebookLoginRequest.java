/*
 * Logs in with a Facebook id and a social token and, on an accepted response, makes the result the
 * SDK's session. The returned fields are copied into a new AccessToken, which is installed on
 * YogrtSdk2 together with the coin balance. The token is then announced through notifyLogin with
 * the server code before success() runs. A rejected body passes the server's code to failure,
 * while a transport error passes the inherited code and clears mResponse.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import lombok.Data;
import lombok.ToString;
import retrofit.Callback;
import retrofit.RetrofitError;

public class FacebookLoginRequest extends BaseRequest {
    @Data
    public static class Request {
        private String facebookId;
        private String socialToken;
    }

    @Data
    @ToString
    public static class Response {
        private String countryCode;
        private String phoneNum;
        private String yoId;
        private String password;
        private int coins;
        private String token;
        private boolean newUser;
        private String facebookId;
    }

    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    protected void doRequest() {
        mService
                .facebookLogin(request, new retrofit.Callback<DataResponse<Response>>() {
                    @Override
                    public void success(DataResponse<Response> mResponse,
                            retrofit.client.Response response) {
                        FacebookLoginRequest.this.mResponse = mResponse;
                        if (dataResponse(mResponse)) {
                            // yoId becomes the token's uid. The returned password, country code
                            // and phone number are kept on the token as well.
                            Response data = mResponse.getData();
                            AccessToken token = new AccessToken();
                            token.setUid(data.getYoId());
                            token.setToken(data.getToken());
                            token.setPassword(data.getPassword());
                            token.setCountryCode(data.getCountryCode());
                            token.setPhoneNum(data.getPhoneNum());
                            token.setType(SdkLoginRequest.SdkLoginType.facebook.toString());
                            // The token is set before the coins and the login notice, so it is
                            // already installed on YogrtSdk2 when listeners receive notifyLogin.
                            YogrtSdk2.getInstance().setToken(token);
                            YogrtSdk2.getInstance().setYcoins(data.getCoins());
                            YogrtSdk2.getInstance().getChangeNotify()
                                    .notifyLogin(mResponse.getCode(), token);
                            FacebookLoginRequest.this.success();
                        } else {
                            FacebookLoginRequest.this.failure(mResponse != null ? mResponse.getCode() : code);

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mResponse = null;
                        FacebookLoginRequest.this.failure(code);
                    }
                });
    }
}
