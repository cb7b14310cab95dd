/*
 * Static helpers for null-tolerant boxed equality, a random long in a range, checked narrowing of
 * long to int, port validation, and wrapping a value into a range.
 */
package com.albenex.pss.util;

public class NumberUtil
{
	public static boolean areEqual(Integer int1, Integer int2)
	{
		if (int1 == null) return int2 == null;
		return int1.equals(int2);
	}

	public static boolean areEqual(Long long1, Long long2)
	{
		if (long1 == null) return long2 == null;
		return long1.equals(long2);
	}

	public static long randomLong(int min, int max)
	{
		// min-max is inclusive
		assert max >= min;		
		// Rounding lets the result reach max even though Math.random stays below 1; e.g. min 2,
		// max 5 gives round(r*3)+2 within 2 to 5.
		return Math.round(Math.random()*(max-min)) + min;
	}

	public static int safeToInt(long val) throws ArithmeticOverflowException
	{
		if(val < Integer.MIN_VALUE || val > Integer.MAX_VALUE)
			throw new ArithmeticOverflowException(val + " cannot be cast to int without changing its value.");
		return (int)val;
	}

	public static boolean isValidPort(int port)
	{
		return port > 0 && port < 65536;
	}

	public static double wrap(double value, double min, double max) {
		double range = max - min;
		if (range <= 0) {
			// Null space.
			return 0.0;
		}
		// Java's % keeps the sign of the dividend, so a negative remainder is shifted up; e.g.
		// value -1, min 0, max 10 gives -1, then 9.
		double result = (value - min) % range;
		if (result < 0) {
			result += range;
		}
		return result + min;
	}
}
