/*
 * Loads the product list for a country, caches it and broadcasts it. A non-empty list is written
 * as JSON to SharedPref under "applicationProducts" and passed to notifyProducts before success()
 * runs. A rejected body or a transport error calls failure(code) and then clears mResponse.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.JSONUtils;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

public class GetProductListRequest extends BaseRequest {

    public static class Request {
        public String country;
    }

    public static class Response {
        public List<ProductInfo> list;
    }

    private Request mRequest;

    public void setRequest(Request mRequest) {
        this.mRequest = mRequest;
    }

    @Override
    protected void doRequest() {
        mService.getProductList(mRequest, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
                GetProductListRequest.this.mResponse = mResponse;
                if (dataResponse(mResponse)) {
                    Response data = mResponse.getData();
                    List<ProductInfo> products = data.list;
                    // A null or empty list is treated as a failure. Unlike a rejected body, it
                    // leaves mResponse set, so the accepted body stays readable after failure.
                    if (products != null && products.size() > 0) {
                        // Each accepted non-empty list overwrites the cached value under the same
                        // key.
                        SharedPref.write("applicationProducts", JSONUtils.toJson(products), mContext);
                        YogrtSdk2.getInstance().getChangeNotify().notifyProducts(products);
                        GetProductListRequest.this.success();

                    } else {
                        GetProductListRequest.this.failure(code);
                    }
                } else {
                    GetProductListRequest.this.failure(code);
                    GetProductListRequest.this.mResponse = null;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                GetProductListRequest.this.failure(code);
                mResponse = null;
            }
        });

    }

}
