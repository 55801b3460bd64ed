/*
 * Fetches the payment history for a token and transaction id. Each History entry carries an id,
 * name, price, type, status and cts. The response is stored in mResponse whatever it holds, and
 * success() or failure(code) follows depending on whether response() accepts it. This class reads
 * none of the list itself.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

public class GetPayHistoryRequest extends BaseRequest {
    public static class Request {
        public String token;
        public String transaction_id;
    }

    public static class Response {
        public List<History> list;

        public static class History {
            public String _id;
            public String name;
            public int price;
            public String type;
            public String status;
            public long cts;
        }
    }

    private Request mRequest;

    /**
     * Must be called before doRequest, which sends this object exactly as given.
     */
    public void setRequest(Request mRequest) {
        this.mRequest = mRequest;
    }

    @Override
    protected void doRequest() {
        mService.getPayHistory(mRequest, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
                GetPayHistoryRequest.this.mResponse = mResponse;
                if (response(mResponse)) {
                    GetPayHistoryRequest.this.success();
                } else {
                    GetPayHistoryRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                GetPayHistoryRequest.this.failure(code);
            }
        });

    }

}
