/*
 * Submits an SMS verification code with mService.verifySMS and reports whether the inherited
 * response() check accepts the reply. The ValidateResponse payload is stored in mResponse but not
 * inspected here. Failures carry the server code if a body arrived, or the inherited code
 * otherwise.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SMSVerificationRequest extends BaseRequest {
	
	/**
	 * Request body sent as-is. The phone fields identify the number, and referenceCode travels
	 * with the code the user entered.
	 */
	public static class Request {
		public String countryCode;
		public String phoneNumber;
		public String referenceCode;
		public String verificationCode;
	}
	
	private Request mRequest;
	
	public void setRequest(Request request){
		this.mRequest = request;
	}
	
	@Override
	protected void doRequest() {
		mService.verifySMS(mRequest, new retrofit.Callback<DataResponse<PhoneVerification.ValidateResponse>>() {
			
			@Override
			public void success(DataResponse<PhoneVerification.ValidateResponse> mResponse, Response response) {
                SMSVerificationRequest.this.mResponse = mResponse;
                if (response(mResponse)) {
                    SMSVerificationRequest.this.success();
                } else {
                    // A null body has no code of its own, so the inherited code is used instead.
                    SMSVerificationRequest.this.failure(mResponse != null ? mResponse.getCode() : code );
                }
            }
			
			@Override
			public void failure(RetrofitError error) {
                mResponse = null;
                SMSVerificationRequest.this.failure(code);
            }
		});
	}

}
