/*
 * Checks a social login with the server. When the reply carries data, it builds a fresh
 * AccessToken from that data, marked as FACEBOOK, and makes it the SDK's current token before
 * reporting success. setRequest must be called before run.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.SocialLogin;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CheckSocialIdRequest extends BaseRequest {
    private SocialLogin.Request request;

    public void setRequest(SocialLogin.Request request) {
        this.request = request;
    }

    @Override
    protected void doRequest() {
        mService.checkSocialId(request, new retrofit.Callback<DataResponse<SocialLogin.Response>>() {
            @Override
            public void success(DataResponse<SocialLogin.Response> response, Response httpResponse) {
                mResponse = response;
                SocialLogin.Response data = response != null ? response.getData() : null;
                // Only the presence of data decides the outcome; the server code is not read, so a
                // reply without data fails with the -1 set by run.
                if (data != null) {
                    AccessToken token = new AccessToken();
                    token.setBirthday(data.getBirthDate());
                    // A missing gender stays null rather than becoming the text "null".
                    token.setGender(data.getGender() != null ? data.getGender().toString() : null);
                    token.setName(data.getName());
                    token.setToken(data.getToken());
                    token.setUid(data.getUid());
                    token.setProfileUrl(data.getImgUrl());
                    token.setType(LoginRequest.SdkLoginType.FACEBOOK.name());
                    YogrtSdk2.getInstance().setToken(token);
                    CheckSocialIdRequest.this.success();
                } else {
                    CheckSocialIdRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Cleared so that getResponse returns null after a transport error.
                mResponse = null;
                CheckSocialIdRequest.this.failure(code);
            }
        });
    }
}
