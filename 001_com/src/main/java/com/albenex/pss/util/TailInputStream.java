package com.albenex.pss.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// skips a number of leading bytes by reading and discarding them before the first read
public class TailInputStream extends FilterInputStream {

	/** The maximum length of the discard buffer. */
	private static final int DISCARD_BUF_LEN = 32768;
	/** The number of bytes still to be discarded. */
	private long discard;
	/** The discard buffer. */
	private byte discardBuf[];
	  

	public TailInputStream(final InputStream in, final long discard) {
		super(in);
		this. discard = discard;
		// The buffer holds at most 32KB or the discard count, whichever is smaller; none is made
		// for zero.
		if (discard > 0) {
			int len = DISCARD_BUF_LEN;
			if (discard < len)
				len = (int) discard;
			this.discardBuf = new byte[len];
		}
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public int read() throws IOException {
		if (discard > 0){
			final int count = discard();
			if (count < 0) {
				return count;
			}
		}
		return in.read();
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public int read(final byte[] b) throws IOException {
		if (discard > 0) {
			// A zero-length read returns at once without discarding, as InputStream requires.
			if (b.length == 0) {
				return 0;
			}
			final int count = discard();
			if (count < 0) {
				return count;
			}
		}
		return in.read(b, 0, b.length);
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (discard > 0) {
			if (len == 0) {
				return 0;
			}
			final int count = discard();
			if (count < 0) {
				return count;
			}
		}
		return in.read(b, off, len);
	}

	/**
	* Discard the remaining leading bytes.
	*
	* @throws IOException Propagated from {@link InputStream}
	* @return {@code 0} once all bytes are discarded, or a negative value if EOF was reached.
	*/
	protected int discard() throws IOException {
		while (discard > 0) {
			final int discardLen;
			// Reads no more than is left to discard, so no wanted bytes are thrown away.
			if (discard < discardBuf.length) {
				discardLen = (int) discard;
			}
			else {
				discardLen = discardBuf.length;
			}
			final int count = in.read(discardBuf, 0, discardLen);
			// EOF before all leading bytes were skipped is passed on as the read result.
			if (count < 0) {
				return count;
			}
			discard -= count;
		}
		// Freed only when discard reaches zero; the reads above check discard first so the null
		// buffer is never used.
		discardBuf = null; /* Do not need buffer anymore. */
		return 0;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public long skip(final long n) throws IOException {
		// Skipping would bypass the pending discard accounting, so it is refused.
		throw new java.io.IOException("seek not supported");
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public int available() throws IOException {
		int available = in.available();
		// Leading bytes still to be discarded are not counted as available.
		if (discard > available)
			return 0;
		return available - (int) discard;
	}

	@Override
	public boolean markSupported() {
		return false;  // explicitly not supported
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
	

  
  
  
  
  
  
}
