package com.albenex.pss.util;

import com.albenex.pss.manager.util.Ipv4Util;

/**
 * Utility class containing miscellaneous data handling/conversion methods
 */
public class DataUtil
{
	/**
	 * Convert a byte array from 4 bytes into a signed int
	 */
	public static int getSignedInt(byte[] bytes)
	{
		// Reads the first 4 bytes in big-endian order; any extra bytes are ignored.
		return CommsByteBuffer.wrap(bytes).getSignedInt();
	}

	/**
	 * Convert a byte array from 4 bytes into an unsigned int
	 * Since Java has no unsigned int, a long is used.
	 */
	public static long getUnsignedInt(byte[] bytes, int offset)
	{
		CommsByteBuffer buffer = CommsByteBuffer.wrap(bytes);
		buffer.skip(offset);
		return buffer.getUnsignedInt();
	}

	/**
	 * Write an unsigned int into a byte array at the given index
	 */
	public static void writeUnsignedInt(int value, byte[]bytes, int index)
	{
		CommsByteBuffer buffer = CommsByteBuffer.wrap(bytes);
		// An int argument is widened, so a negative value fails the unsigned check.
		buffer.position(index).putUnsignedInt(value);
	}

	/**
	 * Generate the byte array for an unsigned int
	 * Since Java has no unsigned int, a long is used.
	 */
	public static byte[] writeUnsignedInt(long value)
	{
		CommsByteBuffer buffer = CommsByteBuffer.allocate(4);
		return buffer.putUnsignedInt(value).array();
	}

	/**
	 * Write/Encode an unsigned short into a byte array
	 */
	public static byte[] writeUnsignedShort(int value)
	{
		CommsByteBuffer buffer = CommsByteBuffer.allocate(2);
		return buffer.putUnsignedShort(value).array();
	}

	/**
	 * Convert an int representing an IP v4 Address into
	 * the standard dot separated format.
	 *
	 * @see #parseIpAddressToInt
	 */
	public static String parseIpAddressToString(Integer ipAddress)
	{
		// Byte order is most significant first, so 0xC0A80001 becomes 192.168.0.1. A null argument
		// throws on unboxing.
		byte[] bytes = new byte[]{
				(byte)(ipAddress >>> 24),
				(byte)(ipAddress >>> 16),
				(byte)(ipAddress >>> 8),
				(byte)(int)ipAddress};
		StringBuilder sb = new StringBuilder().append(bytes[0] & 0xFF);
		for(int b = 1; b < bytes.length; ++b)
		{
			sb.append(".").append(bytes[b] & 0xFF);
		}
		return sb.toString();
	}

	/**
	 * Convert a standard dotted ip address into
	 * an int value (network byte order)
	 *
	 * @see #parseIpAddressToString
	 */
	public static int parseIpAddressToInt(String ipAddress)
	{
		byte[] bytes = Ipv4Util.toIPv4AddressBytes(ipAddress);
		// Only byte 0 is left unmasked; its sign puts the top bits in place, so addresses of 128.x
		// and above give negative ints.
		return (bytes[0] << 24)
				+ ((bytes[1] & 0xFF) << 16)
				+ ((bytes[2] & 0xFF) << 8)
				+ ((bytes[3] & 0xFF));
	}

	public static void assertAsUnsignedInt(long value)
	{
		assertValue(value, 0, 0x0FFFFFFFFL);
	}

	public static void assertAsUnsignedShort(int value)
	{
		assertValue(value, 0, 0x0FFFF);
	}

	public static void assertAsUnsignedByte(int value)
	{
		assertValue(value, 0, 0x0FF);
	}

	public static void assertValue(int value, int min, int max)
	{
		if(value < min || value > max)
			throw new IllegalArgumentException("Value must be between " + min + " and " + max + " - value=" + value);
	}

	public static void assertValue(long value, long min, long max)
	{
		if(value < min || value > max)
			throw new IllegalArgumentException("Value must be between " + min + " and " + max + " - value=" + value);
	}

	public static void assertArrayLength(Object[] array, int expectedLength)
	{
		if(array.length != expectedLength)
			throw new AssertionError("ArrayLength incorrect: expected " + expectedLength + " actual=" + array.length);
	}
}
