/*
 * Pairs a media session number with its secret and converts between the pair and its
 * "number-secret" text form.
 */
package com.albenex.pss.manager.webserver.api;

public class MediaSessionId {
	public final int number;
	public final String secret;

	public MediaSessionId(int number, String secret) {
		this.number = number;
		this.secret = secret;
	}

	@Override
	public String toString() {
		return "[" + number + ", " + secret + "]";
	}

	public String getNumberAndSecret() {
		return number + "-" + secret;
	}

	/**
	 * Splits at the first '-', so "12-ab-c" gives number 12 and secret "ab-c". A value with no
	 * dash, or whose prefix is not an integer, yields null.
	 */
	public static MediaSessionId fromNumberAndSecret(String numberAndSecret) {
		int index = numberAndSecret.indexOf('-');
		if (index != -1) {
			try {
				return new MediaSessionId(Integer.parseInt(numberAndSecret.substring(0, index)),
						numberAndSecret.substring(index + 1));
			} catch (Throwable t) {
				// ignore
			}
		}
		return null;
	}
}
