package com.albenex.pss.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> which computes the CRC for the data as it is read.
 *
 * A <code>CRC32Checkpoints</code> instance may be provided in order to:
 * <ul>
 * <li>if creating and closing CrcComputingInputStream instances frequently and establishing checkpoints</li>
 * <li>if calling skip and wanting to be able to optimise the effort needed to achieve this by
 * using reaching a previous checkpoint first then calculating the remaining crc from there</li>
 * </ul>
 */
public class CrcComputingInputStream extends FilterInputStream
{
	private CloneableCRC32 crc;
	private final CRC32Checkpoints checkpoints;
	private long offset;

	private long markOffset;
	private CloneableCRC32 markCrc;

	public CrcComputingInputStream(InputStream in, CRC32Checkpoints checkpoints)
	{
		super(in);
		this.crc = new CloneableCRC32();

		// The checkpoints object is required because every read and skip records into it.
		if(checkpoints == null)
			throw new IllegalArgumentException("checkpoints is null");
		this.checkpoints = checkpoints;
	}

	public long getCrc()
	{
		return crc.getValue();
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		in.mark(readlimit);
		markOffset = offset;
		// The CRC and offset are saved together so reset() can restore both to match the rewound
		// stream.
		markCrc = crc.clone();
	}

	@Override
	public int read() throws IOException
	{
		int result = in.read();
		if(result != -1)	// N.B. value for EOF
		{
			crc.update(result);
			++offset;
			// The offset counts bytes consumed since this stream was opened.
			checkpoints.checkpoint(crc, offset, false);
		}
		return result;
	}

	@Override
	public int read(byte b[]) throws IOException
	{
        int len = in.read(b);
        if(len > 0)
        {
			crc.update(b, 0, len);
			offset += len;
			checkpoints.checkpoint(crc, offset, false);
		}
		return len;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
        int result = in.read(b, off, len);
		if(result > 0)	// N.B. excludes -1 for EOF
		{
			crc.update(b, off, result);
			offset += result;
			checkpoints.checkpoint(crc, offset, false);
		}
		return result;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long initialOffset = offset;
		long targetOffset = initialOffset + n;

		// find closest cached offset to the target
		long closestOffset = checkpoints.findClosestCachedOffset(targetOffset);

		// Only a checkpoint ahead of the current position is used. The underlying skip result is
		// not checked, so the cached CRC is taken as valid for closestOffset.
		if(closestOffset > offset)
		{
			long skipCount = closestOffset - offset;
			in.skip(skipCount);
			crc = checkpoints.getCachedCrc(closestOffset);
			offset = closestOffset;
		}

		if(offset < targetOffset)	// read through the remaining bytes to update the crc
		{
			byte[] buffer = new byte[(int)Math.min(targetOffset - offset, 4096)];
			while(offset < targetOffset && read(buffer, 0, (int)Math.min(targetOffset - offset, buffer.length)) > 0);
			checkpoints.checkpoint(crc, offset, false);	// convenient place to add a checkpoint
		}

		return (offset - initialOffset);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		in.reset();
		// Without an earlier mark only the underlying stream is reset, and the CRC state is kept.
		if(markCrc != null)
		{
			crc = markCrc.clone();
			offset = markOffset;
		}
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		// The final flag marks the checkpoint taken on close.
		checkpoints.checkpoint(crc, offset, true);
	}
}
