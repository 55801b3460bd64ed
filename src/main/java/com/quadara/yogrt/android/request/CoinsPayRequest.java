/*
 * Pays for an order with coins. setData records the order id with sandbox set to 1, plus the
 * product and origin ids, which are only reported back locally. On an accepted response the change
 * listener gets a coins-payment notice carrying the server code before success() runs. Otherwise
 * failure gets the server's code when a body arrived, or the inherited code when none did.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.commons.http.entity.StatusResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CoinsPayRequest extends BaseRequest {

    public class Request {
        public String orderId;
        public int sandbox;
    }

    private String productId;
    private String orgineId;

    private Request mRequest;

    /**
     * Must be called before doRequest. Each call replaces the Request, so every order sent through
     * this class goes out with sandbox 1.
     */
    public void setData(String orderId, String productId, String orgineId) {
        mRequest = new Request();
        mRequest.orderId = orderId;
        mRequest.sandbox = 1;
        this.productId = productId;
        this.orgineId = orgineId;
    }

    @Override
    protected void doRequest() {
        mService.payCoins(mRequest, new retrofit.Callback<StatusResponse>() {
            @Override
            public void success(StatusResponse statusResponse, Response response) {
                if (response(statusResponse)) {
                    YogrtSdk2.getInstance().getChangeNotify().notifyPay(statusResponse.getCode(), productId, orgineId, PayUtils.PAY_TYPE_COINS);
                    CoinsPayRequest.this.success();
                } else {
                    CoinsPayRequest.this.failure(statusResponse != null ? statusResponse.getCode() : code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                CoinsPayRequest.this.failure(code);
            }
        });
    }
}
