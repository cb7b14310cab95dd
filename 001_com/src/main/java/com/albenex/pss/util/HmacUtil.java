/*
 * Computes an HMAC-SHA256 tag over a byte array with a caller-supplied key, returning the raw
 * 32-byte result.
 */
package com.albenex.pss.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {
	private static String HMAC_ALGORITHM= "HmacSHA256";

	public static byte[] hmac(byte[] key, byte[] stringToSign) {
		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
			return mac.doFinal(stringToSign);
		} catch (Exception e) {
			// Any algorithm, key or signing failure becomes an unchecked Error, so callers need no
			// try block.
			throw new Error("Failed to generate HMAC : " + e.getMessage());
		}
	}
}
