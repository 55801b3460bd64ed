/*
 * Signs a user in through mService.login, using the request's fields: yoId and password, or phone
 * with reference and verification codes. When dataResponse accepts the reply, the returned id,
 * token, password and phone details are copied into an AccessToken typed by the request's
 * requestType. The token is installed, the coin balance is set from the response, and listeners
 * are notified before success(). Rejections pass the server code, or the inherited code when no
 * body arrived.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import lombok.Data;
import retrofit.RetrofitError;

public class SdkLoginRequest extends BaseRequest {
	
	@Data
	public static class Request {
		private String yoId;
		private String password;
		private String phoneNum;
		private String countryCode;
		private SdkLoginType requestType;
		
	    private String referenceCode;
	    private String verificationCode;
		
	}
	
	@Data
	public static class Response {
		private String countryCode;
		private String phoneNum;
		private String yoId;
		private String password;
		private int coins;

        private String token;
		private boolean newUser;
	}
	
	/**
	 * Lowercase constants, so toString() yields strings such as "plain", which are stored as the
	 * token type. RegisterRequest also tags new accounts with plain.
	 */
	public static enum SdkLoginType {guest, plain, phone, facebook}
	
	private Request request;
	
	public void setRequest(Request request){
		this.request = request;
	}
	
	@Override
	protected void doRequest() {
		mService.login(request, new retrofit.Callback<DataResponse<Response>>() {
			
			@Override
			public void success(DataResponse<Response> mResponse, retrofit.client.Response httpResponse) {
				SdkLoginRequest.this.mResponse = mResponse;
				if (dataResponse(mResponse)) {
					Response response = mResponse.getData();
					
					AccessToken token = new AccessToken();
					token.setUid(response.getYoId());
					token.setToken(response.getToken());
					token.setPassword(response.getPassword());
					token.setCountryCode(response.getCountryCode());
					token.setPhoneNum(response.getPhoneNum());
					// requestType must be set before doRequest; a null value throws
					// NullPointerException on toString().
					token.setType(request.getRequestType().toString());
					YogrtSdk2.getInstance().setToken(token);
					// The coin balance comes from this response and is set before listeners are
					// notified, whereas registration sets zero after notifying.
					YogrtSdk2.getInstance().setYcoins(response.getCoins());
					YogrtSdk2.getInstance().getChangeNotify().notifyLogin(mResponse.getCode(), token);
					
					SdkLoginRequest.this.success();
					
                }
                else {
                    SdkLoginRequest.this.failure(mResponse != null ? mResponse.getCode() : code);
                }
			}
			
			@Override
			public void failure(RetrofitError error) {
				// Transport failure: the stale result is dropped and the inherited code is
				// reported.
				mResponse = null;
				SdkLoginRequest.this.failure(code);
			}
		});
	}

}
