package com.albenex.pss.manager.util;

import java.security.SecureRandom;

public class PssStringUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A secret of the given length, each character drawn uniformly from chars with a secure random.
	 */
	public static String createRandomKey(String chars, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
