/*
 * A view of a range of a byte array. Every slice derived from it shares that array, so fill and
 * clear write through to the other views, while copy returns independent bytes. Bounds are not
 * checked when a slice is created; copy and fill raise the array's own index errors.
 */
package com.albenex.pss.util;

import java.io.Serializable;
import java.util.Arrays;

public class ByteArraySlice implements Serializable
{
	private static final long serialVersionUID = 7808844746409924044L;

	private final byte[] bytes;
	private int start;
	private int length;

	public ByteArraySlice(byte[] bytes, int start, int length)
	{
		this.bytes = bytes;
		this.start = start;
		this.length = length;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public boolean isEmpty()
	{
		return length == 0;
	}

	public ByteArraySlice slice(int start, int length)
	{
		// The start is relative to this slice, e.g. slice(2, 3) of a slice starting at 10 covers
		// indexes 12 to 14.
		return new ByteArraySlice(bytes, this.start + start, length);
	}

	public ByteArraySlice expand()
	{
		// Keeps the start and stretches the length to the end of the backing array.
		return slice(0, bytes.length - start);
	}

	public ByteArraySlice expandFrom(int offset)
	{
		return slice(offset, bytes.length - (start + offset));
	}

	public ByteArraySlice offsetStart(int offset)
	{
		// e.g. start 10 and length 8 with offsetStart(3) give start 13 and length 5.
		return slice(offset, length - offset);
	}

	public ByteArraySlice dropFront(int n)
	{
		// Rejects negative n, which offsetStart would accept and use to move the start backward.
		if (n < 0)
		{
			throw new UnsupportedOperationException();
		}
		return offsetStart(n);
	}

	public byte[] copy()
	{
		return Arrays.copyOfRange(bytes, start, start + length);
	}

	public void fill(byte value)
	{
		Arrays.fill(bytes, start, start + length, value);
	}

	public void clear()
	{
		fill((byte)0); 	
	}
}
