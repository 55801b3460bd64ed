/*
 * Creates a product order on the server from a Request built by the caller, and reports the new
 * order id to the SDK's change listener. An accepted body calls success() and then
 * notifyCreateOrder with the server code and data.id. A rejected body or a transport error calls
 * failure(code) and clears mResponse afterwards.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.Callback;
import retrofit.RetrofitError;

public class CreateOrderRequest extends BaseRequest {
    public static class Request {
        public String id;
        public String orgineId;
        /**
         * Defaults to 0, so the order is sent with sandbox 0 unless the caller sets it.
         */
        public int sandbox = 0;
        /** The card number a mogplay order is paid with (MogCarPayFragment); null for the others. */
        public String cardNo;
    }

    public static class Response {
        public String id;
        public String productionURL;
    }
    private Request mRequest;
    private String uid;
    /**
     * Must be called before doRequest, which sends this Request object exactly as given.
     */
    public void setRequest(Request mRequest, String uid) {
        this.mRequest = mRequest;
        this.uid = uid;
    }

    @Override
    protected void doRequest() {
        mService.createProductOder(mRequest, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
                CreateOrderRequest.this.mResponse = mResponse;
                if (dataResponse(mResponse)) {
                    Response data = mResponse.getData();
                    // success() runs before notifyCreateOrder, which carries the server's code.
                    CreateOrderRequest.this.success();
                    YogrtSdk2.getInstance().getChangeNotify().notifyCreateOrder(mResponse.getCode(), data.id);
                } else {
                    // failure() runs while mResponse still holds the rejected body. The field is
                    // cleared only after failure() returns.
                    CreateOrderRequest.this.failure(code);
                    CreateOrderRequest.this.mResponse = null;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                CreateOrderRequest.this.failure(code);
                // Here mResponse is the outer field, because the callback parameter is not in
                // scope in this method.
                mResponse = null;
            }
        });

    }

}
