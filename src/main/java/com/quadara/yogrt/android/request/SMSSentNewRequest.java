/*
 * Asks the server to send an SMS verification code for the given GenerateRequest. responseNToast
 * alone decides success; the GenerateResponse payload is not read here. On rejection the server
 * code is passed when a body exists, otherwise the inherited code; a transport error clears
 * mResponse first.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SMSSentNewRequest extends BaseRequest {
	
	private PhoneVerification.GenerateRequest mRequest;
	
	public void setRequest(PhoneVerification.GenerateRequest request){
		this.mRequest = request;
	}
	
	@Override
	protected void doRequest() {
		mService.sendSMSVerification(mRequest, new retrofit.Callback<DataResponse<PhoneVerification.GenerateResponse>>() {

            @Override
            public void success(DataResponse<PhoneVerification.GenerateResponse> mResponse, Response response) {
                SMSSentNewRequest.this.mResponse = mResponse;
                if (responseNToast(mResponse)) {
                    SMSSentNewRequest.this.success();
                } else {
                    SMSSentNewRequest.this.failure(mResponse != null ? mResponse.getCode() : code);
                }
            }

			@Override
			public void failure(RetrofitError error) {
				// Clears the stored result so failure() reports with no response attached.
				mResponse = null;
				SMSSentNewRequest.this.failure(code);
			}
		});
	}

}
