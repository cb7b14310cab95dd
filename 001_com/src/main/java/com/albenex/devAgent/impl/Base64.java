package com.albenex.devAgent.impl;

/**
 * Standard Base64 (RFC 4648) for the device agent; decoding skips line breaks.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(char[] text) {
		// The MIME decoder skips line breaks and any other character outside the Base64 alphabet
		// instead of failing.
		return java.util.Base64.getMimeDecoder().decode(new String(text));
	}
}
