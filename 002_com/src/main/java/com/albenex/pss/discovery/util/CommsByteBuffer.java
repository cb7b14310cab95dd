/*
 * Wraps a java.nio ByteBuffer to read and write fixed-width fields, widening unsigned values into
 * larger Java types and range-checking values before writing. Buffers made by wrap(byte[]) or
 * allocate use ByteBuffer's default big-endian order, while wrap(ByteBuffer) keeps the given
 * buffer's order. Every get and put advances the shared position, so fields must be read in the
 * order they were written. Mutators return this for chaining, and assertFull checks that exactly
 * the available space was used.
 */
package com.albenex.pss.discovery.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

// Wrapping a ByteBuffer so we can do automatic conversion of
// ints to unsigned types, skip counting, etc

public class CommsByteBuffer {

    private ByteBuffer buffer;

    private CommsByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static CommsByteBuffer wrap(byte[] data) {
        return wrap(data, 0, data.length);
    }

    public static CommsByteBuffer wrap(byte[] data, int offset, int length) {
        return new CommsByteBuffer(ByteBuffer.wrap(data, offset, length));
    }

    public static CommsByteBuffer wrap(ByteBuffer buffer) {
        return new CommsByteBuffer(buffer);
    }

    public static CommsByteBuffer allocate(int capacity) {
        CommsByteBuffer bb = new CommsByteBuffer(ByteBuffer.allocate(capacity));
        if (bb.buffer.array().length != capacity)
            throw new RuntimeException("Error!  Capacity doesn't match actual array!");
        return bb;
    }

    public CommsByteBuffer skip(int nBytes) {
        // Moving past the limit makes ByteBuffer.position throw IllegalArgumentException.
        buffer.position(buffer.position() + nBytes);
        return this;
    }

    public CommsByteBuffer mark() {
        buffer.mark();
        return this;
    }

    public CommsByteBuffer reset() {
        // Returns to the position saved by mark(); without an earlier mark ByteBuffer throws
        // InvalidMarkException.
        buffer.reset();
        return this;
    }

    public CommsByteBuffer clear() {
        buffer.clear();
        return this;
    }

    public int position() {
        return buffer.position();
    }

    public CommsByteBuffer position(int value) {
        buffer.position(value);
        return this;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public byte[] array() {
        // Returns the whole backing array, regardless of the current position or a wrap offset.
        return buffer.array();
    }

    /**
     * Throws when bytes are left between position and limit, e.g. reading fields totalling 10
     * bytes from a 12-byte buffer leaves remaining=2.
     */
    public void assertFull() {
        if (remaining() != 0)
            throw new AssertionError("AssertFull failed!  Actual remaining= " + remaining());
    }

    public short getUnsignedByte() {
        // Widened to short because 0 to 255 does not fit a signed byte; the mask turns 0xFF, read
        // as -1, into 255.
        return (short) (buffer.get() & 0xFF);
    }

    public byte getSignedByte() {
        return buffer.get();
    }

    public int getUnsignedShort() {
        // The mask maps negative shorts into 0 to 65535, e.g. 0x8000 read as -32768 becomes 32768.
        int value = (buffer.getShort() & 0xFFFF);
        assertAsUnsignedShort(value);
        return value;
    }

    public long getUnsignedInt() {
        // The long mask keeps the low 32 bits, so 0xFFFFFFFF read as -1 becomes 4294967295.
        long value = (buffer.getInt() & 0xFFFFFFFFL);
        assertAsUnsignedInt(value);
        return value;
    }

    // Check range then cast to int
    public int getUnsignedIntAsInt() {
        // Values above Integer.MAX_VALUE, e.g. 2147483648, throw IllegalArgumentException instead
        // of turning negative.
        long value = getUnsignedInt();
        assertValue(value, 0L, Integer.MAX_VALUE);
        return (int) value;
    }

    public int getSignedInt() {
        return buffer.getInt();
    }

    public byte[] getBytes(int length) {
        byte[] data = new byte[length];
        // Throws BufferUnderflowException if fewer than length bytes remain.
        buffer.get(data);
        return data;
    }

    public void bulkGet(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
    }

    public String getString(int nBytes) {
        return new String(getBytes(nBytes));
    }

    public String getString(int nBytes, String charSet) {
        byte[] bytes = getBytes(nBytes);
        try {
            return new String(bytes, charSet);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Cannot parse bytes to charset '" + charSet + "'", e);
        }
    }

    // We can check that The upper bits are not set
    // We can't prevent writing to these unless we use a full long, but
    // this allows us to check alignment at least
    private static void assertAsUnsignedInt(long value) {
        assertValue(value, 0L, 4294967295L);
    }

    private static void assertAsUnsignedShort(int value) {
        assertValue(value, 0, 65535);
    }

    public static void assertAsUnsignedByte(int value) {
        assertValue(value, 0, 255);
    }

    private static void assertValue(int value, int min, int max) {
        if (value < min || value > max)
            throw new IllegalArgumentException("Value must be between " + min + " and " + max
                    + " - value=" + value);
    }

    private static void assertValue(long value, long min, long max) {
        if (value < min || value > max)
            throw new IllegalArgumentException("Value must be between " + min + " and " + max
                    + " - value=" + value);
    }

    public CommsByteBuffer putUnsignedInt(long value) {
        assertAsUnsignedInt(value);
        // After the range check the cast keeps the low 32 bits, so 4294967295 is written as FF FF
        // FF FF.
        buffer.putInt((int) value);
        return this;
    }

    public CommsByteBuffer putSignedInt(int value) {
        buffer.putInt(value);
        return this;
    }

    public CommsByteBuffer putString(String str) {
        // Encodes with the platform default charset and writes no length or terminator, so a
        // reader must know the byte count in advance.
        buffer.put(str.getBytes());
        return this;
    }

    public CommsByteBuffer putUnsignedShort(int value) {
        assertAsUnsignedShort(value);
        buffer.putShort((short) value);
        return this;
    }

    public CommsByteBuffer putUnsignedByte(int value) {
        assertAsUnsignedByte(value);
        buffer.put((byte) value);
        return this;
    }

    public CommsByteBuffer putBytes(byte[] bytes) {
        buffer.put(bytes);
        return this;
    }

    public CommsByteBuffer putBytes(byte[] bytes, int offset, int length) {
        buffer.put(bytes, offset, length);
        return this;
    }

}
