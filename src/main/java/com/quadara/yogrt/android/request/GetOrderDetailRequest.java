/*
 * Polls the server for an order's status until it is above 1, the only case that calls success().
 * Any other outcome schedules another doRequest on mHandler, with a delay that grows by two
 * seconds per attempt. That covers a rejected body, missing data, a status of 1 or less, or a
 * transport error. After six retries, the next miss clears mResponse and reports failure(4).
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.Callback;
import retrofit.RetrofitError;

public class GetOrderDetailRequest extends BaseRequest {

    public static class Request {
        public String orderId;
    }

    public static class Response {
        public int statu;
    }

    private Request mRequest;
    private String uid;
    /**
     * Retries left. The delay of 2000 * (7 - index) is 2000 ms when index is 6 and 12000 ms when
     * it is 1, about 42 seconds of waiting across all six retries.
     */
    private int index = 6;

    public void setRequest(Request mRequest, String uid) {
        this.mRequest = mRequest;
        this.uid = uid;
    }

    @Override
    protected void doRequest() {
        mService.getOrderDetail(mRequest, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
                GetOrderDetailRequest.this.mResponse = mResponse;
                if (dataResponse(mResponse) && mResponse.getData() != null && mResponse.getData().statu > 1) {
                    GetOrderDetailRequest.this.success();
                } else {
                    // Poll again with a growing delay until the retries run out
                    if (index > 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doRequest();
                            }
                        }, 2000 * (7 - index));
                    } else {
                        GetOrderDetailRequest.this.mResponse = null;
                        GetOrderDetailRequest.this.failure(4);
                    }
                    // Decremented after scheduling, so the first retry is timed while index is
                    // still 6.
                    index--;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport error follows the same retry schedule as a rejected body and shares
                // the same counter.
                if (index > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doRequest();
                        }
                    }, 2000 * (7 - index));
                } else {
                    mResponse = null;
                    GetOrderDetailRequest.this.failure(4);
                }
                index--;
            }
        });

    }

}
