package com.quadara.yogrt.commons.constant;

public enum Gender {
	MALE, FEMALE;

	/**
	 * "male" or "FEMALE" (any case, trimmed) give the constant; null, empty or anything else
	 * gives null.
	 */
	public static Gender toGender(String value) {
		if (value != null) {
			for (Gender g : values()) {
				if (g.name().equalsIgnoreCase(value.trim())) {
					return g;
				}
			}
		}
		return null;
	}
}
