package com.albenex.pss.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * A wrapper for java.nio.ByteBuffer restricted to those methods
 * relevant for comms
 */
public class CommsByteBuffer
{
	private ByteBuffer buffer;

	private CommsByteBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * @see ByteBuffer#wrap(byte[])
	 */
	public static CommsByteBuffer wrap(byte[] data)
	{
		return wrap(data, 0, data.length);
	}

	/**
	 * @see ByteBuffer#wrap(byte[], int, int)
	 */
	public static CommsByteBuffer wrap(byte[] data, int offset, int length)
	{
		return new CommsByteBuffer(ByteBuffer.wrap(data, offset, length));
	}

	public static CommsByteBuffer wrap(ByteArraySlice slice)
	{
		return new CommsByteBuffer(ByteBuffer.wrap(slice.getBytes(), slice.getStart(), slice.getLength()));
	}

	public static CommsByteBuffer wrap(ByteBuffer buffer)
	{
		return new CommsByteBuffer(buffer);
	}
	/**
	 * Allocate a new buffer, checking that the backing array
	 * matches the requested capacity
	 */
	public static CommsByteBuffer allocate(int capacity)
	{
		CommsByteBuffer bb = new CommsByteBuffer(ByteBuffer.allocate(capacity));
		// Checks that the buffer's backing array has exactly the requested length, since array()
		// below and in DataUtil returns the whole array.
		if(bb.buffer.array().length != capacity)
			throw new RuntimeException("Error!  Capacity doesn't match actual array!");
		return bb;
	}

	/**
	 * skip a specified number of bytes
	 */
	public CommsByteBuffer skip(int nBytes)
	{
		buffer.position(buffer.position() + nBytes);
		return this;
	}

	/**
	 * Store current buffer position as a mark
	 * @see {@link ByteBuffer#mark()}
	 */
	public CommsByteBuffer mark()
	{
		buffer.mark();
		return this;
	}

	/**
	 * Revert the buffer to the position stored in mark()
	 * @see {@link ByteBuffer#reset()}
	 */
	public CommsByteBuffer reset()
	{
		buffer.reset();
		return this;
	}

	public CommsByteBuffer clear()
	{
		buffer.clear();
		return this;
	}

	/**
	 * @see ByteBuffer#position()
	 */
	public int position()
	{
		return buffer.position();
	}

	public CommsByteBuffer position(int value)
	{
		buffer.position(value);
		return this;
	}

	/**
	 * @see ByteBuffer#remaining()
	 */
	public int remaining()
	{
		return buffer.remaining();
	}

	public byte[] array()
	{
		return buffer.array();
	}

	/**
	 * throw an <code>AssertionError</code> if buffer not fully completed
	 * @see {@link #remaining()}
	 */
	public void assertFull()
	{
		if(remaining() != 0)
			throw new AssertionError("AssertFull failed!  Actual remaining= " + remaining());
	}


    /**
     * retrieve an unsigned byte.  Java has no unsigned byte primitive
     * so the data is returned as a short
     */
    public short getUnsignedByte()
    {
        // Masking to 0xFF maps the byte -1 to 255.
        return (short)(buffer.get() & 0xFF);
    }

	public byte getSignedByte()
	{
		return buffer.get();
	}
	/**
	 * retrieve an unsigned short.  Java has no unsigned short primitive
	 * so the data is returned as an int
	 */
	public int getUnsignedShort()
	{
		// The mask makes 0xFFFF read as 65535 rather than -1, so the following check always
		// passes.
		int value = buffer.getShort() & 0xFFFF;
		DataUtil.assertAsUnsignedShort(value);
		return value;
	}

	/**
	 * retrieve an unsigned int.
	 * Java doesn't have an unsigned int so a long (64 bit) is used.
	 */
	public long getUnsignedInt()
	{
		// A long mask keeps the high bit, so 0xFFFFFFFF reads as 4294967295.
		long value = buffer.getInt() & 0xFFFFFFFFL;
		DataUtil.assertAsUnsignedInt(value);
		return value;
	}

	public int getUnsignedIntAsInt()
	{
		long value = getUnsignedInt();
		// Values above Integer.MAX_VALUE throw IllegalArgumentException instead of wrapping
		// negative.
		DataUtil.assertValue(value, 0, Integer.MAX_VALUE);
		return (int)value;
	}

	public int getSignedInt()
	{
		return buffer.getInt();
	}

    public byte[] getBytes(int length)
    {
    	byte[] data = new byte[length];
    	// Throws BufferUnderflowException if fewer than length bytes remain.
    	buffer.get(data);
		return data;
    }

	/**
	 * Get a String from the next X bytes where X == the number of bytes
	 * specified by the nBytes argument
	 */
	public String getString(int nBytes)
	{
		// Decodes with the platform default charset, so the result can differ between machines.
		return new String(getBytes(nBytes));
	}

	/**
	 * Get a String from the next X bytes where X == the number of bytes
	 * specified by the nBytes argument
	 */
	public String getString(int nBytes, String charSet)
	{
		byte[] bytes = getBytes(nBytes);
		try
		{
			return new String(bytes, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("Cannot parse bytes to charset '" + charSet + "'", e);
		}
	}

	public CommsByteBuffer putUnsignedInt(long value)
	{
		DataUtil.assertAsUnsignedInt(value);
		// The checked range of 0 to 0xFFFFFFFF fits into 32 bits, so the cast keeps the bit
		// pattern.
		buffer.putInt((int)value);
		return this;
	}

	public CommsByteBuffer putSignedInt(int value)
	{
		buffer.putInt(value);
		return this;
	}

	public CommsByteBuffer putString(String str)
	{
		// Encodes with the platform default charset, and no length prefix is written.
		buffer.put(str.getBytes());
		return this;
	}

	public CommsByteBuffer putUnsignedShort(int value)
	{
		DataUtil.assertAsUnsignedShort(value);
		buffer.putShort((short)value);
		return this;
	}

	/**
	 * Put an unsigned byte.
	 */
	public CommsByteBuffer putUnsignedByte(int value)
	{
		DataUtil.assertAsUnsignedByte(value);
		buffer.put((byte)value);
		return this;
	}

	public CommsByteBuffer putBytes(byte[] bytes)
	{
		buffer.put(bytes);
		return this;
	}

	public CommsByteBuffer putBytes(byte[] bytes, int offset, int length)
	{
		buffer.put(bytes, offset, length);
		return this;
	}
}
