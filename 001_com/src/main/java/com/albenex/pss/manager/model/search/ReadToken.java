/*
 * Joins string parameters into one colon-separated token and splits a token back into parts. A
 * parameter that contains a colon comes back as several parts.
 */
package com.albenex.pss.manager.model.search;

public class ReadToken {
	private static final String SEPARATOR = ":";

	public static String build(String... parameters) {
		return String.join(SEPARATOR, parameters);
	}

	public static String[] parse(String token) {
		return token.split(SEPARATOR);
	}

}
