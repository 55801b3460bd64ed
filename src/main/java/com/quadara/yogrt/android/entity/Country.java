package com.quadara.yogrt.android.entity;

import lombok.Data;

/**
 * One row of assets/countrycode/code.ini: name, calling code (e.g. "+62"), the phone number
 * pattern and the minimum number length.
 */
@Data
public class Country {
	private String countryName;
	private String countryCode;
	private String countryPhoneMatch;
	private int minLength;
}
