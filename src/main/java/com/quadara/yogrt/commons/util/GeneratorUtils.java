package com.quadara.yogrt.commons.util;

import java.security.SecureRandom;

public class GeneratorUtils {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A fresh random value for one signed request: the prefix followed by 32 random hex digits.
	 */
	public static String nonce(String prefix) {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return prefix + HashUtils.toHex(bytes);
	}
}
