/*
 * Static network helpers: the IPv4 loopback address, a character whitelist for header strings, and
 * replacing one ASCII apostrophe in an SSID byte array with the three-byte UTF-8 apostrophe within
 * the 32-byte SSID limit.
 */
package com.albenex.pss.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public class NetworkHelper {
	public static final int MAX_SSID_LENGTH = 32;

	public static InetAddress getLoopbackAddress() {
		try {
			return Inet4Address.getByAddress(new byte[] { 127, 0, 0, 1 });
		} catch (UnknownHostException e) {
			// Can only happen with improper address length.
			throw new IllegalStateException("Could not determine loopback address");
		}
	}

	/**
	 * Returns null when any character falls outside the allowed set; a null header is returned as
	 * is.
	 */
	public static String validateHeader(String header) {
		if (header != null && !StringUtils.containsOnly(header,
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._-@+:/=*, ")) {
			return null;
		}
		return header;
	}

	public static byte[] trySubstituteSsidApostrophe(byte[] src) {
		// The array grows by 2 because one byte becomes three; e.g. a 30-byte SSID gives 32 and
		// fits, while 31 bytes gives 33 and returns null.
		int newLength = src.length + 2; // UTF-8 apostrophe's length is 3.
		if (newLength > MAX_SSID_LENGTH) {
			return null;
		}
		byte[] clone = new byte[newLength];
		int pos = 0;
		boolean doneSubstitution = false;
		for (byte c : src) {
			if (c == '\'') {
				// A second apostrophe returns null, since the array has room for only one
				// substitution.
				if (doneSubstitution) {
					return null;
				}
				doneSubstitution = true;
				clone[pos++] = (byte) 0xe2;
				clone[pos++] = (byte) 0x80;
				clone[pos++] = (byte) 0x99;
			} else {
				clone[pos++] = c;
			}
		}
		if (!doneSubstitution) {
			return null;
		}
		return clone;
	}
}
