/*
 * Reports a magic number that is not among the accepted values. The message prints each expected
 * value and the actual one as 0x%08x hex.
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.StringUtil;

public class BadMagic extends InvalidImageException {

	private static final long serialVersionUID = 1L;

	public BadMagic(String fileType, long[] expected, long got) {
		super(String.format("Bad " + fileType + " magic, expected " + expected(expected) + ", got 0x%08x", got));
	}

	private static String expected(long[] expected) {
		return StringUtil.listA("0x%08x", ", ", " or ", "", "", ArrayUtil.toObjectArray(expected));
	}

	/**
	 * Throws unless got appears in expected; an empty expected array therefore always throws.
	 */
	public static void check(String fileType, long[] expected, long got) throws BadMagic {
		if (!ArrayUtil.contains(expected, got)) {
			throw new BadMagic(fileType, expected, got);
		}
	}

	/**
	 * Wraps the single expected value in a one-element array and reuses the array check.
	 */
	public static void check(String fileType, long expected, long got) throws BadMagic {
		check(fileType, new long[] { expected }, got);
	}

}
