/*
 * Binds a phone number to the current account. setRequest must be called before run; doRequest
 * sends the request to the service's bind endpoint. On success, the number and country code from
 * the request are written into the SDK's AccessToken and saved before the callback is told. The
 * fields of the reply body are not read.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import lombok.Data;
import retrofit.RetrofitError;

public class BindPhoneRequest extends BaseRequest {
    private Request mRequest;

    public void setRequest(Request mRequest) {
        this.mRequest = mRequest;
    }

    @Override
    protected void doRequest() {
        mService.bind(mRequest, new retrofit.Callback<DataResponse<BindPhoneRequest.Response>>() {
            @Override
            public void success(DataResponse<Response> response, retrofit.client.Response httpResponse) {
                mResponse = response;
                // This passes only with code 0 and data. If there is then no current token,
                // nothing can be updated, so failure is reported with the server code, which is 0
                // in that case.
                if (dataResponse(mResponse)) {
                    AccessToken token = YogrtSdk2.getInstance().getAccessToken();
                    if (token == null) {
                        BindPhoneRequest.this.failure(mResponse!=null?mResponse.getCode():code);
                    } else {
                        token.setCountryCode(mRequest.getCountryCode());
                        token.setPhoneNum(mRequest.getPhoneNum());
                        YogrtSdk2.getInstance().setToken(token);
                        BindPhoneRequest.this.success();
                    }
                } else {
                    BindPhoneRequest.this.failure(mResponse!=null?mResponse.getCode():code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Transport errors report code, which is -1 after run, because this class never
                // stores a server code.
                BindPhoneRequest.this.failure(code);
            }
        });
    }

    @Data
    public static class Request {
        private String yoId;
        private String countryCode;
        private String phoneNum;
        private String verificationCode;
        private String referenceCode;
    }

    @Data
    public static class Response {
        private String phoneNum;
        private String yoId;
    }
}
