package com.albenex.pss.rug;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RugParamSet {
	private static final Log LOG = Log.makeLog();
	private List<String> params;

	public RugParamSet(List<String> params) {
		this.params = new ArrayList<String>(params);
	}

	/**
	 * @return the parameter parsed to an int or defaultIfErr if the parameter cannot be parsed as an int
	 */
	public Integer getInt(int index, Integer defaultIfNull, Integer defaultIfErr) {
		// Out-of-range index gives defaultIfNull; an unparseable value gives defaultIfErr.
		if(index >= 0 && index < params.size()) {
			return parseInt(params.get(index), defaultIfErr);
		} else {
			LOG.info("No param at index %d - using default %s", index, defaultIfNull);
			return defaultIfNull;
		}
	}

	/**
	 * @return the parameter parsed to a long or defaultIfErr if the parameter cannot be parsed  as a long
	 */
	public Long parseLong(int index, Long defaultIfNull, Long defaultIfErr) {
		if (index >= 0 && index < params.size()) {
			try {
				return Long.parseLong(params.get(index));
			} catch (Throwable nx) {
				LOG.error(nx, "Error parsing param to Long: '%s' - returning default, %s", params.get(index), defaultIfErr);
				return defaultIfErr;
			}
		} else {
			LOG.info("No param at index %d - using default %s", index, defaultIfNull);
			return defaultIfNull;
		}
	}

	public String get(int index, String defaultIfNull) {
		if(index >= 0 && index < params.size()) {
			return params.get(index);
		} else {
			LOG.info("No param at index %d - using default %s", index, defaultIfNull);
			return defaultIfNull;
		}
	}

	/**
	 * @return defaultIfErr if the str isn't parseable as an int else return the int equivalent
	 */
	public static Integer parseInt(String str, Integer defaultIfErr) {
		// A null string also lands in the catch and returns defaultIfErr.
		try {
			return Integer.parseInt(str);
		} catch(Throwable nx) {
			LOG.error(nx, "Error parsing param to int: '%s' - returning default, %s", str, defaultIfErr);
			return defaultIfErr;
		}
	}

	/**
	 * @param path The Path_INFO from the request (ie: /user/cam/size/wibble.mp4) typically extracted form RugHandleContext.path()
	 * @return a RugParamSet who's .get(int) values have been extracted from the specified path
	 */
	public static RugParamSet parseUrlPath(Pattern[] urlPatterns, String path) {
		// Group 0, the whole match, is stored at index 0, so the first capture group is get(1). No
		// match gives an empty set.
		List<String> params = new ArrayList<String>();
		Matcher matcher = matchUrl(urlPatterns, path);
		boolean anyMatched = matcher != null;
		if (anyMatched) {
			for (int g = 0; g <= matcher.groupCount(); g++) {
				params.add(matcher.group(g));
			}
		} else {
			LOG.warn("No url pattern matched path: %s", path);
		}
		return new RugParamSet(params);
	}

	/**
	 * Patterns must match the whole stripped path; the first that matches wins, otherwise null. A
	 * null path throws.
	 */
	public static Matcher matchUrl(Pattern[] patterns, String path) {
		// remove leading /
		if (path.startsWith("/") && path.length() != 1) {
			path = path.substring(1);
		}
		// match it!
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(path);
			if (matcher.matches()) {
				return matcher;
			}
		}
		return null;
	}

	public int size() {
		return params.size();
	}
}
