/*
 * Counts bytes written without storing them and throws OverflowException when a write would push
 * the total past max; a negative max turns the check off.
 */
package com.albenex.pss.util;

import java.io.IOException;
import java.io.OutputStream;

/** Like FileOutputStream("/dev/null") but without a real FileDescriptor. Suitable for doing a maximum input read. */
public class NullOutputStream extends OutputStream
{
	private long count;
	private long max;

	public NullOutputStream(long max)
	{
		this.max = max;
	}

	public NullOutputStream()
	{
		// Unrestricted
		this(-1);
	}

	@Override
	public void write(int b) throws IOException
	{
		// The check runs before counting, so a rejected write leaves count unchanged; e.g. with
		// max 10 and count 8, a 3-byte write throws and count stays 8.
		if(max >= 0 && count + 1 > max)
		{
			throw new OverflowException();
		}
		count++;
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		if(max >= 0 && count + b.length > max)
		{
			throw new OverflowException();
		}
		count += b.length;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if(max >= 0 && count + len > max)
		{
			throw new OverflowException();
		}
		count += len;
	}

	public long getCount()
	{
		return count;
	}

	public class OverflowException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public OverflowException()
		{
			super("NullOutputStream cannot accept more than " + max + " bytes");
		}
	}
}
