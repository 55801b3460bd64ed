/*
 * Reports a Google Play purchase result to the server and polls until the server gives a decisive
 * answer. doRequest sends the stored Request through mService.googlePayResult. Code 0 calls
 * success() and code 30 calls failure(30). Any other code, a null body or a transport error
 * reposts doRequest on mHandler one second later. Both callbacks share the index counter, and once
 * it runs out failure() gets the last code seen.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.RetrofitError;

public class GooglePayResultRequest extends BaseRequest {
	public static class Response {
		
	}

	public static class Request {
		public String purchaseInfo;
		public String orderId;
		public String signature;
	}
	
	private Request request;
	/**
	 * Retry budget shared by both callbacks. The test index-- > 0 checks before decrementing, so
	 * starting from 20 there are 20 retries (21 calls in all). Nothing here resets it for a later
	 * run.
	 */
	private int index = 20;
	public void setRequest(Request request, String strKey){
		this.request = request;
	}
	
	@Override
	protected void doRequest() {
		mService.googlePayResult(request, new retrofit.Callback<DataResponse<Response>>() {
			
			@Override
			public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
				GooglePayResultRequest.this.mResponse = mResponse;
				if (GooglePayResultRequest.this.mResponse != null) {
					code = GooglePayResultRequest.this.mResponse.getCode();
					if (GooglePayResultRequest.this.mResponse.getCode() == 0) {
						GooglePayResultRequest.this.success();
						return;
					} else  if (GooglePayResultRequest.this.mResponse.getCode() == 30) {
						GooglePayResultRequest.this.failure(code);
						return;
					}
				}
				if (index-- >0) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							doRequest();
						}
					}, 1000);
				} else {
					GooglePayResultRequest.this.failure(code);
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				// A transport error has no server code, so the internal-server-error code is what
				// a final failure reports.
				code = YogrtEventCode.INTERNAL_SERVER_ERROR.getCode();
				if (index-- >0) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							doRequest();
						}
					}, 1000);
				} else {
					GooglePayResultRequest.this.failure(code);
				}
			}
		});
	}
}
