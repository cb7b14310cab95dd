/*
 * Wraps CommsByteBuffer to read and write single big-endian integers in byte arrays. Also formats
 * a packed IPv4 address and exposes public copies of the range checks. Each call wraps the array
 * in a fresh buffer, so no position carries over between calls.
 */
package com.albenex.pss.discovery.util;

// Data and format conversion
public class DataUtil {

    public static int getSignedInt(byte[] bytes) {
        // Reads the first four bytes as a big-endian signed int.
        return CommsByteBuffer.wrap(bytes).getSignedInt();
    }

    public static long getUnsignedInt(byte[] bytes, int offset) {
        CommsByteBuffer buffer = CommsByteBuffer.wrap(bytes);
        // Reading starts at offset; fewer than four bytes after it throws
        // BufferUnderflowException.
        buffer.skip(offset);
        return buffer.getUnsignedInt();
    }

    public static void writeUnsignedInt(int value, byte[] bytes, int index) {
        CommsByteBuffer buffer = CommsByteBuffer.wrap(bytes);
        // Overwrites the four bytes starting at index in the caller's array.
        buffer.position(index).putUnsignedInt(value);
    }

    public static byte[] writeUnsignedInt(long value) {
        // Returns a new 4-byte big-endian array, e.g. 258 gives 00 00 01 02.
        CommsByteBuffer buffer = CommsByteBuffer.allocate(4);
        return buffer.putUnsignedInt(value).array();
    }

    public static byte[] writeUnsignedShort(int value) {
        CommsByteBuffer buffer = CommsByteBuffer.allocate(2);
        return buffer.putUnsignedShort(value).array();
    }


    public static String parseIpAddressToString(Integer ipAddress) {
        // Shifts take the bytes from most to least significant; byteValue supplies the lowest
        // byte.
        byte[] bytes =
                new byte[] {(byte) (ipAddress.intValue() >>> 24),
                    (byte) (ipAddress.intValue() >>> 16), (byte) (ipAddress.intValue() >>> 8),
                    ipAddress.byteValue()};
        // Masking with 0xff prints each byte as 0 to 255, so 0xC0A80001 becomes 192.168.0.1.
        StringBuilder sb = new StringBuilder().append(bytes[0] & 0xff);
        for (int b = 1; b < bytes.length; b++) {
            sb.append(".").append(bytes[b] & 0xff);
        }
        return sb.toString();
    }

    public static void assertAsUnsignedInt(long value) {
        assertValue(value, 0L, 4294967295L);
    }

    public static void assertAsUnsignedShort(int value) {
        assertValue(value, 0, 65535);
    }

    public static void assertAsUnsignedByte(int value) {
        assertValue(value, 0, 255);
    }

    public static void assertValue(int value, int min, int max) {
        if (value < min || value > max)
            throw new IllegalArgumentException("Value must be between " + min + " and " + max
                    + " - value=" + value);
    }

    public static void assertValue(long value, long min, long max) {
        if (value < min || value > max)
            throw new IllegalArgumentException("Value must be between " + min + " and " + max
                    + " - value=" + value);
    }

    public static void assertArrayLength(Object[] array, int expectedLength) {
        // Throws AssertionError, unlike the range checks above, which throw
        // IllegalArgumentException.
        if (array.length != expectedLength)
            throw new AssertionError("ArrayLength incorrect: expected " + expectedLength
                    + " actual=" + array.length);
    }

}
