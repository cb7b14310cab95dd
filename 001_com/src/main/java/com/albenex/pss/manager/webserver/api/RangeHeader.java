/*
 * Parses and prints an HTTP Range header limited to one open-ended byte range, keeping only its
 * start offset.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangeHeader {

	private static final Log LOG = Log.makeLog();

	private long from;

	public RangeHeader(long from) {
		this.from = from;
	}

	public static RangeHeader valueOf(String value) {
		// Only open-ended ranges of the form "bytes=N-" are accepted
		Matcher matcher = Pattern.compile("bytes=([0-9]+)-$").matcher(value);
		// The pattern allows only digits, so the parse below fails only on numbers too large for a
		// long, such as twenty digits; both failures log and throw IllegalArgumentException.
		if (!matcher.matches()) {
			LOG.error("Unsupported: %s", value);
			throw new IllegalArgumentException(value);
		}
		String fromStr = matcher.group(1);

		long from;
		try {
			from = Long.valueOf(fromStr);
		} catch (NumberFormatException e) {
			LOG.error("Unparsable from: \"%s\" in: %s", fromStr, value);
			throw new IllegalArgumentException(value);
		}

		return new RangeHeader(from);
	}

	@Override
	public String toString() {
		// Gives back the accepted form, so "bytes=500-" parses to 500 and prints again as
		// "bytes=500-".
		return "bytes=" + from + "-";
	}

	public long getFrom() {
		return from;
	}

}
