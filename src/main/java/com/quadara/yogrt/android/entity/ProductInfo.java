/*
 * Holds one purchasable product, filled and read through setters and getters. getType turns the
 * stored payment type name into a numeric code. price and id have getters but no setter in this
 * class.
 */
package com.quadara.yogrt.android.entity;

public class ProductInfo {
	private String country;
	private String icon;
	private String name;
	private String price;
	private String type;
	private String googleID;
	private long timestamp;
	private int id;

	public void setCoinType(int coinType) {
		this.coinType = coinType;
	}

	public int getCoinType() {
		return coinType;
	}

	private int additiveCoin;
	private int coinType;

	public void setAdditiveCoin(int additiveCoin) {
		this.additiveCoin = additiveCoin;
	}

	private String appToken;

	public void setAppToken(String appToken) {
		this.appToken = appToken;
	}

	public String getAppToken() {
		return appToken;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads and writes the googleID field under a longer accessor name.
	 */
	public String getGoogleProductID() {
		return googleID;
	}

	public void setGoogleProductID(String googleID) {
		this.googleID = googleID;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	// Maps the payment type name to its numeric code; -1 if unknown
	public int getType() {
		// The comparisons are case-sensitive, so "codapay" gives 8 but "Google" gives -1. A type
		// that was never set throws NullPointerException on the first equals.
		if (type.equals("google"))
			return 1;
		if (type.equals("bluepay"))
			return 5;
		if (type.equals("sms"))
			return 2;
		if (type.equals("mogplay"))
			return 3;
		if (type.equals("atm"))
			return 4;
		if (type.equals("otc"))
			return 6;
		if (type.equals("netbank"))
			return 7;
		if (type.equals("codapay"))
			return 8;
		if (type.equals("ycoins"))
			return 9;
		return -1;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getAdditiveCoin() {
		return additiveCoin;
	}

	public int getId() {
		return id;
	}

	public String getPrice() {
		return price;
	}
}
