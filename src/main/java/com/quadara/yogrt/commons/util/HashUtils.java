/*
 * Hashes text with SHA-256 and writes bytes as lower-case hex.
 */
package com.quadara.yogrt.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * SHA-256 of the UTF-8 bytes of the text.
	 */
	public static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this path is not expected.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xf undoes sign extension: byte -1 gives (-1 >> 4) & 0xf = 15, so it
			// prints as "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
