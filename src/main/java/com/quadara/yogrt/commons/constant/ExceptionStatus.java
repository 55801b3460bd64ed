package com.quadara.yogrt.commons.constant;

/**
 * Server status codes for account exceptions (the same numbers as YogrtEventCode's).
 */
public enum ExceptionStatus {
	USER_NOT_FOUND(1101);

	private final int code;

	ExceptionStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
