/*
 * Signals a length outside its allowed range. The static checks throw it with the condition that
 * failed, so check("header", 5, 8, 16) gives "Invalid header length !(8 <= 5 <= 16)".
 */
package com.albenex.pss.manager.model.deviceImages;

public class BadLength extends InvalidImageException {

	private static final long serialVersionUID = 1L;

	public BadLength(String msg) {
		super(msg);
	}

	public static void check(String what, int length, int min, int max) throws BadLength {
		if (length < min || length > max) {
			throw new BadLength("Invalid " + what + " length !(" + min + " <= " + length + " <= " + max + ")");
		}
	}

	public static void checkMin(String what, int length, int min) throws BadLength {
		if (length < min) {
			throw new BadLength("Invalid " + what + " length !(" + min + " <= " + length + ")");
		}
	}

	public static void checkMax(String what, int length, int max) throws BadLength {
		if (length > max) {
			throw new BadLength("Invalid " + what + " length !(" + length + " <= " + max + ")");
		}
	}

	/**
	 * Takes longs and requires an exact match; the message shows the two unequal values.
	 */
	public static void checkEq(String what, long length, long value) throws BadLength {
		if (length != value) {
			throw new BadLength("Invalid " + what + " length !(" + length + " != " + value + ")");
		}
	}

	/**
	 * Checks only the upper bound, then narrows the value to int unchanged.
	 */
	public static int checkInt(String what, long length) throws BadLength {
		if (length > Integer.MAX_VALUE) {
			throw new BadLength("Invalid " + what + " length !(" + length + " <= Integer.MAX_VALUE)");
		}
		return (int) length;
	}

}
