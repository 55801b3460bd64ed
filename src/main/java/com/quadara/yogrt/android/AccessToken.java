package com.quadara.yogrt.android;

import java.io.Serializable;

import lombok.Data;

/**
 * The signed-in Yogrt account. Kept as JSON under "accesstoken_v2" and handed on in intents.
 */
@Data
public class AccessToken implements Serializable {
	private String uid;
	private String token;
	private String name;
	private String password;
	private String phoneNum;
	private String countryCode;
	private String type;
	private String userType;
	private int bind;
	private String profileUrl;
	private String birthday;
	private String gender;
}
