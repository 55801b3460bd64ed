/*
 * Asks the server to update a user's coin balance and, when the reply is accepted, stores the
 * returned coin count in the SDK singleton before signalling success. setRequest must be called
 * before doRequest, because doRequest sends the mRequest that setRequest builds.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.RetrofitError;

public class UpdateCoinsRequest extends BaseRequest {
    public void setRequest(String userId) {
        mRequest = new Request();
        mRequest.userId = userId;
    }
    @Override
    protected void doRequest() {
        mService.updateCois(mRequest, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> responseDataResponse, retrofit.client.Response response) {
                // The inherited response check decides whether the reply counts as accepted.
                // Otherwise the reply's own code is reported, or the inherited code field when the
                // reply is null.
                if (UpdateCoinsRequest.this.response(responseDataResponse)) {
                    YogrtSdk2.getInstance().setYcoins(responseDataResponse.getData().coins);
                    UpdateCoinsRequest.this.success();
                } else {
                    UpdateCoinsRequest.this.failure(responseDataResponse != null ? responseDataResponse.getCode() : code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Transport failures carry no server code, so -1 is reported instead.
                UpdateCoinsRequest.this.failure(-1);
            }
        });
    }
    public class Request{
        public String userId;
    }
    public class Response {
        public int coins;
    }
    private Request mRequest;
}
