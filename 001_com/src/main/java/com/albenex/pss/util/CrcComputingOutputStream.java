package com.albenex.pss.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CrcComputingOutputStream extends FilterOutputStream
{
	private CloneableCRC32 crc;
	private final CRC32Checkpoints checkpoints;

	// crude wrapper to calculate the CRC on the contents of the stream
	// while passing on the data to the stream we are wrapping.
	//
	// N.B. Not all output streams may overide all methods of OutputStream.
	// e.g. BufferedOutputStream uses the default implementation of write(byte[])
	// rather than calling the write(buffer, offset, length).
	//
	// This class has been designed to ignore that and after each write to the
	// underlying stream computes the CRC on just the data from that write.
	// Because the CRC is additive this achieves the same result without having
	// to care how the methods are implemented in the underlying stream.
	//
	public CrcComputingOutputStream(OutputStream out)
	{
		this(out, null, 0, null);
	}

	public CrcComputingOutputStream(OutputStream out, CloneableCRC32 startingCrc, long startingOffset, CRC32Checkpoints checkpoints)
	{
		super(out);
		// A non-zero starting offset needs the CRC of the bytes before it, or the checkpoints
		// would be wrong.
		assert startingOffset == 0 || startingCrc != null;
		this.offset = startingOffset;
		this.crc = startingCrc == null ? new CloneableCRC32() : startingCrc;
		this.checkpoints = checkpoints;
	}

	private long offset;

	public long getCrc()
	{
		return crc.getValue();
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		crc.update(b);

		// The offset only advances while checkpoints are present, so getCrc is still valid without
		// them.
		if(checkpoints != null)
		{
			++offset;
			checkpoints.checkpoint(crc, offset, false);
		}
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		out.write(b);
		crc.update(b);

		if(checkpoints != null)
		{
			offset += b.length;
			checkpoints.checkpoint(crc, offset, false);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		crc.update(b, off, len);

		if(checkpoints != null)
		{
			offset += len;
			checkpoints.checkpoint(crc, offset, false);
		}
	}


	@Override
	public void close() throws IOException
	{
		// The underlying stream is closed directly, so FilterOutputStream's flush-on-close is
		// bypassed.
		out.close();

		if(checkpoints != null)
			checkpoints.checkpoint(crc, offset, true);
	}

}
