/*
 * Links the current account to a Facebook or Yogrt login through the service's bindingAccount
 * endpoint. It then reports the outcome and rewrites the SDK's AccessToken from the returned login
 * data. The request reuses the LoginRequest.Request fields (type, userType, socialUid) and the
 * reply reuses LoginRequest.Response. The token is rewritten for code 0 and for two account-bind
 * event codes, even when the callback is told of failure.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.RetrofitError;

public class BindingAccountRequest extends BaseRequest {
    private Request mRequest;

    public void setRequest(Request mRequest) {
        this.mRequest = mRequest;
    }

    @Override
    protected void doRequest() {
        mService.bindingAccount(mRequest, new retrofit.Callback<DataResponse<LoginRequest.Response>>() {
            @Override
            public void success(DataResponse<LoginRequest.Response> response,
                                retrofit.client.Response httpResponse) {
                mResponse = response;
                LoginRequest.Response data = response != null ? response.getData() : null;
                // A null reply or a server code of -1 fails with the stored code, which is -1
                // after run.
                if (mResponse == null || mResponse.getCode() == -1) {
                    BindingAccountRequest.this.failure(code);
                } else {
                    // Stored so that the failure call below reports the server code.
                    code = mResponse.getCode();
                    // dataResponse accepts only code 0 with data. So ACCOUNT_BIND_GOT_YOGRT or
                    // ACCOUNT_BIND_GOT_FACEBOOK reach onFail with their own code, while the block
                    // below still updates the token.
                    if (BindingAccountRequest.this.dataResponse(mResponse)) {
                        BindingAccountRequest.this.success();
                    } else {
                        BindingAccountRequest.this.failure(code);
                    }

                    if (data != null && (code == 0
                            || code == YogrtEventCode.ACCOUNT_BIND_GOT_YOGRT.getCode()
                            || code == YogrtEventCode.ACCOUNT_BIND_GOT_FACEBOOK.getCode())) {
                        AccessToken accessToken = YogrtSdk2.getInstance().getAccessToken();
                        if (accessToken != null) {
                            //更新accessToken
                            if (mRequest!=null&&LoginRequest.SdkLoginType.FACEBOOK.equals(mRequest.type)
                                    || LoginRequest.SdkLoginType.YOGRT.equals(mRequest.type)) {
                                accessToken.setName(data.name);
                                accessToken.setUid(data.id);
                                accessToken.setToken(data.token);
                                accessToken.setProfileUrl(data.avatar);
                                accessToken.setType("YOGRT");
                                accessToken.setUserType(mRequest.userType != null ? mRequest.userType.name() : null);
                            }
                            // Sets the bind marker. FACEBOOK gives 1 and also sets the Graph
                            // picture URL built from socialUid, type "FACEBOOK" and the name
                            // stored under "fbUserName". YOGRT gives 2, and any other type gives
                            // 3. Example: a FACEBOOK bind with code 0 ends with type "FACEBOOK"
                            // and bind 1.
                            if (mRequest!=null&&LoginRequest.SdkLoginType.FACEBOOK.equals(mRequest.type)) {
                                accessToken.setBind(1);
                                accessToken.setProfileUrl("https://graph.facebook.com/" + mRequest.socialUid + "/picture?type=large");
                                accessToken.setType("FACEBOOK");
                                accessToken.setName(SharedPref.read("fbUserName", mContext));
                                accessToken.setUserType(LoginRequest.SdkLoginType.FACEBOOK.name());
                            } else if (mRequest!=null&&LoginRequest.SdkLoginType.YOGRT.equals(mRequest.type)) {
                                accessToken.setBind(2);
                            } else {
                                accessToken.setBind(3);
                            }
                            // Saved back so that later reads of the token see the changed fields.
                            YogrtSdk2.getInstance().setToken(accessToken);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // mResponse is cleared, so getResponse returns null after a transport error.
                BindingAccountRequest.this.failure(code);
                mResponse = null;
            }
        });
    }

    /**
     * Adds no fields; the parent class's type, userType and socialUid drive the token update
     * above.
     */
    public static class Request extends LoginRequest.Request {
    }
    public static class Response {
    }
}
