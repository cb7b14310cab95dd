/*
 * Collects written bytes in memory, then moves them all at once either to the stream given at
 * construction or into a caller's array at an offset. Both save methods empty the buffer
 * afterwards. close() only closes that stream, ignoring an IOException, and leaves the buffered
 * bytes alone.
 */
package com.albenex.pss.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriteBuffer
{
	private ByteArrayOutputStream byteStream;
	private OutputStream saveStream;

	public DataWriteBuffer()
	{
		this(null);
	}

	public DataWriteBuffer(OutputStream saveStream)
	{
		this.saveStream = saveStream;
		byteStream = new ByteArrayOutputStream(1000); // Number of bytes initially allocated is arbitrary
	}

	public void save() throws IOException
	{
		byteStream.writeTo(saveStream);
		byteStream.reset();
	}

	public void save(byte[] targetData, int offset)
	{
		// toBytes makes a copy of the buffer, and the target array must have room for getSize()
		// bytes from the offset.
		System.arraycopy(toBytes(), 0, targetData, offset, byteStream.size());
		byteStream.reset();
	}

	public void write(byte[] data) throws IOException
	{
		byteStream.write(data);
	}

	public byte[] toBytes()
	{
		return byteStream.toByteArray();
	}

	public void close()
	{
		if(saveStream != null)
		{
			try
			{
				saveStream.close();
			}
			catch (IOException e)
			{}
		}
	}

	public int getSize()
	{
		return byteStream.size();
	}

	public void assertSize(int size) throws AssertionError
	{
		if(getSize() != size)
			throw new AssertionError("assertSize failed - asserted=" + size + ", actual=" + getSize());
	}

}
