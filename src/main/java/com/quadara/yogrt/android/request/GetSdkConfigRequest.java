/*
 * Downloads the application configuration, caches it as JSON in SharedPref under
 * "applicationConfig", and hands it to notifyConfig before success() runs. The call carries no
 * body: getSdkConfig receives only the callback, so the Request stored by setRequest is not sent.
 * A rejected body or a transport error calls failure(code) and then clears mResponse.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.JSONUtils;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.entity.ApplicationConfig;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.Callback;
import retrofit.RetrofitError;

public class GetSdkConfigRequest extends BaseRequest {
    public static class Request {
    }

    private Request mRequest;

    public void setRequest(Request mRequest) {
        this.mRequest = mRequest;
    }

    @Override
    protected void doRequest() {
        mService.getSdkConfig(new retrofit.Callback<DataResponse<ApplicationConfig>>() {
            @Override
            public void success(DataResponse<ApplicationConfig> mResponse, retrofit.client.Response response) {
                GetSdkConfigRequest.this.mResponse = mResponse;
                if (dataResponse(mResponse)) {
                    ApplicationConfig applicationConfig = mResponse.getData();
                    // Each accepted config overwrites the cached value under the same key. The
                    // stored text is whatever JSONUtils produces for ApplicationConfig.
                    SharedPref.write("applicationConfig", JSONUtils.toJson(applicationConfig), mContext);
                    YogrtSdk2.getInstance().getChangeNotify().notifyConfig(applicationConfig);
                    GetSdkConfigRequest.this.success();
                } else {
                    GetSdkConfigRequest.this.failure(code);
                    GetSdkConfigRequest.this.mResponse = null;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                GetSdkConfigRequest.this.failure(code);
                mResponse = null;
            }
        });

    }

}
