package com.quadara.yogrt.commons.constant;

/**
 * How a Yogrt account signs in: by phone number, e-mail or Facebook.
 */
public enum UserType {
	MOBILE, EMAIL, FACEBOOK
}
