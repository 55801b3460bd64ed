/*
 * doRequest sends the Request body to registerUser. On an accepted answer it builds an AccessToken
 * from the server's profile, stores it in the SDK, tells the listeners of a login with the
 * response code, and only then completes through success(). Any other outcome ends in failure().
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.SocialLogin;

import lombok.Data;
import retrofit.RetrofitError;

/**
 * Registers a social (Facebook) user from the profile the social login gave, and stores the
 * token the server answers.
 */
public class RegisterUserRequest extends BaseRequest {
	/**
	 * The caller fills the fields before setRequest; Lombok generates the getters used to read
	 * userType back.
	 */
	@Data
	public static class Request {
		private UserType userType;
		private String socialUid;
		private String socialToken;
		private String name;
		private Gender gender;
		private String email;
		private String birthDate;
		private String urlImage;
	}

	private Request request;

	public void setRequest(Request request) {
		this.request = request;
	}

	@Override
	protected void doRequest() {
		mService.registerUser(request, new retrofit.Callback<DataResponse<SocialLogin.Response>>() {
			@Override
			public void success(DataResponse<SocialLogin.Response> response, retrofit.client.Response httpResponse) {
				// The raw answer is kept even when it is rejected, so callers can read its code.
				mResponse = response;
				if (dataResponse(response)) {
					SocialLogin.Response data = response.getData();
					AccessToken token = new AccessToken();
					token.setUid(data.getUid());
					token.setToken(data.getToken());
					token.setName(data.getName());
					token.setBirthday(data.getBirthDate());
					token.setGender(data.getGender() != null ? data.getGender().toString() : null);
					token.setProfileUrl(data.getImgUrl());
					// The login type is always FACEBOOK here, whatever userType the request
					// carried.
					token.setType(LoginRequest.SdkLoginType.FACEBOOK.name());
					token.setUserType(request.getUserType() != null ? request.getUserType().name() : null);
					// The token is stored before notifyLogin and success, so both come after the
					// SDK holds it.
					YogrtSdk2.getInstance().setToken(token);
					YogrtSdk2.getInstance().getChangeNotify().notifyLogin(response.getCode(), token);
					RegisterUserRequest.this.success();
				} else {
					// A null response falls back to the request's own code field.
					RegisterUserRequest.this.failure(response != null ? response.getCode() : code);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A transport error clears mResponse, so no answer from an earlier run is read.
				mResponse = null;
				RegisterUserRequest.this.failure(code);
			}
		});
	}
}
