/*
 * Creates a new account from just a password via mService.register. When dataResponse accepts the
 * reply, an AccessToken is filled with the returned yoId, token and password, and typed as
 * SdkLoginRequest's plain login. That token is installed in YogrtSdk2, listeners are notified with
 * the server code, and coins are set to zero before success(). Failures pass the server code when
 * a body exists, otherwise the inherited code.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import lombok.Data;
import retrofit.RetrofitError;

public class RegisterRequest extends BaseRequest {
	@Data
	public static class Request {
		private String password;
	}
	
	@Data
	public static class Response {
		private String yoId;
		private String password;
		private String token;
	}
	
	private Request request;
	
	public void setRequest(Request request){
		this.request = request;
	}
	
	

	@Override
	protected void doRequest() {
		mService.register(request, new retrofit.Callback<DataResponse<Response>>() {
			
			@Override
			public void success(DataResponse<Response> mResponse, retrofit.client.Response httpResponse) {
				RegisterRequest.this.mResponse = mResponse;
				if (dataResponse(mResponse)) {
					Response response = mResponse.getData();

					AccessToken token = new AccessToken();
					token.setUid(response.getYoId());
					token.setToken(response.getToken());
					token.setPassword(response.getPassword());
					// Registration carries no phone, so the phone fields are set to empty strings.
					token.setCountryCode("");
					token.setPhoneNum("");
					token.setType(SdkLoginRequest.SdkLoginType.plain.toString());

					YogrtSdk2.getInstance().setToken(token);
					YogrtSdk2.getInstance().getChangeNotify().notifyLogin(mResponse.getCode(), token);
					// A newly registered account starts with a coin balance of zero, set after
					// listeners were notified.
					YogrtSdk2.getInstance().setYcoins(0);
					RegisterRequest.this.success();

                } else {
                    RegisterRequest.this.failure(mResponse != null ? mResponse.getCode() : code);
                }
			}
			
			@Override
			public void failure(RetrofitError error) {
				mResponse = null;
				RegisterRequest.this.failure(code);
			}
		});
	}

}
