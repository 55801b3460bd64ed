/*
 * Asks the server for a transaction id for a given token, payment type and price. On an accepted
 * response, the id from the body is kept in mTransactionId and success() runs. getTransactionId
 * returns that id, or null until a response has been accepted.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetTransactionIdRequest extends BaseRequest {
    public static class Request {
        public String token;
        public String type;
        public int price;
    }

    private Request mRequest;
    private String mTransactionId;

    /**
     * Must be called before doRequest, which sends this object exactly as given.
     */
    public void setRequst(Request mRequest) {
        this.mRequest = mRequest;
    }

    @Override
    protected void doRequest() {
        mService.getTransactionId(mRequest, new retrofit.Callback<DataResponse<String>>() {
            @Override
            public void success(DataResponse<String> stringDataResponse, Response response) {
                if (response(stringDataResponse)) {
                    mTransactionId = stringDataResponse.getData();
                    GetTransactionIdRequest.this.success();
                } else {
                    // Reports the server's own code for a rejected body, -1 for none.
                    GetTransactionIdRequest.this.failure(stringDataResponse != null ? stringDataResponse.getCode() : code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport error has no body, so only the inherited code can be reported.
                GetTransactionIdRequest.this.failure(code);
            }
        });

    }

    public String getTransactionId() {
        return mTransactionId;
    }
}
